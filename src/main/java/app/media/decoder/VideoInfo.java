/*
 * Holds video track facts: the inherited timing plus pixel size and rotation in degrees; -1 marks
 * a value missing from the format.
 */
package app.media.decoder;

public class VideoInfo extends TrackInfo {
    public int width = -1;
    public int height = -1;
    /**
     * Starts at 0, but readTrackInfo stores -1 here when the format has no rotation key.
     */
    public int rotation = 0;

    @Override
    public String toString() {
        return "{" +
                "trackIndex=" + trackIndex +
                ", format=" + format +
                ", frameRate=" + frameRate +
                ", bitRate=" + bitRate +
                ", duration=" + durationUs +
                ", beginFrameTimeUs=" + beginFrameTimeUs +
                ", endFrameTimeUs=" + endFrameTimeUs +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                '}';
    }
}
