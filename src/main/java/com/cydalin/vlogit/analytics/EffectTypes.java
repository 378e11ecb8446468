/*
 * Exposes a fixed array of nine effect category names as an interface constant.
 */
package com.cydalin.vlogit.analytics;

public interface EffectTypes {
    String[] categories = new String[]{
            "text",
            "sticker",
            "audio",
            "pip",
            "transition",
            "reverse",
            "speed",
            "filter",
            "adjustment",
    };
}
