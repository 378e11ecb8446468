package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a clip frame the way the crop puts it on screen, and lets one finger pan and two fingers
 * zoom it. At scale 1 the frame, turned by the angle, fits inside the view; a larger scale zooms
 * in. The crop position (x, y) is the point of the turned frame, as a fraction of its width and
 * height, that sits in the middle of the view, so 0.5, 0.5 is the frame's centre. The frame never
 * moves so far that the view shows past its edges where it is larger than the view. Every change
 * is reported at once through OnCropChangeListener.
 */
public class ClipCropView extends View {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    private Bitmap bitmap;
    private int viewWidth;
    private int viewHeight;
    private float scale = 1.0f;
    private float normX = 0.5f;
    private float normY = 0.5f;
    private int angle;
    private boolean enableTouch = true;
    private OnCropChangeListener cropListener;

    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ClipCropView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                clampPosition();
                notifyCropChanged();
                return true;
            }
        });
    }

    public interface OnCropChangeListener {
        void onCropChanged(float scale, float x, float y);
    }

    /**
     * @param bitmap the frame, not owned by this view
     * @param viewWidth the width this view is laid out with, in pixels
     * @param viewHeight the height this view is laid out with, in pixels
     * @param angle turn of the frame in degrees
     */
    public void setCropData(Bitmap bitmap, int viewWidth, int viewHeight, float scale, float normX, float normY, int angle) {
        this.bitmap = bitmap;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.scale = scale;
        this.normX = normX;
        this.normY = normY;
        this.angle = angle;
        invalidate();
    }

    public void setClipCropListener(OnCropChangeListener listener) {
        this.cropListener = listener;
    }

    /**
     * While off, touches are still taken, so a tap reaches the touch listener, but nothing moves
     * and the parent list may scroll.
     */
    public void setEnableTouch(boolean enable) {
        this.enableTouch = enable;
    }

    /**
     * Drops the frame and the listener. The bitmap itself is recycled by its owner.
     */
    public void release() {
        bitmap = null;
        cropListener = null;
    }

    private boolean isQuarterTurned() {
        return ((angle % 180) + 180) % 180 == 90;
    }

    /**
     * Pixels the turned frame covers on screen, at the current scale.
     */
    private float getDisplayWidth() {
        int width = isQuarterTurned() ? bitmap.getHeight() : bitmap.getWidth();
        return width * getFitScale() * scale;
    }

    private float getDisplayHeight() {
        int height = isQuarterTurned() ? bitmap.getWidth() : bitmap.getHeight();
        return height * getFitScale() * scale;
    }

    private float getFitScale() {
        int width = isQuarterTurned() ? bitmap.getHeight() : bitmap.getWidth();
        int height = isQuarterTurned() ? bitmap.getWidth() : bitmap.getHeight();
        return Math.min((float) viewWidth / width, (float) viewHeight / height);
    }

    /**
     * Where the frame is larger than the view, keeps the view inside it; where it is smaller,
     * centres it.
     */
    private void clampPosition() {
        float displayWidth = getDisplayWidth();
        float displayHeight = getDisplayHeight();
        if (displayWidth > viewWidth) {
            float half = viewWidth / 2f / displayWidth;
            normX = Math.max(half, Math.min(1 - half, normX));
        } else {
            normX = 0.5f;
        }
        if (displayHeight > viewHeight) {
            float half = viewHeight / 2f / displayHeight;
            normY = Math.max(half, Math.min(1 - half, normY));
        } else {
            normY = 0.5f;
        }
    }

    private void notifyCropChanged() {
        invalidate();
        if (cropListener != null) {
            cropListener.onCropChanged(scale, normX, normY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float displayWidth = getDisplayWidth();
        float displayHeight = getDisplayHeight();
        // The frame's centre goes where the crop point's offset from it puts it.
        float centerX = viewWidth / 2f + (0.5f - normX) * displayWidth;
        float centerY = viewHeight / 2f + (0.5f - normY) * displayHeight;
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(angle);
        matrix.postScale(getFitScale() * scale, getFitScale() * scale);
        matrix.postTranslate(centerX, centerY);
        canvas.save();
        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouch || bitmap == null) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Panning and zooming here must not scroll the list holding this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When the panning finger lifts, another one carries on from where it is.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!scaleDetector.isInProgress()) {
                    // Dragging the frame right moves the crop point left on it.
                    normX -= (x - lastX) / getDisplayWidth();
                    normY -= (y - lastY) / getDisplayHeight();
                    clampPosition();
                    notifyCropChanged();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        return true;
    }
}
