/*
 * Lays a HighlightView the size of the media view into the media view's parent and couples it to a
 * ClipTransformController that applies the overlay's gestures to the given NLE clips. start must
 * come first: it stores the listener and clips, creates the hidden overlay and builds a controller
 * subclass. Each override in that subclass runs the base behavior, then forwards the event to the
 * TransformListener. showHighlight then reveals the overlay. Calling start again while an overlay
 * exists throws, and release removes the overlay and drops the references.
 */
package com.cydalin.vlogit.editor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.vlogit.editor.panel.ClipTransformController;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.util.Size;
import com.cydalin.vlogit.view.HighlightView;

import java.util.ArrayList;

/**
 * <p>
 * HighLightController helps main activity manage HighLight view action
 *
 */

public class HighlightController {

    private Activity activity;

    private HighlightView highlight;

    private MediaView mediaView;

    private TransformListener listener;

    private ArrayList<NLEClip> clips;

    private ClipTransformController transformer;

    public HighlightController(Activity activity, MediaView mediaView) {
        this.activity = activity;
        this.mediaView = mediaView;
    }

    /**
     * Throws if no clips are set or an overlay already exists. The overlay takes the media view's
     * current width and height, so it needs that view laid out, else both are 0. The returned size
     * becomes the transformer's bounds.
     */
    private Size createHighlight() {
        if (clips == null) {
            throw new RuntimeException("clip list is null");
        }
        if (highlight != null) {
            throw new IllegalStateException("already instantiate a HighlightView");
        }
        View targetView = mediaView.getMediaView();
        int width = targetView.getWidth();
        int height = targetView.getHeight();
        highlight = new HighlightView(activity);
        ViewGroup mediaViewParent = (ViewGroup) targetView.getParent();
        mediaViewParent.addView(highlight, width, height);
        highlight.setBackground(null);
        highlight.setDashBorder(true);
        highlight.setGuidelineEnabled(true);
        // Starts hidden; showHighlight makes it visible.
        highlight.setHighlightVisible(false);
        return new Size(width, height);
    }

    public ClipTransformController getTransformer() {
        return transformer;
    }

    public boolean isHighlightVisible() {
        if (highlight != null) {
            return highlight.isHighlightVisible();
        }
        return false;
    }

    /**
     * Hides and removes the overlay and clears its transform listener before dropping it. The
     * transformer's clips and the TransformListener are cleared only when a transformer was
     * created.
     */
    public void release() {

        if (mediaView != null) {
            ViewGroup mediaViewParent = (ViewGroup) mediaView.getMediaView().getParent();
            if (highlight != null) {
                highlight.setVisibility(View.INVISIBLE);
                mediaViewParent.removeView(highlight);
                highlight.setOnTransformListener(null);
                highlight = null;
            }
            mediaView = null;
        }

        activity = null;
        clips = null;


        if (transformer != null) {
            transformer.setClips(null);
            listener = null;
        }
    }

    public void showHighlight() {
        // No effect before start, and nothing is changed when the overlay is already visible.
        if (highlight != null) {
            if (!highlight.isHighlightVisible()) {
                highlight.setHighlightVisible(true);
            }
        }
    }

    public void start(final TransformListener listener, ArrayList<NLEClip> clips) {
        this.listener = listener;
        this.clips = clips;
        Size highlightBound = createHighlight();
        // The overrides read the listener field, not the start parameter, so a listener cleared by
        // release stops receiving events.
        transformer = new ClipTransformController(mediaView.getMediaPlayer(), highlight, highlightBound.getWidth(), highlightBound.getHeight()) {
            @Override
            public void onMove(float dx, float dy) {
                super.onMove(dx, dy);
                if (HighlightController.this.listener != null) {
                    HighlightController.this.listener.onMove(dx, dy);
                }
            }

            @Override
            public void onScale(float scale, float radians) {
                super.onScale(scale, radians);
                if (HighlightController.this.listener != null) {
                    HighlightController.this.listener.onResize(scale, radians);
                }
            }

            @Override
            public void onTouchDown(float x, float y) {
                super.onTouchDown(x, y);
                if (HighlightController.this.listener != null) {
                    // Touch-down coordinates are forwarded as onRotate.
                    HighlightController.this.listener.onRotate(x, y);
                }
            }

            @Override
            public void onTouchUp(float x, float y, boolean moved) {
                super.onTouchUp(x, y, moved);
                if (HighlightController.this.listener != null) {
                    HighlightController.this.listener.onMoveEnd(x, y, moved);
                }
            }

            @Override
            public void onDeleteClick() {
                super.onDeleteClick();
                if (HighlightController.this.listener != null) {
                    // A delete click is reported as onTransformEnd.
                    HighlightController.this.listener.onTransformEnd();
                }
            }
        };
        transformer.setClips(clips);
        // The overlay's gestures are wired to the controller only after its clips are set.
        highlight.setOnTransformListener(transformer);

    }

    public HighlightView getHighlight() {
        return highlight;
    }

    /**
     * Scale events arrive as onResize, touch-down as onRotate, gesture end as onMoveEnd and delete
     * clicks as onTransformEnd.
     */
    public interface TransformListener {

        void onResize(float scale, float radians);

        void onMove(float translateX, float translateY);

        void onRotate(float x, float y);

        void onMoveEnd(float x, float y, boolean moved);

        void onTransformEnd();
    }
}
