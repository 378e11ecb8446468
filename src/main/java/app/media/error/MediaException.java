package app.media.error;

/**
 * Checked base for decoder errors; TrackException is not one of its subtypes.
 */
public class MediaException extends Exception {
    public MediaException(String detailMessage) {
        super(detailMessage);
    }
}
