/*
 * Adapts Android's MediaMuxer to BaseMuxer. The constructor opens the platform muxer on the given
 * path and container format, and each hook forwards to it. BaseMuxer keeps the track counting and
 * the start and stop order, so this class only makes the platform calls.
 */
package app.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public class AndroidMuxer extends BaseMuxer<MediaFormat, Integer, MediaCodec.BufferInfo> {
    private final MediaMuxer muxer;

    public AndroidMuxer(int countOfTracks, String name, Integer format) throws IOException {
        super(countOfTracks, name, format);
        muxer = new MediaMuxer(name, format);
    }

    @Override
    protected void releaseMuxer() {
        muxer.release();
    }

    @Override
    protected void startMuxer() {
        muxer.start();
    }

    @Override
    protected void stopMuxer() {
        muxer.stop();
    }

    @Override
    protected int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    @Override
    public void setOrientationHint(int degrees) {
        // Negative rotations are clamped to 0 before they reach the platform muxer: -90 becomes 0,
        // while 90 passes unchanged.
        degrees = degrees < 0 ? 0 : degrees;
        muxer.setOrientationHint(degrees);
    }

    @Override
    public void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(track, buffer, info);
    }

    @Override
    protected long getPresentationTime(MediaCodec.BufferInfo info) {
        // BaseMuxer stores this microsecond time for the track after each successful write.
        return info.presentationTimeUs;
    }
}
