/*
 * Draws a horizontal bar split into equal cells, one per entry of the colour array, with rounded
 * ends, and lets the user drag a thumb along it to pick a colour. onSizeChanged derives the thumb
 * size, left inset, cell width and bar centre from the view size, and onTouchEvent moves the
 * thumb's x position. onDraw maps that position to a cell, stores its colour and reports it to the
 * listener, and while a drag is in progress it also paints a bubble in that colour above the
 * thumb. setSelecteColor works the other way, placing the thumb on the cell whose colour matches.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.cydalin.vlogit.R;

public class ColorSeekBar extends View {

    /**
     * Called from onDraw, so it fires on every redraw while the selection comes from the thumb,
     * not only when the colour changes.
     */
    private OnColorChangeListener colorsUpdateListener;
    private Paint paint = new Paint();
    private Paint strokePaint;
    private float thumbX = 0;
    /**
     * Placeholder sizes, used only until onSizeChanged replaces them from the real view size.
     */
    private int centerY = 100;
    private int cellWidth = 50;
    private int thumbSize = 20;
    private int leftPadding = 0;
    /**
     * Cell index requested by setSelecteColor, or -1 for none; kept so onSizeChanged can put the
     * thumb on that cell once the real cell width is known.
     */
    private int initialIndex = -1;
    private int selectedColor;

    /**
     * Packed ARGB ints, one per cell from left to right; at least one entry is needed because
     * onDraw reads the first and last.
     */
    private int[] colors = new int[]{-1, -2500135, -5723992, -11250604, -14277082, -16777216, -6094848, -65536, -43776, -29696,
            -23808, -25009, -12439, -256, -107, -3342545, -7667968, -16727803, -16017354, -16752098, -16758210,
            -10431616, -9708289, -16661505, -16741633, -16750849, -16761157, -16766287, -12255007, -12451712, -10747726,
            -6408449, -4325145, -3538782, -49447, -53388, -37999, -29256, -8820409, -9948416, -12574976};
    private Path path;
    /**
     * True after setSelecteColor got a colour not in the array; onDraw then leaves selectedColor
     * and the listener alone until the next drag starts.
     */
    private boolean selectByColor = false;
    private boolean dragging = false;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.cloudSplitColor));
        path = new Path();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For a 1000 px wide view this gives thumbSize 50, leftPadding 35 and cellWidth (1000 -
        // 35) / 41 = 23 with the 41 default colours; integer division leaves the last 22 px
        // unused.
        thumbSize = getWidth() / 20;
        leftPadding = (int) (thumbSize * 0.7f);
        cellWidth = (getWidth() - leftPadding) / colors.length;
        if (initialIndex != -1) {
            // A preset index puts the thumb on the left edge of its cell, e.g. index 4 gives 4 *
            // 23 + 35 = 127.
            thumbX = initialIndex * cellWidth + leftPadding;
        } else {
            // Without a preset, the thumb starts 0.3 thumb sizes inside the left end, 15 + 35 = 50
            // in the example, which lies in cell 0.
            thumbX = thumbSize * 0.3f + leftPadding;
        }
        centerY = (int) (getHeight() / 2 + thumbSize * 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each cell is a line whose stroke width equals thumbSize, so the band is one thumb size
        // tall.
        paint.setStrokeWidth(thumbSize);
        int index = 0;

        // The end cells are drawn apart from the rest so each can end in a round cap of its own
        // colour; their straight part stops half a thumb short of the outer end.
        paint.setColor(colors[index]);
        canvas.drawCircle(thumbSize / 2 + leftPadding, centerY, thumbSize / 2, paint); //左端半圆
        canvas.drawCircle(thumbSize / 2 + leftPadding, centerY, thumbSize / 2, strokePaint); //左侧圆边框
        int startX = thumbSize / 2 + leftPadding;
        int stopX = cellWidth + leftPadding;
        canvas.drawLine(startX, centerY, stopX, centerY, paint);

        paint.setColor(colors[colors.length - 1]);
        startX = (colors.length - 1) * cellWidth + leftPadding;
        stopX = colors.length * cellWidth - thumbSize / 2 + leftPadding;
        canvas.drawLine(startX, centerY, stopX, centerY, paint); //渲染右端最后一个颜色的线
        canvas.drawCircle(colors.length * cellWidth - thumbSize / 2 + leftPadding, centerY, thumbSize / 2, paint); //右端半圆
        canvas.drawCircle(colors.length * cellWidth - thumbSize / 2 + leftPadding, centerY, thumbSize / 2, strokePaint); //右侧圆边框

        for (index = 1; index < colors.length - 1; index++) {
            paint.setColor(colors[index]);
            startX = index * cellWidth + leftPadding;
            stopX = (index + 1) * cellWidth + leftPadding;
            canvas.drawLine(startX, centerY, stopX, centerY, paint);
        }

        canvas.drawLine(thumbSize / 2 + leftPadding,  //上边框线
                centerY - thumbSize * 0.5f,
                colors.length * cellWidth - thumbSize / 2 + leftPadding,
                centerY - thumbSize * 0.5f,
                strokePaint);
        canvas.drawLine(thumbSize / 2 + leftPadding,  //下边框线
                centerY + thumbSize * 0.5f,
                colors.length * cellWidth - thumbSize / 2 + leftPadding,
                centerY + thumbSize * 0.5f,
                strokePaint);

        // Reset drops the band's colour and stroke width so the bubble is painted as a filled
        // shape; antialiasing is turned back on below.
        paint.reset();

        if (!selectByColor) {
            // Truncating (thumbX - leftPadding) / cellWidth gives the cell under the thumb,
            // clamped to 0..length-1; e.g. thumbX 127 gives (127 - 35) / 23 = 4.
            int selectIndex = (int) ((thumbX - leftPadding) / cellWidth);
            selectIndex = selectIndex > 0 ? (selectIndex < colors.length ? selectIndex : colors.length - 1) : 0;
            selectedColor = colors[selectIndex];
            if (colorsUpdateListener != null) {
                colorsUpdateListener.onColorChanged(selectedColor);
            }
            paint.setColor(colors[selectIndex]);
        }
        paint.setAntiAlias(true);
        // With thumbSize 50 the bubble centre is centerY - 70.7 and its radius 30.
        float bubbleY = (float) (centerY - Math.sqrt(2D) * thumbSize);
        float radius = thumbSize * 0.6f;
        if (dragging) {
            // 气泡下方的三角形：135° 与 45° 方向（弧度）
            path.reset();
            // The base corners lie on the lower half of the circle, 21.2 px out and down from its
            // centre, and the tip 42.4 px below the centre at centerY - 28.3, just above the
            // band's top edge at centerY - 25.
            path.moveTo(thumbX + (float) Math.cos(2.35619445D) * radius, bubbleY + (float) Math.sin(2.35619445D) * radius);
            path.lineTo(thumbX, bubbleY + (float) (radius * Math.sqrt(2D)));
            path.lineTo(thumbX + (float) Math.cos(0.78539815D) * radius, bubbleY + (float) Math.sin(0.78539815D) * radius);
            path.close();

            canvas.drawCircle(thumbX, bubbleY, radius, paint);//气泡
            canvas.drawPath(path, paint); //气泡

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                initialIndex = -1;
                // A drag starts only when the press lands within the bar's span and within one
                // thumb size of its centre line; other presses leave dragging false, so the thumb
                // stays put.
                if (event.getX() >= leftPadding && event.getX() <= colors.length * cellWidth + leftPadding - thumbSize * 0.3f) {
                    if (event.getY() >= (centerY - thumbSize) && event.getY() <= (centerY + thumbSize)) {
                        dragging = true;
                        selectByColor = false;
                        disallowParentIntercept();
                    }
                }
                // 按下时同样更新滑块位置
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Keeps the thumb between 0.3 thumb sizes inside each end of the bar; in
                    // between, the touch x is truncated to whole pixels.
                    thumbX = event.getX() <= leftPadding ? (leftPadding + thumbSize * 0.3f)
                            : event.getX() > (colors.length * cellWidth + leftPadding - thumbSize * 0.3f)
                            ? colors.length * cellWidth + leftPadding - thumbSize * 0.3f : (int) event.getX();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                invalidate();
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setColorsUpdateListener(OnColorChangeListener listener) {
        this.colorsUpdateListener = listener;
    }

    /**
     * Uses different factors from onSizeChanged and leaves leftPadding as it is; the next size
     * change recomputes these values with the onSizeChanged formulas.
     */
    public void setSeekbarTotalColors(int[] totalColors) {
        this.colors = totalColors;
        cellWidth = (int) ((getWidth() - leftPadding * 1.4) / colors.length);
        thumbSize = getWidth() / 45;
        centerY = getHeight() / 2;
        invalidate();
    }

    /**
     * Matching is by exact int and the first equal entry wins; with no match the thumb stays where
     * it is and no redraw is requested.
     */
    public void setSelecteColor(int selecteColor) {
        selectByColor = true;
        for (int index = 0; index < colors.length; index++) {
            if (selecteColor == colors[index]) {
                selectByColor = false;
                initialIndex = index;
                thumbX = index * cellWidth + leftPadding;
                invalidate();
                break;
            }
        }
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public interface OnColorChangeListener {
        void onColorChanged(int color);
    }
}
