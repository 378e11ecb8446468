package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView cut to the largest centred circle and turned by an angle in degrees around its
 * centre, like a spinning record cover.
 */
public class CircleImageView extends AppCompatImageView {

    private float angle;
    private final Path clipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    public float getAngle() {
        return angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, Math.min(centerX, centerY), Path.Direction.CW);
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        canvas.rotate(angle, centerX, centerY);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
