package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * The EGL display, config and GLES 2 context of the render thread. The config is RGBA8888 and
 * recordable, so its window surfaces may also be encoder input surfaces. Use it on one thread only.
 */
public class RenderContext {

	/**
	 * EGL_RECORDABLE_ANDROID has no constant in EGL14.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
	private EGLContext context = EGL14.EGL_NO_CONTEXT;
	private EGLConfig config = null;

	/**
	 * Throws a RuntimeException when EGL can't be set up.
	 */
	public RenderContext() {
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
			display = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
			display = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("unable to initialize EGL14");
		}
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)
				|| configs[0] == null) {
			release();
			throw new RuntimeException("unable to find a RGBA8888 recordable ES2 EGL config");
		}
		config = configs[0];
		context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, new int[]{
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE
		}, 0);
		if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) {
			context = EGL14.EGL_NO_CONTEXT;
			release();
			throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
	}

	/**
	 * surface is a Surface or a SurfaceTexture.
	 */
	public EGLSurface createWindowSurface(Object surface) {
		if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
			throw new RuntimeException("invalid surface: " + surface);
		}
		EGLSurface result = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
		if (result == null || result.equals(EGL14.EGL_NO_SURFACE)) {
			throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
		return result;
	}

	public EGLSurface createOffscreenSurface(int width, int height) {
		int[] surfaceAttribs = {
				EGL14.EGL_WIDTH, width,
				EGL14.EGL_HEIGHT, height,
				EGL14.EGL_NONE
		};
		EGLSurface result = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
		if (result == null || result.equals(EGL14.EGL_NO_SURFACE)) {
			throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
		return result;
	}

	/**
	 * The same surface is used to draw and to read.
	 */
	public boolean makeCurrent(EGLSurface surface) {
		if (display == EGL14.EGL_NO_DISPLAY) {
			return false;
		}
		return EGL14.eglMakeCurrent(display, surface, surface, context);
	}

	public boolean swapBuffers(EGLSurface surface) {
		return EGL14.eglSwapBuffers(display, surface);
	}

	/**
	 * what is EGL14.EGL_WIDTH or EGL14.EGL_HEIGHT.
	 */
	public int querySurface(EGLSurface surface, int what) {
		int[] value = new int[1];
		EGL14.eglQuerySurface(display, surface, what, value, 0);
		return value[0];
	}

	public void releaseSurface(EGLSurface surface) {
		if (display != EGL14.EGL_NO_DISPLAY && surface != EGL14.EGL_NO_SURFACE) {
			EGL14.eglDestroySurface(display, surface);
		}
	}

	/**
	 * Destroys the context and terminates the display. The context is unbound first.
	 */
	public void release() {
		if (display != EGL14.EGL_NO_DISPLAY) {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (context != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(display, context);
			}
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(display);
		}
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		config = null;
	}
}
