package com.cydalin.vlogit.nle;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A caption (title) clip, type 6 on track 3. Besides the text settings it has a style template
 * (name and XML path), an alignment and the caption animation (effect id, type and file).
 */
public class NLECaptionClip extends NLEClip implements ITextClip {

    /**
     * Fonts by file path, loaded when a clip is given a font. NLECaptionUtils draws with them on
     * the render thread.
     */
    public static Map<String, Typeface> Typefaces = new ConcurrentHashMap<>();

    private final TextPaint mPaint;

    /**
     * Called by the engine when it creates a caption, see NLEClip().
     */
    protected NLECaptionClip() {
        mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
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

    @Override
    public NLEClip getImplClip() {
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
     * The font is loaded here, once per path, for NLECaptionUtils to draw with.
     */
    @Override
    public void setTextTypeface(String typeface) {
        if (!TextUtils.isEmpty(typeface) && !Typefaces.containsKey(typeface)) {
            Typefaces.put(typeface, Typeface.createFromFile(typeface));
        }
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
        if (text.indexOf(s) < 0) {
            text = s;
        }
        float[] widths = new float[text.length()];
        mPaint.getTextWidths(text, widths);
        return widths;
    }
}
