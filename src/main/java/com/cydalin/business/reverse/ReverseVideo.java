/*
 * Reverses the video track of a source clip and writes it through a shared muxer, implementing
 * ReverseTask's hooks for video. prepareContext reads the track info and picks the output size.
 * prepare must then build the encoder, the GL renderer and the decoder in that order, because each
 * step uses objects made by the one before. seekAndDecode fills a window of frames: the decoder
 * draws into offscreen textures on a dedicated GL thread, and each frame gets a timestamp mirrored
 * about the trim end. renderFrame then draws that window, last index first, into the encoder's
 * input surface, and the encoder callback writes the resulting buffers to the muxer.
 */
package com.cydalin.business.reverse;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import app.hardware.CodecSupport;
import app.media.decoder.MediaDecoder;
import app.media.decoder.VideoDecoder2;
import app.media.decoder.VideoInfo;
import app.media.encoder.BaseEncoder;
import app.media.encoder.EncoderTask;
import app.media.encoder.VideoEncoder;
import app.media.error.DecoderException;
import app.media.error.MediaException;
import app.media.error.SampleException;
import app.media.error.SeekException;
import app.media.error.TrackException;
import app.muxer.MuxerWrapper;
import app.opengl.GlException;
import app.opengl.GlRenderThread;
import com.cydalin.common.log.LogManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 倒序任务，对视频轨道进行倒序，并保存为输出文件。
 */

public class ReverseVideo extends ReverseTask<VideoFrameInfo, VideoInfo> {

    private static final String TAG = "Reverse-V";

    /**
     * Dedicated thread that owns the EGL context; both surfaces below are created and released
     * only through tasks posted to it.
     */
    private GlRenderThread glThread;
    /**
     * Offscreen target the decoder draws into, built with frameCount as its last argument;
     * seekAndDecode selects slot i with setCurrentIndex before each decode.
     */
    private FboRender outputSurface;

    /**
     * Encoder and render size, set by prepareContext from the source size.
     */
    private int outputWidth;
    private int outputHeight;

    private MediaDecoder.FrameListener decoderCallback;
    private BaseEncoder.Callback encoderCallback;

    /**
     * Draws a texture into the encoder's input surface; created, used and released only inside
     * tasks run on glThread.
     */
    private InputSurfaceRenderer inputSurface;
    /**
     * Handshake between renderFrame's caller and the GL thread: the GL task sets frameRendered
     * under this lock and notifies, and the caller waits until it is true.
     */
    private final Object renderLock = new Object();
    private volatile boolean frameRendered = false;
    private EncoderTask<VideoEncoder> encoder;
    /**
     * Reversed pts of the last frame handed to the encoder. It starts at Long.MIN_VALUE so the
     * first frame always passes validateFrameOrder, and nothing in this class resets it, so the
     * order check also spans successive windows.
     */
    private long lastRenderedReversePts = Long.MIN_VALUE;

    public ReverseVideo(String filePath, long startTime, long endTime, MuxerWrapper muxer) throws SeekException {
        super(filePath, startTime, endTime, muxer);
        // Construction fails with SeekException when CodecSupport reports no video codec support,
        // before any decoder or encoder exists.
        if (!CodecSupport.videoCodecIsSupport(null)) {
            throw new SeekException("MediaCodec is not supported");
        }
    }

    @Override
    protected void prepareContext() throws TrackException, IOException {
        frameSource = new VideoDecoder2(name);
        frameSource.selectTrack();
        info = (VideoInfo) frameSource.getTrackInfo();
        // checkParams runs before the size logic below, so width and height are known to be
        // positive there.
        checkParams();

        int width = info.width, height = info.height;
        // A square source counts as landscape here.
        boolean portrait = width < height;
        // Sources larger than 720p are scaled down, keeping their orientation
        if (width * height > 1280 * 720) {
            // Example: 1920x1080 has 2,073,600 pixels, above 921,600, so the output becomes
            // 1280x720, and a 1080x1920 source becomes 720x1280; a 1280x720 source is not above
            // the limit and keeps its size.
            outputWidth = portrait ? 720 : 1280;
            outputHeight = portrait ? 1280 : 720;
        } else {
            outputWidth = width;
            outputHeight = height;
        }
    }

    @Override
    protected void prepare() throws SampleException, GlException, IOException {

        // prepareRender wraps the encoder's input surface, so the encoder must exist first, and
        // prepareDecoder creates its output surface on the GL thread that prepareRender starts.
        prepareEncoder();
        checkRunning("prepareEncoder done");

        prepareRender();
        checkRunning("prepareRender done");

        prepareDecoder();
        checkRunning("prepareExtractor done");

        // Passes the source rotation to the muxer as the output's orientation hint.
        applyOrientationHint();
    }

    @Override
    protected void release() {
        // Releases the decoder first, then both GL surfaces on the GL thread, then the GL thread
        // itself, then the encoder; a failure while releasing the surfaces is logged and the GL
        // thread is still stopped.
        try {
            if (frameSource != null) {
                frameSource.release();
            }
            if (glThread != null) {
                try {
                    // postAndGet returns only after the GL thread has run the release, so
                    // glThread.stop below runs after it.
                    glThread.postAndGet(new FutureTask<>(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            outputSurface.release();
                            inputSurface.release();
                            return true;
                        }
                    }));
                } catch (Exception e) {
                    LogManager.warn(TAG, "release surface err: " + e);
                }
                glThread.stop();
            }
            if (encoder != null) {
                encoder.stop();
            }
        } catch (Exception e) {
            // Any other failure is only logged, so release never throws, but the steps after the
            // failing one are skipped.
            LogManager.warn(TAG, "release err: " + e);
        }
    }

    @Override
    protected void seekAndDecode() throws SampleException, DecoderException, GlException {
        // Rendering into the FBO is switched off while seeking to the window start and switched
        // back on only for the decode loop below.
        outputSurface.setRendering(false);
        frameSource.seek(frameWindow.begin);
        outputSurface.setRendering(true);

        // Decodes at most frameCount frames, selecting texture slot i before decoding frame i.
        for (int i = 0; i < frameCount; ++i) {
            outputSurface.setCurrentIndex(i);
            LogManager.verbose(TAG, i + " [step0]forward texture: " + outputSurface.getCurrentIndex());

            // false from decodeFrame marks the end of the file; the window keeps the frames
            // committed so far.
            if (!frameSource.decodeFrame()) {
                LogManager.debug(TAG, "end of video file.");
                break;
            }
            // Blocks until the texture for the tail frame's pts is ready and returns its id.
            int textureId = outputSurface.awaitFrame(frameWindow.tail.pts);
            // The tail frame was just added by onFrameData. Reaching the window head means the
            // frames from here on were already handled, so decoding stops.
            if (frameWindow.head != null && frameWindow.tail.pts >= frameWindow.head.pts) {
                break;
            }
            VideoFrameInfo frame = frameWindow.tail;
            frame.textureId = textureId;
            // Example: with endTrimUs 2,000,000 and pts 1,500,000 the frame gets reversePts
            // 500,000.
            frame.reversePts = toReversePts(frame.pts);
            frameWindow.commit(frame);
            LogManager.verbose(TAG, i + " [step3]frame bind texture: " + frame);

            checkRunning("render fbo " + i);
        }

        // Rendering is switched off again however the loop ended: by count, end of file or
        // reaching the head.
        outputSurface.setRendering(false);
    }

    @Override
    protected VideoFrameInfo decodeFrameAt(long pts) {
        return new VideoFrameInfo(pts);
    }

    private void prepareEncoder() {
        // Wires encoder output to the muxer: a track is added on format change, each encoded
        // buffer is written to it, and the track is marked finished at end of stream.
        encoderCallback = new BaseEncoder.Callback() {
            @Override
            public void onFormatChanged(BaseEncoder encoder, MediaFormat format) {
                // The muxer track index is kept in muxerTrack. Every later write and the finish
                // call use it.
                muxerTrack = muxer.addTrack(format);
                muxer.setVideoTrack(muxerTrack);
            }

            @Override
            public void onBuffer(BaseEncoder encoder, MediaCodec.BufferInfo info, ByteBuffer buffer) {
                muxer.writeSampleData(muxerTrack, buffer, info, info.presentationTimeUs);
            }

            @Override
            public void onEndOfStream(BaseEncoder encoder) {
                muxer.markTrackFinished(muxerTrack);
            }
        };
        // Uses the output size and the source frame rate set in prepareContext, so prepareContext
        // must have run first.
        VideoEncoder videoEncoder = new VideoEncoder(encoderCallback, outputWidth, outputHeight);
        videoEncoder.setFrameRate(info.frameRate);
        encoder = new EncoderTask<>(videoEncoder);
        encoder.start();
    }

    @Override
    protected int getFrameCount() {
        try {
            // FrameCalc.calc derives the window size from the output size; if it throws
            // MediaException, the window falls back to 3 frames.
            return FrameCalc.calc(outputWidth, outputHeight);
        } catch (MediaException e) {
            return 3;
        }
    }

    private void prepareRender() throws SampleException, GlException {

        glThread = new GlRenderThread();
        glThread.start();

        Surface surface = encoder.getEncoder().getInputSurface();

        try {
            // The renderer is built on the GL thread, using that thread's EGL core, around the
            // encoder's input surface. Interruption becomes SampleException, and a failure inside
            // the task becomes GlException.
            inputSurface = glThread.postAndGet(new FutureTask<>(new Callable<InputSurfaceRenderer>() {
                @Override
                public InputSurfaceRenderer call() {
                    return new InputSurfaceRenderer(glThread.getEglCore(), surface);
                }
            }));
        } catch (InterruptedException e) {
            throw new SampleException("Create input surface interrupted: " + e);
        } catch (ExecutionException e) {
            throw new GlException("Create input surface err: " + e);
        }
    }

    private void prepareDecoder() throws SampleException, GlException, IOException {
        try {
            // The FBO target is created on the GL thread at output size with frameCount, so
            // frameCount must be set before prepare runs.
            outputSurface = glThread.postAndGet(new FutureTask<>(new Callable<FboRender>() {
                @Override
                public FboRender call() {
                    return new FboRender(glThread.getEglCore(), outputWidth, outputHeight, frameCount);
                }
            }));
        } catch (InterruptedException e) {
            throw new SampleException("Create output surface interrupted: " + e);
        } catch (ExecutionException e) {
            throw new GlException("Create output surface err: " + e);
        }
        VideoDecoder2 videoDecoder = (VideoDecoder2) frameSource;
        // Decoded frames are sent to the FBO's SurfaceTexture, which is how they reach the texture
        // slots.
        videoDecoder.setSurface(outputSurface.getSurfaceTexture());

        decoderCallback = new MediaDecoder.FrameListener() {
            @Override
            public void onFrameReady(MediaDecoder decoder, MediaCodec.BufferInfo info) {
                // This callback only logs; frames enter the window through onFrameData.
                LogManager.info(TAG, "on end of stream");
            }

            @Override
            public void onFrameData(MediaDecoder decoder, MediaCodec.BufferInfo info, ByteBuffer data) {
                // Each decoded buffer adds one frame with its pts. bufferFlags carries the buffer
                // flags.
                VideoFrameInfo frame = new VideoFrameInfo(info.presentationTimeUs);
                frame.bufferFlags = info.flags;
                frameWindow.add(frame);
                LogManager.debug(TAG, "[step1]frame arrived: " + frame);
            }
        };
        frameSource.setListener(decoderCallback);
        frameSource.prepare();
    }

    private void applyOrientationHint() {
        muxer.setOrientationHint(info.rotation);
    }

    @Override
    protected void renderFrame() throws MediaException {
        LogManager.debug(TAG, "renderToInputSurface");
        renderToInputSurface();
    }

    private void renderToInputSurface() throws MediaException {
        // Walks the window from its last index down to 0. validateFrameOrder needs this walk to
        // give rising reversePts, which holds when the window is in increasing pts order. Example:
        // with endTrimUs 2,000,000 and window pts 1,000,000 then 1,033,333, the later frame goes
        // first with 966,667, then 1,000,000.
        for (int i = frameWindow.size() - 1; i >= 0; --i) {
            VideoFrameInfo frame = frameWindow.get(i);

            validateFrameOrder(frame);
            checkStorage();

            LogManager.verbose(TAG, i + " [step4]render to input surface: " + frame);
            renderFrame(frame);
            LogManager.verbose(TAG, "finish render to input surface: " + frame.textureId);
            checkRunning("render input surface i: " + i);
            // startTimeUs is set once, from the first frame drawn, while it is still negative.
            if (startTimeUs < 0) {
                startTimeUs = frame.reversePts;
            }
            // A frame is removed only after renderFrame has returned, so its texture has already
            // been drawn.
            frameWindow.remove(frame);
            checkRunning("renderToInputSurface frame: " + frame.pts);
        }
    }

    private void validateFrameOrder(VideoFrameInfo frame) throws MediaException {
        long lastReverseTimeUs = lastRenderedReversePts;
        // Strictly rising order is required: 33,333 after 33,333 throws, and that frame is not
        // drawn.
        if (frame.reversePts <= lastReverseTimeUs) {
            String message = "frame reversePts=" + frame.reversePts + "is not larger than lastReverseTimeUs=" + lastReverseTimeUs;
            throw new MediaException(message);
        }
        lastRenderedReversePts = frame.reversePts;
    }

    @Override
    protected void awaitFrames() throws SampleException, ExecutionException {
        try {
            // Interruption while signalling end of stream becomes SampleException;
            // ExecutionException passes straight to the caller.
            encoder.signalEndOfStream();
        } catch (InterruptedException e) {
            throw new SampleException("cancel when video signalEndOfStream");
        }
    }

    @Override
    protected void checkParams() throws IOException {
        super.checkParams();
        // A zero or negative size is rejected with IOException, after the superclass checks.
        if (info.width <= 0) {
            throw new IOException("Invalid width: " + info.width);
        }
        if (info.height <= 0) {
            throw new IOException("Invalid height: " + info.height);
        }
    }

    private void renderFrame(final VideoFrameInfo frame) throws SampleException {

        // The flag is cleared before posting, so a true value left by the previous frame cannot
        // end this wait early.
        frameRendered = false;
        glThread.post(new Runnable() {
            @Override
            public void run() {
                // On the GL thread, the encoder is first told a frame is coming, then the texture
                // is drawn into its input surface at reversePts and output size.
                encoder.frameAvailable();
                LogManager.verbose(TAG, "render input surface: " + frame);
                inputSurface.renderFrame(frame.textureId, frame.reversePts, outputWidth, outputHeight);
                LogManager.verbose(TAG, "render input surface done: " + frame);
                synchronized (renderLock) {
                    frameRendered = true;
                    renderLock.notifyAll();
                }
            }
        });

        // 等待渲染完成
        synchronized (renderLock) {
            // The loop re-checks the flag, so a spurious wakeup does not end the wait;
            // interruption aborts with SampleException.
            while (!frameRendered) {
                try {
                    renderLock.wait();
                } catch (InterruptedException e) {
                    throw new SampleException("Cancel when await for render to input surface");
                }
            }
        }
    }

    private long toReversePts(long pts) {
        // Mirrors pts about the trim end: endTrimUs 3,000,000 and pts 2,900,000 give 100,000, and
        // pts equal to endTrimUs gives 0, which is returned as 1, so the result is never 0.
        long reversePts = endTrimUs - pts;
        // A reversed timestamp of zero is shifted by one
        if (reversePts == 0) {
            return reversePts + 1;
        }
        return reversePts;
    }

    @Override
    protected String getThreadName() {
        return "ReverseVideo";
    }
}
