/*
 * A checked exception that carries only a message.
 */
package app.opengl;

public class GlException extends Exception {
    public GlException(String msg) {
        super(msg);
    }
}
