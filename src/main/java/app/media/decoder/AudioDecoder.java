/*
 * Decodes the first audio track of a file through the shared decode loop of MediaDecoder.
 * selectTrack finds the track and fills an AudioInfo by probing the extractor. prepare then calls
 * startCodec, which builds the decoder from that info's format, so selectTrack must run first. The
 * base class copies each decoded buffer to the listener, and then the buffer is released without
 * rendering because no output surface is configured.
 */
package app.media.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import app.media.error.TrackException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoder extends MediaDecoder<AudioInfo> {

    public AudioDecoder(String inputFile) throws IOException {
        super(inputFile);
    }

    @Override
    protected void startCodec() throws IOException {
        // A second start is refused, so a running codec is never replaced without release.
        if (codec != null) {
            throw new IllegalStateException("Decoder has already been started.");
        }

        final MediaFormat format = trackInfo.format;
        final String mime = format.getString(MediaFormat.KEY_MIME);
        codec = MediaCodec.createDecoderByType(mime);
        // With a null surface, output stays in readable byte buffers, and deliverOutput copies
        // them from there.
        codec.configure(format, null, null, 0);
        codec.start();
    }

    @Override
    protected void onOutputBuffer(MediaCodec.BufferInfo info, ByteBuffer[] buffers, int index) {
        super.onOutputBuffer(info, buffers, index);

        // The buffer is released only after super has copied its data out, because once it goes
        // back to the codec its contents may be overwritten.
        codec.releaseOutputBuffer(index, false);
    }

    @Override
    public void selectTrack() throws TrackException {
        super.selectTrack();
        // This readTrackInfo fills trackInfo by probing the extractor; it never touches the codec.
        readTrackInfo();
    }

    private void readTrackInfo() throws TrackException {
        final int trackIndex = findTrackIndex(extractor, "audio/");
        if (trackIndex < 0) {
            throw new TrackException("Not found audio track");
        }

        extractor.selectTrack(trackIndex);
        final MediaFormat format = extractor.getTrackFormat(trackIndex);

        trackInfo = new AudioInfo();
        trackInfo.trackIndex = trackIndex;
        trackInfo.format = format;
        trackInfo.durationUs = getFormatLong(format, MediaFormat.KEY_DURATION);
        trackInfo.bitRate = getFormatInt(format, MediaFormat.KEY_BIT_RATE);

        // Adding 0.5 before the int cast rounds to the nearest whole number, e.g. 43.07 becomes
        // 43.
        trackInfo.frameRate = (int) (estimateFrameRate(extractor, false, trackInfo.durationUs) + 0.5);
        trackInfo.beginFrameTimeUs = findStartTime(extractor);
        if (trackInfo.durationUs > 0) {
            trackInfo.endFrameTimeUs = findEndTime(extractor, trackInfo.durationUs);
        }

        // 获取采样率和通道数
        trackInfo.channelCount = getFormatInt(format, MediaFormat.KEY_CHANNEL_COUNT);
        trackInfo.sampleRate = getFormatInt(format, MediaFormat.KEY_SAMPLE_RATE);

        // The track is deselected after probing; feedInput, drainOutput and seekExtractor select
        // it again before they read.
        extractor.unselectTrack(trackIndex);
    }

    @Override
    protected int findMediaTrack() throws TrackException {
        trackIndex = findTrackIndex(extractor, "audio/");
        if (trackIndex < 0) {
            throw new TrackException("No found audio track");
        }
        return trackIndex;
    }
}
