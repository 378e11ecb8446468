package app.media.error;

/**
 * Checked subtype of MediaException; any MediaException handler also catches it.
 */
public class SeekException extends MediaException {
    public SeekException(String detailMessage) {
        super(detailMessage);
    }
}
