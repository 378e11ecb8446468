/*
 * A MediaException subtype that carries only a message string.
 */
package com.cydalin.business.reverse;

import app.media.error.MediaException;

public class InvalidReverseException extends MediaException {

    public InvalidReverseException(String message) {
        super(message);
    }
}
