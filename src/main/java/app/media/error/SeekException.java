package app.media.error;

/**
 * Subtype of MediaException; any MediaException handler also catches it.
 */
public class SeekException extends MediaException {
    public SeekException(String detailMessage) {
        super(detailMessage);
    }
}
