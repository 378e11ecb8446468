/*
 * Callbacks through which the presenter pushes a loaded resource, progress states, and load,
 * download or purchase failures to the detail screen.
 */
package com.cydalin.vlogit.mall.detail;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.common.lifecycle.LifecycleHolder;
import app.download.api.DownloadException;

public interface MallDetailView extends LifecycleHolder<MallDetailPresenter> {

    void onResourceLoaded(ClipResource resource, boolean isLocal);

    void onLoadFailed(Exception exception);

    void onDownloadFailed(DownloadException e);

    void onPurchaseFailed(ClipResource resource, Exception e);

    void onStateChanged(ClipResource resource, int state);
}
