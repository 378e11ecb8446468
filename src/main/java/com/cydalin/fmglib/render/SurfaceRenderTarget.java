/*
 * Render target drawn into a window surface built from either a Surface or a SurfaceTexture.
 */
package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceRenderTarget extends RenderTarget{

	private Surface surface;
	private boolean ownsSurface;

	SurfaceTexture texture;

	public SurfaceRenderTarget(RenderContext drawContext, Surface surface, boolean ownsSurface) {
		super(drawContext);
		this.createWindowSurface(surface);
		this.surface = surface;
		this.ownsSurface = ownsSurface;
	}

	@Override
	public void dispose() {
		releaseSurface();

		if (surface != null) {

			// Only a Surface passed with ownsSurface true is released here; with the
			// SurfaceTexture constructor surface stays null.
			if (ownsSurface) {
				surface.release();
			}

			surface = null;
		}
	}
	

	public SurfaceRenderTarget(RenderContext drawContext, SurfaceTexture surface) {
		super(drawContext);
		texture = surface;
		this.createWindowSurface(surface);
	}
	
}
