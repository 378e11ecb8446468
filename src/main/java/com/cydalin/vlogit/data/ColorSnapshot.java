/*
 * Copies six colour adjustments (brightness, contrast, saturation, sharpness, temperature,
 * vignette) out of an NLEClip in capture and back into a clip in apply. Unlike ClipSnapshot, it
 * applies to every clip type without checking getType.
 */
package com.cydalin.vlogit.data;

import com.cydalin.vlogit.nle.NLEClip;

public class ColorSnapshot implements Snapshot {
    private float brightness;
    private float contrast;
    private float saturation;
    private float sharpness;
    private float temperature;
    private float vignette;

    public void capture(NLEClip clip) {
        this.brightness = clip.getBrightness();
        this.contrast = clip.getContrast();
        this.saturation = clip.getSaturation();
        this.sharpness = clip.getSharpness();
        this.temperature = clip.getTemprature();
        this.vignette = clip.getVignette();
    }

    public void apply(NLEClip clip) {
        clip.setBrightness(brightness);
        clip.setContrast(contrast);
        clip.setSaturation(saturation);
        clip.setSharpness(sharpness);
        clip.setTemprature(temperature);
        clip.setVignette(vignette);
    }
}
