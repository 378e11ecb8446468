/*
 * Abstracts an EGL implementation behind generic surface, display and context types. Callers such
 * as WindowSurface and GlRenderThread can then create, bind, present and destroy surfaces without
 * the concrete EGL classes.
 */
package app.opengl;

public abstract class EglCore<EGLSurface, EGLDisplay, EGLContext> {

    public abstract EGLSurface getNoSurface();

    public abstract EGLSurface createPbufferSurface(int width, int height);

    public abstract EGLSurface createWindowSurface(Object surface);

    public abstract void setPresentationTime(EGLSurface surface, long nsecs);

    public abstract void release();

    public abstract boolean makeCurrent(EGLSurface drawSurface);

    public abstract void destroySurface(EGLSurface surface);

    public abstract boolean swapBuffers(EGLSurface surface);
}
