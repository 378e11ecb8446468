/*
 * Shows a row of video thumbnails with a draggable indicator that selects a time inside a range,
 * and records split points at that time. setTimelineRange stores the range, starts loading
 * thumbnails and requests layout; onLayout then measures the track and places the indicator once
 * per range. Touches move the indicator by editing its leftMargin, and updateTimeText turns that
 * margin back into currentTime, which positions and fills the time label and feeds canAddSplit and
 * addSplitMark. Split points are kept as absolute times, range start plus current time, each with
 * a thin coloured mark view in the background layout.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * 截取控制器，支持分段截取，但不支持分段合并
 */
public class SplitTimeBar extends RelativeLayout implements View.OnTouchListener {

    /** 时间文本 */
    private TextView currentText;
    /** 预览图片布局 */
    private LinearLayout previewLayout;
    /** 背景布局 */
    private RelativeLayout backgroundLayout;
    /** 截取标记指示器布局 */
    private View indicatorLayout;
    /** 指示器布局参数 */
    private RelativeLayout.LayoutParams indicatorParams;
    /** 最小截取时间 */
    private final long minRange = 100000;

    /** 拖拽模式 */
    private int dragMode = 0;
    /** 按下事件横向位置 */
    private int touchDownX;
    /** 按下事件纵向位置 */
    private int touchDownY;
    /** 已完成布局 */
    private boolean laidOut = false;
    /** 时间轴范围时长 */
    private long rangeDuration = 1000000L;
    /** 初始化指示器时间位置，-1为默认位置 */
    private long initIndicatorTime = -1;
    /** 当前时间 */
    private long currentTime;
    /** 起始时间 */
    private long rangeStart;
    /** 分段点列表 */
    private List<Long> splitTimes;
    /** 监听事件 */
    private OnSplitListener splitListener;
    /** 轨迹宽度 */
    private int trackWidth;
    /** 指示器宽度 */
    private int indicatorWidth;
    /** 指示器文本宽度 */
    private int currentTextWidth;
    /** 预览图列高度 */
    private int previewHeight;
    /** 当前文本显示时间比例 */
    private float textRatio = 1;
    /** 拖拽起始位置 */
    private int dragOffset;
    /** 分段标尺 */
    private View splitMark;
    /** 上下文环境 */
    private Context context;

    /**
     * Called on each processed drag move with the indicator's time divided by textRatio.
     */
    public interface OnSplitListener {
        void onTimeChanged(long currentTime);
    }

    public SplitTimeBar(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * Only this constructor forces left-to-right layout, so margins count from the left; the
     * one-argument constructor keeps the inherited direction.
     */
    public SplitTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
        this.setLayoutDirection(LAYOUT_DIRECTION_LTR);
    }

    /** 初始化 */
    public void init(Context context) {
        // Inflates the layout into this view and caches its children; the indicator's layout
        // params object is kept and edited in place on every move. The placeholder thumbnails are
        // added here, so loadThumbnails has views to fill.
        View rootView = LayoutInflater.from(context).inflate(R.layout.bar_timeline_split, this, true);
        currentText = (TextView) rootView.findViewById(R.id.current_text);
        previewLayout = (LinearLayout) rootView.findViewById(R.id.preview_images);
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.background_layout);
        indicatorLayout = rootView.findViewById(R.id.indicator_layout);
        indicatorParams = (RelativeLayout.LayoutParams) indicatorLayout.getLayoutParams();
        splitTimes = new ArrayList<Long>();
        this.setOnTouchListener(this);
        addPreviewImages();
    }

    /** 设置截取时间轴范围 */
    public void setTimelineRange(String path, long rangeStart, long rangeEnd, long seekTime, int angle) {
        // Clearing laidOut and requesting layout makes onLayout re-measure and reposition the
        // indicator for the new range. Thumbnails begin at rangeStart plus seekTime.
        this.rangeStart = rangeStart;
        this.rangeDuration = rangeEnd - rangeStart;
        laidOut = false;
        requestLayout();
        loadThumbnails(path, rangeStart + seekTime, rangeDuration);
    }

    /** 加载视频截帧 */
    private void loadThumbnails(String path, long startTime, long duration) {
        // Spreads the duration evenly over the thumbnail views: with six views and duration
        // 6,000,000, view 2 shows the frame at startTime + 2,000,000. Each request asks for a 256
        // by 256 centre-cropped frame with disk caching off and shows the placeholder until it
        // loads.
        int count = previewLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            final ImageView imageView = (ImageView) previewLayout.getChildAt(index);
            long position = index * duration / count + startTime;
            GlideRequestBuilder<Drawable> requestBuilder = GlideApp.getGlideRequests(context.getApplicationContext()).load(path);
            requestBuilder.centerCropBuilder();
            requestBuilder.applyOverrideSize(256, 256);
            requestBuilder.applyFrameTime(position);
            requestBuilder.applyDiskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.applyPlaceholderRes(R.drawable.thumbnail_bg);
            requestBuilder.into(imageView);
        }
    }

    /** 移动截取标记位置 */
    private void moveIndicatorTo(long time) {
        // Scales the time over the track minus the indicator width so the indicator stays fully
        // inside: trackWidth 700, indicatorWidth 100 and half the range give margin 300.
        // updateTimeText then recomputes the time from the truncated margin.
        double percent = ((double) time) / ((double) rangeDuration);
        indicatorParams.leftMargin = (int) (percent * (trackWidth - indicatorWidth));
        indicatorLayout.setLayoutParams(indicatorParams);
        updateTimeText();
    }

    /** 设置指示器初始化位置 */
    public void setInitIndicatorTime(long time) {
        initIndicatorTime = time;
    }

    /** 消除预览图像 */
    public void clearPreviewImages() {
        // Removes only the image content; the views stay so a later loadThumbnails can fill them
        // again.
        for (int i = 0; i < previewLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) previewLayout.getChildAt(i);
            imageView.setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs once per range, since laidOut blocks repeats until setTimelineRange clears it.
        // Widths are read here because child sizes exist only after layout.
        if (getWidth() > 0 && !laidOut && rangeDuration >= 0) {
            laidOut = true;
            trackWidth = r - l;
            indicatorWidth = indicatorLayout.getWidth();
            currentTextWidth = currentText.getWidth();
            previewHeight = previewLayout.getHeight();
            // -1 means no initial time was set, so the indicator starts mid-range.
            if (initIndicatorTime == -1) {
                moveIndicatorTo(rangeDuration / 2);
            } else {
                moveIndicatorTo(initIndicatorTime);
            }
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //参数没有设置时记录错误
        if (rangeDuration < 0 || getWidth() < 0) {
            Log.e("SplitTimelineBar", "onTouch error: must specify time");
        }
        handleTouch(event);
        return true;
    }

    private void handleTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            // A press starts a drag only when it lands horizontally on the indicator and at or
            // below previewHeight, under the thumbnail row.
            case MotionEvent.ACTION_DOWN:
                dragOffset = indicatorParams.leftMargin;
                touchDownX = x;
                touchDownY = y;
                if (x >= dragOffset && x <= dragOffset + indicatorWidth) {
                    if (touchDownY >= previewHeight) {
                        dragMode = 1;
                    } else {
                        dragMode = 0;
                    }
                } else {
                    dragMode = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the view's width are dropped. The new margin is the press-time
                // margin plus the finger's displacement since the press, clamped to 0..trackWidth
                // - indicatorWidth: a press at x 320 over margin 300, moved to x 420, gives 400,
                // with 600 the limit for a 700 px track and a 100 px indicator.
                if (x < 0 || x > getWidth()) {
                    break;
                }
                if (dragMode == 0) {
                    break;
                }
                int offset = dragOffset;
                int maxOffset = trackWidth - indicatorWidth;
                if (dragMode == 1) {
                    int clampedX = x >= trackWidth ? trackWidth : x;
                    int dx = clampedX - touchDownX;
                    offset = dragOffset + dx;
                }
                if (offset > maxOffset) {
                    offset = maxOffset;
                } else if (offset < 0) {
                    offset = 0;
                }
                indicatorParams.leftMargin = offset;
                indicatorLayout.setLayoutParams(indicatorParams);
                if (getWidth() != 0) {
                    updateTimeText();
                }
                if (splitListener != null) {
                    // Divided by textRatio, the same scaling the label applies before formatting.
                    splitListener.onTimeChanged((long) (currentTime / textRatio));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                if (getWidth() != 0) {
                    updateTimeText();
                }
                break;
        }
    }

    /** 更新时间文本 */
    private void updateTimeText() {
        // Inverse of moveIndicatorTo: margin 300 over a 600 px span with rangeDuration 10,000,000
        // gives 5,000,000. Long division truncates, and a negative result is shown as 0. Requires
        // a laid-out track wider than the indicator, since the divisor is their difference.
        int offset = indicatorParams.leftMargin;
        long time = (offset * rangeDuration) / (trackWidth - indicatorWidth);
        setText(time >= 0 ? time : 0);
    }

    /** 添加预览图片 */
    private void addPreviewImages() {
        // Six equally weighted images fill the preview row; this count sets how many frames
        // loadThumbnails requests.
        for (int i = 0; i < 6; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.thumbnail_bg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(params);
            previewLayout.addView(imageView);
        }
    }

    /** 设置文本 */
    private void setText(long time) {
        // The label starts half an indicator width left of the indicator margin, clamped so it
        // never begins before 0 or ends past trackWidth; the shown value is time divided by
        // textRatio, converted by millisToSeconds, then formatted.
        currentTime = time;
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) currentText.getLayoutParams());
        int leftMargin = indicatorParams.leftMargin - indicatorWidth / 2;
        if (leftMargin < 0) {
            leftMargin = 0;
        } else if (leftMargin + currentTextWidth > trackWidth) {
            leftMargin = trackWidth - currentTextWidth;
        }
        params.leftMargin = leftMargin;
        currentText.setLayoutParams(params);
        currentText.setText(FormatUtils.formatDurationWithTenths(
                FormatUtils.millisToSeconds((long) (time / textRatio))));
    }

    /** 能否添加分段截取标记 */
    public boolean canAddSplit() {
        // A split needs currentTime at least minRange from both ends of the range and from every
        // existing split; stored splits are absolute, so rangeStart is subtracted before
        // comparing. With rangeDuration 1,000,000, times 100,000 to 900,000 pass the end check.
        if (currentTime < minRange || currentTime > rangeDuration - minRange) {
            return false;
        }
        for (int i = 0; i < splitTimes.size(); i++) {
            if (Math.abs(splitTimes.get(i) - rangeStart - currentTime) < minRange) {
                return false;
            }
        }
        return true;
    }

    /** 添加分段截取标记 */
    public void addSplitMark() {
        // The stored time comes from the indicator's left margin, while the mark's pixel position
        // comes from the indicator's centre; afterwards the indicator returns to the start of the
        // track.
        splitTimes.add(currentTime + rangeStart);
        splitMark = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = DeviceUtils.dpToPx(context, 1);
        // Round-trips the indicator centre through time: centre 350 px on a 700 px track with
        // rangeDuration 1,000,000 gives 500,000, and back gives 350 px.
        long time = (long) (((indicatorParams.leftMargin + indicatorWidth / 2) * 1.0f / trackWidth) * rangeDuration);
        params.leftMargin = (int) (time * 1.0f / rangeDuration * trackWidth);
        splitMark.setBackgroundColor(ContextCompat.getColor(context, R.color.mainColorRed));
        splitMark.setLayoutParams(params);
        backgroundLayout.addView(splitMark);
        indicatorParams.leftMargin = 0;
        indicatorLayout.setLayoutParams(indicatorParams);
        updateTimeText();
    }

    /** 清除所有截取标记 */
    public void clearSplits() {
        // Removes every child of the background layout, where addSplitMark puts the marks, and
        // moves the indicator back to the start.
        splitTimes.clear();
        backgroundLayout.removeAllViews();
        indicatorParams.leftMargin = 0;
        indicatorLayout.setLayoutParams(indicatorParams);
        updateTimeText();
    }

    /** 获取分段列表 */
    public List<Long> getSplitTimeList() {
        // Returns the live list, so a caller's changes affect canAddSplit and later additions.
        return splitTimes;
    }

    /** 设置分段监听器 */
    public void setOnSplitListener(OnSplitListener listener) {
        splitListener = listener;
    }

    /** 设置当前文本显示时间比例 */
    public void setTextRatio(float textRatio) {
        // Applied when the label is formatted and when onTimeChanged fires; currentTime and the
        // stored split times stay unscaled.
        this.textRatio = textRatio;
    }
}
