package com.cydalin.fmglib;

/**
 * Render events, dispatched by RenderManager.dispatchEvent on the render thread.
 */
public interface RenderListener {

    /**
     * The renderer finished its first frame on a new surface (event 3).
     */
    void onFinish();

    /**
     * A decoder surface received a new frame (event 0): the texture type and id it was latched into.
     */
    void onFrameAvailable(int texType, int texId);

    /**
     * The render surface was destroyed (event 2).
     */
    void onRendererReset();

    /**
     * A render surface became available or changed its size (event 1).
     */
    void onSurfaceChanged(int width, int height);
}
