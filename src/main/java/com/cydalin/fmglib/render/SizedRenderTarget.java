/*
 * Render target backed by an offscreen surface of the given size, released on dispose.
 */
package com.cydalin.fmglib.render;

public class SizedRenderTarget extends RenderTarget{

	public SizedRenderTarget(RenderContext drawContext, int width, int height) {
		super(drawContext);
		this.createOffscreenSurface(width, height);		
	}
	
	@Override
	public void dispose() {
		this.releaseSurface();
	}
}
