/*
 * Records a clip's layer level, timeline position, trim range and transform (x, y, scale, angle)
 * in capture and writes them back in apply, so one snapshot can restore a clip's state. Volume and
 * fade flags are carried only for type-2 clips.
 */
package com.cydalin.vlogit.data;

import com.cydalin.vlogit.nle.NLEClip;

public class ClipSnapshot implements Snapshot {
    private String tag;
    private boolean fadeIn;
    private boolean fadeOut;
    private float scale;
    private float x;
    private float y;
    private int angle;
    private int volume;
    private int level;
    private long endTime;
    private long position;
    private long startTime;

    public void capture(NLEClip clip) {
        clip.getPath();
        this.tag = clip.getTag();
        this.level = clip.getLevel();
        this.position = clip.getPosition();
        this.startTime = clip.getStartTime();
        this.endTime = clip.getEndTime();
        this.x = clip.getX();
        this.y = clip.getY();
        this.scale = clip.getScale();
        this.angle = clip.getAngle();
        // Decided by the clip passed in, both here and in apply; a snapshot captured from another
        // type keeps volume 0 and both fades false.
        if (clip.getType() == 2) {
            this.volume = clip.getVolume();
            this.fadeIn = clip.isFadeIn();
            this.fadeOut = clip.isFadeOut();
        }
    }

    public void apply(NLEClip clip) {
        clip.setLevel(this.level);
        clip.setPosition(this.position);
        clip.trim(this.startTime, this.endTime);
        clip.setX(this.x);
        clip.setY(this.y);
        clip.setScale(this.scale);
        clip.setAngle(this.angle);
        if (clip.getType() == 2) {
            clip.setVolume(this.volume);
            clip.setFadeIn(this.fadeIn);
            clip.setFadeOut(this.fadeOut);
        }
    }

    /**
     * The tag is captured but not written back by apply; callers can only read it here.
     */
    public String getTag() {
        return this.tag;
    }
}
