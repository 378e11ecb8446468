package com.cydalin.vlogit.nle;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.multimedia.MediaFrame;

/**
 * The engine's timeline as the player and renderer of fmglib see it. Stream 0 is video and 1 is
 * audio; offsets are timeline times in microseconds, also in edit mode.
 */
public class NLECallerImpl implements MediaSource {
    private static volatile NLECallerImpl sInstance;

    /** Set by a video seek, cleared when the video stream is forwarded. */
    private volatile boolean mSeekVideoButNotForward;

    private NLECallerImpl() {
        mSeekVideoButNotForward = false;
    }

    public static NLECallerImpl getInstance() {
        if (sInstance == null) {
            synchronized (NLECallerImpl.class) {
                if (sInstance == null) {
                    sInstance = new NLECallerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * End of the last clip of track 0.
     */
    @Override
    public long getDuration() {
        return NLEInterface.getDuration();
    }

    @Override
    public long getOffset(int streamType) {
        return NLEInterface.getOffset(streamType);
    }

    @Override
    public boolean forward(int streamType) {
        boolean result = NLEInterface.forward(streamType);
        if (streamType == NLEType.MEDIA_TYPE_VIDEO) {
            mSeekVideoButNotForward = false;
        }
        return result;
    }

    @Override
    public boolean getSample(int streamType, MediaFrame frame) {
        return NLEInterface.getSample(streamType, frame);
    }

    @Override
    public long seek(int streamType, long timeUs, boolean exact) {
        long time = NLEInterface.seek(streamType, timeUs, exact);
        if (streamType == NLEType.MEDIA_TYPE_VIDEO) {
            mSeekVideoButNotForward = true;
        }
        return time;
    }

    @Override
    public boolean isSeekVideoButNotForward() {
        return mSeekVideoButNotForward;
    }

    @Override
    public int render() {
        return NLEInterface.render();
    }

    @Override
    public void setViewportWidthAndHeight(int width, int height) {
        NLEInterface.setViewportWidthAndHeight(width, height);
    }

    @Override
    public void changeViewportWidthAndHeight(int width, int height) {
        NLEInterface.changeViewportWidthAndHeight(width, height);
    }
}
