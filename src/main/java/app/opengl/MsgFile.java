package app.opengl;

import android.view.Surface;

/**
 * Holds one EGL window surface from the given core, made on a Surface (for example an encoder's
 * input surface). The Surface itself stays with its owner.
 */
public class MsgFile<EGLSurface, EGLDisplay, EGLContext> {
    private EGLSurface surface;
    private final EglCore<EGLSurface, EGLDisplay, EGLContext> eglCore;

    public MsgFile(EglCore eglCore, Surface surface) {
        if (eglCore == null) {
            throw new IllegalArgumentException("eglCore must be not null");
        }
        this.eglCore = eglCore;
        this.surface = this.eglCore.createWindowSurface(surface);
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    /**
     * Shows what was drawn since the last swap, or hands it to the encoder behind the Surface.
     */
    public boolean swapBuffers() {
        return eglCore.swapBuffers(surface);
    }

    /**
     * Stamps the next frame swapped into the surface. nsecs is in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(surface, nsecs);
    }

    /**
     * Releases the EGL surface.
     * <p>
     * The surface will not be valid after release() returns.
     */
    public void release() {
        eglCore.destroySurface(surface);
        surface = eglCore.getNoSurface();
    }
}
