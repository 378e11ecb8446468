package com.cydalin.vlogit.nle;

/**
 * An emoji sticker, type 10 on track 2. The emoji is the clip text; it has no file.
 */
public class NLEEmojiClip extends NLETextClip {

    /**
     * Called by the engine when it creates an emoji clip, see NLEClip().
     */
    protected NLEEmojiClip() {
    }
}
