package com.cydalin.vlogit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.m;
import com.bumptech.glide.q.h;

/**
 * Request manager that hands out {@link GlideRequestBuilder} instances.
 */
public class GlideRequests extends m {
    public GlideRequests( com.bumptech.glide.e_2 glide,  h lifecycle,  com.bumptech.glide.q.m treeNode,  Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Overridden request builder type.

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> a( Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    public GlideRequestBuilder<Bitmap> e() {
        return (GlideRequestBuilder<Bitmap>)super.e();
    }

    @Override
    public GlideRequestBuilder<Drawable> f() {
        return (GlideRequestBuilder<Drawable>)super.f();
    }

    public GlideRequestBuilder<Drawable> loadPath( String string) {
        return (GlideRequestBuilder<Drawable>)super.a(string);
    }

    // Stored options are always wrapped into GlideRequestOptions.
    @Override
    protected void a( com.bumptech.glide.t.e_2 toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.a(toSet);
        } else {
            super.a(new GlideRequestOptions().a(toSet));
        }
    }
}
