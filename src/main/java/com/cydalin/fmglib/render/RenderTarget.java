package com.cydalin.fmglib.render;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface of a RenderContext: a window surface or an offscreen pbuffer. A target holds at
 * most one surface at a time.
 */
public abstract class RenderTarget {

	protected RenderContext context;
	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
	/**
	 * -1 until known. A window surface takes its size from EGL.
	 */
	private int width = -1;
	private int height = -1;

	public RenderTarget(RenderContext context) {
		this.context = context;
	}

	/**
	 * surface is a Surface or a SurfaceTexture.
	 */
	public void createWindowSurface(Object surface) {
		if (eglSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}
		eglSurface = context.createWindowSurface(surface);
	}

	public void createOffscreenSurface(int width, int height) {
		if (eglSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}
		eglSurface = context.createOffscreenSurface(width, height);
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width < 0 ? context.querySurface(eglSurface, EGL14.EGL_WIDTH) : width;
	}

	public int getHeight() {
		return height < 0 ? context.querySurface(eglSurface, EGL14.EGL_HEIGHT) : height;
	}

	/**
	 * Destroys the EGL surface. Whatever it was made from is left to its owner.
	 */
	public void releaseSurface() {
		context.releaseSurface(eglSurface);
		eglSurface = EGL14.EGL_NO_SURFACE;
		width = height = -1;
	}

	public boolean makeCurrent() {
		return context.makeCurrent(eglSurface);
	}

	public boolean swapBuffers() {
		return context.swapBuffers(eglSurface);
	}

	public abstract void dispose();
}
