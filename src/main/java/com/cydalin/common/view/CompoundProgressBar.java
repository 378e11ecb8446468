/*
 * A ProgressBar that draws one of three looks chosen by an internal state. Idle shows a background
 * and idle text. Progress draws the normal bar with a label made from the progress value. Ending
 * shows its own background, text and a centred drawable. setProgress moves the state to progress
 * or ending, and only resetProgress returns it to idle. The constructor reads texts, colour, size,
 * gravity and drawables from styled attributes, and later setters re-layout or redraw. onMeasure
 * grows the size so the largest of the three texts fits inside the padding.
 */
package com.cydalin.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.cydalin.common.R;

public class CompoundProgressBar extends ProgressBar {

    private final static int IDLE_STATE = 0;
    private final static int PROGRESS_STATE = 1;
    private final static int ENDING_STATE = 2;

    /**
     * Starts idle, so a new bar shows the idle look until the first setProgress.
     */
    private int state = IDLE_STATE;

    private String textInIdle;
    private String textInEnding;
    private String textFormatInProgress;
    /**
     * These defaults equal the constructor's fallbacks, so an absent attribute makes its setter
     * return early; getDimension yields pixels, so 32 is pixels.
     */
    private float textSize = 32f;
    private int textColor = 0xFFFFFFFF;
    private int textGravity = Gravity.CENTER;

    private Drawable backgroundInIdle;
    private Drawable drawableInEnding;
    private Drawable backgroundInEnding;

    /**
     * Remembered only by the int setters to skip reloading the same id; the Drawable setters leave
     * them unchanged. Since they start at 0, passing id 0 first is a no-op.
     */
    private int backgroundInIdleId;
    private int drawableInEndingId;
    private int backgroundInEndingId;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompoundProgressBar(Context context) {
        this(context, null);
    }

    public CompoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.compoundProgressBarStyle);
    }

    public CompoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CompoundProgressBar, defStyle, 0);
        // An absent text attribute gives null, which equals the null field, so that setter does
        // nothing.
        setTextInIdleState(styled.getString(R.styleable.CompoundProgressBar_text_in_idle));
        setTextFormatInProgress(styled.getString(R.styleable.CompoundProgressBar_text_format_in_progress));
        setTextInEnding(styled.getString(R.styleable.CompoundProgressBar_text_in_ending));
        setTextSize(styled.getDimension(R.styleable.CompoundProgressBar_text_size, 32));
        setTextColor(styled.getColor(R.styleable.CompoundProgressBar_text_color, 0xFFFFFFFF));
        setTextGravity(styled.getInt(R.styleable.CompoundProgressBar_text_gravity, Gravity.CENTER));

        // An absent drawable leaves the field null; drawBackground then falls back to the library
        // default background.
        setBackgroundInIdle(styled.getDrawable(R.styleable.CompoundProgressBar_background_in_idle));
        setDrawableInEnding(styled.getDrawable(R.styleable.CompoundProgressBar_drawable_in_ending));
        setBackgroundInEnding(styled.getDrawable(R.styleable.CompoundProgressBar_background_in_ending));
        styled.recycle();
    }

    /**
     * 计算进度条控件显示各种text文本所需要的大小。
     *
     * @return 包含了所有状态下的文本宽高的矩形。
     */
    private Rect measureText() {
        // Sets the shared paint's size before measuring; drawCenteredText sets it again before
        // drawing.
        textPaint.setTextSize(textSize);
        Rect idleBounds = new Rect();
        if (!TextUtils.isEmpty(textInIdle))
            textPaint.getTextBounds(textInIdle, 0, textInIdle.length(), idleBounds);

        Rect endingBounds = new Rect();
        if (!TextUtils.isEmpty(textInEnding))
            textPaint.getTextBounds(textInEnding, 0, textInEnding.length(), endingBounds);

        Rect progressBounds = new Rect();
        if (!TextUtils.isEmpty(textFormatInProgress))
            textPaint.getTextBounds(textFormatInProgress, 0, textFormatInProgress.length(), progressBounds);

        // An empty text leaves its rect at 0x0, so it never wins the maximum.
        return maxBounds(idleBounds, endingBounds, progressBounds);
    }

    public void resetProgress() {
        // The only way back to idle; setProgress never chooses this state.
        state = IDLE_STATE;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        switch (state) {
            case IDLE_STATE:
                drawBackground(canvas, backgroundInIdle);
                drawCenteredText(canvas, textInIdle);
                break;

            case PROGRESS_STATE:
                // Only this state lets the superclass draw the bar; idle and ending replace its
                // drawing entirely.
                super.onDraw(canvas);
                drawCenteredText(canvas, formatProgress(getProgress()));
                break;

            case ENDING_STATE:
                drawBackground(canvas, backgroundInEnding);
                drawCenteredText(canvas, textInEnding);
                drawDrawableInEnding(canvas);
                break;
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 计算各个要显示文本的宽高。
        Rect self = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Width and height are maximised independently: superclass 300x40 and largest text 120x50
        // give 300x50.
        Rect textBounds = maxBounds(self, measureText());
        // Padding is added on top of the maximum, so with 8 on every side 300x50 becomes 316x66
        // before resolveSizeAndState fits it to the spec.
        int w = textBounds.width() + getPaddingLeft() + getPaddingRight();
        int h = textBounds.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0), resolveSizeAndState(h, heightMeasureSpec, 0));
    }

    /**
     * 设置进度结束后显示的背景资源（ID）。
     *
     * @param resourceId 进度结束状态时显示背景资源。
     */
    public void setBackgroundInEnding(int resourceId) {
        if (this.backgroundInEndingId == resourceId) return;
        this.backgroundInEndingId = resourceId;
        setBackgroundInEnding(getContext().getResources().getDrawable(resourceId));
    }

    /**
     * 设置空闲状态背景资源。
     *
     * @param resourceId 进度条空闲状态背景资源的ID。
     */
    public void setBackgroundInIdle(int resourceId) {
        if (this.backgroundInIdleId == resourceId) return;
        this.backgroundInIdleId = resourceId;
        setBackgroundInIdle(getContext().getResources().getDrawable(resourceId));
    }

    /**
     * 设置进度条结束的时候显示的内容图案。
     *
     * @param resourceId 显示资源的ID值。
     */
    public void setDrawableInEnding(int resourceId) {
        if (this.drawableInEndingId == resourceId) return;
        this.drawableInEndingId = resourceId;
        setDrawableInEnding(getContext().getResources().getDrawable(resourceId));
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);

        // With max 100, progress 100 or more selects ending and 0..99 selects progress; a negative
        // value leaves the state as it was.
        if (progress >= getMax()) state = ENDING_STATE;
        else if (progress >= 0 && progress < getMax()) state = PROGRESS_STATE;
    }

    /**
     * 设置文本的显示颜色。
     *
     * @param color 要显示的颜色值。
     */
    public void setTextColor(int color) {
        // Colour only changes drawing, so this invalidates without requestLayout, unlike the text
        // setters that change measured size.
        if (color == this.textColor) return;
        this.textColor = color;
        invalidate();
    }

    /**
     * 设置文本的显示格式化字符。
     *
     * @param format 显示的文本格式化字符串。
     */
    public void setTextFormatInProgress(String format) {
        if (this.textFormatInProgress == null && format == null) return;
        // Null-safe equality check; a real change remeasures because the widest text may change.
        if (format != null && format.equals(this.textFormatInProgress)) return;

        this.textFormatInProgress = format;
        requestLayout();
        invalidate();
    }

    /**
     * 设置文本显示的位置，这些位置是{@link Gravity}中定义的常量值。
     *
     * @param gravity 文本的位置。
     */
    public void setTextGravity(int gravity) {
        if (gravity == textGravity) return; // The same, no need to invalidate.
        this.textGravity = gravity;
        invalidate();
    }

    /**
     * 设置进度结束后显示的文本。
     *
     * @param text 显示的文本。
     */
    public void setTextInEnding(String text) {
        if (text == null && this.textInEnding == null) return;
        if (text != null && text.equals(this.textInEnding)) return;

        this.textInEnding = text;
        requestLayout();
        invalidate();
    }

    /**
     * 设置处于空闲状态时显示的文本。
     *
     * @param text 显示的文本。
     */
    public void setTextInIdleState(String text) {
        if (text == null && this.textInIdle == null) return;
        if (text != null && text.equals(this.textInIdle)) return;

        this.textInIdle = text;
        requestLayout();
        invalidate();
    }

    /**
     * 设置显示文本的字号大小。
     *
     * @param size 文本的字号大小。
     */
    public void setTextSize(float size) {
        // Exact float comparison; any different size remeasures.
        if (size == textSize) return; // The same, no need to invalidate.

        this.textSize = size;
        requestLayout();
        invalidate();
    }

    /**
     * 计算一个各个矩形区域中的最大值，用来计算大小。
     *
     * @param rectArray 矩形区域。
     * @return 各个矩形区域的的最大值。
     */
    private Rect maxBounds(Rect... rectArray) {
        Rect bound = new Rect();
        // Builds a rect anchored at 0,0 holding the largest width and largest height seen, which
        // may come from different rects.
        for (int i = 0; i < rectArray.length; i++) {
            int width = rectArray[i].width();
            if (width > bound.width()) bound.right = width;

            int height = rectArray[i].height();
            if (height > bound.height()) bound.bottom = height;
        }
        return bound;
    }

    /**
     * 设置进度条结束后的显示背景资源。
     *
     * @param drawable 要显示的背景资源。
     */
    public void setBackgroundInEnding(Drawable drawable) {
        // The Drawable setters have no equality check and always relayout and redraw.
        this.backgroundInEnding = drawable;
        requestLayout();
        invalidate();
    }

    /**
     * 设置空闲状态显示的背景资源。
     *
     * @param drawable 要显示的背景资源。
     */
    public void setBackgroundInIdle(Drawable drawable) {
        this.backgroundInIdle = drawable;
        requestLayout();
        invalidate();
    }

    /**
     * 设置进度完成时显示的资源图案，它将被显示在整个进度条的中央位置。
     *
     * @param drawable 要显示的资源图案。
     */
    public void setDrawableInEnding(Drawable drawable) {
        this.drawableInEnding = drawable;
        requestLayout();
        invalidate();
    }

    /**
     * 绘制进度条之下的背景区域。
     *
     * @param canvas 用来绘制背景的画布。
     * @param background 显示的背景资源。
     */
    private void drawBackground(Canvas canvas, Drawable background) {
        // 如果没有指定背景，那么采用默认的背景。
        if (background == null) {
            // Loaded on every draw while no background is set.
            background = getContext().getResources().getDrawable(R.drawable.compound_progress_background);
        }

        // Stretched over the whole view, not its padded area.
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
    }

    /**
     * 在进度条中按{@link #textGravity}指定的位置绘制文本。文本的颜色由{@link #textColor}指定，文本的字号大小由{@link #textSize}指定。
     *
     * @param canvas 用来绘制文本的画布。
     * @param text 要显示的文本。
     */
    private void drawCenteredText(Canvas canvas, String text) {
        // Null or empty text draws nothing, which also covers an unset state text.
        if (text == null || text.isEmpty()) return;

        Rect bounds = new Rect();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        float x, y;
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The text gravity places the glyphs' bounds inside the view, not the baseline; subtracting
        // the bounds offset gives the drawing origin. Example: centre, width 200, bounds 0..80 give x 60.
        Rect placed = new Rect();
        Gravity.apply(textGravity, bounds.width(), bounds.height(), new Rect(0, 0, getWidth(), getHeight()), placed);
        x = placed.left - bounds.left;
        // bounds.top is negative for glyphs above the baseline, so placed.top 5 with bounds.top
        // -30 puts the baseline at y 35.
        y = placed.top - bounds.top;
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * 绘制在进度条中需要显示的图案。
     *
     * @param canvas 用来绘制图案的画布。
     */
    private void drawDrawableInEnding(Canvas canvas) {
        if (drawableInEnding == null) return;

        final int w = drawableInEnding.getIntrinsicWidth();
        final int h = drawableInEnding.getIntrinsicHeight();

        // Drawn at intrinsic size, never scaled: a 24x24 drawable in a 200x60 view gets left 88,
        // top 18, and a larger one overflows the edges.
        final int left = (int)(getWidth() / 2f - w / 2f);
        final int top = (int)(getHeight() / 2f - h / 2f);
        drawableInEnding.setBounds(left, top, left + w, top + h);
        drawableInEnding.draw(canvas);
    }

    /**
     * 将进度条的进度值显示为文本。
     *
     * @param progress 要显示的进度。
     * @return 生成的进度文本。
     */
    private String formatProgress(int progress) {
        String s;
        try {
            // Any format String.format rejects falls back to the integer with a percent sign, e.g.
            // 42 becomes "42%".
            s = String.format(textFormatInProgress, progress);
        } catch (Exception e) {
            s = String.format("%d%%", progress);
        }

        return s;
    }
}
