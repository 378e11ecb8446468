/*
 * Draws a dashed rectangle outline inset on all sides inside the view. onMeasure rebuilds the
 * rectangle from the measure specs, onDraw strokes it, and setBoxColor repaints it in a new color.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;

public class VirtualBoxView extends View {
    private Paint paint;
    private Rect boxRect;
    private int margin;

    public VirtualBoxView(Context context) {
        super(context);
        initPaint(context);
    }

    public VirtualBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public VirtualBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.mainColorWhite));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DeviceUtils.dpToPx(context, 1));
        // The dash pattern repeats 10 px drawn and 5 px skipped, starting 1 px into the pattern;
        // the stroke is 1 dp wide.
        DashPathEffect effect = new DashPathEffect(new float[] { 10, 5, 10, 5 }, 1);
        paint.setPathEffect(effect);
        margin = DeviceUtils.dpToPx(context, 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (boxRect != null) {
            canvas.drawRect(boxRect, paint);
        }
    }

    /**
     * Uses the spec sizes rather than the final measured size and insets the box by the 5 dp
     * margin; onDraw draws nothing until this has run once.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boxRect = new Rect(margin, margin, width - margin, height - margin);
    }

    /**
     * Changes the stroke color and invalidates, so the box is redrawn with it.
     */
    public void setBoxColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
