/*
 * Sizes a TextureView to a target width-to-height ratio and passes its surface-texture lifecycle
 * to the RenderManager singleton. The view listens to itself; its available, size-changed and
 * destroyed callbacks send the SurfaceTexture and its size to the render thread, and surfaceReady
 * records whether a surface currently exists.
 */
package com.cydalin.fmglib.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.cydalin.fmglib.RenderFrame;

public class AspectTextureView extends TextureView implements TextureView.SurfaceTextureListener
{
	protected RenderFrame renderer = null;
	protected boolean surfaceReady = false;
	
	public boolean isSurfaceReady() {
		return surfaceReady;
	}

	public Bitmap getCurrentFrame(){
		return this.getBitmap();
	}
	
    public AspectTextureView(Context context) {
        this(context, null);
    }

    public AspectTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSurfaceTextureListener(this);
        renderer = new ViewRenderFrame();
    	// Does nothing while the manager has no render thread; onSurfaceTextureAvailable repeats
    	// the call once one exists.
    	RenderManager.getInstance().setMediaHolder(renderer);
    }

    /**
     * When true, onMeasure skips every ratio adjustment and passes the parent's specs through.
     */
    private boolean fullScreen;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Set up width/height
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        int w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        int h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        if (!fullScreen)
		{

        	if(aspectRatio > 0)
			{
	            double viewAspectRatio = (double)w / h;
	            // Relative mismatch between wanted and current ratio, e.g. ratio 16/9 (about
	            // 1.778) in a 1000x1000 area gives 1.778 / 1.0 - 1 = 0.778; within plus or minus
	            // 1% the parent specs are kept.
	            double aspectDiff = aspectRatio / viewAspectRatio - 1;
	            if(Math.abs(aspectDiff) <= 0.01)
				{
	                // We're very close, no need to readjust
	            }
				else
				{
	                // Positive means the area is too tall, so height shrinks: 1000 / 1.778 = 562.
	                // Negative means too wide: 1000x400 gives -0.289 and width becomes 400 * 1.778
	                // = 711.
	                if (aspectDiff > 0)
					{
	                    // Width priority
	                    h = (int)(w / aspectRatio);
	                }
					else
					{
	                    // Height priority
	                    w = (int)(h * aspectRatio);
	                }
	                w += hPadding;
	                h += vPadding;
	                widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
	                heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
	            }
	        }else{
	        	// No ratio set: fall back to 16:9
	        	double rw = 16d;
	        	double rh = 9d;
	        	
	        	// Reached when aspectRatio is still -1 or was set to 0; rounds to nearest, e.g.
	        	// width 1080 gives 607.5 + 0.5 = 608, and only the height spec is replaced.
	        	h = (int) (w / (rw / rh) + 0.5);
	        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
	        }
		}
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    	surfaceReady = true;
    	
    	if (RenderManager.getInstance().getRenderThread()!=null) {
        	RenderManager.getInstance().setMediaHolder(renderer);
		}        
    	RenderManager.getInstance().sendSurfaceSizeChanged(surfaceTexture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    	surfaceReady = true;
    	RenderManager.getInstance().sendSurfaceUpdate(surfaceTexture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    	surfaceReady = false;
    	RenderManager.getInstance().sendSurfaceDestroyed(surfaceTexture);
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }

    private double aspectRatio = -1;    
    /**
     * 设置要显示的内容的宽高比<br>
     * <br>
     * 当计算出的视图的宽高比与此比例不一致时，视图将被自动修正<br>
     * 视图的宽或高会根据控件可赋的的最大的值来计算<br>
     * <br>
     * When the aspect ratio of the view is different from current ratio, it will be corrected <br>
     * Either width or height of the view will be corrected by available/maximum values<br>
     * 
     */
    public void setAspectRatio(double ratio) {
        // Negative ratios are rejected, but 0 is accepted and selects the 16:9 fallback.
        if (ratio < 0) {
            throw new IllegalArgumentException();
        }
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
	
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        // Layout is requested on every call, even when the flag does not change.
        requestLayout();
    }
}
