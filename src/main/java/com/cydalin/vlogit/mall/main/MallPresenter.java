/*
 * Contract of the mall presenter: it loads or refreshes resources for a chosen type, starts
 * downloads and purchases, and forwards activity results. As a StateListener it also receives
 * lifecycle callbacks.
 */
package com.cydalin.vlogit.mall.main;

import android.app.Activity;
import android.content.Intent;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.lifecycle.StateListener;

public interface MallPresenter extends StateListener {

    void refresh();

    void setResourceType(ResourceType type);

    void download(ClipResource resource);

    void purchase(Activity activity, ClipResource resource, int requestCode);

    void onActivityResult(int action, int resultCode, Intent data);
}
