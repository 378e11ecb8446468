/*
 * Offscreen OpenGL ES 2.0 target used to turn decoded video frames into Bitmaps. The sized
 * constructor creates an EGL display, context and pbuffer and makes them current, then wraps a
 * TextureRenderer texture in a SurfaceTexture and Surface for a decoder to render into. For each
 * frame the caller runs awaitFrame, which blocks until onFrameAvailable signals through frameLock
 * and then latches the image. It then runs drawFrame to draw the texture into the pbuffer, and
 * readFrame to copy the pixels out. release tears everything down; GL calls need the context
 * current on the calling thread, while onFrameAvailable may arrive on another thread.
 */
package com.cydalin.vlogit.media;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.cydalin.fmglib.render.TextureRenderer;
import com.cydalin.vlogit.util.ShaderUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OffscreenSurface implements SurfaceTexture.OnFrameAvailableListener {


    /**
     * Set by onFrameAvailable and cleared by awaitFrame, each time under frameLock.
     */
    private boolean frameAvailable;
    private final Object frameLock = new Object();
    private TextureRenderer renderer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * width of virtual screen (size of surface texture).
     */
    private int width;
    private int height;
    /**
     * Direct RGBA buffer of width*height*4 bytes, reused by every readFrame call.
     */
    private ByteBuffer pixelBuffer;

    public OffscreenSurface(int width, int height) {
        // Size is set before initEgl because the pbuffer attributes read width and height.
        setSize(width, height);
        initEgl();

        // The context must be current before setupTexture so that the renderer's texture is
        // created in it.
        makeCurrent();
        setupTexture(this);
    }

    public OffscreenSurface() {
        // No EGL objects are created here. width, height and pixelBuffer stay unset until setSize
        // is called, and release skips the EGL teardown.
        setupTexture(this);

    }

    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Configure EGL for pbuffer and OpenGL ES 2.0
        int[] attribList = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};

        // Only one matching config is requested, and configs[0] is used for both the context and
        // the pbuffer.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                attrib_list, 0);
        ShaderUtils.checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }


        // Create a pbuffer surface.
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE};
        // The pbuffer takes the width and height current at this point. Later setSize calls change
        // only the read buffer and the read size, not the pbuffer.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        ShaderUtils.checkEglError("eglCreatePbufferSurface");

        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * set content size of gl surface.
     *
     * @param w
     * @param h
     */
    public void setSize(int w, int h) {
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("width and height must be positive");
        }

        width = w;
        height = h;

        // For example, 128x72 gives 128*72*4 = 36,864 bytes.
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public Bitmap readFrame() {
        ((Buffer) pixelBuffer).rewind();
        // The rewind before the read lets glReadPixels fill from offset 0, and the rewind after
        // lets copyPixelsFromBuffer start at the first pixel. Rows arrive in GL order, starting
        // from the bottom-left origin.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        ((Buffer) pixelBuffer).rewind();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);

        return bitmap;
    }

    /**
     * surface that the decoder renders frames into.
     */
    public Surface getSurface() {
        return surface;
    }

    /**
     * make the surface where draw on.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * release used gl resources.
     */
    public void release() {
        // The guard lets an instance built without EGL skip the EGL calls. The handles are then
        // reset to their empty values either way.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;

        surface.release();
        surfaceTexture.release();

        renderer = null;
        surface = null;
        surfaceTexture = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            // A second frame arriving before awaitFrame has consumed the first is treated as an
            // error instead of silently overwriting the flag.
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;

            frameLock.notifyAll();
        }
    }


    private void setupTexture(SurfaceTexture.OnFrameAvailableListener listener) {
        renderer = new TextureRenderer();
        renderer.create();

        // get gl texture as SurfaceTexture
        surfaceTexture = new SurfaceTexture(renderer.getTextureId());
        // This instance is the listener, so every frame arrival drives frameAvailable.
        surfaceTexture.setOnFrameAvailableListener(listener);

        surface = new Surface(surfaceTexture);

    }

    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    frameLock.wait(2500);
                    // Any wake-up that leaves the flag unset throws, whether it was a timeout or
                    // not. A caller therefore waits at most about 2.5 seconds per frame.
                    if (!frameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    // shouldn't happen
                    throw new RuntimeException(ie);
                }
            }
            // Cleared under the lock so the next frame can be signalled without tripping the check
            // in onFrameAvailable.
            frameAvailable = false;
        }


        // Latch the data.
        ShaderUtils.checkGlError("before updateTexImage");
        // updateTexImage has to run on the thread whose current context owns the texture, which is
        // why it runs here and not in the listener.
        surfaceTexture.updateTexImage();
    }

    public void drawFrame(boolean gammaApplied) {
        // Draws the latched texture into the current pbuffer. The gamma flag is passed straight to
        // the renderer.
        renderer.draw(surfaceTexture, gammaApplied);
    }
}
