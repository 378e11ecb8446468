/*
 * Wraps a MediaExtractor and a MediaCodec into a pull-style decoder for one track of a file. The
 * call order is: construct or setDataSource, then prepareDecoder to pick the first track of the
 * wanted type and start the codec. After that, repeated forward() calls each feed one compressed
 * sample, and subclasses drain output through doGetSample into a single reused MediaFrame. seek
 * repositions the extractor and flushes the codec, and releaseDecoder and releaseExtractor tear
 * down the two halves separately. The done flags, the retry count and mTrackIndex are state shared
 * by all these calls.
 */
package com.cydalin.fmglib.multimedia.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.multimedia.MediaInfo;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class MediaDecoder {
	public static final int TRACK_TYPE_VIDEO = 0;
	public static final int TRACK_TYPE_AUDIO = 1;
	/**
	 * Timeout for both dequeue calls, in microseconds, so each call waits at most 10 ms.
	 */
	private static final int TIMEOUT_USEC = 10000;

	protected String mSourceFile = "";

	protected MediaInfo mMediaInfo = null;
	protected MediaFrame mMediaFrame = null;

	/**
	 * Set as a side effect of selectTrack. A value of -1 means no track has been found, and seek
	 * refuses to run in that case.
	 */
	protected int mTrackIndex = -1;

	/**
	 * True once input has been queued since the last flush or release. seek flushes the codec only
	 * when it is set.
	 */
	protected boolean mHasForward = false;
	/**
	 * Counts consecutive dequeues that returned a status instead of data. It is reset to 0 when a
	 * real buffer arrives.
	 */
	protected int mTryForwardCount = 0;

	protected MediaExtractor mExtractor = null;
	protected MediaCodec mDecoder = null;
	protected MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

	/**
	 * The output flag is set when the codec returns the end-of-stream buffer. mInputDone is set
	 * once that marker has been queued. seek clears both flags.
	 */
	protected boolean mOutputDone = false;
	protected boolean mInputDone = false;
    protected ByteBuffer[] mDecoderInputBuffers = null;
    protected ByteBuffer[] mDecoderOutputBuffers = null;

	public MediaDecoder() {
		// An empty path makes setDataSource do nothing, so the caller must set a source before
		// preparing.
		this("");
	}

	public MediaDecoder(String sourceFile) {
        mMediaInfo = new MediaInfo();
        mMediaFrame = new MediaFrame();
        mExtractor = new MediaExtractor();
        setDataSource(sourceFile);
    }

    /**
     * Adjusts a video track format before configure. It requests flexible YUV 4:2:0 output and,
     * when the frame has more than 921600 pixels, divides the longer side by three. For example,
     * 1920x1080 has 2073600 pixels, so it becomes width 640 with the height left at 1080. Audio
     * formats pass through untouched.
     */
    protected void changeFormatKeyValue(MediaFormat mediaFormat, int trackType){
		if (mediaFormat == null) {
			return;
		}
		if (trackType == MediaDecoder.TRACK_TYPE_VIDEO) {
			mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

			int width = mediaFormat.getInteger("width");
			int height = mediaFormat.getInteger("height");
			FmgLog.debug("FMGDecoder", "changeFormatKeyValue : width = " + width + ", height = " + height);

			if(width*height > 921600) {
				if (width > height) {
					mediaFormat.setInteger("width", width / 3);
				} else {
					mediaFormat.setInteger("height", height / 3);
				}

				String deviceModel = Build.MODEL;
				String deviceBrand = Build.BRAND;
				// For one specific device model and brand, the oversized size is replaced by 0 x
				// 0.
				if(deviceModel.equals("SCH-I535") && deviceBrand.equalsIgnoreCase("Verizon")) {
					mediaFormat.setInteger("width", 0);
					mediaFormat.setInteger("height", 0);
				}
			} else {
				mediaFormat.setInteger("width", width);
				mediaFormat.setInteger("height", height);
			}
		}
	}

	/**
	 * Pulls at most one decoded buffer from the codec into the shared frame. Non-data statuses
	 * increment mTryForwardCount and call forward() to feed more input. Because a subclass
	 * forward() calls back here, this recurses until data comes out or the count reaches 5, and
	 * then null is returned. It also returns null once output is done or when the extractor or
	 * codec is missing.
	 */
	protected MediaFrame doGetSample(int trackType) {
		if(!mOutputDone){
			if (mExtractor != null && mDecoder != null) {
				if(!mMediaInfo.mGetted) {
					mMediaInfo = getMediaInfo();
				}

				// The stored track is reselected here because a subclass getMediaInfo may have
				// just unselected it.
				mExtractor.selectTrack(mTrackIndex);
				if (!mOutputDone) {
					int decoderStatus = -1;
					try{
						decoderStatus = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
					}catch(IllegalStateException e){
						FmgLog.error("FMGDecoder", "doGetSample error : IllegalStateException");
						return null;
					}

					if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						FmgLog.info("FMGDecoder", "no output from decoder available");
						mTryForwardCount += 1;
						if (mTryForwardCount >= 5) {
							return null;
						}else{
							forward();
						}
					} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						FmgLog.info("FMGDecoder", "decoder output buffers changed");
						mDecoderOutputBuffers = mDecoder.getOutputBuffers();
						mTryForwardCount += 1;
						if (mTryForwardCount >= 5) {
							return null;
						}else{
							forward();
						}
					} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						FmgLog.info("FMGDecoder", "decoder output format changed: " + mDecoder.getOutputFormat());
						if(trackType == MediaDecoder.TRACK_TYPE_AUDIO) {
							MediaFormat newFormat = mDecoder.getOutputFormat();
							// The codec's actual output channel count and sample rate replace the
							// values read from the container.
							mMediaInfo.mChannels = newFormat.getInteger("channel-count");
							mMediaInfo.mSampleRate = newFormat.getInteger("sample-rate");
						}
						mTryForwardCount += 1;
						if (mTryForwardCount >= 5) {
							return null;
						}else{
							forward();
						}
					} else if (decoderStatus < 0) {
						// Any other negative status is not handled here and escapes as an
						// unchecked exception.
						throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
					} else { // decoderStatus >= 0
						FmgLog.info("FMGDecoder", "surface decoder given buffer " + decoderStatus +
								" (size=" + mBufferInfo.size + ")");
						mTryForwardCount = 0;
						if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							FmgLog.info("FMGDecoder", "output EOS");
							mOutputDone = true;
						}

						ByteBuffer decoderOutputBuffer;
						byte[] chunk;
						if(trackType == MediaDecoder.TRACK_TYPE_VIDEO) {
							// Rendering sends the picture to the surface given at configure time.
							// The frame gets only size and frame rate, not pixel data.
							mDecoder.releaseOutputBuffer(decoderStatus, true /* render */);
							if (mMediaFrame != null) {
								mMediaFrame.mWidth = mMediaInfo.mWidth;
								mMediaFrame.mHeight = mMediaInfo.mHeight;
								mMediaFrame.mFrameRate = mMediaInfo.mFrameRate;
							}
						} else if(trackType == MediaDecoder.TRACK_TYPE_AUDIO) {
							decoderOutputBuffer = mDecoderOutputBuffers[decoderStatus];
							// The PCM bytes are copied into a new array sized by BufferInfo.size,
							// so the frame stays valid after the codec buffer is cleared and
							// released.
							chunk = new byte[mBufferInfo.size];
							decoderOutputBuffer.get(chunk);
							((Buffer) decoderOutputBuffer).clear();
							mDecoder.releaseOutputBuffer(decoderStatus, false /* render */);
							mMediaFrame.mSampleRate = mMediaInfo.mSampleRate;
							mMediaFrame.mChannels = mMediaInfo.mChannels;
							mMediaFrame.mBitPerSample = mMediaInfo.mBitPerSample;
							mMediaFrame.mChunk = chunk;
							mMediaFrame.mChunkSize = mBufferInfo.size;
							mMediaFrame.mPts = mBufferInfo.presentationTimeUs;
						}
						// At end of stream the timestamp is pinned to the duration, so
						// getCurrentOffset reports the end.
						if (mOutputDone) {
							mMediaFrame.mPts = mMediaInfo.mDuration;
						} else {
							mMediaFrame.mPts = mBufferInfo.presentationTimeUs;
						}
					}
				}
				return mMediaFrame;
			}
		}
		return null;
	}

	protected void doPrepareDecoder(int trackType, Surface surface) {
		// A decoder is created only once unless setup fails. Errors during create, configure or
		// start are printed and not rethrown, and the partly set up codec is released.
		if (mDecoder == null) {
			if (mExtractor != null) {
				// selectTrack also stores the index in mTrackIndex, which forward, doGetSample and
				// seek reselect later.
				int trackIndex = selectTrack(mExtractor, trackType);
				if (trackIndex >= 0) {
					mExtractor.selectTrack(trackIndex);

					MediaFormat format = mExtractor.getTrackFormat(trackIndex);
					// The format is adjusted before configure so the codec receives the reduced
					// size and the colour format.
					changeFormatKeyValue(format, trackType);
					String mime = format.getString(MediaFormat.KEY_MIME);
					try {
						mDecoder = MediaCodec.createDecoderByType(mime);
						mDecoder.configure(format, surface, null, 0);
						mDecoder.start();
						mDecoderInputBuffers = mDecoder.getInputBuffers();
						mDecoderOutputBuffers = mDecoder.getOutputBuffers();
					} catch (Exception e) {
						e.printStackTrace();
						if (mDecoder != null) {
							mDecoder.release();
							mDecoder = null;
						}
						mDecoderInputBuffers = null;
						mDecoderOutputBuffers = null;
					}
				}
			}
		}
	}

	/**
	 * Queues the next compressed sample into a free input buffer. Returns false when both
	 * directions are done, when the extractor or codec is missing, or on a selection or codec
	 * state error. Otherwise it returns true, even when no input buffer was free or input had
	 * already ended, so callers can keep draining output.
	 */
	public boolean forward() {
		if(mInputDone && mOutputDone) {
			return false;
		}

		if (mExtractor != null && mDecoder != null) {
			try{
				mExtractor.selectTrack(mTrackIndex);
			}catch(IllegalArgumentException e){
				return false;
			}
			if (!mInputDone) {
				int decoderStatus = -1;
				try{
					decoderStatus = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);
				}catch(IllegalStateException e){
					FmgLog.error("FMGDecoder", "forward error : IllegalStateException");
					return false;
				}

				if (decoderStatus >= 0) {
					ByteBuffer inputBuffer = mDecoderInputBuffers[decoderStatus];
					int chunkSize = mExtractor.readSampleData(inputBuffer, 0);
					FmgLog.info("FMGDecoder", "chunkSize = " + chunkSize);
					// A negative size means the extractor has no more samples. An empty buffer
					// flagged end of stream is queued, and no further input is read.
					if (chunkSize < 0) {
						try{
							mDecoder.queueInputBuffer(decoderStatus, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						}catch(Exception e){
							FmgLog.error("FMGDecoder", "1. forward Exception = " + e.toString());
						}
						mInputDone = true;
					} else {
						long sampleTime = mExtractor.getSampleTime();
						try{
							mDecoder.queueInputBuffer(decoderStatus, 0, chunkSize, sampleTime, mExtractor.getSampleFlags());
						}catch(Exception e){
							FmgLog.error("FMGDecoder", "2. forward Exception = " + e.toString());
						}
						// The extractor advances only after queuing, so the next call reads the
						// following sample. A queue error is logged and that sample is still
						// skipped.
						mExtractor.advance();
					}
					mHasForward = true;
				} else {
					FmgLog.info("FMGDecoder", "input buffer not available");
				}
			}
		}else{
			FmgLog.error("FMGDecoder", "forward error : mExtractor = " + mExtractor + ", mDecoder = " + mDecoder);
			return false;
		}

		return true;
	}

	/**
	 * Scans tracks in order and returns the first one whose MIME type starts with video/ or
	 * audio/, to match trackType. Any other trackType, or no match, gives -1 and leaves
	 * mTrackIndex unchanged.
	 */
	protected int selectTrack(MediaExtractor extractor, int trackType) {
		int numTracks = extractor.getTrackCount();
		MediaFormat format = null;
		for (int i = 0; i < numTracks; i++) {
			try{
				format = extractor.getTrackFormat(i);
			}catch(IllegalArgumentException e){
				return -1;
			}
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (trackType == MediaDecoder.TRACK_TYPE_VIDEO) {
				if (mime.startsWith("video/")) {
					FmgLog.info("FMGDecoder", "Extractor selected track " + i + " (" + mime + "): " + format);
					mTrackIndex = i;
					return mTrackIndex;
				}
			} else if (trackType == MediaDecoder.TRACK_TYPE_AUDIO) {
				if (mime.startsWith("audio/")) {
					FmgLog.info("FMGDecoder", "Extractor selected track " + i + " (" + mime + "): " + format);
					mTrackIndex = i;
					return mTrackIndex;
				}
			}
		}
		return -1;
	}

	/**
	 * Moves the extractor near skipTime, in microseconds, and returns the position reached, which
	 * is also stored as the frame timestamp. Non-strict mode jumps to the closest sync sample.
	 * Strict mode goes to the previous sync sample and then calls forward() until the sample time
	 * reaches skipTime, clamped to the duration.
	 */
	public long seek(long skipTime, boolean isStrictMode){
		if(mExtractor != null && mTrackIndex != -1){
			try{
				mExtractor.selectTrack(mTrackIndex);
			}catch(IllegalArgumentException e){
				return 0;
			}

			if(isStrictMode){
				mExtractor.seekTo(skipTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			}else{
				mExtractor.seekTo(skipTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			}
			// Flushing discards input queued before the jump. It is skipped when nothing has been
			// queued since the last flush.
			if(mDecoder != null && mHasForward == true){
				try{
					mDecoder.flush();
				}catch(IllegalStateException e){
				}
				mHasForward = false;
			}
			mInputDone = false;
			mOutputDone = false;
			long sampleTime = mExtractor.getSampleTime();

			// A negative sample time means the seek landed past the last sample. With a duration
			// of 10 s, a skipTime of 8 s reports 10 s, while 12 s reports 0.
			if(sampleTime < 0) {
				if(skipTime <= mMediaInfo.mDuration) {
					sampleTime = mMediaInfo.mDuration;
				} else {
					sampleTime = 0;
				}
			} else {
				if(isStrictMode){
					while(sampleTime < skipTime){
						// If forward() fails, the loop stops and reports the duration.
						if(forward() == false){
							sampleTime = mMediaInfo.mDuration;
							break;
						}
						sampleTime = mExtractor.getSampleTime();
						if(sampleTime > mMediaInfo.mDuration) {
							sampleTime = mMediaInfo.mDuration;
						}
					}
				}
			}
			mMediaFrame.mPts = sampleTime;
			return sampleTime;
		}else{
			FmgLog.error("FMGDecoder", "seek error : mExtractor = " + mExtractor + ", mTrackIndex = " + mTrackIndex);
			return 0;
		}
	}

	public long getCurrentOffset() {
		return mMediaFrame != null ? mMediaFrame.mPts : 0;
	}

	/**
	 * After releaseExtractor, this must run before setDataSource, which dereferences mExtractor.
	 */
	public void prepareExtractor() {
		if (mExtractor == null) {
			mExtractor = new MediaExtractor();
		}
	}

	/**
	 * Stops and releases the codec and ignores errors. The cached buffer arrays are dropped even
	 * when no codec existed. A later doPrepareDecoder builds a new codec because mDecoder is null
	 * again.
	 */
	public synchronized void releaseDecoder() {
		if (mDecoder != null) {
			try{
				mDecoder.stop();
				mDecoder.release();
			}catch(Exception e){}
			mDecoder = null;
			mHasForward = false;

			System.gc();
			System.runFinalization();
		}
        mDecoderInputBuffers = null;
        mDecoderOutputBuffers = null;
	}

	/**
	 * Errors from unselecting are ignored. Once the field is null, forward, doGetSample and seek
	 * report failure until prepareExtractor and setDataSource run again.
	 */
	public void releaseExtractor() {
		if (mExtractor != null) {
			if(mTrackIndex >= 0) {
				try{
					mExtractor.unselectTrack(mTrackIndex);
				}catch(IllegalArgumentException e){
				}
			}
			mExtractor.release();
			mExtractor = null;
		}
	}

	public abstract MediaInfo getMediaInfo();
	public abstract void prepareDecoder();
	public abstract MediaFrame getSample();

	/**
	 * Null or empty paths are ignored, and an IOException is only printed, not rethrown.
	 */
	public void setDataSource(String sourceFile) {
		if(!TextUtils.isEmpty(sourceFile)) {
			mSourceFile = sourceFile;
			try {
				mExtractor.setDataSource(mSourceFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
