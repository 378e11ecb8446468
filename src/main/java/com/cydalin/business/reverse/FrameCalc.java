package com.cydalin.business.reverse;

import app.media.error.MediaException;

/**
 * Works out how many frames one reverse window holds. Each frame keeps an RGBA texture of the
 * output size, and the textures of a window together stay within TEXTURE_BUDGET bytes.
 */
public class FrameCalc {

    // 100 MB for the frame textures of one window
    private static final long TEXTURE_BUDGET = 104857600L;

    private static final int MAX_FRAMES = 30;

    /**
     * For example, 1280x720 takes 3,686,400 bytes per frame, which gives 28 frames; small sizes
     * are capped at 30.
     */
    public static int calc(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new MediaException("Invalid frame size: " + width + "x" + height);
        }
        long frameBytes = (long) width * height * 4;
        long frames = TEXTURE_BUDGET / frameBytes;
        if (frames < 1) {
            throw new MediaException("Frame too large: " + width + "x" + height);
        }
        return (int) Math.min(frames, MAX_FRAMES);
    }
}
