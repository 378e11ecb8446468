/*
 * Extends ClipSnapshot so that restores also cover text. capture first records the base clip
 * state, then text, colours, border, shadow, typeface and width for ITextClip clips, and
 * alignment, style and effect for NLECaptionClip clips. apply writes the caption settings, then
 * the text settings, then calls the base apply. When the clip's text was changed, it finally
 * rescales the clip so it keeps the captured width.
 */
package com.cydalin.vlogit.data;

import com.cydalin.vlogit.nle.ITextClip;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;

public class TextClipSnapshot extends ClipSnapshot {
    private int backgroundColor;
    private float borderWidth;
    private int borderColor;
    private int textAlign;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;
    private int shadowColor;
    private int textColor;
    private String style;
    private String effectId;
    private int effectType;
    private String text;
    private String typeface;
    private int textWidth;

    @Override
    public void capture(NLEClip clip) {
        super.capture(clip);
        // The two instanceof checks are independent, so a clip that is both kinds gets both groups
        // captured.
        if (clip instanceof ITextClip) {
            ITextClip textClip = (ITextClip) clip;
            this.text = textClip.getText();
            this.typeface = textClip.getTextTypeface();
            this.textColor = textClip.getTextColor();
            this.borderWidth = textClip.getTextBorderWidth();
            this.borderColor = textClip.getTextBorderColor();
            this.backgroundColor = textClip.getTextBackgroundColor();
            this.shadowDx = textClip.getTextShadowDx();
            this.shadowDy = textClip.getTextShadowDy();
            this.shadowRadius = textClip.getTextShadowRadius();
            this.shadowColor = textClip.getTextShadowColor();
            this.textWidth = textClip.getTextWidth();
        }
        if (clip instanceof NLECaptionClip) {
            NLECaptionClip captionClip = (NLECaptionClip) clip;
            this.textAlign = captionClip.getTextAlign();
            this.style = captionClip.getStyle();
            this.effectId = captionClip.getEffectId();
            this.effectType = captionClip.getEffectType();
        }
    }

    @Override
    public void apply(NLEClip clip) {
        if (clip instanceof NLECaptionClip) {
            NLECaptionClip captionClip = (NLECaptionClip) clip;
            captionClip.setTextAlign(this.textAlign);
            captionClip.setEffectId(this.effectId);
            // A non-empty style name is resolved to an XML file. The caption resource folder is
            // tried first, and the opener web folder is used when that file is missing, without
            // checking that the second file exists. For style "pop" the first path is the caption
            // directory plus "pop.xml".
            if (!this.style.equals("")) {
                String resource = StorageUtils.getNamedDirectory("Resource", "caption");
                String path = resource + this.style + ".xml";
                File file = new File(path);
                if (!file.exists()) {
                    path = StorageUtils.getNamedDirectory("Web", "opener") + this.style + ".xml";
                }
                captionClip.setStyle(this.style, path);
            } else {
                // An empty style clears both the style name and its path.
                captionClip.setStyle("", "");
            }
            captionClip.setEffectType(this.effectType);
        }
        int currentWidth = 0;
        String previousText = "";
        if (clip instanceof ITextClip) {
            ITextClip textClip = (ITextClip) clip;
            // The text already on the clip is kept to tell whether this restore changes it.
            previousText = textClip.getText();
            textClip.setText(this.text);
            textClip.setTextTypeface(this.typeface);
            textClip.setTextColor(this.textColor);
            textClip.setTextBackgroundColor(this.backgroundColor);
            textClip.setTextBorderWidth(this.borderWidth);
            textClip.setTextBorderColor(this.borderColor);
            textClip.setTextBackgroundColor(this.backgroundColor);
            textClip.setTextShadowDx(this.shadowDx);
            textClip.setTextShadowDy(this.shadowDy);
            textClip.setTextShadowRadius(this.shadowRadius);
            textClip.setTextShadowColor(this.shadowColor);
            // Read after setText so the width reflects the restored text; it stays 0 for non-text
            // clips, which skips the rescale.
            currentWidth = textClip.getTextWidth();
        }
        // Must run before the rescale, because the base apply resets scale to the captured value
        // and would undo it.
        super.apply(clip);
        // When the text was replaced, rescale so the clip keeps the captured width
        if (!(currentWidth == 0 || this.text.equals(previousText))) {
            // Multiplies the restored scale. For example, a captured scale of 1.5, a captured width
            // of 200 and a current width of 100 give scale 3.0.
            clip.setScale(clip.getScale() * this.textWidth / currentWidth);
        }
    }
}
