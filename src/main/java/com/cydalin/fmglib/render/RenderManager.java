/*
 * Process-wide hub through which views, renderer code and listeners reach the current render
 * thread, renderer, media exporter and media source. Each is held by a WeakReference, so a getter
 * returns null both when nothing was set and when the object was collected, and the forwarding
 * methods skip their work then. Surface events become Handler messages on the render thread, and
 * beginWait, signalWaiters and awaitSignal share the waiting flag under lock.
 */
package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.RenderFrame;
import com.cydalin.fmglib.RenderListener;
import com.cydalin.fmglib.multimedia.exporter.MediaExporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RenderManager{
	
	private static RenderManager instance = new RenderManager();
	private WeakReference<RenderThread> renderThreadRef;
	private WeakReference<MediaExporter> mediaExporterRef;
	private WeakReference<MediaSource> callbackRef;
	private WeakReference<Renderer> rendererRef;
	/**
	 * Plain ArrayList with no locking; addListener skips duplicates by equals and dispatchEvent
	 * passes over null entries.
	 */
	private List<RenderListener> listeners = new ArrayList();
	private volatile boolean running = false;
	private volatile boolean waiting = false;
	private Object lock = new Object();

	private RenderManager() {
		
	}
	
	/**
	 * 获得实例唯一实例对象
	 * */
	public static RenderManager getInstance(){
		return instance;
	}

	/**
	 * 设置渲染器
	 * */
	public void setRenderer(Renderer renderer) {
		rendererRef = renderer!= null ? new WeakReference(renderer) : null;
	}

	/**
	 * 获得渲染线程
	 * */
	public RenderThread getRenderThread() {
		return this.renderThreadRef==null ? null : this.renderThreadRef.get();
	}
	
	/**
	 * 获得渲染目标对象
	 * */
	public RenderFrame getRenderTarget(){
		
		RenderThread rt = getRenderThread();
		
		return rt==null ? null : rt.getRenderFrame();		
	}

	public Renderer getRenderer() {
		return rendererRef==null ? null : rendererRef.get();
	}
	
	
	public MediaExporter getMediaExporter(){
		return this.mediaExporterRef==null ? null : mediaExporterRef.get();
	}
	
	public MediaSource getCallback(){
		return this.callbackRef==null ? null : this.callbackRef.get();
	}

	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Clears waiting under lock and wakes every thread blocked in awaitSignal.
	 */
	public void signalWaiters(){
		synchronized (lock) {
			waiting = false;
			lock.notifyAll();
		}
	}

	public void pauseRendering() {
		RenderThread rt = getRenderThread();
		
		if (rt != null) {
			rt.paused = true;
		}
	}

	/**
	 * The flag is raised before message 4 is queued; a signalWaiters call made earlier would be
	 * overwritten. With no render thread the flag stays set until awaitSignal times out.
	 */
	public void beginWait() {
		waiting = true;
		
		Handler rt = getRenderThread();
		
		if (rt != null) {
			rt.sendEmptyMessage(4);
		}		
	}
	
	public void resumeRendering() {
		
		RenderThread rt = getRenderThread();
		
		if (rt != null) {
			rt.paused = false;
		}
	}

	/**
	 * Returns at once if waiting is false; otherwise waits once for up to 200 ms and then clears
	 * the flag whether or not a signal came. An interrupt also clears it and ends the wait.
	 */
	public void awaitSignal() {
		synchronized (lock) {
			while(true) {
				try {
					if (!waiting) {
						break;
					}
					
					lock.wait(200);
					waiting = false;
					
				} catch (InterruptedException e) {
					waiting = false;
					break;
				}
				
			}
		}
	}

	public void setRenderThread(RenderThread renderThread) {
		this.renderThreadRef = renderThread==null ? null : new WeakReference<RenderThread>(renderThread);
	}
	
	public void removeListener(RenderListener listener){
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	public void setMediaHolder(RenderFrame mediaHolder) {

		RenderThread rt = getRenderThread();
		
		if (rt != null) {
			rt.setRenderFrame(mediaHolder);
		}
	}

	public void sendSurfaceSizeChanged(Object surfaceTexture, int width, int height) {
		
		// Null fails both instanceof tests, so a null surface throws as well; the same check
		// guards the update and destroyed methods.
		if (!(surfaceTexture instanceof Surface) && !(surfaceTexture instanceof SurfaceTexture)) {
			throw new RuntimeException("invalid surface: " + surfaceTexture);
		}
		
		Handler rt = getRenderThread();
				
		if (rt != null) {
			// Message 1 carries width and height in arg1 and arg2 and the surface in obj; message
			// 2 uses the same layout, message 3 only the surface.
			rt.sendMessage(rt.obtainMessage(1, width, height, surfaceTexture));
		}
	}

	public void setCallback(MediaSource callback) {
		this.callbackRef = callback==null ? null : new WeakReference(callback);
	}
	
	public void setMediaExporter(MediaExporter exporter){
		
		this.mediaExporterRef = exporter == null ? null : new WeakReference(exporter);
	}

	public void addListener(RenderListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void postToRenderer(final Runnable runnable) {
		if (runnable!=null) {
			final Renderer renderer = getRenderer();
			
			if (renderer!=null) {
				renderer.post(runnable);
			}
		}
	}

	public void sendSurfaceUpdate(Object surfaceTexture, int width, int height) {
		
		if (!(surfaceTexture instanceof Surface) && !(surfaceTexture instanceof SurfaceTexture)) {
			throw new RuntimeException("invalid surface: " + surfaceTexture);
		}
		
		Handler rt = getRenderThread();
				
		if (rt != null) {
			rt.sendMessage(rt.obtainMessage(2, width, height, surfaceTexture));
		}
	}

	public void sendSurfaceDestroyed(Object surfaceTexture) {
		
		if (!(surfaceTexture instanceof Surface) && !(surfaceTexture instanceof SurfaceTexture)) {
			throw new RuntimeException("invalid surface: " + surfaceTexture);
		}
		
		Handler rt = getRenderThread();
				
		if (rt != null) {
			rt.sendMessage(rt.obtainMessage(3, surfaceTexture));
		}
	}

	public void setOutputSurface(final Surface surface) {
		if (surface!=null) {
			
			postToRenderer(new Runnable() {
				
				@Override
				public void run() {
					// The renderer is looked up again when the task runs, so a renderer replaced
					// or collected in between is honoured.
					Renderer renderer = getRenderer();
					
					if (renderer!=null) {
						renderer.setOutputSurface(surface);	
					}
				}
			});
		}
		
	}

	public void requestRender() {
		Renderer renderer = getRenderer();
				
		if (renderer==null) {
			return;
		}
		
		renderer.requestRender();
	}

	public void dispatchEvent(int event, int width, int height) {
		for(RenderListener listener : listeners){
			if (listener==null) {
				continue;
			}
			
			// Codes 0 to 3 map to frame available, surface changed, renderer reset and finish;
			// other codes are ignored.
			switch(event){
				case 0:
					listener.onFrameAvailable(width, height);
					break;
					
				case 1:
					listener.onSurfaceChanged(width, height);
					break;
					
				case 2:
					listener.onRendererReset();
					break;
					
				case 3:
					listener.onFinish();
					break;
			}
		}
	}
}
