/*
 * An image view for the refresh layout that plays the frames of a LevelListDrawable by setting its
 * image level. In the Refreshing or Loading state, a timed runnable keeps stepping forward.
 * Otherwise drag callbacks step forward when the offset grows and backward when it does not. Until
 * setAnimationDrawable provides a level list and a count, frameCount is 0 and showFrame draws
 * nothing.
 */
package com.cydalin.vlogit.mall.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.scwang.smartrefresh.layout.a.f_2;
import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.b.b_2;

public class RefreshHeaderView extends AppCompatImageView implements f_2 {

    private b_2 state;
    private int    currentFrame = 0;
    private int    frameCount   = 0;
    /**
     * Decremented on each drag callback and wrapped from -1 back to 3, so only every fourth call
     * moves a frame.
     */
    private int    skipCounter  = 3;
    /**
     * Previous drag offset, or -1 after b resets it so that the first step after a reset goes
     * forward.
     */
    private int    lastOffset   = -1;

    public RefreshHeaderView(Context context) {
        super(context);
        init();
    }

    private void nextFrame() {
        currentFrame++;
        if (currentFrame >= frameCount) {
            currentFrame = 0;
        }
        showFrame(currentFrame);
    }

    private void previousFrame() {
        currentFrame--;
        if (currentFrame < 0) {
            currentFrame = frameCount - 1;
        }
        showFrame(currentFrame);
    }

    private void init() {
        setMinimumHeight(com.scwang.smartrefresh.layout.e.c_2.b(150.0F));
    }

    @Override
    public void a(@NonNull j layout, int headHeight, int maxDragHeight) {
        // do nothing
    }

    @Override
    public void a(float percent, int offset, int headHeight, int extendHeight) {
        // While these states are active, the timed runnable owns the animation and drag updates
        // are skipped.
        if (state == b_2.Refreshing || state == b_2.Loading) {
            return;
        }
        // Example after b sets the counter to 0: the values run 3, 2, 1, 0 over four calls, and
        // only the fourth call steps a frame.
        if (--skipCounter < 0) {
            skipCounter = 3;
        }
        if (skipCounter <= 0) {
            // An offset equal to or below the last one steps backward, and a larger one steps
            // forward.
            if (lastOffset >= 0 && offset <= lastOffset) {
                previousFrame();
            } else {
                nextFrame();
            }
        }
        // Recorded even on calls that skip a step, so the direction compares against the call just
        // before.
        lastOffset = offset;
    }

    @Override
    public void b(float percent, int offset, int headHeight, int extendHeight) {
        // do nothing
    }

    @Override
    public void a(@NonNull j refreshLayout, b_2 oldState, @NonNull b_2 newState) {
        state = newState;
        switch (state) {
        case Refreshing:
        case Loading:
            post(animateRunnable);
            break;
        default:
            removeCallbacks(animateRunnable);
            break;
        }
    }

    private final Runnable animateRunnable = new Runnable() {
        @Override
        public void run() {
            nextFrame();
            // Loops every 30 ms until a state change outside Refreshing and Loading removes it.
            postDelayed(this, 30L);
        }
    };

    @Override
    public void a(@NonNull i kernel, int headHeight, int extendHeight) {
        // Only resets the index. The next call to nextFrame shows frame 1, and the next call to
        // previousFrame shows the last frame.
        currentFrame = 0;
    }

    @Override
    public int a(@NonNull j refreshLayout, boolean success) {
        return 0;
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public void b(@NonNull j refreshLayout, int headHeight, int extendHeight) {
        skipCounter = 0;
        lastOffset = -1;
    }

    @Override
    public void a(float percentX, int offsetX, int offsetMax) {
        // do nothing
    }

    @Override
    public boolean a(boolean enabled) {
        return false;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public com.scwang.smartrefresh.layout.b.c_2 getSpinnerStyle() {
        return com.scwang.smartrefresh.layout.b.c_2.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
    }

    public void setAnimationDrawable(Drawable drawable, int count) {
        // Only a LevelListDrawable is accepted, since frames are picked by image level. Other
        // drawables leave the view unchanged.
        if (drawable instanceof LevelListDrawable) {
            setImageDrawable(drawable);
            frameCount = count;
        }
    }

    private void showFrame(int index) {
        if (index >= 0 && index < frameCount) {
            setImageLevel(index);
        }
    }
}
