package com.cydalin.business.reverse;

/**
 * textureId and frameIndex are filled after construction. toString omits frameIndex.
 */
public class VideoFrameInfo extends FrameInfo {

    int textureId;
    int frameIndex;

    VideoFrameInfo(long pts) {
        super(pts);
    }

    @Override
    public String toString() {
        return "VideoFrameInfo{" +
                "textureId=" + textureId +
                ", pts=" + pts +
                ", reversePts=" + reversePts +
                '}';
    }
}
