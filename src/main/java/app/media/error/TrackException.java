/*
 * Checked error for a missing media track, which callers must declare or catch.
 */
package app.media.error;

public class TrackException extends Exception {
    public TrackException(String detailMessage) {
        super(detailMessage);
    }
}
