package com.cydalin.vlogit.nle;

/**
 * Java handle of one clip held by the native engine. The engine creates these objects itself and
 * fills mClipId, so every accessor below only forwards to the matching NLEInterface native. Times
 * are in microseconds.
 */
public class NLEClip {

    /** Native clip handle. NLECaptionUtils matches clips by this id. */
    public long mClipId;

    /**
     * Called by the engine when it creates a clip, then fills mClipId. Java code gets clips from
     * NLEClipManager and never constructs them.
     */
    protected NLEClip() {
        mClipId = 0;
    }

    public String getPath() {
        return NLEInterface.getClipPath(this);
    }

    /**
     * Clip type, see NLEType.CLIP_TYPE_*. It also decides the clip's track.
     */
    public int getType() {
        return NLEInterface.getClipType(this);
    }

    public String getTag() {
        return NLEInterface.getClipTag(this);
    }

    public void setTag(String tag) {
        NLEInterface.setClipTag(this, tag);
    }

    /**
     * Start of the clip on the timeline. Clips of track 0 lie end to end, so the engine sets their
     * positions itself.
     */
    public long getPosition() {
        return NLEInterface.getClipPosition(this);
    }

    public void setPosition(long position) {
        NLEInterface.setClipPosition(this, position);
    }

    /**
     * Length on the timeline: (end time - start time) / speed.
     */
    public long getDuration() {
        return NLEInterface.getClipDuration(this);
    }

    /**
     * Trim start, relative to the import start.
     */
    public long getStartTime() {
        return NLEInterface.getClipStartTime(this);
    }

    public void setStartTime(long time) {
        NLEInterface.setClipStartTime(this, time);
    }

    /**
     * Trim end, relative to the import start.
     */
    public long getEndTime() {
        return NLEInterface.getClipEndTime(this);
    }

    public void setEndTime(long time) {
        NLEInterface.setClipEndTime(this, time);
    }

    /**
     * Sets the trim range, relative to the import start.
     */
    public void trim(long start, long end) {
        NLEInterface.trimClip(this, start, end);
    }

    /**
     * Sets the part of the source file that is used, and resets the trim to all of it.
     */
    public void importTrim(long start, long end) {
        NLEInterface.importTrimClip(this, start, end);
    }

    public long getImportStartTime() {
        return NLEInterface.getClipImportStartTime(this);
    }

    public long getImportEndTime() {
        return NLEInterface.getClipImportEndTime(this);
    }

    public long getSourceDuration() {
        return NLEInterface.getClipSourceDuration(this);
    }

    public long getVideoDuration() {
        return NLEInterface.getClipVideoDuration(this);
    }

    /**
     * Template length of a styled caption. Below 0 when the clip has no template.
     */
    public long getMaxDuration() {
        return NLEInterface.getClipMaxDuration(this);
    }

    public float getSpeed() {
        return NLEInterface.getClipSpeed(this);
    }

    public void setSpeed(float speed) {
        NLEInterface.setClipSpeed(this, speed);
    }

    /**
     * 0 to 200, 100 is the original volume.
     */
    public int getVolume() {
        return NLEInterface.getClipVolume(this);
    }

    public void setVolume(int volume) {
        NLEInterface.setClipVolume(this, volume);
    }

    public boolean isFadeIn() {
        return NLEInterface.isClipFadeIn(this);
    }

    public void setFadeIn(boolean fadeIn) {
        NLEInterface.setClipFadeIn(this, fadeIn);
    }

    public boolean isFadeOut() {
        return NLEInterface.isClipFadeOut(this);
    }

    public void setFadeOut(boolean fadeOut) {
        NLEInterface.setClipFadeOut(this, fadeOut);
    }

    public int getLevel() {
        return NLEInterface.getClipLevel(this);
    }

    public void setLevel(int level) {
        NLEInterface.setClipLevel(this, level);
    }

    public boolean isVisible() {
        return NLEInterface.isClipVisible(this);
    }

    public void setVisible(boolean visible) {
        NLEInterface.setClipVisible(this, visible);
    }

    /**
     * Centre x as a fraction of the frame width.
     */
    public float getX() {
        return NLEInterface.getClipX(this);
    }

    public void setX(float x) {
        NLEInterface.setClipX(this, x);
    }

    /**
     * Centre y as a fraction of the frame height.
     */
    public float getY() {
        return NLEInterface.getClipY(this);
    }

    public void setY(float y) {
        NLEInterface.setClipY(this, y);
    }

    public float getScale() {
        return NLEInterface.getClipScale(this);
    }

    public void setScale(float scale) {
        NLEInterface.setClipScale(this, scale);
    }

    /**
     * Rotation in degrees.
     */
    public int getAngle() {
        return NLEInterface.getClipAngle(this);
    }

    public void setAngle(int angle) {
        NLEInterface.setClipAngle(this, angle);
    }

    /**
     * Size in render pixels: the media size, or the text size for text clips.
     */
    public int getWidth() {
        return NLEInterface.getClipWidth(this);
    }

    public int getHeight() {
        return NLEInterface.getClipHeight(this);
    }

    public boolean isKenBurns() {
        return NLEInterface.isClipKenBurns(this);
    }

    public void setKenBurns(boolean kenBurns) {
        NLEInterface.setClipKenBurns(this, kenBurns);
    }

    public float getStartNormalX() {
        return NLEInterface.getClipStartNormalX(this);
    }

    public void setStartNormalX(float x) {
        NLEInterface.setClipStartNormalX(this, x);
    }

    public float getStartNormalY() {
        return NLEInterface.getClipStartNormalY(this);
    }

    public void setStartNormalY(float y) {
        NLEInterface.setClipStartNormalY(this, y);
    }

    public float getStartScale() {
        return NLEInterface.getClipStartScale(this);
    }

    public void setStartScale(float scale) {
        NLEInterface.setClipStartScale(this, scale);
    }

    public float getEndNormalX() {
        return NLEInterface.getClipEndNormalX(this);
    }

    public void setEndNormalX(float x) {
        NLEInterface.setClipEndNormalX(this, x);
    }

    public float getEndNormalY() {
        return NLEInterface.getClipEndNormalY(this);
    }

    public void setEndNormalY(float y) {
        NLEInterface.setClipEndNormalY(this, y);
    }

    public float getEndScale() {
        return NLEInterface.getClipEndScale(this);
    }

    public void setEndScale(float scale) {
        NLEInterface.setClipEndScale(this, scale);
    }

    /**
     * The colour values hold NLEType.INVALID_FLOAT_VALUE while unset.
     */
    public float getBrightness() {
        return NLEInterface.getClipBrightness(this);
    }

    public void setBrightness(float brightness) {
        NLEInterface.setClipBrightness(this, brightness);
    }

    public float getContrast() {
        return NLEInterface.getClipContrast(this);
    }

    public void setContrast(float contrast) {
        NLEInterface.setClipContrast(this, contrast);
    }

    public float getSaturation() {
        return NLEInterface.getClipSaturation(this);
    }

    public void setSaturation(float saturation) {
        NLEInterface.setClipSaturation(this, saturation);
    }

    public float getTemprature() {
        return NLEInterface.getClipTemprature(this);
    }

    public void setTemprature(float temprature) {
        NLEInterface.setClipTemprature(this, temprature);
    }

    public float getSharpness() {
        return NLEInterface.getClipSharpness(this);
    }

    public void setSharpness(float sharpness) {
        NLEInterface.setClipSharpness(this, sharpness);
    }

    public float getVignette() {
        return NLEInterface.getClipVignette(this);
    }

    public void setVignette(float vignette) {
        NLEInterface.setClipVignette(this, vignette);
    }

    /**
     * Path of the lookup table file, "" when none.
     */
    public String getLookupTable() {
        return NLEInterface.getClipLookupTable(this);
    }

    public void setLookupTable(String file) {
        NLEInterface.setClipLookupTable(this, file);
    }

    public float getLookupTableIntensity() {
        return NLEInterface.getClipLookupTableIntensity(this);
    }

    public void setLookupTableIntensity(float intensity) {
        NLEInterface.setClipLookupTableIntensity(this, intensity);
    }

    /**
     * Id of the 2D effect (filter, caption animation), "" when none.
     */
    public String getEffectId() {
        return NLEInterface.getClipEffectId(this);
    }

    public void setEffectId(String id) {
        NLEInterface.setClipEffectId(this, id);
    }

    public int getEffectType() {
        return NLEInterface.getClipEffectType(this);
    }

    public void setEffectType(int type) {
        NLEInterface.setClipEffectType(this, type);
    }

    /**
     * Number of variants of the current effect.
     */
    public int getEffectCount() {
        return NLEInterface.getClipEffectCount(this);
    }

    /**
     * The transition into this clip from the one before it, "" when none.
     */
    public String getTransitionId() {
        return NLEInterface.getClipTransitionId(this);
    }

    public void setTransitionId(String id) {
        NLEInterface.setClipTransitionId(this, id);
    }

    public int getTransitionType() {
        return NLEInterface.getClipTransitionType(this);
    }

    public void setTransitionType(int type) {
        NLEInterface.setClipTransitionType(this, type);
    }

    /**
     * Number of variants of the current transition.
     */
    public int getTransitionCount() {
        return NLEInterface.getClipTransitionCount(this);
    }
}
