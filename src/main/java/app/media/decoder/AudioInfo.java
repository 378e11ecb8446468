/*
 * Holds audio track facts filled by AudioDecoder: the inherited format and timing plus sample rate
 * and channel count, each -1 when the format lacks it.
 */
package app.media.decoder;

public class AudioInfo extends TrackInfo {
    public int sampleRate = -1;
    public int channelCount = -1;

    @Override
    public String toString() {
        return "AudioInfo{" +
                ", format=" + format +
                ", frameRate=" + frameRate +
                ", bitRate=" + bitRate +
                ", duration=" + durationUs +
                ", beginFrameTimeUs=" + beginFrameTimeUs +
                ", endFrameTimeUs=" + endFrameTimeUs +
                ", sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                '}';
    }
}
