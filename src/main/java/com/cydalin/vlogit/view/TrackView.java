/*
 * Draws one track row: a background band plus every visible clip whose level equals trackIndex,
 * taken from a clip list shared by all instances. Each onDraw reads currentTime, velocity and the
 * grabbed clip from the TrackListView two levels up its parent chain. Each clip becomes a
 * rectangle colored by its type, an icon, and a file-name-and-duration label cut to fit. The
 * grabbed clip is skipped in the main pass and drawn last, dimmed, so it sits above the others.
 */
package com.cydalin.vlogit.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.media.AudioRecorder;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.GeometryUtils;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class TrackView extends View {
    public interface TrackClipClickListener {

    }

    private static final String TAG = TrackView.class.getSimpleName();
    /**
     * Shared by every TrackView; onDraw iterates it, so setClips has to run before any instance
     * draws.
     */
    private static ArrayList<NLEClip> clips;
    /**
     * Scratch buffer reused by every dimColor call.
     */
    private static final float[] hsvBuffer = new float[3];

    private int backgroundColor;
    private int barColor;
    private int highlightColor;
    private int textColor;
    private int trackIndex;

    /**
     * Vertical extent of the clip band, computed in onLayout from fillRatio.
     */
    private float bottom;
    private float fillRatio;
    private float textSize;
    private float thumbnailWidth;
    private long thumbnailDuration;
    private float top;

    /**
     * Indexed by getClipType: 0 for other clips, 1 for web or resource sounds, 2 for recorded
     * sounds; icons uses the same index.
     */
    private final int[] levelColors = new int[3];
    private final Bitmap[] icons = new Bitmap[3];
    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();

    public TrackView(Context context) {
        this(context, null);
    }

    public TrackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TrackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        backgroundColor = 0xFFFFFFFF;
        barColor = 0xFFF7F7F7;
        textColor = 0xFFFF5349;
        highlightColor = 0xFFFFFFFF;
        fillRatio = 0.86f;
        float widthDefault;
        int durationDefault;

        Resources res = context.getResources();
        textSize = res.getDimension(R.dimen.TimelineView_clipTextSizeDefault);
        widthDefault = res.getDimension(R.dimen.TimelineView_thumbnailWidthDefault);
        durationDefault = res.getInteger(R.integer.TimelineView_thumbnailDurationDefault);
        // Styled attributes override the hard-coded and resource defaults set above.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimelineView);
        backgroundColor = ta.getColor(R.styleable.TimelineView_timelineBackgroundColor, backgroundColor);
        textColor = ta.getColor(R.styleable.TimelineView_timelineTextColor, textColor);
        // Highlight color is read at attribute index 1 of the TimelineView styleable and is used
        // for clip labels.
        highlightColor = ta.getColor(1, highlightColor);
        textSize = ta.getDimension(R.styleable.TimelineView_timelineTextSize, textSize);
        fillRatio = ta.getFloat(R.styleable.TimelineView_timelineFillRatio, fillRatio);
        thumbnailWidth = ta.getDimension(R.styleable.TimelineView_timelineThumbnailWidth, widthDefault);
        thumbnailDuration = ta.getInteger(R.styleable.TimelineView_timelineThumbnailDuration, durationDefault);
        ta.recycle();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(getLayoutDirection() != LAYOUT_DIRECTION_RTL ?
                Paint.Align.LEFT : Paint.Align.RIGHT);

        levelColors[0] = textColor;
        levelColors[1] = 0xFFFF366B;
        levelColors[2] = 0xFFFF7C49;

        icons[0] = BitmapFactory.decodeResource(res, R.drawable.icon_music);
        icons[1] = BitmapFactory.decodeResource(res, R.drawable.icon_effects);
        icons[2] = BitmapFactory.decodeResource(res, R.drawable.icon_record);

        // Keeps the band between 10% and 100% of the row height.
        float fillRatioClamped = GeometryUtils.clamp(fillRatio, 0.1f, 1.0f);
        if (fillRatio != fillRatioClamped) {
            fillRatio = fillRatioClamped;
        }

        // Non-positive thumbnail sizes fall back to the resource defaults.
        if ((thumbnailWidth <= 0) || (thumbnailDuration <= 0)) {
            String msg = "value must be positive. width=" + thumbnailWidth +
                    ", Duration=" + thumbnailDuration;
            thumbnailWidth = widthDefault;
            thumbnailDuration = durationDefault;
        }
    }

    public static void setClips(ArrayList<NLEClip> clips) {
        TrackView.clips = clips;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        // The cast requires this view's grandparent to be a TrackListView.
        TrackListView trackList = (TrackListView)getParent().getParent();
        long timeCurr = trackList.getCurrentTime();
        float pxPerMS = trackList.getVelocity();
        NLEClip grabbedClip = trackList.getGrabbedClip();
        paint.setColor(textColor);
        for (NLEClip clip : clips) {
            if (clip.getLevel() != trackIndex) {
                continue;
            }
            if (!clip.isVisible()) {
                continue;
            }
            // The grabbed clip is skipped here and drawn last so it ends up on top.
            if ((grabbedClip == null) || (clip != grabbedClip)) {
                drawClip(canvas, clip, timeCurr, pxPerMS, false);
            }
        }
        // Drawn on this row only while the drag keeps it at this row's level.
        if ((grabbedClip != null) && (grabbedClip.getLevel() == trackIndex)) {
            drawClip(canvas, grabbedClip, timeCurr, pxPerMS, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centers a band of fillRatio times the height: height 100 and fillRatio 0.86 leave a 7 px
        // gap above and below.
        float gap = getHeight() * (1 - fillRatio) / 2.0f;
        this.top = getTop() + gap;
        this.bottom = getBottom() - gap;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // Right-aligned text in right-to-left layout, so labels grow leftward from their start
        // point.
        paint.setTextAlign(layoutDirection == LAYOUT_DIRECTION_RTL ?
                Paint.Align.RIGHT : Paint.Align.LEFT);
    }

    public void setDuration(long duration) {
        if (duration <= 0) {
            throw new IllegalArgumentException("duration must be positive. duration=" + duration);
        }
    }

    public void setOnClipClickListener(TrackClipClickListener listener) {

    }

    public void setTrackIndex(int level) {
        trackIndex = level;
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        paint.setColor(barColor);
        canvas.drawRect(0.0f, top, getRight(), bottom, paint);
    }

    public static String getClipLabel(String path, long duration) {
        // Takes the file name after the last separator, or the whole path when there is none,
        // followed by the formatted duration.
        String mediaName = path.substring(path.lastIndexOf(File.separator) + 1);
        return mediaName + " | " + FormatUtils.formatDurationWithTenths(duration);
    }

    private void drawLabel(Canvas canvas, String label, float startPos, float endPos) {
        // The bounds give the text height for the baseline; breakText counts the characters that
        // fit between the two x positions, so long labels are cut off.
        paint.getTextBounds(label, 0, label.length(), textBounds);
        float maxWidth = Math.abs(endPos - startPos);
        int maxChars = paint.breakText(label, true, maxWidth, null);
        paint.setColor(highlightColor);
        // Shifts the text 12 px away from its start, toward endPos.
        float xShift = startPos < endPos ? 12.0f : -12.0f;
        float yPos = bottom - textBounds.height() / 2.0f;
        canvas.drawText(label, 0, maxChars, startPos + xShift, yPos, paint);
    }

    /**
     * Picks the index into levelColors and icons from the path, checking recorded sounds first,
     * then the Web and Resource sound directories.
     */
    private int getClipType(String url) {
        if (AudioRecorder.isInSoundDir(url)) {
            return 2;
        }

        String soundDirWeb = StorageUtils.getNamedDirectory("Web", "sound");
        String soundDirResource = StorageUtils.getNamedDirectory("Resource", "sound");
        if (url.startsWith(soundDirWeb) || url.startsWith(soundDirResource)) {
            return 1;
        }

        return 0;
    }

    private void drawClip(Canvas canvas, NLEClip clip, long timeCurr, float pxPerMS, boolean grabbed) {
        int color;
        String url;

        float timelineWidth = getWidth();
        float widthHalf = timelineWidth / 2.0f;

        // The clip start is placed relative to the center, which shows timeCurr: width 1000,
        // position 3000, timeCurr 1000 and velocity 0.1 give start 700 and, for 5000 ms, end 1200.
        long timeDiff = clip.getPosition() - timeCurr;
        float posOffset = timeDiff * pxPerMS;
        float startPos = widthHalf + posOffset;
        timeDiff = clip.getDuration();
        posOffset = timeDiff * pxPerMS;
        float endPos = startPos + posOffset;

        float currentPos;
        float labelEnd;
        // A negative velocity means time runs right to left, so the clip start is its right edge.
        boolean rtl = (pxPerMS < 0.0f);
        // After this branch currentPos is the left edge and startPos the right edge, at least one
        // pixel apart; labelEnd marks the edge the label runs toward.
        if (rtl) {
            // Left edge: at least one pixel before the start.
            currentPos = startPos - 1;
            if (currentPos > endPos) {
                currentPos = endPos;
            }
            labelEnd = currentPos;
        } else {
            currentPos = startPos;
            // Right edge: at least one pixel after the start.
            startPos++;
            if (startPos < endPos) {
                startPos = endPos;
            }
            labelEnd = startPos;
        }

        // Skips clips lying wholly right or left of the view.
        if (currentPos > timelineWidth) {
            return;
        } else if (startPos < 0) {
            return;
        }

        // endPos becomes the right edge, at least one pixel past the left.
        endPos = currentPos + 1;
        if (endPos < startPos) {
            endPos = startPos;
        }

        url = clip.getPath();
        int type = getClipType(url);
        color = levelColors[type];
        if (grabbed) {
            color = dimColor(color);
        }
        paint.setColor(color);
        canvas.drawRect(currentPos, top, endPos, bottom, paint);

        Bitmap icon = icons[type];
        posOffset = icon.getWidth();
        // The icon sits at the left edge, or against the right edge in right-to-left layout,
        // aligned to the band bottom; the variable is reused as its x.
        timelineWidth = rtl ? (endPos - posOffset) : currentPos;
        if (!icon.isRecycled()) {
            canvas.drawBitmap(icon, timelineWidth, bottom - icon.getHeight(), paint);
        }

        long duration = FormatUtils.millisToSeconds(clip.getDuration());
        String label = getClipLabel(url, duration);
        // The label starts just past the icon and runs toward labelEnd: with left 700, right 1200
        // and a 40 px icon it spans 740 to 1200.
        currentPos = rtl ? endPos - posOffset : currentPos + posOffset;
        drawLabel(canvas, label, currentPos, labelEnd);
    }

    /**
     * Lowers saturation by 20% and returns the color at alpha 128, about half transparent, to mark
     * a clip being dragged.
     */
    private static int dimColor(int color) {
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsvBuffer);
        hsvBuffer[1] *= 0.8f;
        return Color.HSVToColor(128, hsvBuffer);
    }
}
