package com.cydalin.vlogit;

import android.content.Context;
import android.support.v4.app.Fragment;

public final class GlideApp {
    public static com.bumptech.glide.e_2 with(Context context) {
        return com.bumptech.glide.e_2.b(context);
    }

    /**
     * The cast holds only if the manager produced for this context is a GlideRequests; otherwise
     * it throws ClassCastException.
     */
    public static GlideRequests getGlideRequests(Context context) {
        return (GlideRequests)com.bumptech.glide.e_2.e(context);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests)com.bumptech.glide.e_2.a(fragment);
    }
}
