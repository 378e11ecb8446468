/*
 * Checked track error thrown when no valid end-frame timestamp can be found.
 */
package app.media.error;

public class TimestampException extends TrackException {
    public TimestampException(String detailMessage) {
        super(detailMessage);
    }
}
