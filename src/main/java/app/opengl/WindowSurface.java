/*
 * Owns one offscreen pbuffer surface, created on the given EglCore during construction.
 * makeCurrent binds it with the core's context, and release destroys it and resets the field to
 * the core's no-surface value.
 */
package app.opengl;

public class WindowSurface<EGLSurface, EGLDisplay, EGLContext> {
    private EGLSurface surface;
    private final EglCore<EGLSurface, EGLDisplay, EGLContext> eglCore;

    public WindowSurface(EglCore eglCore, int width, int height) {
        if (eglCore == null) {
            throw new IllegalArgumentException("eglCore must be not null");
        }
        this.eglCore = eglCore;
        // Starting from the no-surface value lets createSurface tell whether a surface already
        // exists.
        this.surface = this.eglCore.getNoSurface();
        createSurface(width, height);
    }

    private void createSurface(int width, int height) {
        if (surface != eglCore.getNoSurface()) {
            throw new IllegalStateException("surface already created");
        }
        surface = eglCore.createPbufferSurface(width, height);
    }

    /**
     * Releases the surface.
     * <p>
     * The surface will not be valid after release() returns.
     */
    public void release() {
        // After release, makeCurrent passes the no-surface value to the core.
        eglCore.destroySurface(surface);
        surface = eglCore.getNoSurface();
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }
}
