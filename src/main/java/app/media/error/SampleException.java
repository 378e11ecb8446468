package app.media.error;

/**
 * Subtype of MediaException; any MediaException handler also catches it.
 */
public class SampleException extends MediaException {
    public SampleException(String detailMessage) {
        super(detailMessage);
    }
}
