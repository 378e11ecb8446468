/*
 * Holds the MediaCodec lifecycle shared by the audio and video encoders. A subclass's prepare
 * creates and starts codec and sets running. queueInput copies caller data into codec input
 * buffers, and drainOutput pulls encoded output and hands copies of it to the Callback, along with
 * format changes and end of stream. stopEncoder clears running and releases the codec, which makes
 * queueInput throw and drainOutput return. The waiting loops in queueInput and drainOutput recheck
 * the volatile running flag on each pass.
 */
package app.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import app.media.error.DecoderException;

import java.nio.ByteBuffer;

public abstract class BaseEncoder
{
    /**
     * Receives every format change, encoded buffer and end-of-stream notice; the constructor
     * rejects null.
     */
    private final Callback callback;

    protected MediaCodec codec;
    /**
     * Reused for every dequeueOutputBuffer call, so notifyDataAvailable copies it before passing
     * it on.
     */
    protected final MediaCodec.BufferInfo bufferInfo;

    private MediaFormat outputFormat;

    /**
     * Set by subclasses only after the codec has started, and cleared by stopEncoder.
     */
    protected volatile boolean running = false;

    protected abstract String getName();

    public abstract void prepare();

    /**
     * Called by drainOutput(true) before it drains, so the codec can flush its final output.
     */
    protected abstract void signalEndOfStream() throws DecoderException;

    public BaseEncoder(Callback callback)
    {
        if (callback == null) throw new IllegalArgumentException("Callback cannot be null");
        this.callback = callback;
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * The codec is stopped before it is released; setting it to null makes a repeated call do
     * nothing.
     */
    private void releaseCodec()
    {
        if (codec != null)
        {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    /**
     * Copies as much of the buffer as fits into one codec input buffer.
     * A null or empty buffer queues the end of stream.
     *
     * @return the number of bytes queued, 0 if the encoder stopped while waiting for an input buffer.
     */
    public int queueInput(ByteBuffer buffer, long presentationTimeUs)
    {
        // Both a cleared running flag and a released codec are rejected here.
        if (!running || codec == null)
        {
            throw new DecoderException("Encoder is NOT started");
        }
        if (presentationTimeUs < 0)
        {
            throw new IllegalArgumentException("invalid presentationTimeUs: " + presentationTimeUs);
        }

        try
        {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            int inputBufferId = -1;
            // Each dequeue waits up to 10000 µs. The loop repeats until a buffer frees up or
            // running is cleared; in the second case the id stays negative and 0 is returned.
            while (running)
            {
                inputBufferId = codec.dequeueInputBuffer(10000);
                if (inputBufferId >= 0)
                    break;
            }

            if (inputBufferId < 0)
            {
                return 0;
            }

            ByteBuffer inputBuffer = inputBuffers[inputBufferId];
            inputBuffer.clear();

            // If the caller's data exceeds the free input space, its limit is lowered temporarily
            // so put copies exactly written bytes, and then the limit is restored. Example: with
            // 10000 bytes remaining and 4096 free, put copies 4096 and leaves 5904 for the next
            // call.
            int oldLimit = buffer == null ? 0 : buffer.limit();
            int size = buffer == null ? 0 : buffer.remaining();
            int written = size;
            if (size > inputBuffer.remaining())
            {
                written = inputBuffer.remaining();
                buffer.limit(buffer.position() + written);
            }
            if (buffer != null)
            {
                inputBuffer.put(buffer);
                buffer.limit(oldLimit);
            }
            // Negative timestamps were rejected above. AudioEncoder substitutes a derived one
            // before calling.
            if (presentationTimeUs >= 0)
            {
                // A null or empty buffer queues a zero-length buffer flagged as end of stream and
                // returns 0.
                if (size <= 0)
                {
                    codec.queueInputBuffer(inputBufferId, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else
                {
                    codec.queueInputBuffer(inputBufferId, 0, written, presentationTimeUs, 0);
                }
                return written;
            } else
            {
                throw new IllegalArgumentException("invalid presentationTimeUs: " + presentationTimeUs);
            }
        } catch (IllegalStateException e)
        {
            // Codec state errors raised while queueing are rethrown as DecoderException.
            throw new DecoderException("enqueue input buffer err: " + e);
        }
    }

    protected void notifyEndOfStream()
    {
        callback.onEndOfStream(this);
    }

    public void stopEncoder()
    {
        if (running)
        {
            String message = getName() + ": stopEncoder";
            running = false;
            releaseCodec();
        }
    }

    /**
     * Without endOfStream, the method drains whatever output is ready and returns at the first
     * try-again-later status. With it, the subclass signals end of input first, and the loop then
     * keeps polling until a buffer flagged end of stream arrives or running is cleared.
     */
    public void drainOutput(boolean endOfStream) throws DecoderException
    {
        if (!running || codec == null)
            return;

        if (endOfStream)
        {
            signalEndOfStream();
        }

        try
        {
            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

            while (running)
            {
                int encoderStatus;
                try
                {
                    encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
                } catch (IllegalStateException e)
                {
                    // A dequeue failure is logged; it ends a plain drain, but fails an end-of-stream drain.
                    String message = getName() + ":dequeueOutputBuffer err: " + e;
                    Log.e(getName(), message);
                    if (endOfStream)
                    {
                        throw new DecoderException(message);
                    }
                    break;
                }

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    if (!endOfStream)
                    {
                        break;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // Indices returned after this status refer to the new array, so the array is
                    // fetched again.
                    encoderOutputBuffers = codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    outputFormat = codec.getOutputFormat();
                    notifyFormatChanged(outputFormat);
                } else if (encoderStatus < 0)
                {
                    // other negative statuses are ignored
                } else
                {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null)
                    {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec config data is not delivered as a buffer. Its size is zeroed, but the
                    // buffer is still released and its flags are still checked.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0)
                    {
                        notifyDataAvailable(bufferInfo, encodedData);
                    }

                    // The output buffer is handed back to the codec only after its contents have
                    // been copied for the callback.
                    codec.releaseOutputBuffer(encoderStatus, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    {
                        notifyEndOfStream();
                        break;      // out of while
                    }
                }
            }
        } catch (IllegalStateException e)
        {
            // Other codec state errors, such as one from getOutputBuffers or releaseOutputBuffer,
            // are rethrown with their stack trace as the message.
            throw new DecoderException(Log.getStackTraceString(e));
        }
    }

    protected void notifyFormatChanged(MediaFormat format)
    {
        callback.onFormatChanged(this, format);
    }

    protected void notifyDataAvailable(MediaCodec.BufferInfo bufferInfo, ByteBuffer encodedData)
    {
        // The copies remain valid for the callback after the codec buffer is released and reused.
        MediaCodec.BufferInfo info = copyBufferInfo(bufferInfo);
        ByteBuffer buffer = copyBuffer(encodedData);
        callback.onBuffer(this, info, buffer);
    }

    private MediaCodec.BufferInfo copyBufferInfo(MediaCodec.BufferInfo bufferInfo)
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = bufferInfo.presentationTimeUs;
        info.flags = bufferInfo.flags;
        info.size = bufferInfo.size;
        info.offset = bufferInfo.offset;
        return info;
    }

    /**
     * The new direct buffer has the source's full capacity and receives whatever lies between the
     * source's position and limit. It is not flipped, so its position ends after the copied bytes.
     * The source is rewound afterwards.
     */
    private ByteBuffer copyBuffer(ByteBuffer encodedData)
    {
        int capacity = encodedData.capacity();
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
        buffer.put(encodedData);
        encodedData.rewind();
        return buffer;
    }

    /**
     * Every method is called on the thread that runs drainOutput.
     */
    public interface Callback
    {
        void onFormatChanged(BaseEncoder encoder, MediaFormat format);

        void onBuffer(BaseEncoder encoder, MediaCodec.BufferInfo bufferInfo, ByteBuffer encodedData);

        void onEndOfStream(BaseEncoder encoder);
    }
}
