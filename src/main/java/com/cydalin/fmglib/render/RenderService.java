package com.cydalin.fmglib.render;

import android.content.Context;
import android.os.HandlerThread;

import com.cydalin.fmglib.MediaSource;

/**
 * Starts and stops the render thread of the process. init hands the source (the editing engine) to
 * RenderManager and starts the render looper with its Renderer once; later calls only replace the
 * source. RenderManager holds all of them weakly, so they are kept here.
 */
public class RenderService {

	private static HandlerThread looperThread = null;
	private static RenderThread renderThread = null;
	private static Renderer renderer = null;
	private static MediaSource mediaSource = null;

	public static synchronized void init(Context context, MediaSource source) {
		mediaSource = source;
		RenderManager.getInstance().setCallback(source);
		if (renderThread != null) {
			return;
		}
		looperThread = new HandlerThread("FMGRenderThread");
		looperThread.start();
		renderThread = new RenderThread(looperThread.getLooper());
		renderer = new Renderer(renderThread);
		renderThread.setRenderer(renderer);
		RenderManager.getInstance().setRenderer(renderer);
		RenderManager.getInstance().setRenderThread(renderThread);
		final Renderer r = renderer;
		r.post(new Runnable() {
			@Override
			public void run() {
				r.prepare();
			}
		});
	}

	/**
	 * Releases the GL side on the render thread, then ends the looper once the messages already
	 * queued have run. Waiters of RenderManager.awaitSignal are woken.
	 */
	public static synchronized void release(Context context) {
		if (renderThread != null) {
			RenderManager.getInstance().setRenderThread(null);
			RenderManager.getInstance().setRenderer(null);
			final Renderer r = renderer;
			renderThread.post(new Runnable() {
				@Override
				public void run() {
					r.release();
				}
			});
			looperThread.quitSafely();
			looperThread = null;
			renderThread = null;
			renderer = null;
		}
		RenderManager.getInstance().setCallback(null);
		mediaSource = null;
		RenderManager.getInstance().signalWaiters();
	}
}
