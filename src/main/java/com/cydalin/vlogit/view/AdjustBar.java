package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;

/**
 * A SeekBar whose midpoint, max / 2, stands for zero: the filled part runs from the middle of the
 * track to the thumb, on either side. Its listener receives the AdjustBar itself.
 */
public class AdjustBar extends SeekBar {

    public AdjustBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int lineWidth = DeviceUtils.dpToPx(context, 2);
        LayerDrawable track = new LayerDrawable(new Drawable[] {
                new CenterFillDrawable(ContextCompat.getColor(context, R.color.seekBarNormalColor), lineWidth, false),
                new CenterFillDrawable(ContextCompat.getColor(context, R.color.mainProgressColor), lineWidth, true)
        });
        track.setId(0, android.R.id.background);
        track.setId(1, android.R.id.progress);
        setProgressDrawable(track);
    }

    /**
     * The SeekBar callbacks are passed on with the bar as an AdjustBar, so this can be given to
     * setOnSeekBarChangeListener of an AdjustBar only.
     */
    public interface OnSeekBarChangeListener extends SeekBar.OnSeekBarChangeListener {
        void onProgressChanged(AdjustBar bar, int progress, boolean fromUser);

        void onStartTrackingTouch(AdjustBar bar);

        void onStopTrackingTouch(AdjustBar bar);

        @Override
        default void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onProgressChanged((AdjustBar) seekBar, progress, fromUser);
        }

        @Override
        default void onStartTrackingTouch(SeekBar seekBar) {
            onStartTrackingTouch((AdjustBar) seekBar);
        }

        @Override
        default void onStopTrackingTouch(SeekBar seekBar) {
            onStopTrackingTouch((AdjustBar) seekBar);
        }
    }

    /**
     * A horizontal line through the middle of its bounds. The whole line when fromCenter is
     * false; otherwise the part between the middle and the level (0..10000) position.
     */
    private static class CenterFillDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean fromCenter;

        CenterFillDrawable(int color, int lineWidth, boolean fromCenter) {
            this.fromCenter = fromCenter;
            paint.setColor(color);
            paint.setStrokeWidth(lineWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float y = bounds.exactCenterY();
            float start = bounds.left;
            float end = bounds.right;
            if (fromCenter) {
                float position = bounds.left + bounds.width() * getLevel() / 10000f;
                start = Math.min(bounds.exactCenterX(), position);
                end = Math.max(bounds.exactCenterX(), position);
            }
            canvas.drawLine(start, y, end, y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
