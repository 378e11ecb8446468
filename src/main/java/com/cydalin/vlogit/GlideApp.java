/*
 * Static shortcuts that return Glide's request manager for a Context or support Fragment, cast to
 * GlideRequests so that call chains yield GlideRequestBuilder.
 */
package com.cydalin.vlogit;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideApp {
    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static GlideRequests with(Context context) {
        // Throws ClassCastException unless Glide hands out GlideRequests managers.
        return (GlideRequests)Glide.with(context);
    }

    public static GlideRequests getGlideRequests(Context context) {
        return (GlideRequests)Glide.with(context);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests)Glide.with(fragment);
    }
}
