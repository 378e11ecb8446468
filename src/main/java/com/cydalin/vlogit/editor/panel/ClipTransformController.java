package com.cydalin.vlogit.editor.panel;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.nle.ITextClip;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.GeometryUtils;
import com.cydalin.vlogit.view.HighlightView;

import java.util.ArrayList;

/**
 * A <code>ClipTransformController</code> links a {@link HighlightView} to the
 * {@link com.cydalin.vlogit.nle.NLEClip}s shown in the player: it selects a clip in the
 * view by hit-testing, and applies the view's position (<code>NLEClip.setX</code> and
 * <code>NLEClip.setY</code>), rotation (<code>NLEClip.setAngle</code>) and size
 * (<code>NLEClip.setScale</code>) to the selected clip.
 *
 * It also makes sure a selected clip does not leave the view entirely, so that users can
 * still grab it.
 *
 * Public methods:
 * {@link #setClips(ArrayList)} supplies the clips to hit-test.
 * {@link #setAutoSelect(boolean)} controls whether touching the view selects a clip.
 * {@link #setViewSize(int, int)} must be called if the view changes size, as the size is
 * used for hit-testing as well as for mapping clip positions.
 * {@link #setSelectedClip(NLEClip)} selects a clip from outside.
 * {@link #getSelectedClip()} returns the current selection.
 * {@link #indexOfSelected()} returns the index of the current selection in the clip set.
 * {@link #findClipAt(float, float)} returns the clip hit at a view position, if any.
 */
public class ClipTransformController implements HighlightView.TransformListener {

    private static final String logTag = "b";

    /** Playback controller */
    private PlaybackController playback;
    /** Highlight view */
    private HighlightView highlightView;
    /** Whether to select a clip in response to click events */
    private boolean autoSelect = true;

    /** Clips for hit-testing */
    private ArrayList<NLEClip> clips;
    /** Current selection */
    private NLEClip selectedClip;
    /** Ratio of view width to render width */
    private float renderScale;

    /** VideoTextureView width */
    private int viewWidth;
    /** VideoTextureView height */
    private int viewHeight;

    /** Margin in pixels that at least one corner of the selected clip must keep from the view edges */
    private final float handleRadius;
    /** Temporaries for keeping <code>NLEClip</code>s in view */
    private final RectF mappedRect = new RectF();
    /** Temporaries for keeping <code>NLEClip</code>s in view */
    private final PointF[] corners = new PointF[4];

    /**
     * Creates a new <code>ClipTransformController</code>.
     * @param playback The playback controller which controls the highlighted view.
     * @param highlightView The highlighted view to control.
     * @param width The <code>VideoTextureView</code>'s width.
     * @param height The <code>VideoTextureView</code>'s height.
     */
    public ClipTransformController(PlaybackController playback, HighlightView highlightView,
                                         int width, int height) {
        // getCorners writes into these points, so they must exist before the first call. They are
        // reused on every touch.
        for (int i=0; i < corners.length; ++i) {
            corners[i] = new PointF();
        }
        this.playback = playback; this.highlightView = highlightView;
        // Validates the size and sets renderScale before any hit test or transform uses them.
        setViewSize(width, height);

        highlightView.setOnTransformListener(this);

        // This must be represented in pixels.
        DisplayMetrics metrics = highlightView.getContext().getResources().getDisplayMetrics();
        // 32 dp converted to pixels. At density 2.0 this gives 64 px.
        handleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metrics);
    }

    /**
     * Set the size of the video texture view.
     * @param width The width of the video texture view.
     * @param height The height of the video texture view.
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    public void setViewSize(int width, int height) {
        // onMove, keepClipInView and onScale divide by these values, so a zero size would produce
        // infinite or NaN clip positions.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size must be positive. width=" + width + ", height=" + height);
        }
        viewWidth = width; viewHeight = height;
        // renderScale is view width over render width. For example, a 540 px view over a 1080
        // render width gives 0.5. Clip scales are kept in render units and clip positions as
        // fractions of the view size.
        renderScale = (float) width / NLEConfig.getRenderWidth();


        String message = "width=" + width + ", height=" + height + ", " +
                         "renderWidth=" + NLEConfig.getRenderWidth() + ", renderScale=" + renderScale;
    }

    /**
     * Get the index of selected clip in the <code>ArrayList</code> set on the
     * controller. If there is no selected clip or the clip was not set with
     * {@link #setClips(ArrayList)}, -1 is returned.
     */
    public int indexOfSelected() { return clips.indexOf(selectedClip); }

    /**
     * Gets the currently selected clip, or null if there is none
     */
    public NLEClip getSelectedClip() { return selectedClip; }

    /**
     * Find the clip at the specified coordinates.
     * @param x The x-coordinate in view coordinates.
     * @param y The y-coordinate in view coordinates.
     * @return The clip at coordinates (x, y), or null if there is no such clip. Without
     * auto-selection only the current selection can be returned.
     */
    public NLEClip findClipAt(float x, float y) {
        // Only clips near the current playback time can be hit.
        long time = playback.getVideoTime();
        ArrayList<NLEClip> hitted = hitTestClips(clips, viewWidth, viewHeight, time, x, y);

        // Without auto-select, the current selection is returned only if it lies under the point.
        NLEClip clip = null;
        if (autoSelect) {
            // The clip with the highest level wins. On equal levels the earlier clip in the list
            // is kept.
            for (NLEClip element : hitted) {
                if (clip == null || clip.getLevel() < element.getLevel()) {
                    clip = element;
                }
            }
        }
        else if (selectedClip != null && hitted.contains(selectedClip)) {
            clip = selectedClip;
        }
        return clip;
    }

    /**
     * Implemented for {@link HighlightView.TransformListener}. Updates the selected
     * clip's scale and angle.
     */
    @Override
    public void onScale(float scale, float radians) {
        if (selectedClip == null) {
            return;
        }

        // This is the inverse of setSelectedClip, which gives the view scale * renderScale. For
        // example, a view scale of 1.0 with renderScale 0.5 stores a clip scale of 2.0.
        selectedClip.setScale(scale / renderScale);
        // The angle is stored as whole degrees. For example, 0.5 rad is 28.65 degrees, which is
        // stored as 29.
        selectedClip.setAngle((int) Math.round(Math.toDegrees(radians)));

        playback.requestUpdate();
    }

    /**
     * Implemented for {@link HighlightView.TransformListener}. Moves the selected
     * clip to the highlight view's new center while the highlight is visible.
     */
    @Override
    public void onMove(float x, float y) {
        // Moves are ignored while the highlight is hidden.
        if (selectedClip != null && highlightView.isHighlightVisible()) {
            // Positions are stored as fractions of the view. For example, x = 270 in a 540 px view
            // gives 0.5.
            selectedClip.setX(x / viewWidth);
            selectedClip.setY(y / viewHeight);
            playback.requestUpdate();
        }
    }

    /**
     * Moves the clip back into view if none of the corners of its HighlightView
     * lies within the view shrunk by {@link #handleRadius}, so that the user can
     * still grab it.
     */
    private void keepClipInView(NLEClip clip) {
        highlightView.getCorners(corners);
        boolean inView = false;
        for (PointF corner: corners) {
            // One corner inside the view, shrunk by handleRadius on every side, is enough to leave
            // the clip where it is.
            if ((handleRadius <= corner.x && corner.x <= viewWidth - handleRadius) &&
                    (handleRadius <= corner.y && corner.y <= viewHeight - handleRadius)) {
                inView = true;
                break;
            }
        }
        if (inView) {
            return;
        }

        // The axis-aligned bounds of the rotated corners decide how far to shift.
        GeometryUtils.computeBounds(corners, mappedRect);
        float deltaX = 0, deltaY = 0;
        // Each axis shifts just enough for the nearest bounding edge to reach handleRadius. For
        // example, right = -10 with handleRadius 64 gives deltaX = 74. If the box still spans the
        // inner area on an axis, that axis is not shifted.
        if (mappedRect.right < handleRadius) {
            deltaX = handleRadius - mappedRect.right;
        }
        else if (mappedRect.left > viewWidth - handleRadius) {
            deltaX = viewWidth - handleRadius - mappedRect.left;
        }

        if (mappedRect.bottom < handleRadius) {
            deltaY = handleRadius - mappedRect.bottom;
        }
        else if (mappedRect.top > viewHeight - handleRadius){
            deltaY = viewHeight - handleRadius - mappedRect.top;
        }

        // Pixel shifts become fractions of the view size, the units of NLEClip.setX and
        // NLEClip.setY.
        float newCenterX = clip.getX() + deltaX / viewWidth;
        float newCenterY = clip.getY() + deltaY / viewHeight;
        clip.setX(newCenterX);
        clip.setY(newCenterY);
        // The highlight follows the clip so that both show the same center.
        highlightView.setCenter(newCenterX * viewWidth, newCenterY * viewHeight);

        // A redraw is requested only while playback is not running.
        if (!playback.isRunning()) {
            playback.requestUpdate();
        }
    }

    /**
     * Sets clips for hit testing and selection. {@link #clips} is set from
     * the passed-in value without any copying.
     *
     * @param clips The <code>ArrayList</code> to set the controller to.
     */
    public void setClips(ArrayList<NLEClip> clips) {
        // The list is shared with the caller, so removals in onDeleteClick show up in the caller's
        // list.
        this.clips = clips;
    }

    /**
     * Implemented for {@link HighlightView.TransformListener}. Removes the
     * current selection, if there is one, from the clip set, makes it invisible
     * and hides the highlighted view.
     */
    @Override
    public void onDeleteClick() {
        if (selectedClip == null) {
            return;
        }

        // The clip leaves the hit-test list and is hidden. selectedClip keeps its value.
        clips.remove(selectedClip);
        selectedClip.setVisible(false);

        highlightView.setHighlightVisible(false);
        playback.requestUpdate();
    }

    /**
     * Implemented for {@link HighlightView.TransformListener}. Selects the
     * top-level clip under the finger, if {@link #autoSelect} is enabled, and
     * shows the highlight for a visible selection.
     */
    @Override
    public void onTouchUp(float viewX, float viewY, boolean moved) {
        if (moved) {
            // Refit the highlight to a text clip, whose size may have changed.
            if (selectedClip instanceof ITextClip) {
                // Re-selecting refits the size, center, scale and angle.
                setSelectedClip(selectedClip);
            }

            if (selectedClip != null) {
                keepClipInView(selectedClip);
            }

            return;
        }

        NLEClip clip = null;
        if (autoSelect) {
            clip = findClipAt(viewX, viewY);
        }

        if (clip != null) {
            if (highlightView.isHighlightVisible() && selectedClip != clip) {
                setSelectedClip(clip);
                // The highlight is hidden here, and the check below shows it again when the new
                // selection is visible.
                highlightView.setHighlightVisible(false);
            }
            else {
                setSelectedClip(clip);
            }
        }

        // When a touch hits nothing, the previous selection stays and its highlight may still be
        // shown.
        if (selectedClip != null && selectedClip.isVisible() && !highlightView.isHighlightVisible()) {
            highlightView.setHighlightVisible(true);
        }
    }

    /**
     * Implemented for {@link HighlightView.TransformListener}. Does nothing.
     */
    @Override
    public void onTouchDown(float x, float y) {
    }

    /** Controls whether {@link #findClipAt(float, float)} picks a clip on click */
    public void setAutoSelect(boolean value) { autoSelect = value; }

    /**
     * Returns an <code>ArrayList</code>, possibly empty, of <code>NLEClip</code>s in the caller-
     * provided <code>ArrayList</code> at the specified view coordinates, taking transformations and
     * rendering details into account.
     *
     * @param clips An array to hit-test.
     *
     * @param viewWidth The width of the video's view.
     *
     * @param viewHeight The height of the video's view.
     *
     * @param videoTime The current video time.
     *
     * @param centerX The X coordinate of the point being tested for hits, in view coordinates.
     *
     * @param centerY The Y coordinate of the point being tested for hits, in view coordinates.
     *
     * @return An <code>ArrayList</code>, possibly empty, of <code>NLEClip</code>s hit by the point.
     */
    private ArrayList<NLEClip> hitTestClips(ArrayList<NLEClip> clips, int viewWidth, int viewHeight, long videoTime,
                                                                    float centerX, float centerY) {
        ArrayList<NLEClip> hitted = new ArrayList<NLEClip>();

        float x, y, angle, cosTheta, sinTheta, u, v;

        for (NLEClip curClip : clips) {
            // Clips that are not near the current time cannot be hit.
            if (!ClipUtils.isClipNearTime(videoTime, curClip)) {
                continue;
            }

            x = curClip.getX() * viewWidth;
            y = curClip.getY() * viewHeight;
            angle = (float) Math.toRadians(curClip.getAngle());

            float pixelX = centerX - x, pixelY = centerY - y;
            float kx, ky;
            int clipType = curClip.getType();
            // For these clip types only renderScale is undone, not the clip's own scale.
            if (clipType == NLEType.CLIP_TYPE_ELEMENT_EMOJI || (clipType == NLEType.CLIP_TYPE_CAPTION &&
                    TextUtils.isEmpty(((NLECaptionClip) curClip).getStyle()))) {
                // The clip's scale is not applied for these clips
                kx = renderScale;
                ky = renderScale;
            }
            else {
                kx = curClip.getScale() * renderScale;
                ky = curClip.getScale() * renderScale;
            }

            // Rotating the offset by the negative angle and dividing by the scale undoes the
            // clip's transform. The abs values let one half-extent test cover all four quadrants.
            cosTheta = (float) Math.cos(-angle);
            sinTheta = (float) Math.sin(-angle);
            // Undo the scale and rotation to get the point in the clip's own frame.
            u = Math.abs(pixelX / kx * cosTheta - pixelY / ky * sinTheta);
            v = Math.abs(pixelX / kx * sinTheta + pixelY / ky * cosTheta);
            // The edges count as hits. Clip width and height are in unscaled clip units, so u and
            // v are compared against half of each.
            if (u <= curClip.getWidth() / 2.0F && v <= curClip.getHeight() / 2.0F) {
                hitted.add(curClip);
            }
        }

        return hitted;
    }

    /**
     * Selects the clip passed in and fits the <code>HighlightView</code> to it. Passing null
     * hides the highlight. A clip with a non-positive size is not selected.
     */
    public void setSelectedClip(final NLEClip clip) {
        int clipWidth;
        int clipHeight;
        int clipType;
        float scaleMinimum;
        float scaleMaximum;
        if (clip != null) {
            clipType = clip.getType();
            scaleMinimum = 50;

            clipWidth = clip.getWidth();
            clipHeight = clip.getHeight();
            // A clip with a non-positive size is rejected before anything divides by it. The
            // previous selection stays unchanged.
            if (clipWidth <= 0 || clipHeight <= 0) {
                Log.e(logTag, "clip size is abnormal. width=" + clipWidth + ", height=" + clipHeight);
                return;     // Log errors about clip size, but never crash
            }

            {
                // The default maximum is twice the view width. For example, 1080 gives 2160.
                scaleMaximum = viewWidth * 2;

                if (clipType == NLEType.CLIP_TYPE_ELEMENT_EMOJI || clipType == NLEType.CLIP_TYPE_CAPTION) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager manager = (WindowManager) highlightView.getContext().getSystemService(
                            Context.WINDOW_SERVICE);
                    Display display = manager.getDefaultDisplay();
                    display.getMetrics(metrics);

                    float multiplier, base;
                    if (clipType == NLEType.CLIP_TYPE_ELEMENT_EMOJI) {
                        multiplier = 75;
                        // For this type the maximum is 75 * density^1.1. For example, density 2
                        // gives about 2.14 * 75, roughly 160.8.
                        base = (float) Math.pow(metrics.density, 1.1);
                    }
                    else {
                        scaleMinimum = 5;
                        // For this type the maximum is 1.5 times the longer screen side, with a
                        // minimum of 5. For example, 1920 gives 2880.
                        base = Math.max(metrics.widthPixels, metrics.heightPixels);
                        multiplier = 1.5f;
                    }
                    scaleMaximum = base * multiplier;
                }

                // This keeps the range from being inverted when the computed maximum falls below
                // the minimum.
                scaleMaximum = Math.max(scaleMaximum, scaleMinimum);
                highlightView.setScaleRange(scaleMinimum, scaleMaximum);
                String message = "setScaleInterval minimum=" + scaleMinimum + ", maximum=" + scaleMaximum;
            }

            // Check if we have to set import correction angle.
            if (clipType == NLEType.CLIP_TYPE_PIP_VIDEO || clipType == NLEType.CLIP_TYPE_PIP_IMAGE) {
                // Only these clip types get the media rotation as the import angle.
                int mediaRotation = ClipUtils.getMediaRotation(clip.getPath(), clipType);
                highlightView.setImportAngle(mediaRotation);
            }

            float scale = clip.getScale();
            if ((clipType == NLEType.CLIP_TYPE_CAPTION && clip.getMaxDuration() < 0) ||
                    clipType == NLEType.CLIP_TYPE_ELEMENT_EMOJI) {
                // The clip size already includes the scale here, so take it out.
                highlightView.setSize(clipWidth / scale, clipHeight / scale);
            }
            else {
                highlightView.setSize(clipWidth, clipHeight);
            }

            highlightView.setCenter(clip.getX() * viewWidth, clip.getY() * viewHeight);
            // The view scale combines the clip scale with renderScale, which is the inverse of
            // onScale.
            highlightView.setScale(scale * renderScale);
            highlightView.setAngle((float) Math.toRadians(clip.getAngle()));
            // Pull the clip back if it has left the view.
            keepClipInView(clip);
            highlightView.invalidate();
        }
        else if (highlightView.isHighlightVisible()) {
            highlightView.setHighlightVisible(false);
        }

        // Assigned last. Passing null clears the selection, while the early return above keeps the
        // old one.
        selectedClip = clip;
    }
}
