package com.cydalin.business.reverse;

import app.media.error.SeekException;
import app.muxer.BaseMuxer;
import app.muxer.MuxerFactory;
import app.muxer.MuxerWrapper;

import java.io.IOException;

/**
 * One reverse run: the video track of srcPath between beginUs and endUs is reversed by a
 * ReverseVideo and written to outPath through a one-track muxer. Audio is dropped. The listener
 * hears on the main looper of the progress, the end, or the first failure.
 */
public class ReverseJob {

    private final MuxerWrapper muxer;
    private final ReverseVideo video;

    private ReverseTask.ReverseListener listener;

    /**
     * Set when the muxer fails; it is reported in place of the error the stopped task reports.
     */
    private volatile Exception muxerError;

    /**
     * format is a MediaMuxer output format, 0 being MUXER_OUTPUT_MPEG_4. A negative endUs reverses
     * up to the last frame.
     */
    public ReverseJob(String srcPath, long beginUs, long endUs, String outPath, int format) throws IOException, SeekException {
        muxer = MuxerFactory.create(1, outPath, format);
        try {
            video = new ReverseVideo(srcPath, beginUs, endUs, muxer);
        } catch (RuntimeException e) {
            // Ends the muxer's writer thread.
            muxer.stop();
            throw e;
        }
        muxer.addListener(new BaseMuxer.Listener() {
            @Override
            public void onFirstSampleWritten(BaseMuxer m) {
            }

            @Override
            public void onError(BaseMuxer m, Exception error) {
                // A null error is the muxer's normal stop.
                if (error != null) {
                    muxerError = error;
                    video.stop();
                }
            }

            @Override
            public void onStarted(BaseMuxer m) {
            }
        });
        video.setListener(new ReverseTask.ReverseListener() {
            @Override
            public void onFinish(ReverseTask task) {
                if (listener != null) {
                    listener.onFinish(task);
                }
            }

            @Override
            public void onProgress(ReverseTask task, int progress) {
                if (listener != null) {
                    listener.onProgress(task, progress);
                }
            }

            @Override
            public void onError(ReverseTask task, Exception e) {
                // The task has released its encoder, so nothing writes any more: the muxer and its
                // writer thread are stopped.
                muxer.stop();
                if (listener != null) {
                    listener.onError(task, muxerError != null ? muxerError : e);
                }
            }
        });
    }

    public void setListener(ReverseTask.ReverseListener listener) {
        this.listener = listener;
    }

    public void start() {
        video.start();
    }

    /**
     * The reverse thread stops at its next check and releases the decoder, GL and encoder; the
     * listener then gets onError with a SampleException.
     */
    public void cancel() {
        video.stop();
    }
}
