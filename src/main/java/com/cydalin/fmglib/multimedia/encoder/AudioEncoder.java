/*
 * Feeds raw PCM bytes into an AAC-LC MediaCodec encoder at 44.1 kHz stereo and 64 kbps, using the
 * thread, drain loop and muxer hookup that BaseEncoder supplies. prepare must run first to build
 * and start the codec. Callers then push chunks through queueInputData, and the base drain moves
 * the encoded output to the muxer. When callers pass -1 as the timestamp, queuedBytes accumulates
 * the bytes queued so time advances with the data, and signalEndOfStream reuses that count to
 * stamp the end-of-stream buffer.
 */
package com.cydalin.fmglib.multimedia.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Audio Encoder
 */
public class AudioEncoder extends BaseEncoder {
    /**
     * Running total of bytes queued with automatic timestamps; prepare resets it to 0.
     */
    private int queuedBytes;
    /**
     * Free space of the first input buffer after the codec starts, or 0 when prepare recorded
     * none.
     */
    private int bufferSize;

    public AudioEncoder(final MuxerWrapper muxer) {
        super(muxer);
    }

    /**
     * Queues audio data into the encoder; a size of 0 or less signals end of stream.
     * @param data audio data, may be null
     * @param size size of the data in bytes
     * @param presentationTimeUs timestamp, or -1 to derive it from the bytes queued so far
     */
    public void queueInputData(final ByteBuffer data, final int size, final long presentationTimeUs) {
        // when started and encoder is ready.
        if (running && (codec != null)) {
            // Nothing is queued unless start has set running and prepare has built codec. A codec
            // in the wrong state makes the call return without queuing.
            final ByteBuffer[] inputBuffers;
            try {
                inputBuffers = codec.getInputBuffers();
            } catch (IllegalStateException e) {
                return;
            }
            long presentationTime;
            if (-1L == presentationTimeUs) {    // update the timestamp automatically
                // The time is taken before size is added, so the first chunk is stamped 0. Each
                // AUDIO_BUFFER_SIZE bytes maps to 50000 µs: after 17640 bytes, the next chunk gets
                // 17640 * 50000 / 8820 = 100000. The long multiply keeps the product out of int
                // range.
                presentationTime = queuedBytes * 50000L / MediaFrame.AUDIO_BUFFER_SIZE;
                queuedBytes += size;
            } else {
                presentationTime = presentationTimeUs;
            }
            // Retries in 10 ms waits until a buffer frees up or running turns false; when the loop
            // ends without a buffer, the chunk is dropped.
            for (; running; ) {      // wait for a free input buffer
                int inputBufIndex = 0;
                try {
                    inputBufIndex = codec.dequeueInputBuffer(10000);
                } catch (IllegalStateException e) {
                    break;
                }
                if (inputBufIndex >= 0) {
                    final ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    inputBuffer.clear();
                    if (data != null) {
                        // All remaining bytes of data are copied, so they must fit in the buffer
                        // or put throws BufferOverflowException; the length handed to the codec is
                        // size, not the copied count.
                        inputBuffer.put(data);
                    }
                    // In this branch the buffer is queued with length 0 and the end-of-stream
                    // flag, whatever was copied into it.
                    if (size <= 0) {
                        try {
                            codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTime, BUFFER_FLAG_END_OF_STREAM);
                        } catch (IllegalStateException e) {
                        }
                        break;
                    } else {
                        try {
                            codec.queueInputBuffer(inputBufIndex, 0, size, presentationTime, 0);
                        } catch (IllegalStateException e) {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void prepare() {
        // Resets per-run state so a reused encoder stamps from 0 again.
        outputTrackIndex = -1;
        formatReceived = false;
        bufferSize = 0;
        queuedBytes = 0;

        final MediaCodecInfo audioCodecInfo = findEncoder(MIME_TYPE_AAC);
        if (audioCodecInfo == null) {
            FmgLog.error(TAG, "Unable to find an appropriate codec for " + MIME_TYPE_AAC);
            // No codec is created on this path; drain's null-codec branch later stops the
            // recorder.
            return;
        }
        FmgLog.debug(TAG, "selected codec : " + audioCodecInfo.getName());

        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE_AAC, 44100, 2);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);

        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE_AAC);
        } catch (IOException e) {
            FmgLog.error(TAG, "prepare IOException : " + e.toString());
            return;
        }
        // configure must precede start, and the input buffers are read only after start.
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        final ByteBuffer[] buffers = codec.getInputBuffers();
        if (buffers != null && buffers.length > 0) {
            // Usable bytes are capacity minus position, which getBufferSize hands to callers so
            // they can size chunks to one codec buffer.
            bufferSize = buffers[0].capacity() - buffers[0].position();
            FmgLog.debug(TAG, "mEncodeBufferSize = " + bufferSize);
        }
    }

    @Override
    public void signalEndOfStream() {
        // Places EOS right after the last automatically stamped byte. If all data came with
        // explicit times, queuedBytes is 0 and EOS gets time 0.
        final long presentationTimeUs = queuedBytes * 50000L / MediaFrame.AUDIO_BUFFER_SIZE;
        queueInputData(null, 0, presentationTimeUs);
    }

    public int getBufferSize() {
        // Falls back to 4096 when prepare recorded no size.
        return bufferSize != 0 ? bufferSize : 4096;
    }

    /**
     * Returns the first encoder in MediaCodecList order that lists the MIME type, compared
     * case-insensitively, or null if there is none.
     */
    private static final MediaCodecInfo findEncoder(final String mimeType) {
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                final String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    FmgLog.debug(TAG, "supportedType : " + codecInfo.getName() + ", MIME = " + types[j]);
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                }
            }
        }
        return null;
    }
}
