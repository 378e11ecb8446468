/*
 * Image view, cropped to fill, that paints a translucent overlay over its image to show progress
 * from 0 to 100. At 0 the overlay covers the whole view; above that, a pie wedge covers the
 * unfinished share, so the clear part grows clockwise from the top. onSizeChanged sizes both
 * rectangles that onDraw uses.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LayerProgressView extends AppCompatImageView {

    private int progress;
    private int viewColor;
    private Paint paint = new Paint();
    private RectF fullRect;
    private RectF arcRect;

    public LayerProgressView(Context context) {
        super(context);
        viewColor = 0xC4FFFFFF;
        progress = 0;
        initView(context, null);
    }

    public LayerProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewColor = 0xC4FFFFFF;
        progress = 0;
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        super.setScaleType(ImageView.ScaleType.CENTER_CROP);
        paint.setColor(viewColor);

        fullRect = new RectF();
        arcRect = new RectF();
    }

    public void setViewColor(int color) {
        viewColor = color;
        paint.setColor(viewColor);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress != 0) {
            canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
            // The -90 rotation puts angle 0 at the top, and the negative sweep runs
            // counter-clockwise, so progress 25 covers 270 degrees and leaves the top-right
            // quarter clear; at 100 the sweep is 0 and nothing is drawn.
            canvas.drawArc(arcRect, 0, (progress - 100) * 360 / 100, true, paint);
        } else {
            canvas.drawRect(fullRect, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fullRect.set(0, 0, getWidth(), getHeight());

        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;

        // 円弧がビュー全体を覆うように外接円の範囲を求める
        float radius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
        // For a 200x100 view the radius is about 111.8, so the oval grows by about 11.8 px and
        // 61.8 px on each side, and its circle passes through all four view corners.
        float overhangX = radius - halfWidth;
        float overhangY = radius - halfHeight;
        arcRect.set(-overhangX, -overhangY, getWidth()+ overhangX, getHeight() + overhangY);
    }
}
