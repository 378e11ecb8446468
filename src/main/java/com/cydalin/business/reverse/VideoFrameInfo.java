package com.cydalin.business.reverse;

/**
 * textureId and bufferFlags are filled after construction. toString omits bufferFlags.
 */
public class VideoFrameInfo extends FrameInfo {

    int textureId;
    int bufferFlags;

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
