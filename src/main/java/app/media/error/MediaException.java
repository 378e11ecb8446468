package app.media.error;

/**
 * Unchecked base for decoder errors; TrackException is not one of its subtypes.
 */
public class MediaException extends RuntimeException {
    public MediaException(String detailMessage) {
        super(detailMessage);
    }
}
