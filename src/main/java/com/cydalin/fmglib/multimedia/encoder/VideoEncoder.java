/*
 * Encodes rendered frames into H.264 through a MediaCodec whose input is a Surface handed to
 * RenderManager, so frames arrive by drawing rather than through queued buffers. setSize must be
 * called before prepare, which builds the format, picks a bitrate from the pixel count and creates
 * the surface between configure and start. Output timestamps ignore the codec's clock: each sample
 * is stamped 40000 µs after the previous one, matching the 25 fps set on the format. End of stream
 * is signalled on the surface input, and releasing the codec releases that surface first.
 */
package com.cydalin.fmglib.multimedia.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.render.RenderManager;

import java.io.IOException;

/**
 * 视频编码器
 */
@TargetApi(18)
public class VideoEncoder extends BaseEncoder {
    private int width = 0, height = 0;
    private Surface inputSurface = null;
    /**
     * Fixed step between video sample times: 1000000 / 25 fps = 40000 µs.
     */
    private long frameDurationUs = 0;

    public VideoEncoder(MuxerWrapper muxer) {
        super(muxer);
        frameDurationUs = Math.round(40000);
    }

    private int calcBitrate() {
        final int bitrate;
        final int sizeFactor;
        // The bitrate is 6.25 bits per pixel times a size factor. 640x360 gives 230400 * 6.25 =
        // 1440000, and 1280x720 gives 921600 * 6.25 * 2 = 11520000, logged as about 10.99 Mbps.
        // Any other size uses factor 3.
        if ((width * height) == 640 * 360) {
            sizeFactor = 1;
        } else if (((width * height) == 960 * 540) || ((width * height) == 1280 * 720)) {
            sizeFactor = 2;
        } else {
            sizeFactor = 3;
        }
        bitrate = (int) (6.25f * width * height * sizeFactor);
        FmgLog.debug(TAG, String.format("bitrate = %5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }

    public void setSize(int mWidth, int mHeight) {
        width = mWidth;
        height = mHeight;
    }

    @Override
    public long getPresentationTimeUs() {
        // Each call returns one step past the last written sample. prepare resets the last time to
        // 0, so the first sample gets 40000, then 80000.
        return lastPresentationTimeUs + frameDurationUs;
    }

    @Override
    public void prepare() {
        outputTrackIndex = -1;
        formatReceived = false;
        // Resetting here restarts the synthesized clock for each recording.
        lastPresentationTimeUs = 0;

        final MediaCodecInfo videoCodecInfo = findEncoder(MIME_TYPE_AVC);
        if (videoCodecInfo == null) {
            FmgLog.error(TAG, "unable to find an appropriate codec for " + MIME_TYPE_AVC);
            return;
        }
        FmgLog.debug(TAG, "selected codec : " + videoCodecInfo.getName());

        // width and height come from setSize and are 0 if it was never called.
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, calcBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);// 关键帧频率
        FmgLog.debug(TAG, "format : " + format);

        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE_AVC);
        } catch (IOException e) {
            FmgLog.error(TAG, "prepare IOException : " + e.toString());
            return;
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        inputSurface = codec.createInputSurface();   // API >= 18
        if (inputSurface == null || !inputSurface.isValid()) {
            // Without a usable surface, the codec is never started and the recorder is stopped.
            if (muxerRef.get() != null && muxerRef.get().getRecorder()!=null) {
                muxerRef.get().getRecorder().stop();
            }
            return;
        }

        RenderManager.getInstance().setOutputSurface(inputSurface);
        codec.start();
    }

    @Override
    protected void releaseCodec() {
		// The surface handed to RenderManager is released and cleared before the base class stops
		// the codec, then a render is requested.
		if (inputSurface!=null) {
			inputSurface.release();
			inputSurface = null;
			RenderManager.getInstance().requestRender();
		}
        super.releaseCodec();
    }

    @Override
    public void signalEndOfStream() {
        FmgLog.info(TAG, "sending EOS to video encoder");
		try {
			// Surface input has no input buffers to flag, so end of stream is signalled on the
			// codec itself; errors from a codec in the wrong state are ignored.
			codec.signalEndOfInputStream();   // API >= 18
		} catch (final IllegalStateException e) {
		}
	}

	/**
	 * Returns the first AVC encoder in MediaCodecList order that also accepts surface input;
	 * codecs that list the type without COLOR_FormatSurface are skipped.
	 */
	protected static final MediaCodecInfo findEncoder(final String mimeType) {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                final String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        FmgLog.debug(TAG, "codec:" + codecInfo.getName() + ",MIME=" + types[j]);
                        final int format = findSurfaceColorFormat(codecInfo, mimeType);
                        if (format > 0) {
                            return codecInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    protected static final int findSurfaceColorFormat(final MediaCodecInfo codecInfo, final String mimeType) {
        int result = 0;
        final MediaCodecInfo.CodecCapabilities caps;
        try {
            // The capability query runs at maximum thread priority, and finally sets the priority
            // to NORM_PRIORITY even if the query throws.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        for (int j = 0; j < caps.colorFormats.length; j++) {
            final int cf = caps.colorFormats[j];
            if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface == cf) {
                result = cf;
                break;
            }
        }
        // 0 means surface input is unsupported, and findEncoder then keeps looking.
        if (result == 0) {
            FmgLog.error(TAG, "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
        }
        return result;
    }
}
