/*
 * Connects the shared ClipResourceManager and BillingManager to a MallView. A load runs from
 * requestResources to onResourcesLoaded. That step collects resource hashes as SKUs, queries
 * billing, caches the returned SkuDetails and copies prices into the resources before calling
 * showResources. Manager callbacks then push list changes and download progress to the view,
 * filtered by the current type. The constructor registers the listeners and onStop removes them;
 * onStart does not register them again.
 */
package com.cydalin.vlogit.mall.main;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements presenter for the mall view.
 */
class MallPresenterImpl implements MallPresenter,
        ResourceLoadCallback, ResourceProgressCallback {

    /**
     * Null selects the featured, untyped list. Set it before onStart so the first load uses it;
     * onLoaded and onProgress compare against it on every callback.
     */
    private ResourceType resourceType;

    /**
     * Keyed by SKU, which is the resource hash. It is filled only from successful billing
     * responses and never cleared, and purchase needs an entry here.
     */
    private Map<String, SkuDetails> skuDetailsById = new HashMap<>();

    /** The associated mall view. */
    private final MallView view;

    /** The resource manager used to load, download and purchase resources. */
    private final ClipResourceManager resourceManager;

    MallPresenterImpl(MallView view) {
        this.view = view;
        this.resourceManager = ClipResourceManager.getInstance();

        // register for resource list and progress updates; unregistered in onStop()
        resourceManager.addResourceListener(this);
        resourceManager.addStateListener(this);
    }

    @Override
    public void refresh() {
        loadResources(true);
    }

    @Override
    public void setResourceType(ResourceType type) {
        resourceType = type;
    }

    @Override
    public void onStart() {
        loadResources(false);
    }

    @Override
    public void onStop() {
        resourceManager.removeResourceListener(this);
        resourceManager.removeStateListener(this);
    }

    /**
     * refresh is true from refresh() and false from onStart(). It is passed through to the view
     * unchanged.
     */
    private void loadResources(final boolean refresh) {
        resourceManager.requestResources(resourceType, 0, 10000, refresh, new ResultCallback<List<ClipResource>>() {
            @Override
            public void onSuccess(List<ClipResource> resources) {
                onResourcesLoaded(resources, refresh);
            }

            @Override
            public void onError(Exception e) {
                view.showLoadError(e);
            }
        });
    }

    /**
     * Called when resources are loaded.
     *
     * @param resources the resources loaded
     */
    private void onResourcesLoaded(final List<ClipResource> resources, final  boolean refresh) {
        if (view == null) {
            return;
        }
        // A null or empty list is reported as a load error with no exception.
        if (CollectionUtils.isEmpty(resources)) {
            view.showLoadError(null);
            return;
        }

        final List<String> skus = new ArrayList<>();
        for (ClipResource resource : resources) {
            // A resource without a hash gets no SKU, so it never gets a price or purchase details.
            if (resource == null || TextUtils.isEmpty(resource.getHash())) {
                continue;
            }
            skus.add(resource.getHash());
        }

        BillingManager.getInstance().querySkuDetails(skus, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult result, @NonNull List<SkuDetails> skuDetailsList) {
                // 0 is the Billing library's OK response code. On any other code the resources are
                // still shown, just without prices.
                if (result.getResponseCode() == 0) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails != null && skus.contains(skuDetails.getSku())) {
                            skuDetailsById.put(skuDetails.getSku(), skuDetails);
                        }
                        // Runs for every returned entry, including ones not added to the cache.
                        // applySkuDetails ignores null entries.
                        applySkuDetails(resources, skuDetails);
                    }
                }
                view.showResources(resources, refresh);
            }
        });
    }

    /**
     * Writes the SKU price into the resource's thumbnail field, which MallResourceAdapter shows as
     * the purchase label for resources whose hash equals the SKU id.
     */
    private void applySkuDetails(List<ClipResource> resources, SkuDetails skuDetails) {
        if (skuDetails == null || CollectionUtils.isEmpty(resources)) {
            return;
        }
        for (ClipResource resource : resources) {
            if (resource.getHash().equals(skuDetails.getSku())) {
                resource.setThumbnail(skuDetails.getPrice());
            }
        }
    }

    @Override
    public void download(ClipResource resource) {
        try {
            // Progress and failures after the download starts arrive through onProgress. Only a
            // DownloadException thrown right away is handled here.
            resourceManager.downloadResource(resource);
        } catch (DownloadException e) {
            view.showDownloadError(e);
        }
    }

    @Override
    public void onLoaded(List<ClipResource> resources, ResourceType type) {
        // Matches when both types are equal or both are null, so an untyped presenter only takes
        // untyped updates. These updates always pass refresh as false.
        if (resourceType != null && resourceType.equals(type) ||
            resourceType == null && type == null) {
            view.showResources(resources, /* refresh */false);
        }
    }

    @Override
    public void onProgress(ClipResource resource, int progress) {
        // With no type set, progress for every resource passes. Otherwise only resources of the
        // same type pass.
        if (resourceType != null && !resourceType.equals(resource.type)) {
            return;
        }
        // Non-negative progress while the view is active goes to showBackgroundProgress. Negative
        // progress, or any progress while the view is inactive, goes to showProgress and is then
        // checked as an error code.
        if (progress >= 0 && view.isActive()) {
            view.showBackgroundProgress(resource, progress);
        } else {
            view.showProgress(resource, progress);
            reportDownloadError(progress);
        }
    }

    private void reportDownloadError(int error) {
        // -101, -102 and -103 each map to their own message. Any other value that
        // ClipResource.isSpecialResource accepts gets a generic message, and all other values
        // report nothing.
        if (error == -101) {
            view.showDownloadError(new DownloadException("download error"));
        } else if (error == -102) {
            view.showDownloadError(new DownloadException("unzip error"));
        } else if (error == -103) {
            view.showDownloadError(new DownloadException("parse error"));
        } else if (ClipResource.isSpecialResource(error)) {
            view.showDownloadError(new DownloadException("unknown download error"));
        }
    }

    @Override
    public void purchase(Activity activity, final ClipResource resource, int requestCode) {
        if (resource == null) {
            return;
        }
        // Returns without feedback when billing details were never loaded for this hash.
        SkuDetails skuDetails = skuDetailsById.get(resource.getHash());
        if (skuDetails == null) {
            return;
        }
        try {
            resourceManager.startPurchase(activity, resource, skuDetails, requestCode, new ResultCallback<Purchase>() {
                @Override
                public void onSuccess(Purchase purchase) {
                    // A completed purchase starts the download of the same resource right away.
                    download(resource);
                }

                @Override
                public void onError(Exception e) {
                    LogManager.error("ClipResMgr", "purchase res " + resource.resourceId + ": " + e);
                    view.showPurchaseError(resource, e);
                }
            });
        } catch (Exception e) {
            // Failures thrown by startPurchase itself are logged and shown the same way as errors
            // delivered to the callback.
            LogManager.error("ClipResMgr", "purchase res " + resource.resourceId + ": " + e);
            view.showPurchaseError(resource, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        resourceManager.onActivityResult(requestCode, resultCode, data);
    }
}
