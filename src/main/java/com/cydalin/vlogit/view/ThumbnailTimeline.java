/*
 * A draggable horizontal strip of video thumbnails whose centre line marks currentTime.
 * setThumbnailProperty, which fixes the tile size and the pixels-per-time scale, must be called
 * before setDuration, which sets the end of the timeline and the padding. onDraw maps the visible
 * edges to times through xToTime and draws one tile per thumbnail interval via drawThumbnails.
 * Tiles come from an LRU memory cache, from thumbnail files or from a direct decode, and a frame
 * with a missing tile triggers another draw 30 ms later. Dragging shifts currentTime relative to
 * where the touch started and reports each step to the OnThumbnailMoveListener.
 */
package com.cydalin.vlogit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.media.ThumbnailGenerator;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.GeometryUtils;

import java.io.File;

public class ThumbnailTimeline extends View {
    private static final String TAG = ThumbnailTimeline.class.getSimpleName();

    /**
     * Receives onMoveStart on touch down, onMove with the clamped time on each drag step (fromUser
     * is true for every call made by this class), and onMoveEnd on release or cancel.
     */
    public interface OnThumbnailMoveListener {

        void onMoveStart(ThumbnailTimeline timeline);

        void onMove(ThumbnailTimeline timeline, long currentTime, boolean fromUser);

        void onMoveEnd(ThumbnailTimeline timeline);
    }

    /**
     * Time at the centre line, kept within 0..durationUs while dragging; setCurrentTime does not
     * clamp it.
     */
    private long currentTime;
    private long durationUs;

    private final Rect srcRect = new Rect();
    private final Rect destRect = new Rect();

    /**
     * Signed: negative in right-to-left layouts so that later times lie to the left; set by
     * setThumbnailProperty and flipped by onRtlPropertiesChanged.
     */
    private float pixelsPerUs; // how many pixels in 1μs
    private long thumbnailDurationUs;

    /**
     * NaN marks no active touch; set on ACTION_DOWN and reset on ACTION_UP or ACTION_CANCEL.
     */
    private float touchDownX = Float.NaN;
    private float lastTouchX = Float.NaN;

    private OnThumbnailMoveListener moveListener;
    /**
     * currentTime at touch down; each move offset is measured from here, not from the previous
     * move.
     */
    private long moveStartTime;

    protected final Paint paint;

    private int borderColor;
    /**
     * Holds the requested tile width and height in outWidth/outHeight; it is never handed to a
     * decode, so those values survive (see copyOptions).
     */
    private final BitmapFactory.Options decodeOptions;

    private boolean enabled;

    private LruCache<String, Bitmap> bitmapCache;

    public ThumbnailTimeline(Context context) {
        this(context, null);
    }

    private void initCache() {
        // Get the standard cache size for the current app
        int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // maxMemory()/1024 is the heap limit in kilobytes and sizeOf also counts kilobytes, so the
        // cache holds up to an eighth of the heap; a 256 MB limit gives 32768 KB.
        int cacheSizeWanted = memoryClass / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSizeWanted) {

            @Override
            protected int sizeOf(String key, Bitmap value) {

                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * 获取当前时间
     */
    public long getCurrentTime() {
        return currentTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean drawnAll = drawThumbnails(canvas);
        if (!drawnAll) {
            // A tile that could not be loaded yet makes drawThumbnails return false, and the view
            // redraws 30 ms later to try again.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, 30);
        }
        // The marker line is drawn after the tiles so it stays on top of them.
        final float centerX = (getWidth() / 2.0f);
        paint.setColor(borderColor);
        canvas.drawLine(centerX, 0.0f, centerX, getHeight(), paint);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        final float newPixelsPerUs;
        final float v = Math.abs(pixelsPerUs);
        // Only the sign of the scale changes, so timeToX and xToTime mirror the strip without
        // recomputing the tile size.
        if (layoutDirection == LAYOUT_DIRECTION_LTR) {
            newPixelsPerUs = v;
        } else {
            newPixelsPerUs = -v;
        }
        pixelsPerUs = newPixelsPerUs;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled timeline still consumes every event so nothing underneath reacts, but time
        // does not change and the listener is not called.
        if (!enabled) {
            return true;
        }

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                moveStartTime = currentTime;

                if (moveListener != null) {
                    moveListener.onMoveStart(this);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (Float.isNaN(lastTouchX)) {
                    lastTouchX = event.getX();
                }

                lastTouchX = event.getX();

                // The offset is converted to time through the signed scale and subtracted, so the
                // content follows the finger: at 0.00001 px per unit, dragging 50 px right in a
                // left-to-right layout moves currentTime 5000000 earlier, clamped to
                // 0..durationUs.
                final float offset = lastTouchX - touchDownX;
                final long deltaUs = Math.round(offset / pixelsPerUs);
                final long newCurrentTime = moveStartTime - deltaUs;
                currentTime = GeometryUtils.clamp(newCurrentTime, 0, durationUs);
                invalidate();

                if (moveListener != null) {
                    moveListener.onMove(this, currentTime, true);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                touchDownX = Float.NaN;

                if (moveListener != null) {
                    moveListener.onMoveEnd(this);
                }

                break;
            }

        }
        // Returning true, including for ACTION_DOWN, keeps the later MOVE and UP events of the
        // gesture coming to this view.
        return true;
    }

    public void setCurrentTime(long time) {
        // Updates that differ from currentTime by less than 10000 units are ignored and cause no
        // redraw; the value is not clamped to durationUs here.
        if (Math.abs(time - currentTime) < 10000L) {
            return;
        }

        currentTime = time;
        invalidate();
    }

    public void setDuration(long duration) {
        long thumbnailDurationUs = this.thumbnailDurationUs;
        // thumbnailDurationUs stays 0 until setThumbnailProperty runs, so that call must come
        // first.
        if (thumbnailDurationUs <= 0) {
            throw new IllegalStateException("setThumbnailProperty must called before this method");
        }
        if (duration <= 0) {
            throw new IllegalArgumentException("duration must be positive. durationUs=" + duration);
        }
        durationUs = duration;
        int count = duration <= 0 ? 0 : (int) (duration / thumbnailDurationUs);
        String message = "durationUs=" + duration + ", thumbnailDurationUs=" + this.thumbnailDurationUs
                + ", item count=" + count;

        // Padding uses the current width, so before layout both paddings start from 0. Example:
        // width 1000, a remainder of 5000000 after dividing the duration by the tile length, and
        // scale 0.00001 give start 500 and end 550.
        final int centerX = getWidth() >> 1;
        final int paddingEnd = Math.round((durationUs % this.thumbnailDurationUs) * Math
                .abs(pixelsPerUs)) + centerX;
        setPaddingRelative(centerX, 0, paddingEnd, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
    }

    public void setOnThumbnailMoveListener(OnThumbnailMoveListener listener) {
        moveListener = listener;
    }

    public ThumbnailTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderColor = context.getResources().getColor(R.color.cloudSelectedColor);
        final float strokeWidth = context.getResources().getDimension(R.dimen.timeline_stroke_width);
        decodeOptions = new BitmapFactory.Options();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);

        // enabled by default
        enabled = true;

        initCache();
    }

    private void putCachedBitmap(String key, Bitmap value) {
        // Inserts only when the key is absent, so a bitmap already cached for a path is kept; the
        // lookup also marks that entry most recently used.
        if (getCachedBitmap(key) == null) {
            bitmapCache.put(key, value);
        }
    }

    private Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    private String shiftPathIndex(String path, int offset) {
        // Treats the digits after the last '#' as an index; a path without '#' comes back
        // unchanged, and a non-numeric suffix makes Integer.parseInt throw NumberFormatException.
        final int digitOffset = path.lastIndexOf('#');
        if (digitOffset == -1) {
            return path;
        }

        final String prefix = path.substring(0, digitOffset + 1);
        final int index = Integer.parseInt(path.substring(digitOffset + 1));
        // The shifted index is clamped to 0..maxIndex, where maxIndex is durationUs passed twice
        // through FormatUtils.millisToSeconds.
        final int maxIndex = (int) FormatUtils
                .millisToSeconds(FormatUtils.millisToSeconds(durationUs));
        final int newIndex = GeometryUtils.clamp(index + offset, 0, maxIndex);
        return prefix + String.valueOf(newIndex);
    }

    private String resolveExistingPath(String path) {
        final File file = new File(path);
        if (file.exists()) {
            return path;
        }

        final int maxIndex =
                (int) FormatUtils.millisToSeconds(FormatUtils.millisToSeconds(durationUs));

        // search neighbouring indices alternately before and after the requested one
        for (int i = 1; i < maxIndex; i++) {
            // For i = 1, 2, 3, 4 the offset is -1, +1, -2, +2, so the nearest indices are tried
            // first, the earlier one before the later; if none exists the original path is
            // returned.
            int offset = i % 2 == 0 ? i / 2 : -(i + 1) / 2;
            final String resolvedPath = shiftPathIndex(path, offset);
            if (new File(resolvedPath).exists()) {
                return resolvedPath;
            }
        }

        return path;
    }


    /**
     * @param width             缩略图的宽度
     * @param height            缩略图的高度
     * @param thumbnailDuration 单张缩略图的时间跨度
     */
    public void setThumbnailProperty(int width, int height, long thumbnailDuration) {
        if (thumbnailDuration <= 0) {
            throw new IllegalArgumentException("time interval must be positive. thumbnailDurationUs=" + thumbnailDuration);
        }

        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive.");
        }

        this.thumbnailDurationUs = thumbnailDuration;

        // The scale is tile width over tile time: 100 px per 10000000 units gives 0.00001, negated
        // for a right-to-left layout.
        final float newPixelsPerUs = (float) width / thumbnailDuration;
        if (this.getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
            this.pixelsPerUs = newPixelsPerUs;
        } else {
            this.pixelsPerUs = -newPixelsPerUs;
        }

        final BitmapFactory.Options options = decodeOptions;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // outWidth and outHeight store the requested tile size here; drawThumbnails uses it as the
        // decode target and as the drawn tile height.
        options.outWidth = width;
        options.outHeight = height;
    }

    private static void copyOptions(BitmapFactory.Options dst, BitmapFactory.Options src) {
        // decodeFile writes the decoded size back into the options it gets, so each decode works
        // on a fresh copy and decodeOptions keeps the requested size; decodes use RGB_565
        // regardless of the ARGB_8888 set in setThumbnailProperty.
        dst.inPreferredConfig = Bitmap.Config.RGB_565;
        dst.outWidth = src.outWidth;
        dst.outHeight = src.outHeight;
    }

    /**
     * @return true if all thumbnails drawn, or false to draw in next frame.
     */
    private boolean drawThumbnails(Canvas canvas) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        final float startX;
        final float endX;
        // In a right-to-left layout the right edge holds the earliest visible time, so the start
        // and end edges swap.
        if (rtl) {
            endX = 0.0f;
            startX = getWidth() - 1;
        } else {
            endX = getWidth() - 1;
            startX = 0.0f;
        }

        final long startTime = xToTime(startX);
        final long endTime = xToTime(endX);

        final long duration = this.thumbnailDurationUs;

        // Start rounds down and end rounds up to tile boundaries so partly visible tiles at both
        // edges are drawn: with 10000000 per tile, 23000000..47000000 becomes 20000000..50000000,
        // and both ends are then clamped to 0..durationUs.
        final long roundedStartTime = (startTime / duration) * duration;
        final long roundedEndTime = ((endTime + duration - 1) / duration) * duration;

        // Tile width in pixels, always positive; the layout direction is handled when destRect is
        // placed.
        final int w = Math.round(Math.abs(pixelsPerUs) * thumbnailDurationUs);

        final long t0 = GeometryUtils.clamp(roundedStartTime, 0, durationUs);
        final long tn = GeometryUtils.clamp(roundedEndTime, 0, durationUs);

        BitmapFactory.Options options = new BitmapFactory.Options();

        for (long t = t0; t <= tn; t += thumbnailDurationUs) {
            // findClipAt maps the timeline time to a source file and a time inside it, and the
            // thumbnail path is built from that pair.
            final Pair<String, Long> pair = ClipUtils.findClipAt(t);
            final String videoPath = pair.first;
            final long srcTime = pair.second;

            final float dstLeft = timeToX(t);

            final String thumbnailPath =
                    resolveExistingPath(ThumbnailGenerator.getThumbnailPath(videoPath, srcTime));
            Bitmap bitmap = getCachedBitmap(thumbnailPath);

            // A cached bitmap that has been recycled is treated as missing and loaded again.
            if (bitmap == null || bitmap.isRecycled()) {
                // first, try to load the thumbnail file
                final File file = new File(thumbnailPath);
                if (file.exists()) {
                    copyOptions(options, decodeOptions);
                    bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                }

                if (bitmap == null) {
                    // A missing thumbnail for a non-negative source time ends drawing for this
                    // frame, leaving the remaining tiles for the retry; only a negative source
                    // time falls through to decoding the source file itself as an image.
                    if (srcTime >= 0) {
                        return false;
                    }

                    // decode directly from the source file and save it as the thumbnail
                    final Bitmap.Config config = Bitmap.Config.RGB_565;
                    bitmap = BitmapUtils.decodeSampledFile(videoPath, config, decodeOptions.outWidth, decodeOptions.outHeight);

                    if (bitmap == null) {
                        return false;
                    }

                    int orientation = BitmapUtils.readExifRotation(videoPath);
                    if (orientation != 0) {
                        bitmap = BitmapUtils.rotateBitmap(bitmap, orientation);
                    }

                    final Bitmap bitmapToSave = bitmap;
                    // The rotated bitmap is written as PNG on a background thread so the draw does
                    // not wait for disk I/O, and it is cached right away.
                    new Thread() {
                        @Override
                        public void run() {
                            boolean saved = BitmapUtils.saveBitmap(bitmapToSave, file, Bitmap.CompressFormat.PNG, 100);
                            String message = "saveBitmap path=" + file.getPath() + ", result=" + saved;
                        }
                    }.start();
                }
                putCachedBitmap(thumbnailPath, bitmap);
            }

            // srcRect holds a centred square crop of the bitmap and is passed as drawBitmap's
            // source; destRect is the on-screen target. For example, a 160x90 bitmap gives a 90x90
            // crop at x 35, y 0.
            final float srcX = bitmap.getWidth() / 2.0f;
            final float srcY = bitmap.getHeight() / 2.0f;
            final int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            final float cropRadius = cropSize / 2.0f;

            srcRect.top = Math.round(srcY - cropRadius);
            srcRect.bottom = srcRect.top + cropSize;

            destRect.top = 0;
            // Every tile is drawn at the requested height, starting at the top of the view.
            destRect.bottom = decodeOptions.outHeight;

            srcRect.left = Math.round(srcX - cropRadius);
            srcRect.right = srcRect.left + cropSize;

            final int rounded = Math.round(dstLeft);

            // In a right-to-left layout dstLeft is the tile's right edge, so the tile extends w
            // pixels to the left of it.
            if (rtl) {
                destRect.left = rounded - w;
                destRect.right = rounded;
            } else {
                destRect.left = rounded;
                destRect.right = rounded + w;
            }

            // if it is the last node of timeline
            if (t + thumbnailDurationUs > tn) {
                // The last tile is cut at tn, the clamped end. The scale is signed, so the
                // left-to-right tile keeps its left edge and the right-to-left tile keeps its
                // right edge. Example: w 100, cropSize 90, scale 0.00001 and tn - t = 5000000 give
                // a 50 px tile and a 45 px crop; when t equals tn the tile has zero width.
                final int reduceW = Math.round((tn - t) * this.pixelsPerUs);
                final int cropReduceW = Math.round(reduceW * (float) cropSize / w);
                if (rtl) {
                    srcRect.left = srcRect.right + cropReduceW;
                    destRect.left = destRect.right + reduceW;
                } else {
                    srcRect.right = srcRect.left + cropReduceW;
                    destRect.right = destRect.left + reduceW;
                }
            }

            // A bitmap recycled after it was loaded is skipped instead of drawn.
            if (!bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, srcRect, destRect, paint);
            }
        }

        return true;
    }

    /**
     * The centre of the view shows currentTime: width 1000, currentTime 20000000, time 25000000
     * and scale 0.00001 give x 550; xToTime is the inverse, rounded to whole units.
     */
    protected float timeToX(long time) {
        final int right = getWidth();
        final float currentX = right / 2.0f;
        return currentX + (time - currentTime) * pixelsPerUs;
    }

    protected long xToTime(float x) {
        final float centerX = (float) getWidth() / 2;
        final float delta = x - centerX;
        return Math.round(delta / pixelsPerUs) + currentTime;
    }

}
