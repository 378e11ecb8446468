/*
 * Holds one media sample as a byte chunk with its size and its pts, dts and duration, plus video
 * and audio format fields. The audio constructor preallocates an AUDIO_BUFFER_SIZE chunk, and the
 * default constructor builds a frame with no chunk.
 */
package com.cydalin.fmglib.multimedia;

public class MediaFrame {
    public byte[] mChunk;
    public int mChunkSize;
    public long mDuration;
    public long mPts;
    public long mDts;
    public int mHeight = 0;
    public int mWidth = 0;
    public int mTextureId = -1;
    public float mFrameRate = 25.0f;
    public int mSampleRate = 44100;
    public int mChannels = 2;
    public int mBitPerSample = 16;
    /**
     * AudioEncoder treats this many bytes as 50000 µs of audio when it stamps input automatically.
     */
    public static final int AUDIO_BUFFER_SIZE = 8820;
    public MediaFrame() {
        this(false);
    }

    public MediaFrame(boolean isAudio) {
        if (isAudio) {
            mChunk = new byte[AUDIO_BUFFER_SIZE];
            mChunkSize = AUDIO_BUFFER_SIZE;
        } else {
            mChunk = null;
            mChunkSize = 0;
        }
        mDts = 0;
        mPts = 0;
        mDuration = 0;
    }
}
