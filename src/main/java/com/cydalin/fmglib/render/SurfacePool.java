/*
 * Singleton pool that starts with four RenderSurface entries, lends them by their inUse flag and
 * counts free ones in freeCount. The constructor only creates empty entries, so initAll must run
 * before surfaces are used; acquire, release and releaseAll keep freeCount in step, and addSurface
 * grows the pool when few are free.
 */
package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

public class SurfacePool{
	
	private static SurfacePool instance = new SurfacePool();
	private List<RenderSurface> surfaces = null;
	private volatile int freeCount = 0;
	
	private SurfacePool(){
		this.surfaces = new ArrayList<RenderSurface>();
		
		for(int i = 0;i < 4;i++){
			surfaces.add(new RenderSurface());
		}
		
		this.freeCount = 4;
	}
	
	public static SurfacePool getInstance(){
		return instance;
	}
	
	public List<RenderSurface> getValidSurfaces(){
		
		List<RenderSurface> validSurfaces = new ArrayList<RenderSurface>();
		
		for(int i = 0;i < this.surfaces.size();i++){
			RenderSurface rs = this.surfaces.get(i);
			if(rs.isValid())
				validSurfaces.add(rs);			
		}
		
		return validSurfaces;
	}
	
	/**
	 * Returns the first free entry, or null when all are lent out.
	 */
	public RenderSurface acquire(){
		
		RenderSurface surface = null;
		
		for(int i = 0;i < surfaces.size();i++){
			
			RenderSurface rs = this.surfaces.get(i);			
			if(!rs.isInUse()){
				rs.setInUse(true);
				this.freeCount--;
				surface = rs;
				break;
			}
		}
		
		return surface;
	}
	
	public void releaseAll(){
		
		for(int i = 0;i < this.surfaces.size();i++){
			this.surfaces.get(i).release();
		}
		this.freeCount = this.surfaces.size();
	}
	
	public RenderSurface findByTexture(SurfaceTexture st){
		
		RenderSurface surface = null;
		
		for(int i = 0;i < this.surfaces.size();i++){
			
			RenderSurface rs = this.surfaces.get(i);
			// st must not be null; entries without a SurfaceTexture never match.
			if(st.equals(rs.getSurfaceTexture())){
				surface = rs;
				break;
			}
		}
		
		return surface;
	}
	
	public void initAll(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener){
		
		for(int i = 0;i < this.surfaces.size();i++){
			
			RenderSurface rs = this.surfaces.get(i);
			rs.init(onFrameAvailableListener);
		}
	}
	
	public void release(RenderSurface surface){
		
		if(surface != null && surface.isInUse()){
			
			this.freeCount++;
			surface.setInUse(false);
		}
	}
	
	public void addSurface(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener){
		
		// Grows only when at most one entry is free, e.g. four entries with three lent out give
		// freeCount 1, so a fifth is created and counted free.
		if(this.freeCount <= 1){
			
			RenderSurface rs = new RenderSurface();
			rs.init(onFrameAvailableListener);
			this.surfaces.add(rs);
			this.freeCount++;
		}
	}
}
