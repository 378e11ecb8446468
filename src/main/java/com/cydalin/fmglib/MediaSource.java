package com.cydalin.fmglib;

import com.cydalin.fmglib.multimedia.MediaFrame;

/**
 * The timeline that the player, the exporter and the renderer read from (RenderManager.getCallback).
 * Stream 0 is video and stream 1 is audio. Times are in microseconds.
 */
public interface MediaSource {

    /**
     * Length of the whole timeline.
     */
    long getDuration();

    /**
     * Current position of the stream.
     */
    long getOffset(int streamType);

    /**
     * Moves the stream on by one frame (video) or one chunk (audio). false once the stream is at
     * its end.
     */
    boolean forward(int streamType);

    /**
     * Fills frame with the sample at the stream's current position: PCM bytes for audio, size and
     * texture for video.
     */
    boolean getSample(int streamType, MediaFrame frame);

    /**
     * Moves the stream to timeUs, exactly or to the nearest frame, and returns the position reached.
     */
    long seek(int streamType, long timeUs, boolean exact);

    /**
     * true after a video seek until the video stream is forwarded again.
     */
    boolean isSeekVideoButNotForward();

    /**
     * Draws the frame at the current video position into the current GL surface. Called on the
     * render thread.
     */
    int render();

    /**
     * Tells the engine the size of a new GL surface, before its first render.
     */
    void setViewportWidthAndHeight(int width, int height);

    /**
     * Tells the engine that the size of the current GL surface changed.
     */
    void changeViewportWidthAndHeight(int width, int height);
}
