/*
 * Shows a bitmap snapshot of a view in a separate application window layered over the activity, so
 * it can move freely above the list. startDrag creates and adds the window at the view's screen
 * position, updatePosition moves it by the pointer minus the initial grab offset, and stopDrag
 * removes it. startDrag must therefore precede the other two.
 */
package com.cydalin.vlogit.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cydalin.vlogit.R;

public class DragShadowHelper {

    private View shadowView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int offsetX, offsetY;

    /**
     * The view's window token ties the overlay to the current activity window. NOT_TOUCH_MODAL
     * lets touches outside it reach the window below, and the layout flags allow placement beyond
     * screen bounds. Top-start gravity makes x and y absolute screen offsets.
     */
    private WindowManager.LayoutParams createLayoutParams(View view) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.token = view.getWindowToken();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        return layoutParams;
    }

    public void startDrag(View view, float downX, float downY, float scale) {
        shadowView = createShadow(view);
        windowManager = (WindowManager) shadowView.getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams(view);
        // Multiplying by scale sizes the window to the view's on-screen size when its parent is
        // scaled.
        layoutParams.width = (int) (view.getWidth() * scale);
        layoutParams.height = (int) (view.getHeight() * scale);
        int[] location = getScreenLocation(view);
        layoutParams.x = location[0];
        layoutParams.y = location[1];
        windowManager.addView(shadowView, layoutParams);
        // Example: view at (100,300) grabbed at (130,320) gives offset (30,20). A later pointer at
        // (500,600) places the window at (470,580), so the grab point stays under the finger.
        offsetX = (int) (downX - location[0]);
        offsetY = (int) (downY - location[1]);
    }

    protected int[] getScreenLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * Destroying the old cache forces a fresh snapshot. If no bitmap is available, an empty
     * ImageView is returned and the window shows nothing. The pivot is centred so scaling happens
     * around the middle.
     */
    protected View createShadow(View view) {
        ImageView imageView = new ImageView(view.getContext());
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = view.getDrawingCache();
        if(bitmap != null && !bitmap.isRecycled()) {
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setImageBitmap(bitmap);
            imageView.setPivotX(bitmap.getWidth() / 2);
            imageView.setPivotY(bitmap.getHeight() / 2);
        }
        return imageView;
    }

    public View getShadowView() {
        return shadowView;
    }

    public void updatePosition(int windowX, int windowY) {
        if(shadowView != null) {
            layoutParams.x = windowX - offsetX;
            layoutParams.y = windowY - offsetY;
            windowManager.updateViewLayout(shadowView, layoutParams);
        }
    }

    /**
     * The animation style is applied to the live window before removal, so the removal plays that
     * animation.
     */
    public void stopDrag(boolean animated) {
        if(shadowView != null && windowManager != null) {
            if(animated) {
                //do animation
                layoutParams.windowAnimations = R.style.delete_anim_style;
                windowManager.updateViewLayout(shadowView, layoutParams);
            }
            windowManager.removeView(shadowView);
        }
    }
}
