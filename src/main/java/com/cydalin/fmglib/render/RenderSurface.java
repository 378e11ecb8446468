/*
 * Ties one GL texture to a SurfaceTexture fed into it and a Surface wrapping that, plus two flags
 * for the pool: inUse for lending and valid set from outside. init builds the three in that order
 * and release tears them down in reverse.
 */
package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.cydalin.fmglib.log.GlUtil;

public class RenderSurface {

	private int textureId = -1;
	private SurfaceTexture surfaceTexture = null;
	private Surface surface = null;
	private boolean inUse = false;
	private boolean valid = false;
	
	public RenderSurface() {		
	}

	public Surface getSurface() {
		return surface;
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public int getTextureId() {
		return textureId;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isInUse() {
		return inUse;
	}
	
	public void release(){
		
		if(this.surface != null){
			
			this.surface.release();
			this.surface=null;
		}
		
		if(this.surfaceTexture != null){
			
			this.surfaceTexture.release();
			this.surfaceTexture = null;
		}
		
		// Each resource is reset to null or -1, so releasing twice or before init does nothing
		// more; valid keeps its value.
		if(this.textureId != -1){
			
			GlUtil.deleteTexture(this.textureId);
			this.textureId = -1;
		}
		
		this.inUse = false;
	}
	
	public void setValid(boolean valid){
		this.valid = valid;
	}
	
	public void setInUse(boolean inUse){
		this.inUse = inUse;
	}

	public void init(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {
		
		this.textureId = GlUtil.createTexture();
		this.surfaceTexture = new SurfaceTexture(textureId);
		this.surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
		
		this.surface = new Surface(surfaceTexture);
		this.inUse = false;
	}
}
