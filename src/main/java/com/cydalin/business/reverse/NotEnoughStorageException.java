/*
 * MediaException subtype thrown by ReverseTask.checkStorage when free space is short.
 */
package com.cydalin.business.reverse;

import app.media.error.MediaException;

public class NotEnoughStorageException extends MediaException {

    public NotEnoughStorageException(String message) {
        super(message);
    }
}
