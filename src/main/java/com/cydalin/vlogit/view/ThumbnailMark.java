/*
 * Extends the thumbnail timeline with a coloured band drawn between two times while recording mode
 * is on. The setters only store values and request no redraw, so changes appear at the next draw.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * 视频缩略图轴组件
 */
public class ThumbnailMark extends ThumbnailTimeline {

    /** 录制模式 */
    private boolean recordingMode;
    /** 标记颜色 */
    private int markColor;
    /** 标记开始时间 */
    private long startMarkTime;
    /** 标记结束时间 */
    private long endMarkTime;

    public ThumbnailMark(Context context) {
        this(context, null);
    }

    public ThumbnailMark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEndMarkTime(long endMarkTime) {
        this.endMarkTime = endMarkTime;
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
    }

    public void setRecordingMode(boolean recordingMode) {
        this.recordingMode = recordingMode;
    }

    public void setStartMarkTime(long startMarkTime) {
        this.startMarkTime = startMarkTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The band is drawn after the parent's content, so it covers it; the two x positions are
        // swapped into order so either time may be the larger, and it spans from y 0 to
        // getBottom().
        if (this.recordingMode) {
            float startX = timeToX(startMarkTime);
            float endX = timeToX(endMarkTime);
            if (startX > endX) {
                float tmp = startX;
                startX = endX;
                endX = tmp;
            }
            paint.setColor(markColor);
            canvas.drawRect(startX, 0, endX, this.getBottom(), paint);
        }
    }
}
