/*
 * Chooses the EGL implementation by platform level. Each static method asks getFactory for a
 * factory, which throws IllegalArgumentException below API level 17 (JELLY_BEAN_MR1). Otherwise it
 * returns a new Egl14Factory, whose methods build an Egl14Core, a pbuffer-backed WindowSurface, or
 * a MsgFile for a Surface.
 */
package app.opengl;

import android.os.Build;
import android.view.Surface;

public class EglCoreFactory {

    public static final EglCore createCore() {
        return getFactory().createCore();
    }

    /**
     * A new factory is built on each call; Egl14Factory has no fields, so nothing is kept between
     * calls.
     */
    private static Factory getFactory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            throw new IllegalArgumentException("Not support!");
        }
        return new Egl14Factory();
    }

    /**
     * The returned WindowSurface wraps an offscreen pbuffer of width by height pixels, created on
     * eglCore.
     */
    public static WindowSurface createOffscreenSurface(EglCore eglCore, int width, int height) {
        return getFactory().createOffscreenSurface(eglCore, width, height);
    }

    public static MsgFile createWindowSurface(EglCore eglCore, Surface surface) {
        return getFactory().createWindowSurface(eglCore, surface);
    }

    private interface Factory {
        EglCore createCore();

        WindowSurface createOffscreenSurface(EglCore eglCore, int width, int height);

        MsgFile createWindowSurface(EglCore eglCore, Surface surface);
    }

    private static class Egl14Factory implements Factory {

        @Override
        public EglCore createCore() {
            return new Egl14Core();
        }

        @Override
        public WindowSurface createOffscreenSurface(EglCore eglCore, int width, int height) {
            return new WindowSurface(eglCore, width, height);
        }

        @Override
        public MsgFile createWindowSurface(EglCore eglCore, Surface surface) {
            return new MsgFile(eglCore, surface);
        }

    }
}
