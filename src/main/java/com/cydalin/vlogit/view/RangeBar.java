/*
 * Draws a horizontal trim bar: a thin background strip, a selected segment with a centred
 * indicator bitmap, and a handle bitmap on each side of it, and lets the user drag either handle
 * or the whole segment. setRange clamps the times and sets dirty, so the next onDraw converts them
 * into the pixel fields barLeft and barWidth. Touch handling then edits those pixel fields
 * directly and clears dirty, so later draws keep the dragged position. Each draw stores the
 * selection and handle rectangles that hitTest and the left-drag clamp read on the next touch.
 * notifyListener turns pixels back into times.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;

/**
 * 截取进度条，支持左右滑块控制
 */
public class RangeBar extends AppCompatImageView {

    /** 无触碰 */
    private static final int DRAG_MODE_NONE = 0;
    /** 触碰左滑块 */
    private static final int DRAG_MODE_LEFT = 1;
    /** 触碰中间进度 */
    private static final int DRAG_MODE_SLIDE = 2;
    /** 触碰右滑块 */
    private static final int DRAG_MODE_RIGHT = 4;
    /** 最小截取范围 */
    private static final long MIN_RANGE = 100000;

    /**
     * The bitmaps are decoded per instance while fields initialise, after the superclass
     * constructor; slideWidth and slideHeight below read them, so these lines must stay above
     * those fields.
     */
    private final Bitmap leftSlideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left_slide);
    private final Bitmap rightSlideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_slide);
    private final Bitmap indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_indicator);

    /**
     * Width comes from the left handle bitmap and height from the right one, and both handles are
     * laid out with these sizes; the track reserves one handle width at each end of the view.
     */
    private final float slideWidth = leftSlideBitmap.getWidth(); //左右滑块宽度
    private final float slideHeight = rightSlideBitmap.getHeight(); //左右滑块高度

    private boolean isDragging;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * One of the DRAG_MODE_* values, chosen by hitTest on ACTION_DOWN and reset to DRAG_MODE_NONE
     * on up or cancel.
     */
    private int dragMode;
    /**
     * Rewritten by drawSlides on every draw and read by hitTest and the left-drag branch, so they
     * always describe the last drawn frame.
     */
    private float leftSlideX; //左滑块位置
    private float rightSlideX; //右滑块位置
    private float slideY; //滑块纵坐标
    /**
     * barLeft is the x pixel of the selection's left edge, already offset by slideWidth, and
     * barWidth its width in pixels; touches change these and onDraw reads them.
     */
    private float barLeft;
    private float barWidth;
    private float selectionLeft; //选择区域左边
    private float selectionTop; //选择区域上边
    private float selectionRight; //选择区域右边
    private float selectionBottom; //选择区域下边
    /**
     * Id recorded on ACTION_DOWN; a move whose event no longer holds this pointer is consumed
     * without changing anything.
     */
    private int pointerId = 255;

    private Context context;
    private long totalTime; //视频时长
    private long maxDuration; //最长截取时间
    private long startTime; //开始时间
    private long endTime; //结束时间
    /**
     * While true, each onDraw recomputes barLeft and barWidth from the stored times, replacing any
     * pixel state; any touch event clears it.
     */
    private boolean dirty; //是否重置参数
    /**
     * viewWidth minus both handle widths, recomputed each draw; every time-to-pixel and
     * pixel-to-time conversion scales by it.
     */
    private float trackWidth; //跟踪宽度
    private int viewWidth; //控件宽度
    private int viewHeight; //控件高度
    private Paint backgroundPaint;
    private Paint bitmapPaint;
    private Paint selectionPaint;
    private OnRangeBarChangeListener listener;

    public interface OnRangeBarChangeListener {
        void onRangeChanged(long startTime, long endTime, int eventType, int dragType);
    }

    public RangeBar(Context context) {
        this(context, null);
    }

    /**
     * Makes the view focusable and creates the paints: grey for the background strip, a lighter
     * grey for the selection, and an uncoloured one for bitmaps.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setFocusable(true);
        setFocusableInTouchMode(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFDDDDDD);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        selectionPaint = new Paint();
        selectionPaint.setColor(0xFFEDEDED);
        selectionPaint.setAntiAlias(true);
        selectionPaint.setFilterBitmap(true);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    /**
     * Clamps in this order: maxDuration is capped at totalTime, start raised to 0, end lowered to
     * totalTime, a span over maxDuration cut by moving end, and a span under MIN_RANGE widened by
     * moving end, or pinned to the last MIN_RANGE if that passes totalTime. Example: totalTime
     * 5,000,000, start 4,950,000, end 4,960,000 gives end 5,050,000, past the total, so the range
     * becomes 4,900,000 to 5,000,000. No redraw is requested here; the values take effect at the
     * next onDraw.
     */
    public void setRange(long totalTime, long maxDuration, long startTime, long endTime) {
        this.totalTime = totalTime;
        this.maxDuration = maxDuration;
        if (maxDuration > totalTime) {
            this.maxDuration = totalTime;
        }
        if (startTime > endTime) {
            throw new IllegalArgumentException("startTime(" + startTime + ") > endTime(" + endTime + ")");
        }
        this.startTime = Math.max(0, startTime);
        this.endTime = Math.min(totalTime, endTime);
        if (this.endTime - this.startTime > this.maxDuration) {
            this.endTime = this.startTime + this.maxDuration;
        }
        if (this.endTime - this.startTime < MIN_RANGE) {
            this.endTime = this.startTime + MIN_RANGE;
            if (this.endTime > totalTime) {
                this.startTime = totalTime - MIN_RANGE;
                this.endTime = totalTime;
            }
        }
        dirty = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getWidth();
        viewHeight = getHeight();
        trackWidth = viewWidth - (slideWidth * 2);

        //刷新参数
        if (dirty) {
            // Example: totalTime 10,000,000, a 2,000,000 span and trackWidth 600 give barWidth
            // 120; in LTR a start of 3,000,000 gives barLeft 180. In RTL the start is measured
            // from the right, so 0.7 × 600 = 420 minus 120 gives 300, placing the bar's right edge
            // at the start time.
            barWidth = (float) Math.round((float) (endTime - startTime) / totalTime * trackWidth);
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                barLeft = (float) Math.round((ratio(totalTime - startTime, totalTime) * trackWidth)) - barWidth;
            } else {
                barLeft = (float) Math.round(ratio(startTime, totalTime) * trackWidth);
            }
            // Shifts past the left handle's reserved width so track pixel 0 sits at x =
            // slideWidth.
            barLeft += slideWidth;
        }

        // Order matters: drawSelection stores the selection rectangle that drawSlides uses to
        // place the handles, and the handles are painted on top.
        drawBackground(canvas);
        drawSelection(canvas);
        drawSlides(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // From here on onDraw draws the pixel state instead of recomputing it from setRange's
        // times.
        dirty = false;
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (event.findPointerIndex(pointerId) >= 0 && isDragging && dragMode != DRAG_MODE_NONE) {
                    final float x = event.getX();
                    // dx is measured from the previous processed event, not from the press, so
                    // each branch applies an incremental change.
                    final float dx = x - lastTouchX;

                    switch (dragMode) {
                        case DRAG_MODE_LEFT:
                            // The left handle moves the left edge while the right edge stays
                            // fixed: barLeft grows by dx and barWidth shrinks by it. A width
                            // outside the pixel equivalents of MIN_RANGE and maxDuration is
                            // clamped, and barLeft is recomputed from selectionRight, the right
                            // edge stored at the last draw.
                            if (barLeft + dx >= slideWidth) {
                                barLeft += dx;
                                barWidth -= dx;

                                // Example: with totalTime 10,000,000 and trackWidth 600, MIN_RANGE
                                // maps to 6 pixels and a maxDuration of 5,000,000 maps to 300.
                                float max = Math.round(ratio(maxDuration, totalTime) * trackWidth);
                                float min = Math.round(ratio(MIN_RANGE, totalTime) * trackWidth);
                                if (barWidth < min || barWidth > max) {
                                    if (barWidth < min) {
                                        barWidth = (float) Math.round(min);
                                    } else {
                                        barWidth = (float) Math.round(max);
                                    }
                                    barLeft = selectionRight - barWidth;
                                }
                            } else {
                                // Dragging past the track start pins the left edge at slideWidth
                                // and stretches the bar to the right handle's last drawn x, so the
                                // right edge stays where it was.
                                barLeft = slideWidth;
                                barWidth = rightSlideX - slideWidth;
                            }
                            break;

                        case DRAG_MODE_SLIDE:
                            // The whole bar shifts by dx with its width unchanged, kept between x
                            // = slideWidth and the point where its right edge meets the right
                            // handle's reserved space.
                            final float rightLimit = viewWidth - slideWidth - barWidth;
                            barLeft += dx;
                            if (barLeft < slideWidth) {
                                barLeft = slideWidth;
                            } else if (barLeft > rightLimit) {
                                barLeft = rightLimit;
                            }
                            break;

                        case DRAG_MODE_RIGHT:
                            // The right handle changes only barWidth; the track-end limit is
                            // checked first, and the min/max width limits apply only when that
                            // limit is not hit.
                            final float rightMax = viewWidth - slideWidth - barLeft;
                            barWidth += dx;

                            if (barWidth > rightMax) {
                                barWidth = rightMax;
                            } else {
                                float max = Math.round(ratio(maxDuration, totalTime) * trackWidth);
                                float min = Math.round(ratio(MIN_RANGE, totalTime) * trackWidth);
                                if (barWidth < min) {
                                    barWidth = (float) Math.round(min);
                                } else if (barWidth > max) {
                                    barWidth = (float) Math.round(max);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // Updated only after a processed move, so the next dx is relative to this
                    // event.
                    lastTouchX = x;
                } else {
                    return true;
                }

                // Stops the parent and grandparent from taking over the gesture once a part of the
                // bar is being dragged.
                if (dragMode != DRAG_MODE_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (getParent().getParent() != null) {
                        getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }

                // The listener receives times computed from the pixel state just updated, before
                // the redraw.
                notifyListener(DRAGMODE_ING, rtl);

                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                // Only the first pointer of the gesture is tracked.
                pointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                isDragging = true;
                // Uses rectangles from the last draw; handles are tested before the selection, so
                // a touch on a handle edge picks the handle.
                dragMode = hitTest(lastTouchX, lastTouchY);
                if (dragMode != DRAG_MODE_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (getParent().getParent() != null) {
                        getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // Sent even when the press hit nothing, in which case dragType is DRAG_MODE_NONE.
                notifyListener(DRAGMODE_START, rtl);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Sent before dragMode is reset, so listeners still learn which part was dragged.
                notifyListener(DRAGMODE_END, rtl);
                isDragging = false;
                dragMode = DRAG_MODE_NONE;
                break;

            default:
                break;
        }

        return true;
    }

    /** 绘制背景 */
    private void drawBackground(Canvas canvas) {
        // A 3 dp strip, vertically centred and spanning the full view width, behind the handles
        // too.
        int stripHeight = DeviceUtils.dpToPx(context, 3);
        int top = (viewHeight - stripHeight) >> 1;
        canvas.drawRect(new Rect(0, top, viewWidth, top + stripHeight), backgroundPaint);
    }

    /** 绘制选择框 */
    private void drawSelection(Canvas canvas) {
        // The rectangle is vertically centred at handle height and kept in fields for hitTest,
        // drawSlides and the left-drag branch.
        selectionLeft = barLeft;
        selectionTop = (viewHeight - slideHeight) / 2f;
        selectionRight = selectionLeft + barWidth;
        selectionBottom = selectionTop + slideHeight;

        canvas.drawRect(new RectF(selectionLeft, selectionTop, selectionRight, selectionBottom), selectionPaint);

        float x = selectionLeft + (selectionRight - selectionLeft - indicatorBitmap.getWidth()) / 2f;
        float y = (viewHeight - indicatorBitmap.getHeight()) / 2f;
        canvas.drawBitmap(indicatorBitmap, x, y, bitmapPaint);
    }

    /** 绘制截取滑块 */
    private void drawSlides(Canvas canvas) {
        slideY = (viewHeight - slideHeight) / 2f;
        // The left handle sits just outside the selection's left edge and the right handle starts
        // at its right edge, so the two frame the selection.
        leftSlideX = selectionLeft - slideWidth;
        rightSlideX = selectionRight;

        canvas.drawBitmap(leftSlideBitmap, leftSlideX, slideY, bitmapPaint);
        canvas.drawBitmap(rightSlideBitmap, rightSlideX, slideY, bitmapPaint);
    }

    /** 事件命中 */
    private int hitTest(float x, float y) {
        // Bounds are inclusive on all four sides.
        if (isInside(x, y, leftSlideX, slideY, leftSlideX + slideWidth, slideY + slideHeight)) {
            return DRAG_MODE_LEFT;
        }
        if (isInside(x, y, rightSlideX, slideY, rightSlideX + slideWidth, slideY + slideHeight)) {
            return DRAG_MODE_RIGHT;
        }
        if (isInside(x, y, selectionLeft, selectionTop, selectionRight, selectionBottom)) {
            return DRAG_MODE_SLIDE;
        }
        return DRAG_MODE_NONE;
    }

    /** 是否在区域内 */
    private static boolean isInside(float x, float y, float left, float top, float right, float bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /** 触发事件 */
    private static final int DRAGMODE_START = 0;
    private static final int DRAGMODE_ING = 1;
    private static final int DRAGMODE_END = 2;

    /**
     * Reports the selection as times together with DRAGMODE_START, DRAGMODE_ING or DRAGMODE_END
     * and the drag mode; with no listener nothing is computed.
     */
    private void notifyListener(int eventType, boolean rtl) {
        if (listener == null) {
            return;
        }
        // Turns pixels back into time, the inverse of onDraw. For example, with trackWidth 600,
        // totalTime 10,000,000 and barLeft - slideWidth = 120, start is 2,000,000. In RTL both
        // values are mirrored as totalTime minus the value, and swapped, since the bar's right
        // edge is its start. Left and right drag types are also swapped to match what the user
        // sees.
        long start = Math.round((barLeft - slideWidth) / trackWidth * totalTime);
        long end = Math.round((barLeft - slideWidth + barWidth) / trackWidth * totalTime);
        int dragType = dragMode;
        if (rtl) {
            long mirroredEnd = totalTime - start;
            start = totalTime - end;
            end = mirroredEnd;
            if (dragType == DRAG_MODE_LEFT) {
                dragType = DRAG_MODE_RIGHT;
            } else if (dragType == DRAG_MODE_RIGHT) {
                dragType = DRAG_MODE_LEFT;
            }
        }
        listener.onRangeChanged(start, end, eventType, dragType);
    }

    /**
     * Float division, so a zero denominator yields infinity or NaN rather than an exception.
     */
    private float ratio(long numerator, long denominator) {
        return (float) numerator / denominator;
    }
}
