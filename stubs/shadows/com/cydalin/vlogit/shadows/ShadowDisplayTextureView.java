/*
 * Stand-in for the device's display behind android.view.TextureView: on a phone the hardware
 * renderer makes the view's SurfaceTexture the first time it draws the attached, shown and laid
 * out view, and hands it to the view's listener; Robolectric draws no hardware layer, so it never
 * does. This shadow makes and hands over the SurfaceTexture at that point (before the first draw
 * of each traversal, while the view is attached, shown and of a size). There is no layer: nothing
 * draws here, so getBitmap() gives a blank frame of the view's size, and the view's own code
 * (size changes, release on detach) runs as it is.
 */
package com.cydalin.vlogit.shadows;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowDisplayTextureView extends ShadowTextureView {

    @RealObject
    private TextureView view;

    /** The renderer's look at the view before it draws. */
    private final ViewTreeObserver.OnPreDrawListener drawing = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                getTextureLayerRPlus();
            }
            return true;
        }
    };

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.getViewTreeObserver().addOnPreDrawListener(drawing);
    }

    @Implementation
    protected void onDetachedFromWindowInternal() {
        view.getViewTreeObserver().removeOnPreDrawListener(drawing);
        reflector(TextureViewReflector.class, view).onDetachedFromWindowInternal();
    }

    /**
     * As the renderer's first draw: a new SurfaceTexture of the view's size goes to the listener;
     * one the app set (setSurfaceTexture) is kept. No layer is made.
     */
    @Implementation(methodName = "getTextureLayer", minSdk = 31)
    @Override
    protected @ClassName("android.graphics.TextureLayer") Object getTextureLayerRPlus() {
        TextureViewReflector fields = reflector(TextureViewReflector.class, view);
        fields.setUpdateSurface(false);
        if (fields.getSurface() != null) {
            return null;
        }
        SurfaceTexture surface = new SurfaceTexture(false);
        surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
        fields.setSurface(surface);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
        return null;
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindowInternal();

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);

        @Accessor("mUpdateSurface")
        void setUpdateSurface(boolean update);
    }
}
