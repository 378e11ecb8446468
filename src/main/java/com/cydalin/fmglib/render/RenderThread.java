package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydalin.fmglib.RenderFrame;

/**
 * Handler of the render looper. Messages from RenderManager: 1 a surface is available (arg1 width,
 * arg2 height, obj the surface), 2 its size changed, 3 it was destroyed, 4 draw the frame the
 * video thread has just taken and then wake the waiters of RenderManager.awaitSignal.
 */
public class RenderThread extends Handler {

	/**
	 * While paused, message 4 draws nothing on the view but still wakes the waiters.
	 */
	public volatile boolean paused = false;
	private volatile RenderFrame renderFrame = null;
	private Renderer renderer = null;
	/**
	 * Set once a frame has been shown on the surface attached last.
	 */
	private boolean frameShown = false;

	public RenderThread(Looper looper) {
		super(looper);
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public RenderFrame getRenderFrame() {
		return renderFrame;
	}

	public void setRenderFrame(RenderFrame renderFrame) {
		this.renderFrame = renderFrame;
	}

	@Override
	public void handleMessage(Message msg) {
		RenderManager manager = RenderManager.getInstance();
		RenderFrame frame = renderFrame;
		switch (msg.what) {
			case 1:
				if (frame != null && renderer != null) {
					renderer.attachFrame(frame, msg.obj, msg.arg1, msg.arg2);
				}
				frameShown = false;
				manager.dispatchEvent(1, msg.arg1, msg.arg2);
				break;

			case 2:
				if (frame != null && renderer != null) {
					renderer.resizeFrame(frame, msg.arg1, msg.arg2);
				}
				manager.dispatchEvent(1, msg.arg1, msg.arg2);
				break;

			case 3:
				if (frame != null && renderer != null) {
					renderer.detachFrame(frame, msg.obj);
				}
				// The view leaves its SurfaceTexture to this message.
				if (msg.obj instanceof SurfaceTexture) {
					((SurfaceTexture) msg.obj).release();
				}
				manager.dispatchEvent(2, 0, 0);
				break;

			case 4:
				// The waiters are woken whether or not anything could be drawn, so playback never
				// depends on a frame reaching the screen.
				if (renderer != null && renderer.drawFrame(frame, !paused) && !frameShown) {
					frameShown = true;
					manager.dispatchEvent(3, 0, 0);
				}
				manager.signalWaiters();
				break;
		}
	}
}
