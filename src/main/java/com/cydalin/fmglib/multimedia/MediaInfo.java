/*
 * Plain holder for a source's video size, frame rate, duration and audio format, plus a boolean
 * mGetted that starts false.
 */
package com.cydalin.fmglib.multimedia;

public class MediaInfo {
    public boolean mGetted = false;
    public int mWidth = 0;
    public int mHeight = 0;
    public float mFrameRate = 25.0f;
    public long mDuration = 0;
    //audio info
    public int mSampleRate = 44100;
    public int mChannels = 2;
    public int mBitPerSample = 16;
}
