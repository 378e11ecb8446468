/*
 * Encodes raw 16-bit PCM into AAC-LC using the shared codec handling in BaseEncoder. prepare
 * checks that an AAC encoder exists, configures one from the sample rate, channel count and bit
 * rate, starts it and sets running. queueInput substitutes a timestamp derived from the bytes
 * already queued whenever the caller passes a negative one. End of stream is queued as an empty
 * buffer that carries such a derived timestamp.
 */
package app.media.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import app.media.error.DecoderException;
import app.media.error.SeekException;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class AudioEncoder extends BaseEncoder
{
    /**
     * Running total of input bytes accepted since prepare or stopEncoder; the derived timestamps
     * are computed from it.
     */
    private int bytesWritten = 0;
    /**
     * Set in prepare to sampleRate × channelCount × 2 bytes per 16-bit sample, which gives 176400
     * for the defaults; it is 0 until then.
     */
    private int bytesPerSecond = 0;

    /**
     * These settings are read only in prepare, so setBitRate takes effect only if it is called
     * before prepare.
     */
    private int bitRate = 100000;
    private int sampleRate = 44100;
    private int channelCount = 2;

    public AudioEncoder(Callback callback)
    {
        super(callback);
    }

    @Override
    public void prepare()
    {
        // No listed encoder handles AAC, so SeekException is thrown before any codec is created.
        if (findEncoder(MediaFormat.MIMETYPE_AUDIO_AAC) == null)
        {
            throw new SeekException("Unsupported type for encode = " + MediaFormat.MIMETYPE_AUDIO_AAC);
        }

        MediaFormat inputFormat = new MediaFormat();
        inputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        inputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // A channel count of 1 selects the mono mask; any other count selects stereo.
        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK,
                channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        inputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        try
        {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e)
        {
            throw new SeekException("Codec cannot be created: " + e);
        }

        try
        {
            codec.configure(inputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e)
        {
            throw new DecoderException("config and start codec failed: " + e);
        }

        // running is set only after start succeeds; until then the base queueInput throws and
        // drainOutput returns at once.
        running = true;
        bytesWritten = 0;
        bytesPerSecond = sampleRate * channelCount * 2;
    }

    @Override
    protected void signalEndOfStream()
    {
        // The null buffer counts as size 0, which the base class queues with the end-of-stream
        // flag; -1 asks for a derived timestamp, because the base class rejects negative ones.
        queueInput(null, -1);
    }

    @Override
    public int queueInput(ByteBuffer buffer, long presentationTimeUs)
    {
        int size = buffer == null ? 0 : buffer.remaining();
        if (size < 0)
            throw new DecoderException("invalid buffer size: " + size);

        long pts;
        // Example: after 88200 bytes at 176400 bytes per second, pts = 88200 × 1,000,000 / 176400
        // = 500000 µs. The division requires prepare to have set bytesPerSecond.
        if (presentationTimeUs < 0)
        {
            pts = bytesToMicros(bytesWritten, bytesPerSecond);
        } else
        {
            pts = presentationTimeUs;
        }
        int written = super.queueInput(buffer, pts);
        // Adds only the bytes actually copied; the base class may take part of the buffer, or 0 if
        // the encoder stopped while waiting.
        bytesWritten += written;

        return written;
    }

    @Override
    public void stopEncoder()
    {
        // Resetting the count means timestamps derived after a later prepare start from zero
        // again.
        bytesWritten = 0;
        super.stopEncoder();
    }

    public void setBitRate(int bitRate)
    {
        this.bitRate = bitRate;
    }

    /**
     * Returns the number of microseconds sufficient for the specified number of
     * bytes in 16-bit stereo.
     */
    private static long bytesToMicros(int bytes, int bytesPerSecond)
    {
        // The cast to long comes before the multiplications, so bytes × 1,000,000 cannot overflow
        // int.
        return (long) bytes * 1000 * 1000 / bytesPerSecond;
    }

    // Find an audio encoder (MediaCodec) that is capable of encoding the MIME type.
    private static MediaCodecInfo findEncoder(String mimeType)
    {
        // Returns the first encoder whose supported types match the MIME type ignoring case, or
        // null; prepare uses it only as an existence check and creates the codec by type.
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++)
        {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder())
            {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++)
            {
                if (types[j].equalsIgnoreCase(mimeType))
                {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    @Override
    protected String getName()
    {
        return "AudioEncode";
    }
}
