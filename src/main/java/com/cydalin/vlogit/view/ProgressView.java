/*
 * Horizontal bar that splits its clip bounds at the point given by progress/max and fills each
 * side with its own colour, following the layout direction. Setters clamp their values and request
 * a redraw; onDraw finds the split point, and drawBar paints each side, skipping fully transparent
 * colours.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cydalin.vlogit.util.GeometryUtils;

public class ProgressView extends View {

    private final Rect clipBounds = new Rect();
    private final Paint paint = new Paint();
    private int max;
    private int progress;
    private int fullColor;
    private int emptyColor;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetDefaults();
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Defaults: range 0 to 100, no progress, gray for the full side and nothing drawn for the
     * empty side.
     */
    private void resetDefaults() {
        max = 100;
        progress = 0;
        fullColor = Color.GRAY;
        emptyColor = Color.TRANSPARENT;
    }

    public int getMax() {
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipBounds);

        // With max 100 and progress 30 on a 200 px wide clip, the split sits 60 px in from the
        // left, or from the right in RTL.
        final float progressRatio = (float) progress / max;
        final boolean ltr = getLayoutDirection() != LAYOUT_DIRECTION_RTL;
        final float boundary = ltr
                ? clipBounds.left + clipBounds.width() * progressRatio
                : clipBounds.right - clipBounds.width() * progressRatio;

        drawBar(canvas, boundary, true, ltr);
        drawBar(canvas, boundary, false, ltr);
    }

    public void setEmptyColor(int emptyColor) {
        this.emptyColor = emptyColor;
        invalidate();
    }

    public void setFullColor(int fullColor) {
        this.fullColor = fullColor;
        invalidate();
    }

    /**
     * A negative max becomes 0, and a lower max also pulls progress down to it.
     */
    public void setMax(int max) {
        if (max < 0) {
            max = 0;
        }

        if (max != this.max) {
            this.max = max;
            postInvalidate();
            if (progress > max) {
                progress = max;
            }
        }
    }

    public void setProgress(int progress) {
        // Clamped into 0..max; an unchanged value skips the redraw.
        progress = GeometryUtils.clamp(progress, 0, max);

        if (progress == this.progress) {
            return;
        }

        this.progress = progress;
        invalidate();
    }

    private void drawBar(Canvas canvas, float boundary, boolean left, boolean ltr) {
        // In left-to-right layout the left part gets emptyColor and the right part fullColor;
        // right-to-left swaps them. A colour with zero alpha is not drawn at all.
        int color = ((left == ltr) ? emptyColor : fullColor);
        if (Color.alpha(color) == 0) {
            return;
        }

        paint.setColor(color);
        if (left) {
            canvas.drawRect(clipBounds.left, clipBounds.top, boundary, clipBounds.bottom, paint);
        } else {
            canvas.drawRect(boundary, clipBounds.top, clipBounds.right, clipBounds.bottom, paint);
        }
    }

}
