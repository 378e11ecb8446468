package com.cydalin.vlogit;

import android.graphics.Bitmap;

import com.bumptech.glide.j;
import com.bumptech.glide.p.h;
import com.bumptech.glide.p.n;
import com.bumptech.glide.p.p.i;

/**
 * Request options whose chained calls keep returning this subtype.
 */
public final class GlideRequestOptions extends com.bumptech.glide.t.e_2 implements Cloneable {

    /**
     * Each override narrows the return type so a chain of option calls stays typed as
     * GlideRequestOptions without casts at the call site.
     */
    public final GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.c();
    }

    public final GlideRequestOptions centerInside() {
        return (GlideRequestOptions)super.d();
    }

    @Override
    public final GlideRequestOptions F() {
        super.F();
        return this;
    }

    @Override
    public final GlideRequestOptions G() {
        return (GlideRequestOptions)super.G();
    }

    @Override
    public final GlideRequestOptions H() {
        return (GlideRequestOptions)super.H();
    }

    @Override
    public final GlideRequestOptions I() {
        return (GlideRequestOptions)super.I();
    }

    @Override
    public final GlideRequestOptions b(boolean skip) {
        return (GlideRequestOptions)super.b(skip);
    }

    /**
     * fitCenter, frameTimeMicros and transforms expose base methods under readable names; each
     * maps one-to-one to the call shown.
     */
    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.b();
    }

    /**
     * Object.clone keeps the runtime class, so the cast cannot fail for an instance of this final
     * class.
     */
    @Override
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions)super.clone();
    }

    @Override
    public final GlideRequestOptions a(float sizeMultiplier) {
        return (GlideRequestOptions)super.a(sizeMultiplier);
    }

    @Override
    public final GlideRequestOptions a(i drawable) {
        return (GlideRequestOptions)super.a(drawable);
    }

    @Override
    public final GlideRequestOptions a(j strategy) {
        return (GlideRequestOptions)super.a(strategy);
    }

    @Override
    public final GlideRequestOptions a(int resourceId) {
        return (GlideRequestOptions)super.a(resourceId);
    }

    @Override
    public final GlideRequestOptions a(boolean flag) {
        return (GlideRequestOptions)super.a(flag);
    }

    @Override
    public final GlideRequestOptions a(int width, int height) {
        return (GlideRequestOptions)super.a(width, height);
    }

    @Override
    public final GlideRequestOptions a(h diskCacheStrategy) {
        return (GlideRequestOptions)super.a(diskCacheStrategy);
    }

    @Override
    public final <T> GlideRequestOptions a(com.bumptech.glide.p.j<T> option, T value) {
        return (GlideRequestOptions)super.a(option, value);
    }

    @Override
    public final GlideRequestOptions a(Class<?> value) {
        return (GlideRequestOptions)super.a(value);
    }

    public final GlideRequestOptions frameTimeMicros(long frameTimeMicros) {
        return (GlideRequestOptions)super.a(frameTimeMicros);
    }

    @Override
    public final GlideRequestOptions a(com.bumptech.glide.p.b_2 format) {
        return (GlideRequestOptions)super.a(format);
    }

    @Override
    public final GlideRequestOptions a(com.bumptech.glide.p.r.c.j strategy) {
        return (GlideRequestOptions)super.a(strategy);
    }

    @Override
    public final GlideRequestOptions a(n<Bitmap> transformation) {
        return (GlideRequestOptions)super.a(transformation);
    }

    @SafeVarargs
    public final GlideRequestOptions transforms(n<Bitmap>... transformations) {
        return (GlideRequestOptions)super.a(transformations);
    }

    @Override
    public final GlideRequestOptions a(com.bumptech.glide.t.e_2 options) {
        return (GlideRequestOptions)super.a(options);
    }

    @Override
    public final GlideRequestOptions a() {
        return (GlideRequestOptions)super.a();
    }
}
