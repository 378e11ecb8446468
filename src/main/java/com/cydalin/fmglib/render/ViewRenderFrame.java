/*
 * Wraps one window surface for a view behind the RenderFrame calls. attachSurface builds a
 * SurfaceRenderTarget, draw makes it current, lets the MediaSource render and swaps buffers, and
 * detachSurface disposes it. The stored size is kept apart from the target and is only reported
 * back.
 */
package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.RenderFrame;

/**
 * The RenderFrame of a view: a window surface on the view's SurfaceTexture (or Surface). The view
 * keeps owning what it handed over; dispose releases only the EGL surface.
 */
public class ViewRenderFrame implements RenderFrame {

	private SurfaceRenderTarget target = null;
	private Object surface = null;
	private int width = 0;
	private int height = 0;

	public ViewRenderFrame() {
	}

	@Override
	public void attachSurface(RenderContext context, Object surface, int width, int height) {
		// Disposes any earlier target first; passing this.surface always passes the identity check
		// in detachSurface.
		detachSurface(this.surface);
		if (surface instanceof SurfaceTexture) {
			target = new SurfaceRenderTarget(context, (SurfaceTexture) surface);
		} else {
			target = new SurfaceRenderTarget(context, (Surface) surface, false);
		}
		this.surface = surface;
		setSize(width, height);
	}

	@Override
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void detachSurface(Object surface) {
		// Acts only for the surface now attached, compared by reference, so a late detach of an
		// older surface is ignored.
		if (target != null && this.surface == surface) {
			target.dispose();
			target = null;
			this.surface = null;
		}
	}

	@Override
	public boolean isAttached() {
		return target != null;
	}

	@Override
	public boolean makeCurrent() {
		return target != null && target.makeCurrent();
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public boolean draw(MediaSource source) {
		if (!makeCurrent()) {
			return false;
		}
		source.render();
		return target.swapBuffers();
	}
}
