/*
 * Implements EglCore with the EGL14 API. The constructor gets and initializes the default display,
 * picks an 8-bit RGBA config and creates a context, trying OpenGL ES 3 first when asked and
 * falling back to ES 2. The display, config and context are then shared by all surface calls.
 * release tears them down and resets the fields, so later calls see EGL_NO_DISPLAY; finalize calls
 * release if the display is still set.
 */
package app.opengl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public final class Egl14Core extends EglCore<EGLSurface, EGLDisplay, EGLContext> {
    /**
     * These flag bits for the int constructor combine with bitwise OR: FLAG_RECORDABLE |
     * FLAG_TRY_GLES3 is 3.
     */
    private static final int FLAG_RECORDABLE = 0x01;
    private static final int FLAG_TRY_GLES3 = 0x02;
    /**
     * The recordable config attribute key, set by chooseConfig when FLAG_RECORDABLE is given.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config = null;


    /**
     * with record
     */
    public Egl14Core() {
        // Asks for a recordable config with an ES 2 context only, since FLAG_TRY_GLES3 is not set.
        this(FLAG_RECORDABLE);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (display != EGL14.EGL_NO_DISPLAY) {
                release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Prepares EGL.
     */
    public Egl14Core(int flags) {
        if (display != EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("EGL already set up");
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major and minor version go into elements 0 and 1 of the same array. On failure the
        // display is reset so finalize does not try to release it.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // The ES 3 attempt may fail. A null config, or any EGL error after eglCreateContext,
        // leaves context as EGL_NO_CONTEXT, so the ES 2 path below runs.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            EGLConfig config = chooseConfig(flags, 3);
            if (config != null) {
                EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                        new int[]{
                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                                EGL14.EGL_NONE
                        }, 0);
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    this.config = config;
                    this.context = context;
                }
            }
        }
        // Failures on the ES 2 path throw, whether there is no config or checkError sees an error
        // from eglCreateContext.
        if (context == EGL14.EGL_NO_CONTEXT) {
            EGLConfig config = chooseConfig(flags, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[]{
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            }, 0);
            checkError("eglCreateContext");
            this.config = config;
            this.context = context;
        }
    }

    /**
     * Asks for at most one config with 8-bit RGBA and the given renderable type; version 3
     * requests both the ES 3 and ES 2 bits. It returns null when eglChooseConfig fails, and also
     * when it succeeds with no match, since configs[0] then stays null.
     */
    private EGLConfig chooseConfig(int flags, int version) {
        int[] attrList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, version >= 3
                        ? EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT
                        : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,      // placeholder for recordable [@-3]
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            // The list ends with a key/value pair and then EGL_NONE, so indices length-3 and
            // length-2 are the placeholder pair. Overwriting them turns EGL_NONE,0 into the
            // recordable key with value 1; without the flag, the first EGL_NONE ends the list
            // there.
            attrList[attrList.length - 3] = EGL_RECORDABLE_ANDROID;
            attrList[attrList.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attrList, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        return configs[0];
    }

    @Override
    public boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    /**
     * Creates an EGL surface associated with a Surface.
     */
    @Override
    public synchronized EGLSurface createWindowSurface(Object surface) {
        // Only a Surface or SurfaceTexture is accepted; null or any other object throws before EGL
        // is called.
        if (surface == null ||
                (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture))) {
            throw new RuntimeException("invalid surface: " + surface);
        }
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        EGLSurface result = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
        checkError("eglCreateWindowSurface");
        if (result == null) {
            throw new RuntimeException("create surface error");
        }
        return result;
    }

    /**
     * Discards all resources held by this class, notably the EGL context.
     */
    @Override
    public void release() {
        // Unbinds the context from the current thread before destroying it, then terminates the
        // display. A second call skips the EGL calls because display is already EGL_NO_DISPLAY.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    /**
     * Creates an EGL surface associated with an offscreen buffer.
     */
    @Override
    public EGLSurface createPbufferSurface(int width, int height) {
        // The pbuffer is width by height pixels on the shared config, with no other attributes.
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        checkError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    @Override
    public boolean makeCurrent(EGLSurface drawSurface) {
        // Returns false after release instead of throwing, while a failed bind on a live display
        // throws.
        if (display == EGL14.EGL_NO_DISPLAY) {
            Log.e("CoreGl-Egl14", "NOTE: makeCurrent w/o display");
            return false;
        }
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(display, drawSurface, drawSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        return true;
    }

    @Override
    public void destroySurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void setPresentationTime(EGLSurface surface, long nsecs) {
        // The time is in nanoseconds. The runtime check keeps the EGLExt call off older API
        // levels, which only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
        } else {
            Log.e("CoreGl-Egl14", "MODE: blitFramebuffer version too low");
        }
    }

    @Override
    public EGLSurface getNoSurface() {
        return EGL14.EGL_NO_SURFACE;
    }


    private void checkError(String msg) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            // The EGL error code is appended in hex to the caller's message.
            msg += ": EGL error: 0x" + Integer.toHexString(error);
            throw new RuntimeException(msg);
        }
    }
}
