package com.cydalin.fmglib;

import com.cydalin.fmglib.render.RenderContext;

/**
 * The on-screen place the render thread draws into (RenderThread.getRenderFrame). A view makes one
 * and hands it over with RenderManager.setMediaHolder; the render thread attaches it to the view's
 * surface. Every method runs on the render thread.
 */
public interface RenderFrame {

    /**
     * Makes a window surface for surface (a Surface or a SurfaceTexture) in context, in place of
     * any earlier one.
     */
    void attachSurface(RenderContext context, Object surface, int width, int height);

    void setSize(int width, int height);

    /**
     * Releases the window surface if it was made for surface.
     */
    void detachSurface(Object surface);

    boolean isAttached();

    /**
     * Makes the attached surface current. false when nothing is attached.
     */
    boolean makeCurrent();

    int getWidth();

    int getHeight();

    /**
     * Draws the source's frame at its current video position and shows it. false when nothing is
     * attached.
     */
    boolean draw(MediaSource source);
}
