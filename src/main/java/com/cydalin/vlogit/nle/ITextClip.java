package com.cydalin.vlogit.nle;

import android.text.TextPaint;

/**
 * A clip that shows text: a caption or an emoji. The engine lays the text out and calls back
 * NLECaptionUtils to draw it, which reads the text settings and metrics through this interface.
 */
public interface ITextClip {

    /**
     * The clip itself, for its position, transform and effect settings.
     */
    NLEClip getImplClip();

    /**
     * One paint per clip, used to measure and draw its text.
     */
    TextPaint getPaint();

    String getText();

    void setText(String text);

    /**
     * Path of the font file, "" for the default font.
     */
    String getTextTypeface();

    void setTextTypeface(String typeface);

    int getTextColor();

    void setTextColor(int color);

    int getTextBorderColor();

    void setTextBorderColor(int color);

    float getTextBorderWidth();

    void setTextBorderWidth(float width);

    int getTextShadowColor();

    void setTextShadowColor(int color);

    float getTextShadowDx();

    void setTextShadowDx(float dx);

    float getTextShadowDy();

    void setTextShadowDy(float dy);

    float getTextShadowRadius();

    void setTextShadowRadius(float radius);

    int getTextBackgroundColor();

    void setTextBackgroundColor(int color);

    int getTextSize();

    /**
     * Size of the laid out text in pixels, before the clip scale.
     */
    int getTextWidth();

    int getTextHeight();

    /**
     * Size of the bitmap the text is drawn into, and where the text box starts in it.
     */
    int getBitmapWidth();

    int getBitmapHeight();

    int getBitmapOffsetX();

    int getBitmapOffsetY();

    /**
     * Advance of each character of the clip text with the paint's current settings. Index i is
     * the i-th char of the whole text, so a part of the text is found at its index in it.
     */
    float[] getEachCharWidth(String s);
}
