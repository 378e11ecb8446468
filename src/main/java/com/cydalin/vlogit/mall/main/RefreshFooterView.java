/*
 * An image view for the refresh layout that animates the frames of a LevelListDrawable through its
 * image level. While the state is Refreshing or Loading, a runnable advances the frames on a
 * timer. In other states, drag callbacks step forward when the offset grows and back otherwise.
 * setAnimationDrawable must supply the drawable and frame count first, because showFrame ignores
 * every index while frameCount is 0.
 */
package com.cydalin.vlogit.mall.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.b.b_2;

public class RefreshFooterView extends AppCompatImageView implements g {

    private b_2 state;
    private int    currentFrame = 0;
    private int    frameCount   = 0;
    /**
     * Counts down once per drag callback and wraps from -1 back to 3, so frames move only on every
     * fourth call.
     */
    private int    skipCounter  = 3;
    /**
     * Offset from the previous drag callback, or -1 after a reset so that the next step goes
     * forward.
     */
    private int    lastOffset   = -1;

    public RefreshFooterView(Context context) {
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
        // During these states the runnable drives the frames, so drag updates are ignored.
        if (state == b_2.Refreshing || state == b_2.Loading) {
            return;
        }
        // Example after b resets the counter to 0: it becomes -1 and wraps to 3, then counts 2, 1,
        // 0, so the first step comes on the fourth call.
        if (--skipCounter < 0) {
            skipCounter = 3;
        }
        if (skipCounter <= 0) {
            if (lastOffset >= 0 && offset <= lastOffset) {
                previousFrame();
            } else {
                nextFrame();
            }
        }
        // Updated on skipped calls too, so direction is judged against the immediately previous
        // call.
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
            // Re-posts itself every 30 ms, and only removeCallbacks on a later state change stops
            // the loop.
            postDelayed(this, 30L);
        }
    };

    @Override
    public void a(@NonNull i kernel, int headHeight, int extendHeight) {
        // Resets the index without redrawing. The next step shows frame 1 or the last frame.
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
        // Other drawable types are ignored, and frameCount keeps its old value.
        if (drawable instanceof LevelListDrawable) {
            setImageDrawable(drawable);
            frameCount = count;
        }
    }

    private void showFrame(int index) {
        if (index >= 0 && index < frameCount) {
            // The frame index is used directly as the drawable's level.
            setImageLevel(index);
        }
    }
}
