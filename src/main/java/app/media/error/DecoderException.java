/*
 * Unchecked error raised when the codec fails while decoding, flushing or seeking.
 */
package app.media.error;

public class DecoderException extends MediaException {
    public DecoderException(String detailMessage) {
        super(detailMessage);
    }
}
