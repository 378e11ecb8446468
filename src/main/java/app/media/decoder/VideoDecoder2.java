/*
 * Decodes the first video track of a file, optionally onto a Surface. setSurface must be called
 * before prepare, because startCodec passes the surface to configure. selectTrack must also come
 * first, since it fills the VideoInfo whose format the codec is built from. The base class offers
 * each decoded buffer to the listener, then the buffer is released and drawn to the surface when
 * it holds data; release frees the surface before the extractor and codec.
 */
package app.media.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import app.media.error.TrackException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder2 extends MediaDecoder<VideoInfo> {
    /**
     * A null value means the codec is configured without an output surface.
     */
    private Surface surface;

    public VideoDecoder2(String inputFile) throws IOException {
        super(inputFile);
    }

    /**
     * Passing null makes the next startCodec configure the codec without a surface.
     */
    public void setSurface(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null) {
            surface = null;
        } else {
            surface = new Surface(surfaceTexture);
        }
    }

    @Override
    protected int findMediaTrack() throws TrackException {
        trackIndex = findTrackIndex(extractor, "video/");
        if (trackIndex < 0) {
            throw new TrackException("No found video track");
        }
        return trackIndex;
    }

    @Override
    public void startCodec() throws IOException {
        if (codec != null) {
            throw new IllegalStateException("Decoder has already been started.");
        }

        final MediaFormat format = trackInfo.format;
        final String mime = format.getString(MediaFormat.KEY_MIME);
        codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    @Override
    public void selectTrack() throws TrackException {
        super.selectTrack();
        // This readTrackInfo fills trackInfo by probing the extractor; it never touches the codec.
        readTrackInfo();
    }

    @Override
    public void release() {
        if (surface != null) {
            surface.release();
        }
        super.release();
    }

    @Override
    public VideoInfo getTrackInfo() {
        return trackInfo;
    }

    private void readTrackInfo() throws TrackException {
        final int trackIndex = findTrackIndex(extractor, "video/");
        if (trackIndex < 0) {
            throw new TrackException("Not found video track");
        }

        extractor.selectTrack(trackIndex);
        final MediaFormat format = extractor.getTrackFormat(trackIndex);

        trackInfo = new VideoInfo();
        trackInfo.trackIndex = trackIndex;
        trackInfo.format = format;
        trackInfo.durationUs = getFormatLong(format, MediaFormat.KEY_DURATION);
        trackInfo.bitRate = getFormatInt(format, MediaFormat.KEY_BIT_RATE);

        // Adding 0.5 before the cast rounds the estimate, e.g. 29.97 becomes 30.
        trackInfo.frameRate = (int) (estimateFrameRate(extractor, true, trackInfo.durationUs) + 0.5);
        trackInfo.beginFrameTimeUs = findStartTime(extractor);
        if (trackInfo.durationUs > 0) {
            trackInfo.endFrameTimeUs = findEndTime(extractor, trackInfo.durationUs);
        }

        // Width and height come from the container format and are -1 when a key is absent.
        trackInfo.width = getFormatInt(format, MediaFormat.KEY_WIDTH);
        trackInfo.height = getFormatInt(format, MediaFormat.KEY_HEIGHT);
        trackInfo.rotation = getRotation(format);

        extractor.unselectTrack(trackIndex);
    }

    @Override
    protected void onOutputBuffer(MediaCodec.BufferInfo info, ByteBuffer[] buffers, int index) {
        super.onOutputBuffer(info, buffers, index);

        // Only buffers with data are drawn; one with size 0 is returned to the codec without
        // rendering.
        final boolean render = info.size != 0;
        codec.releaseOutputBuffer(index, render);
    }

    /**
     * Tries three key spellings in order and returns the first one present, or -1 when none is,
     * which then replaces VideoInfo's default of 0.
     */
    static int getRotation(MediaFormat format) {
        // Check the rotation degrees.
        int rotation = getFormatInt(format, "rotation-degrees");
        if (rotation < 0) {
            rotation = getFormatInt(format, "rotation");
        }
        if (rotation < 0) {
            rotation = getFormatInt(format, "Rotation");
        }
        return rotation;
    }
}
