package com.cydalin.vlogit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;

/**
 * Shown under the video while it is exported: a bar in the mask colour filled to the export
 * percentage, with the percentage written below it. It starts hidden; MediaView shows it when an
 * export begins and hides it again when logo mode ends.
 */
public class ProgressOverlayView extends View {

    private int percent;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barHeight;
    private final int margin;

    public ProgressOverlayView(Context context) {
        super(context);
        int color = ContextCompat.getColor(context, R.color.mainProgressColor);
        progressPaint.setColor(color);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
        barHeight = DeviceUtils.dpToPx(context, 3);
        margin = DeviceUtils.dpToPx(context, 10);
        setVisibility(GONE);
    }

    /**
     * The unfilled part of the bar takes the MediaView's mask colour.
     */
    public void setMediaView(MediaView mediaView) {
        trackPaint.setColor(mediaView.maskColor);
    }

    /**
     * @param percent 0..100
     */
    public void setProgressRatio(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int top = margin;
        canvas.drawRect(0, top, width, top + barHeight, trackPaint);
        canvas.drawRect(0, top, width * percent / 100f, top + barHeight, progressPaint);
        float baseline = top + barHeight + margin - textPaint.ascent();
        canvas.drawText(FormatUtils.formatPercent(percent / 100f), width / 2f, baseline, textPaint);
    }
}
