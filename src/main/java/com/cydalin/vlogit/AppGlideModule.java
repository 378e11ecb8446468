package com.cydalin.vlogit;

import android.content.Context;

import com.bumptech.glide.f_2;
import com.bumptech.glide.p.p.a0.g;

/**
 * Glide module that sets the default decode format and the memory cache size.
 */
public class AppGlideModule extends com.bumptech.glide.r.a_2 {

    @Override
    public void a(Context context, f_2 builder) {
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. Bitmap memory is halved, and
        // decoded images carry no alpha.
        builder.a(new com.bumptech.glide.t.e_2().a(com.bumptech.glide.p.b_2.PREFER_RGB_565));
        // 30 * 1024 * 1024 = 31,457,280 bytes; the L suffix makes the product a long.
        builder.a(new g(30 * 1024 * 1024L));
    }

    @Override
    public boolean a() {
        return false;
    }
}
