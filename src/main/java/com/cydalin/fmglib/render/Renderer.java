package com.cydalin.fmglib.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.view.Surface;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.RenderFrame;
import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.encoder.VideoEncoder;
import com.cydalin.fmglib.multimedia.exporter.MediaExporter;

/**
 * Owns the GL side of the render thread: the RenderContext, a 1x1 pbuffer that keeps the context
 * current while no view is attached, the decoder surfaces of SurfacePool and the encoder's input
 * surface while exporting. The source draws each frame (MediaSource.render); this class only picks
 * the surfaces. Everything but post and requestRender runs on the render thread.
 */
public class Renderer implements SurfaceTexture.OnFrameAvailableListener {

	private static final String TAG = "FMGRenderer";

	private final RenderThread renderThread;
	private RenderContext context = null;
	private SizedRenderTarget idleTarget = null;
	private SurfaceRenderTarget outputTarget = null;
	private Surface outputSurface = null;

	public Renderer(RenderThread renderThread) {
		this.renderThread = renderThread;
	}

	public void post(Runnable runnable) {
		renderThread.post(runnable);
	}

	/**
	 * Sets up EGL and the decoder surfaces. Without EGL (no GPU) the renderer stays without a
	 * context: it draws nothing, while the render thread still answers every message.
	 */
	public void prepare() {
		try {
			context = new RenderContext();
		} catch (RuntimeException e) {
			FmgLog.error(TAG, "no render context : " + e.toString());
			context = null;
			return;
		}
		idleTarget = new SizedRenderTarget(context, 1, 1);
		idleTarget.makeCurrent();
		// The textures are made in this context, so the decoder frames are latched here.
		SurfacePool.getInstance().initAll(this);
	}

	/**
	 * The encoder's input surface: from now on every frame drawn while RenderManager is running is
	 * also drawn into it. The encoder keeps owning the Surface.
	 */
	public void setOutputSurface(Surface surface) {
		if (outputTarget != null) {
			outputTarget.dispose();
			outputTarget = null;
		}
		outputSurface = null;
		if (context == null) {
			return;
		}
		outputTarget = new SurfaceRenderTarget(context, surface, false);
		outputSurface = surface;
	}

	/**
	 * Draws the current frame again, from any thread. The encoder calls it after releasing its
	 * input surface, so the output target is dropped on this pass.
	 */
	public void requestRender() {
		post(new Runnable() {
			@Override
			public void run() {
				drawFrame(renderThread.getRenderFrame(), !renderThread.paused);
			}
		});
	}

	public void attachFrame(RenderFrame frame, Object surface, int width, int height) {
		if (context == null) {
			return;
		}
		try {
			frame.attachSurface(context, surface, width, height);
		} catch (RuntimeException e) {
			FmgLog.error(TAG, "attach surface : " + e.toString());
			return;
		}
		MediaSource source = RenderManager.getInstance().getCallback();
		if (source != null && frame.makeCurrent()) {
			source.setViewportWidthAndHeight(width, height);
		}
	}

	public void resizeFrame(RenderFrame frame, int width, int height) {
		frame.setSize(width, height);
		MediaSource source = RenderManager.getInstance().getCallback();
		if (source != null && frame.makeCurrent()) {
			source.changeViewportWidthAndHeight(width, height);
		}
	}

	public void detachFrame(RenderFrame frame, Object surface) {
		frame.detachSurface(surface);
		if (idleTarget != null) {
			idleTarget.makeCurrent();
		}
	}

	/**
	 * Draws the source's frame on the view when toView is set, and into the encoder while
	 * RenderManager is running, then asks the encoder to drain. Returns true when the view got the
	 * frame.
	 */
	public boolean drawFrame(RenderFrame frame, boolean toView) {
		MediaSource source = RenderManager.getInstance().getCallback();
		if (context == null || source == null) {
			return false;
		}
		if (outputTarget != null && !outputSurface.isValid()) {
			outputTarget.dispose();
			outputTarget = null;
			outputSurface = null;
		}
		boolean shown = false;
		if (toView && frame != null && frame.isAttached()) {
			shown = frame.draw(source);
		}
		if (outputTarget != null && RenderManager.getInstance().isRunning()) {
			// The encoder has the export size, so the engine draws at that size and then goes back
			// to the view's.
			source.changeViewportWidthAndHeight(outputTarget.getWidth(), outputTarget.getHeight());
			if (outputTarget.makeCurrent()) {
				source.render();
				outputTarget.swapBuffers();
			}
			if (frame != null && frame.isAttached()) {
				source.changeViewportWidthAndHeight(frame.getWidth(), frame.getHeight());
			}
			MediaExporter exporter = RenderManager.getInstance().getMediaExporter();
			VideoEncoder encoder = exporter != null ? exporter.getVideoTrack() : null;
			if (encoder != null) {
				encoder.requestDrain();
			}
		}
		return shown;
	}

	/**
	 * Called on the looper of the render thread, which made the SurfaceTextures. The frame is
	 * latched into its texture and announced as event 0 (texture type, texture id).
	 */
	@Override
	public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
		post(new Runnable() {
			@Override
			public void run() {
				RenderSurface surface = SurfacePool.getInstance().findByTexture(surfaceTexture);
				if (context == null || surface == null) {
					return;
				}
				surfaceTexture.updateTexImage();
				surface.setValid(true);
				RenderManager.getInstance().dispatchEvent(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surface.getTextureId());
			}
		});
	}

	public void release() {
		if (outputTarget != null) {
			outputTarget.dispose();
			outputTarget = null;
			outputSurface = null;
		}
		if (context == null) {
			return;
		}
		for (RenderSurface surface : SurfacePool.getInstance().getValidSurfaces()) {
			surface.setValid(false);
		}
		SurfacePool.getInstance().releaseAll();
		idleTarget.dispose();
		idleTarget = null;
		context.release();
		context = null;
	}
}
