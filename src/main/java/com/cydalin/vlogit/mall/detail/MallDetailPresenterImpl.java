/*
 * Loads one resource by type and id through the singleton ClipResourceManager. It registers as
 * resource and state listener on construction and unregisters in onStop. onStart shows any local
 * copy, requests the remote one, then queries billing with the resource's hash as SKU, storing the
 * price as the thumbnail. A successful purchase starts the download, and progress events for this
 * resource go to the view, with error codes also reported as download failures.
 */
package com.cydalin.vlogit.mall.detail;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import app.billing.BillingManager;
import app.clip.resmgr.ClipResourceManager;
import app.download.api.DownloadException;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceLoadCallback;
import com.cydalin.business.clipresource.api.ResourceProgressCallback;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.log.LogManager;
import com.cydalin.common.permissions.ResultCallback;
import com.cydalin.vlogit.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MallDetailPresenterImpl implements MallDetailPresenter, ResourceLoadCallback, ResourceProgressCallback {
    /**
     * Filled lazily from the manager's local lookup by onStart, startDownload or purchase. The
     * remote result goes only to queryBilling and is not stored here.
     */
    private ClipResource resource;
    private final String resourceId;
    private final ResourceType resourceType;
    private final ClipResourceManager resourceManager;
    private final MallDetailView view;
    /**
     * SKU details from the latest successful billing query; purchase does nothing while this is
     * null.
     */
    private SkuDetails purchase;

    public MallDetailPresenterImpl(MallDetailView view, ResourceType resourceType, String refId) {
        this.resourceType = resourceType;
        this.resourceId = refId;
        this.resourceManager = ClipResourceManager.getInstance();
        this.view = view;
        resourceManager.addResourceListener(this);
        resourceManager.addStateListener(this);
    }

    @Override
    public void onStop() {
        resourceManager.removeResourceListener(this);
        resourceManager.removeStateListener(this);
    }

    /**
     * Looks up the resource if onStart has not filled it. A DownloadException is printed and
     * passed to the view.
     */
    public void startDownload() {
        try {
            if (resource == null) {
                resource = resourceManager.findResource(resourceType, resourceId);
            }
            resourceManager.downloadResource(resource);
        } catch (DownloadException e) {
            e.printStackTrace();
            view.onDownloadFailed(e);
        }
    }


    /**
     * Shows the local copy first, when there is one (a screen restored in a new process has none),
     * then requests the remote one. On success, the billing query runs before the second
     * onResourceLoaded.
     */
    @Override
    public void onStart() {
        if (resource == null) {
            resource = resourceManager.findResource(resourceType, resourceId);
        }
        if (resource != null) {
            view.onResourceLoaded(resource, true);
        }
        // Runs whether or not a local copy was found; failure reaches the view as onLoadFailed.
        resourceManager.requestResource(resourceType, resourceId, false, new ResultCallback<ClipResource>() {
            @Override
            public void onSuccess(ClipResource result) {
                queryBilling(result);
            }

            @Override
            public void onError(Exception error) {
                view.onLoadFailed(error);
            }
        });
    }

    private void queryBilling(final ClipResource resource) {
        if (view == null) {
            return;
        }
        // A resource without a hash has no SKU to query, so it is reported as a load failure with
        // a null exception.
        if (resource == null || TextUtils.isEmpty(resource.getHash())) {
            view.onLoadFailed(null);
            return;
        }
        ArrayList<String> skus = new ArrayList<>(Arrays.asList(resource.getHash()));
        BillingManager.getInstance().querySkuDetails(skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Code 0 is the billing library's OK response. On any other code or an empty list
                // the resource is still shown, just without a new price, and purchase keeps its
                // earlier value.
                if (billingResult.getResponseCode() == 0 && !CollectionUtils.isEmpty(skuDetailsList)) {
                    // Only one SKU was requested, so the first entry is the one.
                    purchase = skuDetailsList.get(0);
                    resource.setThumbnail(purchase.getPrice());
                }
                view.onResourceLoaded(resource, false);
            }
        });
    }

    public void purchase(final Activity context, int requestCode) {
        if (resource == null) {
            // The activity passes 101 as requestCode, and the result returns through its
            // onActivityResult to handlePurchaseResult.
            resource = resourceManager.findResource(resourceType, resourceId);
        }
        if (purchase == null) {
            return;
        }
        try {
            resourceManager.startPurchase(context, resource, purchase, requestCode, new ResultCallback<Purchase>() {
                @Override
                public void onSuccess(Purchase result) {
                    // Downloading starts as soon as the purchase succeeds.
                    startDownload();
                }

                @Override
                public void onError(Exception error) {
                    LogManager.error("ClipResMgr", "purchase res " + resource.resourceId + ": " + error);
                    view.onPurchaseFailed(resource, error);
                }
            });
        } catch (Exception e) {
            // Exceptions while starting the purchase are only printed; the view is not told.
            e.printStackTrace();
        }
    }

    public void handlePurchaseResult(int requestCode, int resultCode, Intent data) {
        resourceManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onLoaded(List<ClipResource> list, ResourceType type) {

    }

    @Override
    public void onProgress(ClipResource res, int state) {
        // The manager is shared, so events for other resources are dropped; both id and type must
        // match.
        if (!res.resourceId.equals(resourceId))
            return;
        if (!res.type.equals(resourceType)) {
            return;
        }
        // The button is redrawn before any error toast for the same state.
        view.onStateChanged(res, state);
        notifyError(state);
    }

    private void notifyError(int state) {
        // Example: state -102 becomes a DownloadException "unzip error". Any other state for which
        // isSpecialResource holds gets the generic message, and the activity shows the same toast
        // for all of them.
        if (state == -101) {
            view.onDownloadFailed(new DownloadException("download error"));
        } else if (state == -102) {
            view.onDownloadFailed(new DownloadException("unzip error"));
        } else if (state == -103) {
            view.onDownloadFailed(new DownloadException("parse error"));
        } else if (ClipResource.isSpecialResource(state)) {
            view.onDownloadFailed(new DownloadException("unknown download error"));
        }
    }

}
