/*
 * Shows a vertically scrolling list of track rows over a horizontal timeline whose center marks
 * currentTime, and turns touches into timeline scrolling, clip taps and clip drags. A press posts
 * a LongPressRunnable that grabs the clip under the finger. Movement past a 5 dp slop cancels that
 * runnable and then does one of three things: scrolls time, hands vertical motion to ListView, or
 * moves the grabbed clip. Release or cancel ends the gesture and resets all touch state. velocity,
 * in pixels per millisecond and negative in right-to-left layout, converts between x positions and
 * time. Row TrackViews read currentTime, velocity and the grabbed clip from this view whenever
 * they redraw.
 */
package com.cydalin.vlogit.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.util.ClipUtils;

import java.util.ArrayList;

public class TrackListView extends ListView {
  /**
   * Receives a tap on a clip from performClick and the clip picked up by a long press from
   * performLongClick.
   */
  public interface OnClipClickListener {
    void onClipClicked(NLEClip clip);
    void onClipGrabbed(NLEClip clip);
  }

  /**
   * onMoveStart is sent once before the first onMove of a horizontal scroll, and onMove carries
   * the clamped time on each step. onMoveEnd comes on a release past the slop, or on a cancel
   * after movement.
   */
  public interface OnTimelineMoveListener {
    void onMove(TrackListView trackListView, long time, boolean dragging);
    void onMoveEnd(TrackListView trackListView);
    void onMoveStart(TrackListView trackListView);
  }

  /**
   * Where the current gesture started; used for slop, drag direction and clip lookup, and reset to
   * NaN after every gesture.
   */
  private final PointF downPoint;
  /**
   * Latest finger position, NaN until the first move of a gesture, so the first ACTION_MOVE only
   * records a point and scrolls nothing.
   */
  private final PointF lastPoint;
  private ArrayList<NLEClip> clips;
  private long currentTime;
  private long duration;
  /**
   * Clip being dragged after a long press, or null; set from the posted LongPressRunnable and read
   * by TrackView while drawing.
   */
  private volatile NLEClip grabbedClip;
  /**
   * -1 while the direction is undecided, 0 for horizontal timeline scrolling, 1 for vertical list
   * scrolling; it stays fixed for the rest of the gesture once decided.
   */
  private int dragMode = -1;
  /**
   * Level and position of the grabbed clip before the drag, restored on cancel or when the drop
   * overlaps another clip.
   */
  private int grabbedLevel;
  private long grabbedPosition;
  private LongPressRunnable longPressRunnable;
  private OnClipClickListener clipClickListener;
  private OnTimelineMoveListener timelineMoveListener;
  private float velocity;
  /**
   * Whether onMoveStart has already been sent for the current gesture.
   */
  private boolean moved;

  public TrackListView(Context context) {
    this(context, null);
  }

  public TrackListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TrackListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    downPoint = new PointF(Float.NaN, Float.NaN);
    lastPoint = new PointF(Float.NaN, Float.NaN);
    initView(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public TrackListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    downPoint = new PointF(Float.NaN, Float.NaN);
    lastPoint = new PointF(Float.NaN, Float.NaN);
    initView(context, attrs);
  }

  /**
   * Initial velocity is the default thumbnail width over its duration, e.g. 100 px per 1000 ms
   * gives 0.1.
   */
  private void initView(Context context, AttributeSet attrs) {
    Resources res = context.getResources();
    float width = res.getDimension(R.dimen.TimelineView_thumbnailWidthDefault);
    long duration = res.getInteger(R.integer.TimelineView_thumbnailDurationDefault);
    setScaleFromDuration(width, duration);
    clips = new ArrayList<>();
  }

  private void setScaleFromDuration(float width, long duration) {
    if ((width <= 0) || (duration <= 0)) {
      throw new IllegalArgumentException("distance or duration must be positive");
    }
    setVelocity((float) ((double) width / duration));
  }

  /**
   * True once the finger is at least 5 dp from the press point; squared distances are compared to
   * avoid a square root, and a NaN current point counts as not moved.
   */
  private boolean isBeyondSlop(PointF downPos, PointF currentPos) {
    if (Float.isNaN(currentPos.x)) {
      return false;
    }
    Resources res = getResources();
    float dx = currentPos.x - downPos.x;
    float dy = currentPos.y - downPos.y;
    float touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        5.0f, res.getDisplayMetrics());
    return (dx * dx + dy * dy >= touchSlop * touchSlop);
  }

  public long getCurrentTime() {
    return currentTime;
  }

  public NLEClip getGrabbedClip() {
    return grabbedClip;
  }

  public float getSpeed() {
    return Math.abs(velocity);
  }

  public float getVelocity() {
    return velocity;
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // Also redraws the track view inside each visible row, since clips are drawn there rather than
    // by the list.
    for (int i = 0, n = getChildCount(); i < n; ++i) {
      invalidateChildAt(i);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drops a pending long press so it cannot grab a clip after the view leaves the window.
    removeCallbacks(longPressRunnable);
  }

  @Override
  public void onRtlPropertiesChanged(int layoutDirection) {
    super.onRtlPropertiesChanged(layoutDirection);
    // Keeps the speed and only sets the sign for the new direction.
    boolean rtl = (layoutDirection == View.LAYOUT_DIRECTION_RTL);
    float speed = getSpeed();
    setVelocity(rtl ? -speed : speed);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    int action = e.getAction();
    float x = e.getX();
    float y = e.getY();

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        downPoint.x = x;
        downPoint.y = y;
        // Redraws the pressed row's track; the child index is list position minus first visible
        // position.
        int position = positionAtPoint(x, y);
        if (position != AdapterView.INVALID_POSITION) {
          invalidateChildAt(position - getFirstVisiblePosition());
        }
        // Schedules the grab; movement past the slop, release or cancel removes it first.
        longPressRunnable = new LongPressRunnable();
        postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
        break;
      case MotionEvent.ACTION_MOVE:
        // The previous x is kept before overwriting so the scroll step can be measured.
        float lastX = lastPoint.x;
        lastPoint.x = x;
        lastPoint.y = y;
        if (isBeyondSlop(downPoint, lastPoint)) {
          removeCallbacks(longPressRunnable);
          if (grabbedClip == null) {
            if (!Float.isNaN(lastX)) {
              // Fix the dragging direction when it's first started.
              if (dragMode == -1) {
                // Stays -1 on a diagonal move, so the direction is tested again on later moves.
                dragMode = getDragDirection(downPoint, lastPoint);
              } else if (dragMode == 0) {
                // Scroll the timeline to move the current time.
                float delta = lastX - lastPoint.x;
                // With velocity 0.1 px/ms, a 20 px leftward move gives delta 20 and adds 200 ms; a
                // negative velocity reverses this.
                long time = (long) (currentTime + (delta / velocity));
                time = clampTime(time);
                currentTime = time;
                if (timelineMoveListener != null) {
                  if (!moved) {
                    timelineMoveListener.onMoveStart(this);
                    moved = true;
                  }
                  timelineMoveListener.onMove(this, currentTime, true);
                }
                invalidate();
              } else if (dragMode == 1) {
                // Vertical drags go to ListView so the rows scroll.
                return super.onTouchEvent(e);
              }
            }
          } else {
            moveGrabbedClip();
            invalidate();
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        lastPoint.x = x;
        lastPoint.y = y;
        currentTime = clampTime(currentTime);
        removeCallbacks(longPressRunnable);
        // A release within the slop counts as a tap on the clip under the press point.
        if (!isBeyondSlop(downPoint, lastPoint)) {
          performClick();
        } else {
          if (timelineMoveListener != null) {
            timelineMoveListener.onMoveEnd(this);
          }
        }
        downPoint.x = Float.NaN;
        downPoint.y = Float.NaN;
        lastPoint.x = Float.NaN;
        lastPoint.y = Float.NaN;
        dragMode = -1;
        moved = false;
        if (grabbedClip != null) {
          // A dropped clip that overlaps another returns to where it was grabbed.
          resolveOverlap(grabbedClip);
          grabbedClip = null;
        }
        invalidate();
        break;
      case MotionEvent.ACTION_CANCEL:
        removeCallbacks(longPressRunnable);
        // Lets ListView end its own scroll if it had taken over.
        if (dragMode == 1) {
          super.onTouchEvent(e);
        }
        if (moved && (timelineMoveListener != null)) {
          timelineMoveListener.onMoveEnd(this);
        }
        currentTime = clampTime(currentTime);
        downPoint.x = Float.NaN;
        downPoint.y = Float.NaN;
        lastPoint.x = Float.NaN;
        lastPoint.y = Float.NaN;
        dragMode = -1;
        moved = false;
        if (grabbedClip != null) {
          // Cancel restores the grabbed clip to its original level and position.
          grabbedClip.setLevel(grabbedLevel);
          grabbedClip.setPosition(grabbedPosition);
          grabbedClip = null;
        }
        invalidate();
        break;
    }

    return true;
  }

  @Override
  public boolean performClick() {
    // Looks up the clip at the press point, not the release point, and reports it only when a
    // listener is set.
    NLEClip clip = findClipAt(downPoint);
    if ((clip != null) && (clipClickListener != null)) {
      clipClickListener.onClipClicked(clip);
      grabbedClip = null;
    }
    return true;
  }

  @Override
  public boolean performLongClick() {
    grabbedClip = findClipAt(downPoint);
    if (grabbedClip != null) {
      if (clipClickListener != null) {
        clipClickListener.onClipGrabbed(grabbedClip);
      }
      grabbedLevel = grabbedClip.getLevel();
      grabbedPosition = grabbedClip.getPosition();
      invalidateChildAt(grabbedClip.getLevel() - getFirstVisiblePosition());
    }
    return true;
  }

  public void setClips(ArrayList<NLEClip> clips) {
    this.clips = clips;
  }

  public void setCurrentTime(long time) {
    // Changes smaller than 10000 in either direction are dropped without redrawing.
    if (Math.abs(time - currentTime) < 10000) {
      return;
    }
    currentTime = time;
    invalidate();
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setOnClipClickListener(OnClipClickListener listener) {
    clipClickListener = listener;
  }

  public void setOnTimelineMoveListener(OnTimelineMoveListener listener) {
    timelineMoveListener = listener;
  }

  public void setSpeed(float pxPerMS) {
    // Stores a negative velocity in right-to-left layout, matching the sign rule in
    // onRtlPropertiesChanged.
    boolean rtl = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    setVelocity(rtl ? -pxPerMS : pxPerMS);
  }

  public void setVelocity(float velocity) {
    this.velocity = velocity;
    invalidate();
  }

  /**
   * Takes a child index, not an adapter position, and expects each row to hold a view with id
   * track.
   */
  public void invalidateChildAt(int i) {
    View v = getChildAt(i);
    if (v != null) {
      v.findViewById(R.id.track).invalidate();
    }
  }

  /**
   * Classifies the move from press to current point as 0 horizontal, 1 vertical or -1 undecided.
   * Under 1 px on one axis decides at once; otherwise one axis must be under a third of the other.
   * For example, dx 30 and dy 5 give 0, while dx 30 and dy 20 give -1.
   */
  private int getDragDirection(PointF startPoint, PointF endPoint) {
    float dx = endPoint.x - startPoint.x;
    float dy = endPoint.y - startPoint.y;

    dx = Math.abs(dx);
    dy = Math.abs(dy);

    if (dy < 1) {
      return 0;
    } else if (dx < 1) {
      return 1;
    }

    if (dy < dx / 3) {
      return 0;
    } else if (dx < dy / 3) {
      return 1;
    }

    return -1;
  }

  /**
   * The view's horizontal center shows currentTime, so width 1000, x 700 and velocity 0.1 give
   * currentTime + 2000.
   */
  public long timeAtX(float x) {
    float widthHalf = getWidth() / 2.0f;
    return Math.round((x - widthHalf) / velocity) + currentTime;
  }

  /**
   * Returns the first visible clip in list order whose level equals the row under the point and
   * whose span from position to position plus duration, both ends included, holds the time at x.
   * Returns null off any row or when no clip matches.
   */
  public NLEClip findClipAt(PointF point) {
    int level = positionAtPoint(point.x, point.y);
    if (level == AdapterView.INVALID_POSITION) {
      return null;
    }

    long time = timeAtX(point.x);
    for (NLEClip clip : clips) {
      if (!clip.isVisible()) {
        continue;
      }
      long startTime = clip.getPosition();
      long endTime = startTime + clip.getDuration();
      if (time < startTime || time > endTime) {
        continue;
      }

      if (clip.getLevel() != level) {
        continue;
      }

      return clip;
    }
    return null;
  }

  private int positionAtPoint(float x, float y) {
    return pointToPosition(Math.round(x), Math.round(y));
  }

  /**
   * Keeps times at or above 0, and at or below duration only when a positive duration was set.
   */
  private long clampTime(long time) {
    if (time < 0) {
      return 0;
    } else if ((duration > 0) && (time > duration)) {
      return duration;
    } else {
      return time;
    }
  }

  private void moveGrabbedClip() {
    // The clip follows the row under the finger and keeps its last level when the finger is over
    // no row.
    int position = positionAtPoint(lastPoint.x, lastPoint.y);
    if (position != AdapterView.INVALID_POSITION) {
      grabbedClip.setLevel(position);
    }

    // The offset is taken from the original position, not added per step: velocity 0.1 and a 50 px
    // drag put the clip 500 ms after where it was grabbed, clamped to the timeline.
    long time = (long)((lastPoint.x - downPoint.x) / velocity);
    time = clampTime(grabbedPosition + time);
    grabbedClip.setPosition(time);
  }

  private void resolveOverlap(NLEClip clip) {
    // Checks every other clip with ClipUtils.clipsOverlap and reverts to the saved level and
    // position at the first overlap found.
    for (NLEClip c : clips) {
      if (clip == c) {
        continue;
      }
      if (ClipUtils.clipsOverlap(clip, c)) {
        clip.setLevel(grabbedLevel);
        clip.setPosition(grabbedPosition);
        break;
      }
    }
  }

  /**
   * Posted on touch-down; it fires only if the finger stayed within the slop until the long-press
   * timeout.
   */
  private final class LongPressRunnable implements Runnable {
    @Override
    public void run() {
      performLongClick();
    }
  }
}
