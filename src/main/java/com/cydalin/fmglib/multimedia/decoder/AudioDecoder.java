/*
 * Specializes the base decoder for the first audio track. Preparing starts a codec with no output
 * surface. Each forward() queues one compressed sample and then tries to pull one PCM chunk.
 * getSample() returns the shared frame that the pull filled.
 */
package com.cydalin.fmglib.multimedia.decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.multimedia.MediaInfo;

public class AudioDecoder extends MediaDecoder {

    public AudioDecoder() {
        super();
    }

    public AudioDecoder(String sourceFile) {
        super(sourceFile);
    }

    @Override
    public void prepareDecoder() {

        doPrepareDecoder(TRACK_TYPE_AUDIO, null);

    }

    @Override
    public boolean forward() {
        boolean bRet = super.forward();
        if (bRet) {
            // The pull runs only when the base call did not fail. doGetSample may call forward()
            // again on non-data statuses, so the two recurse until a chunk arrives or five tries
            // pass.
            doGetSample(TRACK_TYPE_AUDIO);
        }
        return bRet;
    }

    @Override
    public MediaInfo getMediaInfo() {
        if(!mMediaInfo.mGetted && mExtractor != null) {
            int trackIndex = selectTrack(mExtractor, TRACK_TYPE_AUDIO);
            if (trackIndex >= 0) {
                mExtractor.selectTrack(trackIndex);
                MediaFormat format = mExtractor.getTrackFormat(trackIndex);
                if(format != null) {
                    // Missing keys fall back to stereo, 44100 Hz and zero duration. The codec's
                    // output format can later replace the channel count and rate.
                    mMediaInfo.mChannels = format.containsKey("channel-count") ? format.getInteger("channel-count") : 2;
                    mMediaInfo.mSampleRate = format.containsKey("sample-rate") ? format.getInteger("sample-rate") : 44100;
                    mMediaInfo.mDuration = format.containsKey("durationUs") ? format.getLong("durationUs") : 0;
                    FmgLog.info("FMGDecoder", "mSampleRate = " + mMediaInfo.mSampleRate + ", mChannels = " + mMediaInfo.mChannels);
                    mMediaInfo.mBitPerSample = 16;
                    mMediaInfo.mGetted = true;
                }
                // The track is unselected again because forward() and doGetSample reselect
                // mTrackIndex on every call.
                mExtractor.unselectTrack(trackIndex);
            }
        }
        return mMediaInfo;
    }

    @Override
    public MediaFrame getSample() {
        return mMediaFrame;
    }
}
