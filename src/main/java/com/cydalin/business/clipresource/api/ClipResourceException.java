/*
 * Checked exception that carries only a message.
 */
package com.cydalin.business.clipresource.api;

public class ClipResourceException extends Exception {
    public ClipResourceException(String msg) {
        super(msg);
    }
}
