/*
 * Configures Glide for the whole app: requests default to RGB_565 decoding, the memory cache is
 * capped by size, and modules declared in the manifest are not parsed.
 */
package com.cydalin.vlogit;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;

/**
 * Glide module that sets the default decode format and the memory cache size.
 */
public class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDefaultRequestOptions(new com.bumptech.glide.request.RequestOptions().format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565));
        // 30 MiB, since 30 * 1024 * 1024 = 31,457,280 bytes.
        builder.setMemoryCache(new LruResourceCache(30 * 1024 * 1024L));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
