/*
 * Draws a video trim strip made of six weighted thumbnail slots, a clip window between two
 * handles, a playback indicator and start/end labels. setTimeRange stores the range and converts
 * times to offsets from the range start, clears layoutDone and requests layout. The next onLayout
 * reads the view and handle widths, and updateLayout turns those times into the window's pixel
 * margin and width. Touches go through onTouch into handleTouch, which picks a drag mode on down
 * and moves or resizes the window; notifyChange converts the window back to times for the listener
 * and the labels. setProgress places the indicator inside the current window.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多媒体裁剪功能头部的自定义时间轴进度条
 */
public class TrimTimelineBar extends RelativeLayout implements View.OnTouchListener {
    private Context context;
    private View background;
    private RelativeLayout timeClipLayout;
    private View indicatorView;
    private TextView leftText;
    private TextView rightText;
    private LinearLayout imagePreviews;
    /**
     * thumbnailWidth is the window's minimum inner width in pixels, recomputed by updateLayout;
     * handleWidth is read from the left handle view during layout.
     */
    private int thumbnailWidth = 90, handleWidth;
    private RelativeLayout.LayoutParams clipLayoutParams, indicatorLayoutParams;
    private List<Bitmap> thumbnails;
    private int touchState = TOUCHSTATE_DEFAULT;
    private boolean allowMove = true;
    /**
     * Window geometry captured at ACTION_DOWN. Each move is computed from this snapshot plus the
     * finger's total offset, so rejected moves do not add up.
     */
    private int downLeftMargin = 0, downRightEdge = 0, downWidth = 0;
    private float downX = 0;
    /**
     * Times are offsets from the range start given to setTimeRange; mediaLength is the range
     * length in the same units.
     */
    private long mediaLength = 1000, startTime = 0, endTime = 1000, playingTime = 0;
    private final static int TOUCHSTATE_DEFAULT = 0, TOUCHSTATE_LEFT = 1,
            TOUCHSTATE_MID = 2, TOUCHSTATE_RIGHT = 3;

    /**
     * Last pair reported from the move path; -1 never equals a clamped time, so the first such
     * check always reports.
     */
    long lastStartTime = -1;
    long lastEndTime = -1;

    /**
     * The third argument carries the ACTION_DOWN, ACTION_MOVE or ACTION_UP constant (0, 1, 2)
     * declared further down. isStartTime is false only while the right handle is dragged.
     */
    public static interface OnTimeLineChangeListener {
        public void onTimeLineChanged(long startTime, long endTime, int touchState, boolean isStartTime);
    }

    /**
     * Cleared by setTimeRange so that only the next qualifying onLayout recomputes geometry; later
     * layout passes keep the dragged window.
     */
    private boolean layoutDone = false;
    private int totalWidth = 0;
    private View timeLineLeft;
    private View leftMarginView;
    private boolean handlesEnabled = false;
    private OnTimeLineChangeListener timeLineChangeListener;

    /**
     * Smallest allowed total window width in pixels (minimum inner width plus both handles); drags
     * below it are clamped.
     */
    private int clipMinWidth;

    /**
     * Scales the minimum window duration and divides the displayed label values; it takes effect
     * at the next updateLayout or label refresh.
     */
    private float textRatio = 1;

    /**
     * Maps times to pixels over the inner width, which is the view width minus both handles.
     * Example: totalWidth 1000 and handleWidth 20 give 960; with mediaLength 10,000,000, start
     * 2,500,000 and end 5,000,000, the margin is 240 and the width is 240 + 40 = 280.
     */
    public void updateLayout() {
        final int wcontent = totalWidth - handleWidth * 2;

        // The minimum window spans 100000 time units times textRatio; in the example above this is
        // ceil(9.6) = 10 pixels. setTimeRange rejects ranges shorter than 100000, so at ratio 1
        // the minimum never exceeds the inner width.
        thumbnailWidth = (int) Math.ceil(textRatio * 100000.0F * wcontent / mediaLength);
        clipMinWidth = thumbnailWidth + handleWidth * 2;
        clipLayoutParams.leftMargin = (int) (startTime * wcontent / mediaLength);
        clipLayoutParams.width = (int) ((endTime - startTime) * wcontent / mediaLength) + 2 * handleWidth;
        // A window narrower than the minimum is widened to it while keeping its left margin.
        if (clipLayoutParams.width - 2 * handleWidth <= thumbnailWidth) {
            clipLayoutParams.width = thumbnailWidth + 2 * handleWidth;
        }
        // A window wider than the view is pinned so it covers the full width from zero.
        if (clipLayoutParams.width > getWidth()) {
            clipLayoutParams.width = totalWidth;
            clipLayoutParams.leftMargin = 0;
        }
        timeClipLayout.setLayoutParams(clipLayoutParams);
        updateTimeLabels(startTime, endTime);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs only on the first layout after setTimeRange, and only when the stored times are
        // non-negative with start not past end or past the range; otherwise the window keeps its
        // previous geometry. It comes after super.onLayout so the handle child already has its
        // width.
        if (getWidth() > 0 && !layoutDone && mediaLength >= 0 && startTime >= 0 && endTime >= 0 && playingTime >= 0 && startTime <= endTime && startTime <= mediaLength) {
            layoutDone = true;
            totalWidth = r - l;
            handleWidth = timeLineLeft.getWidth();
            updateLayout();
        }
    }

    public TrimTimelineBar(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public TrimTimelineBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
        // Forcing left-to-right keeps the leftMargin arithmetic in line with screen x under
        // right-to-left locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.bar_timeline_trim, this, true);
        background = view.findViewById(R.id.background);
        timeClipLayout = (RelativeLayout) view.findViewById(R.id.time_clip_layout);
        leftText = (TextView) view.findViewById(R.id.left_text);
        rightText = (TextView) view.findViewById(R.id.right_text);
        indicatorView = view.findViewById(R.id.indicator_view);
        imagePreviews = (LinearLayout) view.findViewById(R.id.image_previews);
        timeLineLeft = view.findViewById(R.id.time_line_left);
        leftMarginView = view.findViewById(R.id.left_margin_view);

        // These params objects are changed in place later and reapplied through setLayoutParams.
        clipLayoutParams = (RelativeLayout.LayoutParams) timeClipLayout.getLayoutParams();
        indicatorLayoutParams = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();

        setOnTouchListener(this);
        addThumbnails();
    }

    /**
     * Returns the thumbnail strip container, not the background view.
     */
    public LinearLayout getBackgroundView() {
        return imagePreviews;
    }

    /**
     * With handles enabled, each slot requests the frame at an evenly spaced offset: six slots
     * over start 0 and total 6,000,000 ask for 0, 1,000,000, … 5,000,000. Otherwise no frame time
     * is set, so every slot makes the same request. Disk caching is off, and each slot shows the
     * placeholder until its load finishes.
     */
    private void loadThumbnails(String videoPath, long startTime, long totalTime) {
        // 显示片段时间段中的帧图
        int thumbnailCount = imagePreviews.getChildCount();
        for (int index = 0; index < thumbnailCount; index++) {
            final ImageView imageView = (ImageView) imagePreviews.getChildAt(index);
            if (handlesEnabled) {
                long frameTime = startTime + (totalTime * index / thumbnailCount);
                GlideRequestBuilder<Drawable> request = GlideApp.with(this.context.getApplicationContext())
                        .load(videoPath);
                request.centerCropBuilder();
                request.applyOverrideSize(256, 256);
                request.applyFrameTime(frameTime);
                request.applyDiskCacheStrategy(DiskCacheStrategy.NONE);
                request.applyPlaceholderRes(R.drawable.thumbnail_bg);
                request.into(imageView);
            } else {
                GlideRequestBuilder<Drawable> request = GlideApp.with(this.context.getApplicationContext())
                        .load(videoPath);
                request.centerCropBuilder();
                request.applyOverrideSize(256, 256);
                request.applyDiskCacheStrategy(DiskCacheStrategy.NONE);
                request.applyPlaceholderRes(R.drawable.thumbnail_bg);
                request.into(imageView);
            }
        }
    }

    /**
     * Builds the six equal-weight slots only when the strip is empty or the list was never
     * created; the list holds one null entry per slot. After clearThumbnails the list is empty but
     * not null, so the existing slots are reused.
     */
    private void addThumbnails() {
        if (imagePreviews.getChildCount() == 0 || thumbnails == null) {
            int thumbnailCount = 6;
            thumbnails = new ArrayList<>(thumbnailCount);
            for (int i = 0; i < thumbnailCount; i++) {
                thumbnails.add(null);
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.thumbnail_bg);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(params);
                imagePreviews.addView(imageView);
            }
        }
    }

    /**
     * Slots drop their bitmaps before the bitmaps are recycled, so no slot draws a recycled
     * bitmap; the list is emptied afterwards.
     */
    public void clearThumbnails() {
        for (int i = 0; i < imagePreviews.getChildCount(); i++) {
            ((ImageView) imagePreviews.getChildAt(i)).setImageBitmap(null);
        }
        if (thumbnails != null) {
            for (Bitmap bitmap : thumbnails) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            thumbnails.clear();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // This only logs; the event is still handled. Returning true consumes the down, so later
        // move and up events reach this listener.
        if (mediaLength < 0 || getWidth() < 0) {
            Log.e("TrimTimelineBar", "onTouch error: must specify time");
        }
        handleTouch(event);
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setBackgroundColor(color);
    }

    public void setIndicatorView(boolean visible) {
        if (visible) {
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.GONE);
        }
    }

    public void setLeftBackground(int color) {
        leftMarginView.setBackgroundColor(color);
    }

    public void setOnTimeLineChangeListener(OnTimeLineChangeListener timeLineChangeListener) {
        this.timeLineChangeListener = timeLineChangeListener;
    }

    public void setProgress(long time) {
        updateIndicator(time);
    }

    public void setRangeBarBackgroundColor(int startColor) {
        timeClipLayout.setBackgroundColor(startColor);
    }

    public void setTextRatio(float textRatio) {
        this.textRatio = textRatio;
    }

    /**
     * Returns false and changes nothing when the range is negative or shorter than 100000, or when
     * any time is negative. Start and end become offsets from initialRangeStart, while playingTime
     * is stored unchanged. touchState 0 or 2 enables the left handle and middle drag; 0 shows the
     * indicator, while 2 hides it but keeps its space. Any other value hides the left handle, the
     * left label and the indicator. Thumbnails cover the whole initial range, not the selection.
     */
    public boolean setTimeRange(String videoPath, long initialRangeStart, long initialRangeEnd,
                                long startTime, long endTime, long playingTime, int touchState) {
        final long total = initialRangeEnd - initialRangeStart;

        if (total < 0 || startTime < 0 || endTime < 0 || playingTime < 0) {
            Log.e("TrimTimelineBar", "iniTialTime must > 0");
            return false;
        }
        if (total < 100000) {
            Log.e("TrimTimelineBar", "total must > " + 100000);
            return false;
        } else {
            layoutDone = false;
        }
        mediaLength = total;
        this.startTime = startTime - initialRangeStart;
        this.endTime = endTime - initialRangeStart;
        this.playingTime = playingTime;

        requestLayout();

        handlesEnabled = touchState == 0 || touchState == 2;
        if (handlesEnabled) {
            if (touchState == 0) {
                indicatorView.setVisibility(View.VISIBLE);
            } else {
                indicatorView.setVisibility(View.INVISIBLE);
            }
            timeLineLeft.setVisibility(View.VISIBLE);
        } else {
            leftText.setVisibility(View.INVISIBLE);
            indicatorView.setVisibility(View.GONE);
            timeLineLeft.setVisibility(View.INVISIBLE);
        }
        addThumbnails();
        loadThumbnails(videoPath, initialRangeStart, total);
        return true;
    }

    /**
     * 根据播放时间相对于总时间的比例，确定顶部三角形的位置
     */
    private void updateIndicator(long timeOfPlaying) {

        int timePosStart = clipLayoutParams.leftMargin;
        int wcontent = totalWidth - 2 * handleWidth;
        if (wcontent <= 0)
            return;

        long startTime = (timePosStart * mediaLength) / (wcontent);
        long endTime = ((clipLayoutParams.width + clipLayoutParams.leftMargin - 2 * handleWidth) * mediaLength) / (wcontent);

        if ((this.playingTime = timeOfPlaying - startTime) <= 0) {
            this.playingTime = 0;
        }
        float rate;
        // if time over the time range, reset indicator on to the far right
        if (this.playingTime > endTime - startTime) {
            rate = (float) 1.0;
        } else {
            rate = (float) (this.playingTime / (float) (endTime - startTime));
        }

        // Falls back to 20 dp when layout has not yet read the handle width.
        if (handleWidth == 0)
            handleWidth = DeviceUtils.dpToPx(context, 20);

        indicatorLayoutParams.leftMargin = handleWidth + (int) ((clipLayoutParams.width - 2 * handleWidth) * rate) - indicatorLayoutParams.width / 2;

        indicatorView.setLayoutParams(indicatorLayoutParams);
    }

    /** 通过手势滑动，确定区域的位置，确定其他区域的时间 */
    public void handleTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                int pointerIndex = event.findPointerIndex(pointerId);
                downX = event.getX(pointerIndex);

                downLeftMargin = clipLayoutParams.leftMargin;
                downRightEdge = clipLayoutParams.leftMargin + clipLayoutParams.width - handleWidth;
                downWidth = clipLayoutParams.width;
                // Hit zones use the down snapshot. The left handle spans from leftMargin to
                // leftMargin + handleWidth, the right handle starts handleWidth before the
                // window's right edge, and the middle lies strictly between them. The right zone
                // does not check handlesEnabled, so the end can still be trimmed when the handles
                // are hidden.
                if (downX >= downLeftMargin && downX <= downLeftMargin + handleWidth
                        && handlesEnabled) {// trim left
                    touchState = TOUCHSTATE_LEFT;
                } else if (downX >= downRightEdge && downX <= downRightEdge + handleWidth) {// trim right
                    touchState = TOUCHSTATE_RIGHT;
                } else if (downX > downLeftMargin + handleWidth && downX < downRightEdge
                        && handlesEnabled) {// allow move
                    touchState = TOUCHSTATE_MID;
                } else {
                    touchState = TOUCHSTATE_DEFAULT;
                }

                if (timeLineChangeListener != null) {
                    notifyChange(ACTION_DOWN);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int movePointerIndex = event.findPointerIndex(pointerId);
                // A move without a preceding down (pointerId still 255) or with the pointer gone
                // is dropped, as are positions outside the view.
                if (movePointerIndex < 0) {
                    return;
                }
                float xMove = event.getX(movePointerIndex);
                if (xMove < 0 || xMove > getWidth()) {
                    return;
                }
                int layoutWidth = downWidth;
                int leftMargin = downLeftMargin;// 不能使用clipLayoutParams.leftMargin，否则会超出最右边

                int delta = (int) (xMove - downX);
                // A left drag shifts the margin by delta and shrinks the width by the same amount,
                // so the right edge stays fixed; it applies only while the finger is left of the
                // right handle.
                if (touchState == TOUCHSTATE_LEFT && xMove < downRightEdge) {
                    // 改变左侧
                    layoutWidth = downWidth - delta;
                    leftMargin = downLeftMargin + delta;
                } else if (touchState == TOUCHSTATE_MID) {
                    // 移动区间
                    if (allowMove) {
                        leftMargin = downLeftMargin + delta;
                    } else
                        return;
                } else if (touchState == TOUCHSTATE_RIGHT) {
                    // 改变右侧
                    // x must stay to the right of the left edge
                    if (xMove > downLeftMargin) {
                        layoutWidth = downWidth + delta;
                    } else
                        return;
                } else {
                    return;
                }
                // Example: down margin 100, width 200, minimum 50 and delta +180 give width 20, so
                // the width becomes 50 and the margin 250, keeping the right edge at 300.
                if (layoutWidth < clipMinWidth) {
                    layoutWidth = clipMinWidth;
                    if (touchState == TOUCHSTATE_LEFT) {
                        leftMargin = downLeftMargin + downWidth - clipMinWidth;
                    }
                }

                // An out-of-bounds result is dropped rather than clamped, so the window stays at
                // its last accepted position.
                if (leftMargin < 0
                        || leftMargin + layoutWidth > totalWidth)
                    return;

                // 刷新
                clipLayoutParams.width = layoutWidth;
                clipLayoutParams.leftMargin = leftMargin;
                timeClipLayout.setLayoutParams(clipLayoutParams);
                // 委托
                if (getWidth() != 0 && timeLineChangeListener != null) {
                    notifyChange(ACTION_MOVE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener is told before the state resets, because notifyChange returns early
                // in the default state.
                if (getWidth() != 0 && timeLineChangeListener != null) {
                    notifyChange(ACTION_UP);
                }
                touchState = TOUCHSTATE_DEFAULT;
                break;
            default:
                break;
        }
    }

    /**
     * 255 stays until the first down stores a real pointer id.
     */
    private int pointerId = 255;
    private static final int ACTION_DOWN = 0, ACTION_MOVE = 1, ACTION_UP = 2;

    /** 刷新时间 */
    public void notifyChange(int action) {
        if (touchState == TOUCHSTATE_DEFAULT)
            return;
        boolean isStartTime = touchState != TOUCHSTATE_RIGHT;
        // set start/end by clip bar size
        int timePosStart = clipLayoutParams.leftMargin;
        int timePosEnd = clipLayoutParams.leftMargin + clipLayoutParams.width;

        timePosEnd -= 2 * handleWidth;

        int wcontent = totalWidth - 2 * handleWidth;

        long startTime = (timePosStart * mediaLength) / (wcontent);
        long endTime = (timePosEnd * mediaLength) / (wcontent);

        if (startTime < 0)
            startTime = 0;
        if (mediaLength - endTime < 0) {
            endTime = mediaLength;
        }
        // set listener by action type
        switch (action) {
            // The down is always reported, then falls into the move check. That check reports it
            // again whenever the pair differs from the last recorded one, and then records the
            // pair.
            case ACTION_DOWN:
                timeLineChangeListener.onTimeLineChanged(startTime, endTime, action, isStartTime);
                // falls through
            case ACTION_MOVE:
                // check if change is different from the last notify
                if (startTime != lastStartTime || endTime != lastEndTime) {
                    timeLineChangeListener.onTimeLineChanged(startTime, endTime, action, isStartTime);
                    lastStartTime = startTime;
                    lastEndTime = endTime;
                }
                break;
            case ACTION_UP:
                // Release always reports, even when nothing moved.
                timeLineChangeListener.onTimeLineChanged(startTime, endTime, action, isStartTime);
                break;
            default:
                return;
        }
        updateTimeLabels(startTime, endTime);
    }

    /**
     * Aligns the left label's right edge with the inner side of the left handle, and the right
     * label's left edge with the inner side of the right handle, using the left label's width for
     * both. Each label is kept on screen and stopped where it would overlap the other label's
     * previous position. The texts are the times passed through FormatUtils and divided by
     * textRatio.
     */
    private void updateTimeLabels(long startTime, long endTime) {
        int leftShift = leftText.getWidth();

        RelativeLayout.LayoutParams leftTextParams = (RelativeLayout.LayoutParams) leftText.getLayoutParams();
        RelativeLayout.LayoutParams rightTextParams = (RelativeLayout.LayoutParams) rightText.getLayoutParams();

        int marginLeftleftMargin = totalWidth - leftTextParams.leftMargin - leftShift;
        int marginRightleftMargin = totalWidth - rightTextParams.rightMargin - leftShift;

        int marginLeftleftMarginMove = clipLayoutParams.leftMargin + handleWidth - leftShift;
        int marginRightleftMarginMove = totalWidth - clipLayoutParams.leftMargin - clipLayoutParams.width + handleWidth - leftShift;

        if (marginLeftleftMarginMove < 0)
            marginLeftleftMarginMove = 0;
        else if (marginLeftleftMarginMove + leftShift > marginRightleftMargin)
            marginLeftleftMarginMove = marginRightleftMargin - leftShift;

        if (marginRightleftMarginMove < 0)
            marginRightleftMarginMove = 0;
        else if (marginRightleftMarginMove + leftShift > marginLeftleftMargin)
            marginRightleftMarginMove = marginLeftleftMargin - leftShift;

        leftTextParams.leftMargin = marginLeftleftMarginMove;
        rightTextParams.rightMargin = marginRightleftMarginMove;
        leftText.setLayoutParams(leftTextParams);
        rightText.setLayoutParams(rightTextParams);

        long duration_from_start = FormatUtils.millisToSeconds(startTime);
        String strLeft = FormatUtils.formatDurationWithTenths((long) (duration_from_start / textRatio));

        long duration_from_end = FormatUtils.millisToSeconds(endTime);
        String strRight = FormatUtils.formatDurationWithTenths((long) (duration_from_end / textRatio));

        leftText.setText(strLeft);
        rightText.setText(strRight);
    }
}
