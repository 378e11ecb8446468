/*
 * Narrows the return type of Glide's RequestOptions setters to GlideRequestOptions, so a chain of
 * option calls keeps this type and GlideRequestBuilder can store the result without further casts.
 * Apart from frameTimeMicros, which calls frame, each method delegates to the superclass method of
 * the same name and casts what it returns. The cast relies on those methods returning either this
 * object or a clone of it, and cloning keeps the runtime class.
 */
package com.cydalin.vlogit;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Request options whose chained calls keep returning this subtype.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.centerCrop();
    }

    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions)super.centerInside();
    }

    @Override
    public final GlideRequestOptions dontTransform() {
        return (GlideRequestOptions)super.dontTransform();
    }

    @Override
    public final GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions)super.dontAnimate();
    }

    @Override
    public final GlideRequestOptions lock() {
        // Once the options are locked, Glide rejects further changes to them, which keeps shared
        // defaults from being altered.
        return (GlideRequestOptions)super.lock();
    }

    @Override
    public final GlideRequestOptions autoClone() {
        // With auto-clone on, each later setter returns a modified copy instead of changing this
        // object, so callers must keep the returned value.
        return (GlideRequestOptions)super.autoClone();
    }

    @Override
    public final GlideRequestOptions onlyRetrieveFromCache(boolean skip) {
        // When true, the request does not go to the source and fails if the resource is not
        // already cached.
        return (GlideRequestOptions)super.onlyRetrieveFromCache(skip);
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.fitCenter();
    }

    @Override
    public final GlideRequestOptions clone() {
        // Cloning keeps the runtime class, which is what lets this cast succeed.
        return (GlideRequestOptions)super.clone();
    }

    @Override
    public final GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(strategy);
    }

    @Override
    public final GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    @Override
    public final GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions)super.placeholder(resourceId);
    }

    @Override
    public final GlideRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions)super.skipMemoryCache(flag);
    }

    @Override
    public final GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions)super.override(width, height);
    }

    @Override
    public final GlideRequestOptions signature(Key signature) {
        return (GlideRequestOptions)super.signature(signature);
    }

    @Override
    public final <T> GlideRequestOptions set(com.bumptech.glide.load.Option<T> option, T value) {
        return (GlideRequestOptions)super.set(option, value);
    }

    @Override
    public final GlideRequestOptions decode(Class<?> value) {
        return (GlideRequestOptions)super.decode(value);
    }

    public final GlideRequestOptions frameTimeMicros(long frameTimeMicros) {
        // The name differs from the superclass's frame; the value is a time in microseconds.
        return (GlideRequestOptions)super.frame(frameTimeMicros);
    }

    @Override
    public final GlideRequestOptions format(com.bumptech.glide.load.DecodeFormat format) {
        return (GlideRequestOptions)super.format(format);
    }

    @Override
    public final GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestOptions)super.downsample(strategy);
    }

    @Override
    public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.transform(transformation);
    }

    @SafeVarargs
    public final GlideRequestOptions transforms(Transformation<Bitmap>... transformations) {
        return (GlideRequestOptions)super.transforms(transformations);
    }

    @Override
    public final GlideRequestOptions apply(com.bumptech.glide.request.RequestOptions options) {
        // Copies the options set in the argument onto this object, so new
        // GlideRequestOptions().apply(x) turns any RequestOptions x into this type;
        // GlideRequestBuilder and GlideRequests both rely on that conversion.
        return (GlideRequestOptions)super.apply(options);
    }

    @Override
    public final GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions)super.disallowHardwareConfig();
    }
}
