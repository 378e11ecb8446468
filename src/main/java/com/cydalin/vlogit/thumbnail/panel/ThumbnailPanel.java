/*
 * Base class for the thumbnail editor panels: it inflates a panel layout, runs the subclass hooks
 * in a fixed order and brings clip tracks into line with the player. setup() calls findViews, then
 * loadState, then bindListeners, so views exist when state loads and state exists when listeners
 * go live. loadClips records snapshots that syncClips later restores, and removeHiddenClips drops
 * clips that are not visible; both do their work in a player state callback while the calling
 * thread waits on a shared lock. release() drops the activity reference, and the null check before
 * each final redraw covers a release during that wait.
 */
package com.cydalin.vlogit.thumbnail.panel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.data.TextClipSnapshot;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;

import java.util.ArrayList;

/**
 * Panel shown on each thumbnail edit activity.
 */
public abstract class ThumbnailPanel {
    protected ThumbnailActivity activity;

    private final Object lock = new Object();

    private View view;
    /**
     * Set while a sync helper waits for its player callback; shared by removeHiddenClips and
     * syncClips.
     */
    private boolean waiting = false;
    private ArrayList<TextClipSnapshot> snapshots;

    public ThumbnailPanel(ThumbnailActivity activity, int layout, ViewGroup root) {
        this.activity = activity;
        // attachToRoot is false, so root only supplies layout parameters and the caller must add
        // getView() to the hierarchy itself.
        view = LayoutInflater.from(activity).inflate(layout, root, false);
    }

    /**
     * {@link View#findViewById(int)}
     */
    public View findView(int id) {
        return view.findViewById(id);
    }

    /**
     * Retrieve the view used by this panel.
     */
    public View getView() {
        return view;
    }

    public void setup() {
        findViews();
        loadState();
        bindListeners();
    }


    /**
     * Removes every clip on the given track that is not visible, once the player reports a
     * paused-to-paused state change. The caller blocks on the lock until the listener signals or
     * the wait times out.
     */
    protected void removeHiddenClips(final int track) {
        waiting = true;
        activity.getMediaView().getMediaPlayer().prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean oldPaused, boolean newPaused) {
                // Work is done only on a paused-to-paused transition; other state changes are
                // ignored.
                if (oldPaused && newPaused) {
                    // Waits for the renderer's signal before changing the clip list.
                    RenderManager.getInstance().awaitSignal();
                    ArrayList<NLEClip> currentClips = NLEClipManager.getInstance().getClips(track);
                    for (NLEClip clip : currentClips) {
                        if (!clip.isVisible()) {
                            NLEClipManager.getInstance().removeClip(clip);
                        }
                    }
                    waiting = false;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });

        synchronized (lock) {
            // waiting is cleared after the first wait whether or not a notify came, so the caller
            // resumes on the listener's notify or after about 100 ms, whichever is first; in the
            // second case the clip work may finish later.
            while (waiting) {
                try {
                    lock.wait(100);
                    waiting = false;
                } catch (InterruptedException e) {
                    waiting = false;
                }
            }
        }

        if (activity != null) {
            activity.getMediaView().getMediaPlayer().requestUpdate();
        }
    }

    public abstract void onShow();

    public abstract void onHide();

    public void release() {
        activity = null;
    }

    protected abstract void loadState();

    protected abstract void bindListeners();

    protected abstract void findViews();

    /**
     * Snapshots each clip in list order so syncClips can match them back by index; it must run
     * before syncClips.
     */
    protected void loadClips(ArrayList<NLEClip> clips) {
        snapshots = new ArrayList<>();
        for (NLEClip clip : clips) {
            TextClipSnapshot snapshot = new TextClipSnapshot();
            snapshot.capture(clip);
            snapshots.add(snapshot);
        }
    }

    /**
     * Puts clips of the given track back to the loadClips() snapshot, matched by index. The first
     * snapshots.size() clips are made visible and restored; any later clips are removed. With 3
     * snapshots and 5 clips, clips 0 to 2 are restored and 3 and 4 are removed.
     */
    protected void syncClips(final int track) {
        waiting = true;
        activity.getMediaView().getMediaPlayer().prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean oldPaused, boolean newPaused) {
                if (oldPaused && newPaused) {
                    RenderManager.getInstance().awaitSignal();
                    ArrayList<NLEClip> newClips = NLEClipManager.getInstance().getClips(track);
                    // An empty snapshot list removes every clip on the track.
                    for (int i = 0; i < newClips.size(); i++) {
                        if (i < snapshots.size()) {
                            newClips.get(i).setVisible(true);
                            snapshots.get(i).apply(newClips.get(i));
                        } else {
                            NLEClipManager.getInstance().removeClip(newClips.get(i));
                        }
                    }
                    waiting = false;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });

        synchronized (lock) {
            // Same single bounded wait as in removeHiddenClips: at most about 100 ms before
            // returning.
            while (waiting) {
                try {
                    lock.wait(100);
                    waiting = false;
                } catch (InterruptedException e) {
                    waiting = false;
                }
            }
        }

        if (activity != null) {
            activity.getMediaView().getMediaPlayer().requestUpdate();
        }
    }
}
