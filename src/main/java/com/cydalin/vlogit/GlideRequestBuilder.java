package com.cydalin.vlogit;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.l;
import com.bumptech.glide.m;
import com.bumptech.glide.p.h;
import com.bumptech.glide.p.n;
import com.bumptech.glide.p.p.i;

/**
 * Request builder that applies its options through {@link GlideRequestOptions}.
 */
public class GlideRequestBuilder<TranscodeType> extends l<TranscodeType> implements Cloneable {
    /**
     * Package-private, so builders of this type are only created from this package, by
     * GlideRequests.a(Class).
     */
    GlideRequestBuilder(com.bumptech.glide.e_2 glide, m requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> centerCropBuilder() {
        final com.bumptech.glide.t.e_2 current = a();
        if (current instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) current).fitCenter();
        } else {
            g_3 = new GlideRequestOptions().a(g_3).fitCenter();
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> centerInsideBuilder() {
        final com.bumptech.glide.t.e_2 current = a();
        if (current instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) current).centerCrop();
        } else {
            g_3 = new GlideRequestOptions().a(g_3).centerCrop();
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> fitCenterBuilder() {
        final com.bumptech.glide.t.e_2 current = a();
        if (current instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) current).centerInside();
        } else {
            g_3 = new GlideRequestOptions().a(g_3).centerInside();
        }
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    /**
     * Every apply method follows one rule. If the current options are already GlideRequestOptions,
     * the change is made on them. Otherwise g_3 is copied into a new GlideRequestOptions first.
     * Either way g_3 ends up as GlideRequestOptions, so later calls take the first branch.
     */
    public GlideRequestBuilder<TranscodeType> applyPlaceholderDrawable(i drawable) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).a(drawable);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).a(drawable);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> applyPlaceholderRes(int resourceId) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).a(resourceId);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).a(resourceId);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> applySkipMemoryCache(boolean skip) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).a(skip);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).a(skip);
        }
        return this;
    }

    /**
     * Width and height pass through unchanged; no range check is made here.
     */
    public GlideRequestBuilder<TranscodeType> applyOverrideSize( int width,  int height) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).a(width, height);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).a(width, height);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> applyDiskCacheStrategy( h diskCacheStrategy) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).a(diskCacheStrategy);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).a(diskCacheStrategy);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> applyFrameTime(long frameTimeMicros) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).frameTimeMicros(frameTimeMicros);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).frameTimeMicros(frameTimeMicros);
        }
        return this;
    }

    /**
     * The varargs array is passed through as is, so an empty array reaches the base method
     * unchanged.
     */
    public GlideRequestBuilder<TranscodeType> applyTransforms( n<Bitmap>... transformations) {
        final com.bumptech.glide.t.e_2 currentOptions = a();
        if (currentOptions instanceof GlideRequestOptions) {
            g_3 = ((GlideRequestOptions) currentOptions).transforms(transformations);
        } else {
            g_3 = new GlideRequestOptions().a(g_3).transforms(transformations);
        }
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a( com.bumptech.glide.t.e_2 options) {
        super.a(options);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a( Object resourceId) {
        super.a(resourceId);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a( String string) {
        super.a(string);
        return this;
    }
}
