/*
 * Encodes video into H.264/AVC, taking its input from a Surface instead of queued buffers. prepare
 * first confirms that some encoder accepts the surface color format. It then builds the format
 * from the frame size, a bit rate derived from the pixel count, the frame rate and a one-second
 * key-frame interval, and creates, configures and starts the codec. End of stream goes through
 * signalEndOfInputStream, because no input buffers are queued.
 */
package app.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.media.error.DecoderException;
import app.media.error.SeekException;

import java.io.IOException;

@SuppressWarnings("unused")
public class VideoEncoder extends BaseEncoder {
    // FPS to use for encoded output.
    private int frameRate = 25;

    private final int width;
    private final int height;

    /**
     * Created in prepare and null before then; frames drawn into it become encoder input.
     */
    private Surface inputSurface;

    // Color formats accepted for surface input.
    private static final int[] SURFACE_COLOR_FORMATS = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    public VideoEncoder(Callback callback, int _width, int _height) {
        super(callback);
        width = _width;
        height = _height;
    }

    /**
     * Returns the first encoder that lists the MIME type and offers a color format from
     * SURFACE_COLOR_FORMATS; prepare only checks the result for null.
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    if (selectColorFormat(codecInfo, mimeType) > 0) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }

    private static final boolean isSupportedColorFormat(int colorFormat) {
        int surface_color_formats_length = SURFACE_COLOR_FORMATS != null ? SURFACE_COLOR_FORMATS.length : 0;

        for (int i = 0; i < surface_color_formats_length; i++) {
            if (SURFACE_COLOR_FORMATS[i] == colorFormat) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses 6.25 bits per pixel: 1280 × 720 = 921600 pixels, times 6.25, gives 5,760,000 bits per
     * second.
     */
    private int calcBitRate() {
        return (int) (width * 6.25F * height);
    }

    @Override
    public void prepare() {
        if (findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC) == null) {
            throw new SeekException("Unsupported type for encode = " + MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, calcBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Requests a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            throw new DecoderException("prepare IOException : " + e);
        }

        // Create a MediaCodec for the desired codec, then configure it as an encoder with
        // our desired properties.  Request a Surface to use for input.
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            inputSurface = codec.createInputSurface();
            // Start the encoder
            codec.start();
        } catch (Exception e) {
            throw new DecoderException("config and start codec failed: " + e);
        }

        // running is set only once the codec has started, which lets the base class drain it.
        running = true;
    }

    @Override
    protected void signalEndOfStream() throws DecoderException {
        try {
            // Called by drainOutput(true); codec state errors become DecoderException.
            codec.signalEndOfInputStream();
        } catch (IllegalStateException e) {
            throw new DecoderException("signal end of stream err: " + e);
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities;
        try {
            // Priority is raised for the capabilities query and then set to NORM_PRIORITY in the
            // finally block, whatever it was before.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            capabilities = codecInfo.getCapabilitiesForType(mimeType);
        } finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }

        // 0 means no match. The first advertised format found in SURFACE_COLOR_FORMATS is
        // returned, and when none is found an error is logged.
        int result = 0;
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isSupportedColorFormat(colorFormat)) {
                result = colorFormat;
                break;
            }
        }
        if (result == 0)
            Log.e("AV-Encoder", "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);

        return result;
    }

    @Override
    protected String getName() {
        return "VideoEncode";
    }
}
