/*
 * Shared base for caption and emoji clips: each clip object owns one anti-aliased TextPaint for
 * measuring, and every text setting or metric is read from or written to the engine through the
 * natives keyed by this clip. Setting a font path first caches the loaded Typeface in the shared
 * map, then hands the path to the engine, so the drawing side can look the font up by the path the
 * engine returns.
 */
package com.cydalin.vlogit.nle;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * The text settings and metrics that captions (NLECaptionClip) and emoji (NLEEmojiClip) share.
 */
public abstract class NLETextClip extends NLEClip implements ITextClip {

    /**
     * Held for the life of the clip object and never reset here, so any size or typeface set on it
     * by a caller stays in force for later measuring.
     */
    private final TextPaint mPaint;

    protected NLETextClip() {
        mPaint = new TextPaint();
        // Set once here, so every later measure and draw with this paint is anti-aliased.
        mPaint.setAntiAlias(true);
    }

    @Override
    public NLEClip getImplClip() {
        // A text clip is itself the engine clip, so the position, transform and effect getters are
        // reached through this same object.
        return this;
    }

    @Override
    public TextPaint getPaint() {
        return mPaint;
    }

    @Override
    public String getText() {
        return NLEInterface.getClipText(this);
    }

    @Override
    public void setText(String text) {
        NLEInterface.setClipText(this, text);
    }

    @Override
    public String getTextTypeface() {
        return NLEInterface.getClipTextTypeface(this);
    }

    /**
     * The font is loaded into NLECaptionClip.Typefaces, where NLECaptionUtils looks fonts up.
     */
    @Override
    public void setTextTypeface(String typeface) {
        // An empty path means the default font, so nothing is loaded for it, and a path already in
        // the map is not read from disk again.
        if (!TextUtils.isEmpty(typeface) && !NLECaptionClip.Typefaces.containsKey(typeface)) {
            NLECaptionClip.Typefaces.put(typeface, Typeface.createFromFile(typeface));
        }
        // This runs after the map update, so when the engine stores the path its font is already
        // cached; the path is passed on even when it was cached before.
        NLEInterface.setClipTextTypeface(this, typeface);
    }

    @Override
    public int getTextColor() {
        return NLEInterface.getClipTextColor(this);
    }

    @Override
    public void setTextColor(int color) {
        NLEInterface.setClipTextColor(this, color);
    }

    @Override
    public int getTextBorderColor() {
        return NLEInterface.getClipTextBorderColor(this);
    }

    @Override
    public void setTextBorderColor(int color) {
        NLEInterface.setClipTextBorderColor(this, color);
    }

    @Override
    public float getTextBorderWidth() {
        return NLEInterface.getClipTextBorderWidth(this);
    }

    @Override
    public void setTextBorderWidth(float width) {
        NLEInterface.setClipTextBorderWidth(this, width);
    }

    @Override
    public int getTextShadowColor() {
        return NLEInterface.getClipTextShadowColor(this);
    }

    @Override
    public void setTextShadowColor(int color) {
        NLEInterface.setClipTextShadowColor(this, color);
    }

    @Override
    public float getTextShadowDx() {
        return NLEInterface.getClipTextShadowDx(this);
    }

    @Override
    public void setTextShadowDx(float dx) {
        NLEInterface.setClipTextShadowDx(this, dx);
    }

    @Override
    public float getTextShadowDy() {
        return NLEInterface.getClipTextShadowDy(this);
    }

    @Override
    public void setTextShadowDy(float dy) {
        NLEInterface.setClipTextShadowDy(this, dy);
    }

    @Override
    public float getTextShadowRadius() {
        return NLEInterface.getClipTextShadowRadius(this);
    }

    @Override
    public void setTextShadowRadius(float radius) {
        NLEInterface.setClipTextShadowRadius(this, radius);
    }

    @Override
    public int getTextBackgroundColor() {
        return NLEInterface.getClipTextBackgroundColor(this);
    }

    @Override
    public void setTextBackgroundColor(int color) {
        NLEInterface.setClipTextBackgroundColor(this, color);
    }

    @Override
    public int getTextSize() {
        return NLEInterface.getClipTextSize(this);
    }

    @Override
    public int getTextWidth() {
        return NLEInterface.getClipTextWidth(this);
    }

    @Override
    public int getTextHeight() {
        return NLEInterface.getClipTextHeight(this);
    }

    @Override
    public int getBitmapWidth() {
        return NLEInterface.getClipBitmapWidth(this);
    }

    @Override
    public int getBitmapHeight() {
        return NLEInterface.getClipBitmapHeight(this);
    }

    @Override
    public int getBitmapOffsetX() {
        return NLEInterface.getClipBitmapOffsetX(this);
    }

    @Override
    public int getBitmapOffsetY() {
        return NLEInterface.getClipBitmapOffsetY(this);
    }

    @Override
    public float[] getEachCharWidth(String s) {
        // The whole text is measured so that the widths can be indexed by position in it. A string
        // that is not part of the text is measured on its own.
        String text = getText();
        // For example, text "Hello" with s "ll" finds s at index 2, so the five widths come back
        // and the caller reads entries 2 and 3; with s "xyz" only those three chars are measured,
        // and an empty s is found at 0, so the whole text is measured.
        if (text.indexOf(s) < 0) {
            text = s;
        }
        // The array is sized by string length because getTextWidths writes one advance for each
        // char of the string.
        float[] widths = new float[text.length()];
        mPaint.getTextWidths(text, widths);
        return widths;
    }
}
