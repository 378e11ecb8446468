/*
 * Renders a horizontal trim bar on which two handles mark a start and end time, in milliseconds,
 * within a total duration. It shades the unselected parts of the bar and labels both times, either
 * above or below it. Attributes and handle bitmaps are read once at construction. onLayout derives
 * the bar rectangles, a signed pixels-per-millisecond scale and the handle positions. Touch events
 * turn drag distance back into time using that scale and clamp it, then onDraw paints from the
 * cached positions. An optional listener hears handle presses, range changes and releases.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.GeometryUtils;

public class TrimTimeBar extends View {

    /**
     * Optional; every callback site checks it for null first.
     */
    private OnTrimTimeBarChangeListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Resources
    private Bitmap leftHandleBitmap;
    private Bitmap rightHandleBitmap;
    private Bitmap barBackgroundBitmap;
    private Bitmap thumbnailBitmap;
    /**
     * Covers the whole of barBackgroundBitmap, so drawBitmap stretches the full image into
     * barRect.
     */
    private Rect barBackgroundSrcRect;

    private int backgroundColor;
    private int selectedRangeColor;
    private int barBackgroundColor;

    private int textColor;
    private float textSize;
    private float textMargin;
    private final Rect leftTextBounds = new Rect();
    private final Rect rightTextBounds = new Rect();
    /**
     * Recomputed on every draw by layoutTimeTexts from the current handle positions and text
     * widths.
     */
    private float leftTextX;
    private float rightTextX;
    private boolean textAboveBar;
    /**
     * Handle height divided by this ratio gives the total content height, so a ratio below 1
     * leaves a band for the time labels.
     */
    private float barHeightRatio;

    private int handleWidth;
    private int handleHeight;

    private long minimumInterval;
    private long totalDuration;

    private long startTime;
    private long endTime;

    /**
     * Pixel x of time 0 and of totalDuration; onLayout swaps them in right-to-left layouts.
     */
    private int leftX;
    private int rightX;
    /**
     * Left edges of the two handle bitmaps, derived from startTime and endTime by updatePositions.
     */
    private float leftHandleX;
    private float rightHandleX;

    private final Matrix matrix = new Matrix();
    /**
     * selectedRect is the full-width label band; barRect is the strip between the handle margins.
     */
    private final RectF selectedRect = new RectF();
    private final RectF barRect = new RectF();

    // Touch event tracking
    private int pressedHandle;
    /**
     * Snapshot taken on ACTION_DOWN so each move applies the total drag from the press point, not
     * per-event deltas.
     */
    private float touchDownX;
    private long startTimeOnDown;
    private long endTimeOnDown;

    /**
     * Signed: negative when right to left, so drag offsets map to time in the right direction.
     */
    private float pixelsPerMillis;

    public interface OnTrimTimeBarChangeListener {
        void onRangeChanged(TrimTimeBar seekBar, int handle, long start, long end);
        void onHandlePressed(TrimTimeBar seekBar, int handle);
        void onHandleReleased(TrimTimeBar seekBar, int handle);
    }

    /**
     * Cleared for good once setBarBackgroundBitmap gets a non-null bitmap.
     */
    private boolean showThumbnails = true;

    public TrimTimeBar(Context context) {
        this(context, null);
    }

    public TrimTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.TrimTimeBarStyle);
    }

    public TrimTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFromAttributes(context, attrs, defStyleAttr, 0);
    }

    private void initFromAttributes(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        // Defaults go in first so each styled attribute that is absent keeps its default value.
        initDefaults();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrimTimeBar,
                defStyleAttr, defStyleRes);

        barHeightRatio = ta.getFloat(R.styleable.TrimTimeBar_barHeightRatio, barHeightRatio);

        barBackgroundColor = ta.getColor(R.styleable.TrimTimeBar_barBackgroundColor, barBackgroundColor);
        selectedRangeColor = ta.getColor(R.styleable.TrimTimeBar_selectedRangeColor, selectedRangeColor);

        textAboveBar = ta.getBoolean(R.styleable.TrimTimeBar_textAboveBar, true);
        textSize = ta.getDimension(R.styleable.TrimTimeBar_trimTextSize, textSize);
        textColor = ta.getColor(R.styleable.TrimTimeBar_trimTextColor, textColor);
        textMargin = ta.getDimension(R.styleable.TrimTimeBar_trimTextMargin, textMargin);
        // Attributes are read as int, so the long defaults are narrowed for the fallback.
        minimumInterval = ta.getInt(R.styleable.TrimTimeBar_minimumInterval, (int) minimumInterval);
        totalDuration = ta.getInt(R.styleable.TrimTimeBar_totalDuration, (int) totalDuration);

        ta.recycle();

        Resources res = context.getResources();

        // loads resources
        leftHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.time_line_left_click);
        rightHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.time_line_right_click);
        thumbnailBitmap = BitmapFactory.decodeResource(res, R.drawable.thumbnail_bg);

        refresh();

        // Both handles take their size from the left bitmap; width and height drive layout, hit
        // testing and shading.
        handleWidth = leftHandleBitmap.getWidth();
        handleHeight = leftHandleBitmap.getHeight();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void initDefaults() {
        barHeightRatio = 0.75f;
        backgroundColor = 0xFFFFFFFF;
        selectedRangeColor = 0x00000000;
        barBackgroundColor = 0x40F7F7F7;

        textColor = getResources().getColor(R.color.clipVolumeColor);
        textSize = getResources().getDimension(R.dimen.TrimTimeBar_textSize);
        textMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5,
                getContext().getResources().getDisplayMetrics());

        minimumInterval = 100000;
        totalDuration = 10000000;
    }

    private void setMinimumInterval(long minimumInterval) {
        this.minimumInterval = minimumInterval;
        refresh();
    }

    public float getBarHeightRatio() {
        return barHeightRatio;
    }

    public long getDuration() {
        return totalDuration;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);

        paint.setColor(selectedRangeColor);
        canvas.drawRect(selectedRect, paint);

        paint.setColor(barBackgroundColor);
        canvas.drawRect(barRect, paint);


        // Draws six placeholder thumbnails until a real bar background bitmap is supplied.
        if (showThumbnails) {
            drawThumbnails(canvas, 6);
        } else if (barBackgroundBitmap != null) {
            canvas.drawBitmap(barBackgroundBitmap, barBackgroundSrcRect, barRect, null);
        }

        Bitmap leftHandle, rightHandle;
        // In right-to-left layouts the bitmaps swap, so the one shown on the left of the screen is
        // always the left-handle graphic.
        boolean isLayoutLTR = (getLayoutDirection() != View.LAYOUT_DIRECTION_RTL);
        if (isLayoutLTR) {
            leftHandle = leftHandleBitmap;
            rightHandle = rightHandleBitmap;
        } else {
            leftHandle = rightHandleBitmap;
            rightHandle = leftHandleBitmap;
        }

        if (!leftHandle.isRecycled()) {
            canvas.drawBitmap(leftHandle, leftHandleX, barRect.top, null);
        }
        if (!rightHandle.isRecycled()) {
            canvas.drawBitmap(rightHandle, rightHandleX, barRect.top, null);
        }

        // Translucent white shading over the bar outside the selected range; the local leftX and
        // rightX hide the fields and hold on-screen handle edges.
        paint.setColor(0x80FFFFFF);
        float leftX, rightX;
        if (isLayoutLTR) {
            leftX = leftHandleX;
            rightX = rightHandleX;
        } else {
            leftX = rightHandleX;
            rightX = leftHandleX;
        }
        if (barRect.left < leftX) {
            canvas.drawRect(barRect.left, barRect.top, leftX, barRect.bottom, paint);
        }
        if (rightX + handleWidth < barRect.right) {
            canvas.drawRect(rightX + handleWidth, barRect.top, barRect.right, barRect.bottom,
                    paint);
        }

        // A ratio of 1 leaves no band above or below the bar, so labels are only drawn below that.
        if (barHeightRatio < 1.0f) {
            String leftText = FormatUtils.formatDurationWithTenths(
                    FormatUtils.millisToSeconds(startTime));
            String rightText = FormatUtils.formatDurationWithTenths(
                    FormatUtils.millisToSeconds(endTime));

            layoutTimeTexts(leftText, rightText);

            // Labels sit on a baseline textMargin above the bottom of the label band.
            final float baseline = selectedRect.bottom - textMargin;
            paint.setColor(textColor);

            canvas.drawText(leftText, leftTextX, baseline, paint);
            canvas.drawText(rightText, rightTextX, baseline, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Keep room for a handle on each side of the bar.
        int leftXOfLayout = getPaddingLeft() + handleWidth;
        int rightXOfLayout = getWidth() - getPaddingRight() - handleWidth;
        int contourWidth = (rightXOfLayout - leftXOfLayout);
        if (contourWidth <= 0) {
            throw new RuntimeException("too narrow. width=" + contourWidth);
        }

        if (getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
            // Left to right
            leftX = leftXOfLayout;
            rightX = rightXOfLayout;
        } else {
            // Right to left
            leftX = rightXOfLayout;
            rightX = leftXOfLayout;
        }

        // Compute some positions
        float barHeight = handleHeight / barHeightRatio;
        float marginForExpandBar = barHeight - handleHeight;
        matrix.setScale(1.0f, barHeightRatio);

        // Vertically center the content
        float commonContentTop = (b - t - getPaddingTop() - getPaddingBottom() - barHeight) / 2.0f;
        commonContentTop += getPaddingTop();

        // Calculate layout rectangles
        barRect.left = leftXOfLayout;
        barRect.right = rightXOfLayout;
        selectedRect.left = 0;
        selectedRect.right = r - l;

        // Text above puts the band first with the bar under it; otherwise the bar comes first and
        // the band follows.
        if (textAboveBar) {
            selectedRect.top = commonContentTop;
            barRect.top = selectedRect.top + marginForExpandBar;
        } else {
            barRect.top = commonContentTop;
            selectedRect.top = barRect.top + handleHeight;
        }
        selectedRect.bottom = selectedRect.top + marginForExpandBar;
        barRect.bottom = barRect.top + handleHeight;

        // Compute pixels per time unit; negative for right to left layouts
        pixelsPerMillis = (float) (rightX - leftX) / totalDuration;

        // Update handle positions
        updatePositions();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Determine touched handle and store current start/end time
                touchDownX = ev.getX();
                startTimeOnDown = startTime;
                endTimeOnDown = endTime;

                pressedHandle = getHandleAt(touchDownX);

                if (listener != null) {
                    listener.onHandlePressed(this, pressedHandle);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float x = ev.getX();
                // Example: a 50 px drag at 0.0001 px/ms is a 500000 ms offset.
                long timeOffset = (long) ((x - touchDownX) / pixelsPerMillis);
                if (pressedHandle == 1) {
                    // Keeps the start at or after 0 and at least minimumInterval before the end;
                    // the end handle keeps the same gap from the start.
                    startTime = GeometryUtils.clamp(
                            startTimeOnDown + timeOffset, 0L, endTime - minimumInterval);
                } else if (pressedHandle == 2) {
                    endTime = GeometryUtils.clamp(
                            endTimeOnDown + timeOffset, startTime + minimumInterval, totalDuration);
                } else if (pressedHandle == 3) {
                    // A whole-range drag keeps its length and stops at either bound: forward moves
                    // are capped so the end reaches at most totalDuration, backward moves so the
                    // start reaches at most 0.
                    long calculatedOffset;
                    if (timeOffset >= 0) {
                        calculatedOffset = Math.min(timeOffset, totalDuration - endTimeOnDown);
                    } else {
                        calculatedOffset = Math.max(timeOffset, -startTimeOnDown);
                    }
                    startTime = startTimeOnDown + calculatedOffset;
                    endTime = endTimeOnDown + calculatedOffset;
                }
                // A press outside both handles and the span (handle 0) changes nothing and
                // triggers no redraw.
                if (pressedHandle != 0) {
                    if (listener != null) {
                        listener.onRangeChanged(this, pressedHandle, startTime, endTime);
                    }
                    updatePositions();
                    invalidate();
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release is reported for every touch, including handle 0 presses.
                if (listener != null) {
                    listener.onHandleReleased(this, pressedHandle);
                }
                break;
        }

        // Consuming every event, including ACTION_DOWN, is what makes the later move and up events
        // arrive here.
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
    }

    /**
     * A null bitmap keeps the current background state and only redraws.
     */
    public void setBarBackgroundBitmap(Bitmap barBackgroundBitmap) {
        if (barBackgroundBitmap != null) {
            this.barBackgroundBitmap = barBackgroundBitmap;
            barBackgroundSrcRect = new Rect(0, 0, this.barBackgroundBitmap.getWidth(),
                    this.barBackgroundBitmap.getHeight());
            showThumbnails = false;
        }
        invalidate();
    }

    public void setBarBackgroundColor(int barBackgroundColor) {
        this.barBackgroundColor = barBackgroundColor;
    }

    public void setBarHeightRatio(float ratio) {
        // Accepts (0, 1]; onLayout divides handle height by this ratio.
        if (ratio <= 0.0f || ratio > 1.0f) {
            throw new IllegalArgumentException("ratio is out of range. ratio=" + ratio);
        }
        barHeightRatio = ratio;
        refresh();
    }

    public void setDuration(long duration) {
        // Setting the same duration keeps the current range; a new one resets the range to the
        // full duration.
        if (totalDuration == duration) {
            return;
        }
        totalDuration = duration;
        startTime = 0;
        endTime = totalDuration;
        refresh();
        invalidate();
    }

    public void setOnTrimTimeBarChangeListener(OnTrimTimeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Only the rectangle order changes, which onLayout computes, hence requestLayout instead of
     * invalidate.
     */
    public void setTextAboveBar(boolean textIsAboveBar) {
        if (textAboveBar == textIsAboveBar) {
            return;
        }
        textAboveBar = textIsAboveBar;
        requestLayout();
    }

    public void setTextColor(int color) {
        textColor = color;
        paint.setColor(color);
    }

    /**
     * Only the outer bounds are clamped: start to at least 0, end to at most totalDuration.
     */
    public void setTimeRange(long startTime, long endTime) {
        this.startTime = Math.max(0, startTime);
        this.endTime = Math.min(endTime, totalDuration);
        updatePositions();
        invalidate();
    }

    private void refresh() {
    }

    private void drawThumbnails(Canvas canvas, int count) {
        // Splits the bar into count equal cells and centres one bitmap in each; example: a 600 px
        // bar and count 6 give 100 px cells.
        float cellWidth = barRect.width() / count;
        float y = barRect.top + (barRect.height() - thumbnailBitmap.getHeight()) / 2.0f;
        float x = barRect.left + (cellWidth - thumbnailBitmap.getWidth()) / 2.0f;
        for (int i = 0; i < count; i++) {
            canvas.drawBitmap(thumbnailBitmap, x, y, null);
            x += cellWidth;
        }
    }

    /**
     * Determines which handle is touched.
     *
     */
    private int getHandleAt(float touchedX) {
        // Handle hits are tested before the span, so a touch on a handle always picks that handle.
        if (leftHandleX <= touchedX && touchedX < leftHandleX + handleWidth) {
            // Left handle is selected
            return 1;
        }
        if (rightHandleX <= touchedX && touchedX < rightHandleX + handleWidth) {
            // Right handle is selected
            return 2;
        }
        // Area between the handles is selected
        if ((leftHandleX + handleWidth < touchedX && touchedX < rightHandleX) ||
                rightHandleX + handleWidth < touchedX && touchedX < leftHandleX) {
            return 3;
        }
        return 0;
    }

    /**
     * Updates the handle positions from the current start and end times.
     *
     */
    private void updatePositions() {
        // Maps times to pixels from the time-0 origin; with a negative scale, later times land
        // further left.
        leftHandleX = leftX + startTime * pixelsPerMillis;
        rightHandleX = leftX + endTime * pixelsPerMillis;

        // Shift the handle on the left side of the range by its width.
        if (getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
            leftHandleX -= handleWidth;
        } else {
            rightHandleX -= handleWidth;
        }
    }

    private void layoutTimeTexts(String leftText, String rightText) {
        // Measure texts
        paint.getTextBounds(leftText, 0, leftText.length(), leftTextBounds);
        paint.getTextBounds(rightText, 0, rightText.length(), rightTextBounds);
        final int leftTextWidth = leftTextBounds.width();
        final int rightTextWidth = rightTextBounds.width();

        final int marginForTwoSidesOfScreen = 5;
        final int maxPosition = getWidth() - marginForTwoSidesOfScreen;

        boolean isLayoutLTR = getLayoutDirection() != View.LAYOUT_DIRECTION_RTL;
        float startSideCandidatePosition;
        float endSidePosition;
        int startSideWidth;
        int endSideWidth;

        if (isLayoutLTR) {
            // The start label is right-aligned with the outer edge of its handle; the end label
            // starts at the end handle's left edge.
            startSideCandidatePosition = leftHandleX + handleWidth - leftTextWidth;
            endSidePosition = rightHandleX;
            startSideWidth = leftTextWidth;
            endSideWidth = rightTextWidth;
        } else {
            endSidePosition = leftHandleX;
            startSideCandidatePosition = rightHandleX + handleWidth - rightTextWidth;
            startSideWidth = rightTextWidth;
            endSideWidth = leftTextWidth;
        }

        float startSidePosition = 0.0f;
        // A start label that would run past the left edge is pinned at 0; the end label is then
        // pushed right if the start label reaches past it.
        if (startSideCandidatePosition < 0) {
            // Start text is pinned to the left edge; keep the end text clear of it
            if (startSideWidth > endSidePosition) {
                endSidePosition = textMargin + startSideWidth;
            }
        } else {
            startSidePosition = startSideCandidatePosition;
        }
        // Keeps the end label 5 px inside the right edge. Example: width 1000, label 80 px wide at
        // 960 moves to 915, and the start label moves left if it would overlap.
        if (endSideWidth + endSidePosition > maxPosition) {
            // End text is pinned to the right edge; keep the start text clear of it
            endSidePosition = maxPosition - endSideWidth;
            if (startSidePosition + startSideWidth > endSidePosition) {
                startSidePosition = endSidePosition - startSideWidth - textMargin;
            }
        }

        // Maps the start and end sides back onto the left and right labels, swapped in
        // right-to-left layouts.
        if (isLayoutLTR) {
            leftTextX = startSidePosition;
            rightTextX = endSidePosition;
        } else {
            leftTextX = endSidePosition;
            rightTextX = startSidePosition;
        }
    }
}
