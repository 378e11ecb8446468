/*
 * Extends Glide's request builder so that option setters and load calls return this subtype,
 * letting one chain run from load through the options. Each setter method reads the builder's
 * current options through getMutableOptions and makes sure they are a GlideRequestOptions. It then
 * applies one change and stores the result back in the inherited requestOptions field. After the
 * first setter converts the options, later setters find a GlideRequestOptions and change it
 * directly. Instances come from GlideRequests.as.
 */
package com.cydalin.vlogit;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Request builder that applies its options through {@link GlideRequestOptions}.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so builders of this type are only created from this package, by
     * GlideRequests.as(Class).
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // transcodeClass is the type the finished request delivers, such as Bitmap or Drawable.
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> centerCropBuilder() {
        // getMutableOptions supplies the options this builder may modify; the instanceof check
        // decides whether they can be changed directly or must first be copied into a
        // GlideRequestOptions.
        final com.bumptech.glide.request.RequestOptions current = getMutableOptions();
        if (current instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) current).centerCrop();
        } else {
            // Copies every option set so far into a fresh GlideRequestOptions, so earlier choices
            // carry over, and then adds center-crop.
            requestOptions = new GlideRequestOptions().apply(requestOptions).centerCrop();
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> centerInsideBuilder() {
        final com.bumptech.glide.request.RequestOptions current = getMutableOptions();
        if (current instanceof GlideRequestOptions) {
            // Same two-branch rule as centerCropBuilder; centerInside scales the image down to fit
            // inside the target and never enlarges it.
            requestOptions = ((GlideRequestOptions) current).centerInside();
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).centerInside();
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> fitCenterBuilder() {
        final com.bumptech.glide.request.RequestOptions current = getMutableOptions();
        if (current instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) current).fitCenter();
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).fitCenter();
        }
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // The cast holds because cloning keeps the runtime class GlideRequestBuilder.
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    /**
     * Every apply method follows one rule. If the current options are already GlideRequestOptions,
     * the change is made on them. Otherwise requestOptions is copied into a new GlideRequestOptions first.
     * Either way requestOptions ends up as GlideRequestOptions, so later calls take the first branch.
     */
    public GlideRequestBuilder<TranscodeType> applyDiskCacheStrategy(DiskCacheStrategy strategy) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).diskCacheStrategy(strategy);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).diskCacheStrategy(strategy);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> applyPlaceholderRes(int resourceId) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).placeholder(resourceId);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).placeholder(resourceId);
        }
        return this;
    }

    public GlideRequestBuilder<TranscodeType> applySkipMemoryCache(boolean skip) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).skipMemoryCache(skip);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).skipMemoryCache(skip);
        }
        return this;
    }

    /**
     * Width and height go unchanged to override, which fixes the decoded size instead of taking it
     * from the target view.
     */
    public GlideRequestBuilder<TranscodeType> applyOverrideSize( int width,  int height) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).override(width, height);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).override(width, height);
        }
        return this;
    }

    /**
     * The signature becomes part of the cache key, so a new signature value forces a fresh load
     * instead of a cache hit.
     */
    public GlideRequestBuilder<TranscodeType> applySignature( Key signature) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).signature(signature);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).signature(signature);
        }
        return this;
    }

    /**
     * Forwards to GlideRequestOptions.frameTimeMicros, which sets Glide's video frame time in
     * microseconds.
     */
    public GlideRequestBuilder<TranscodeType> applyFrameTime(long frameTimeMicros) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).frameTimeMicros(frameTimeMicros);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).frameTimeMicros(frameTimeMicros);
        }
        return this;
    }

    /**
     * The varargs array is handed on as is, and the transformations are applied in the order
     * given.
     */
    public GlideRequestBuilder<TranscodeType> applyTransforms( Transformation<Bitmap>... transformations) {
        final com.bumptech.glide.request.RequestOptions currentOptions = getMutableOptions();
        if (currentOptions instanceof GlideRequestOptions) {
            requestOptions = ((GlideRequestOptions) currentOptions).transforms(transformations);
        } else {
            requestOptions = new GlideRequestOptions().apply(requestOptions).transforms(transformations);
        }
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply( com.bumptech.glide.request.RequestOptions options) {
        // Merges the given options into this builder's options and returns this with the narrowed
        // type, so the chain can continue with the apply setters.
        super.apply(options);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load( Object resourceId) {
        // Only narrows the return type; nothing is fetched until the request is started, for
        // example by into.
        super.load(resourceId);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load( String string) {
        super.load(string);
        return this;
    }
}
