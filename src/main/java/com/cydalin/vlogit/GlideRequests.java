/*
 * Request manager whose as() builds GlideRequestBuilder, so asBitmap, asDrawable and load return
 * that type through a cast, and whose stored default options are kept as GlideRequestOptions.
 */
package com.cydalin.vlogit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances.
 */
public class GlideRequests extends RequestManager {
    public GlideRequests( Glide glide,  Lifecycle lifecycle,  RequestManagerTreeNode treeNode,  Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Overridden request builder type.

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as( Class<ResourceType> resourceClass) {
        // Glide's other builder factories go through as(), which is why the casts in asBitmap,
        // asDrawable and load succeed.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>)super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load( String string) {
        return (GlideRequestBuilder<Drawable>)super.load(string);
    }

    // Stored options are always wrapped into GlideRequestOptions.
    @Override
    protected void setRequestOptions( com.bumptech.glide.request.RequestOptions toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Copying into a new instance leaves the caller's object unchanged while the stored
            // options keep every value it held.
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }
}
