package com.cydalin.vlogit.mall.main;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.common.lifecycle.LifecycleHolder;

import app.download.api.DownloadException;

import java.util.List;

public interface MallView extends LifecycleHolder<MallPresenter> {

    boolean isActive();

    /**
     * e is null when the load succeeded but returned an empty list.
     */
    void showLoadError(Exception e);

    /**
     * In MallPresenterImpl, refresh is true only for refresh(). Start-up loads and listener
     * updates pass false.
     */
    void showResources(List<ClipResource> resources, boolean refresh);

    /**
     * Displays the given download progress.
     */
    void showProgress(ClipResource resource, int progress);

    /**
     * Displays a download error.
     */
    void showDownloadError(DownloadException e);

    /**
     * Displays download progress while the view is active.
     */
    void showBackgroundProgress(ClipResource resource, int progress);

    /**
     * Displays a purchase error.
     */
    void showPurchaseError(ClipResource resource, Exception e);
}
