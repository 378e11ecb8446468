package com.cydalin.fmglib.multimedia.decoder;

import android.media.MediaFormat;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.multimedia.MediaInfo;

public class VideoDecoder extends MediaDecoder {

    /**
     * Input samples fed at most while checking whether a first frame comes out.
     */
    private static final int CHECK_MAX_SAMPLES = 30;

    public VideoDecoder(String sourceFile) {
        super(sourceFile);
    }

    @Override
    public void prepareDecoder() {
        // No Surface: the frames stay in the codec's buffers, which is all checkCanDecode needs.
        doPrepareDecoder(TRACK_TYPE_VIDEO, null);
    }

    @Override
    public boolean forward() {
        // As AudioDecoder: the output is pulled only after the input step succeeded.
        boolean bRet = super.forward();
        if (bRet) {
            doGetSample(TRACK_TYPE_VIDEO);
        }
        return bRet;
    }

    @Override
    public MediaInfo getMediaInfo() {
        // Filled once. Missing keys fall back to 25 fps and duration 0. If the format is null,
        // mGetted stays false and the next call tries again.
        if (!mMediaInfo.mGetted && mExtractor != null) {
            int trackIndex = selectTrack(mExtractor, TRACK_TYPE_VIDEO);
            if (trackIndex >= 0) {
                mExtractor.selectTrack(trackIndex);
                MediaFormat format = mExtractor.getTrackFormat(trackIndex);
                if (format != null) {
                    mMediaInfo.mWidth = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
                    mMediaInfo.mHeight = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
                    mMediaInfo.mFrameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 25.0f;
                    mMediaInfo.mDuration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                    FmgLog.info("FMGDecoder", "mWidth = " + mMediaInfo.mWidth + ", mHeight = " + mMediaInfo.mHeight);
                    mMediaInfo.mGetted = true;
                }
                mExtractor.unselectTrack(trackIndex);
            }
        }
        return mMediaInfo;
    }

    @Override
    public MediaFrame getSample() {
        return mMediaFrame;
    }

    /**
     * Decodes until the first frame comes out of the codec, which a header alone can't show. The
     * decoder and the extractor are released afterwards, so this instance is used up.
     */
    public boolean checkCanDecode() {
        boolean canDecode = false;
        getMediaInfo();
        prepareDecoder();
        if (mDecoder != null) {
            // doGetSample copies the size into the frame only when the codec gave out a buffer.
            for (int i = 0; i < CHECK_MAX_SAMPLES && !canDecode; i++) {
                if (!forward()) {
                    break;
                }
                canDecode = mMediaFrame.mWidth > 0;
            }
        }
        releaseDecoder();
        releaseExtractor();
        return canDecode;
    }
}
