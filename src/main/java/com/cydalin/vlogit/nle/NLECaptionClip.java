package com.cydalin.vlogit.nle;

import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A caption (title) clip, type 6 on track 3. Besides the text settings it has a style template
 * (name and XML path), an alignment and the caption animation (effect id, type and file).
 */
public class NLECaptionClip extends NLETextClip {

    /**
     * Fonts by file path, loaded when a clip is given a font. NLECaptionUtils draws with them on
     * the render thread.
     */
    public static Map<String, Typeface> Typefaces = new ConcurrentHashMap<>();

    /**
     * Called by the engine when it creates a caption, see NLEClip().
     */
    protected NLECaptionClip() {
    }

    /**
     * Name of the style template, "" when the caption has none.
     */
    public String getStyle() {
        return NLEInterface.getClipStyle(this);
    }

    /**
     * Sets the style template by name and XML path. ("", "") removes it.
     */
    public void setStyle(String style, String xmlPath) {
        NLEInterface.setClipStyle(this, style, xmlPath);
    }

    /**
     * NLEType.TEXT_ALIGN_CENTER (0), LEFT (1) or RIGHT (2).
     */
    public int getTextAlign() {
        return NLEInterface.getClipTextAlign(this);
    }

    public void setTextAlign(int align) {
        NLEInterface.setClipTextAlign(this, align);
    }

    /**
     * Extra file the caption animation uses, e.g. the noise picture of the glitch effect.
     */
    public void setEffectFile(String file) {
        NLEInterface.setClipEffectFile(this, file);
    }
}
