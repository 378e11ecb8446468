/*
 * Base for editor panels that are inflated into a shared container on the main activity and finish
 * through a done or cancel button. The constructor inflates the layout and shows the container.
 * initialize then looks up the buttons and title, loads data and binds listeners, in that order.
 * Both release and confirm notify the OnFinishListener and drop any clip snapshots. Subclasses can
 * call backupClips before editing and restoreClips on cancel to put a track back as it was, and
 * dispose cuts the links to the activity, project and listener.
 */
package com.cydalin.vlogit.editor.panel;

import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.ClipSnapshot;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextClipSnapshot;
import com.cydalin.vlogit.media.AudioRecorder;
import com.cydalin.vlogit.nle.ITextClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class BasePanel implements View.OnClickListener {
    private static final String TAG = BasePanel.class.getSimpleName();
    /**
     * Static, so a change made through any subclass is seen by every panel.
     */
    protected static long maxDuration = 80000L;

    protected MainActivity activity;
    protected MediaClip project;
    protected RelativeLayout container;

    private View rootView;
    private TextView titleText;
    private ImageView cancelButton;
    private ImageView doneButton;
    private OnFinishListener listener;
    /**
     * Snapshots taken by backupClips. The list stays null until the first backup, and the
     * non-forced path of restoreClips needs it to be non-null.
     */
    private ArrayList<ClipSnapshot> clipBackups;

    public interface OnFinishListener {
        void onFinished(BasePanel panel);
    }

    public BasePanel(MainActivity activity, MediaClip project, RelativeLayout container, int resource) {
        this.activity = activity;
        this.project = project;
        this.container = container;

        // The parent is passed only so the inflated root gets matching layout params. attachToRoot
        // is false, and the view is added to container instead.
        RelativeLayout parent = (RelativeLayout) container.getParent();
        LayoutInflater inflater = LayoutInflater.from(activity);
        this.rootView = inflater.inflate(resource, parent, false);

        container.addView(rootView);
        container.setVisibility(View.VISIBLE);
    }

    public <T extends View> T findViewById(int resourceId) {
        // Searches only this panel's inflated layout, with an unchecked cast to whatever type the
        // caller expects.
        return (T) rootView.findViewById(resourceId);
    }

    public boolean hasContent() {
        return container.getChildCount() != 0;
    }

    protected void setTitle(String title) {
        titleText.setText(title);
    }

    protected void setTitle(int resourceId) {
        titleText.setText(resourceId);
    }

    public void onBackPressed() {
        release();
    }

    /**
     * findViews must run before bindListeners, which sets listeners on the buttons that
     * findViews looks up.
     */
    public void initialize() {
        findViews();

        loadData();
        bindListeners();
    }

    /**
     * Returns null after dispose.
     */
    protected PlaybackController getMediaPlayer() {
        if (activity == null) return null;
        return activity.getMediaPlayer();
    }

    public void release() {
        // Cancel path: the listener is told the panel finished, then the snapshots are discarded
        // without being applied.
        if (listener != null) {
            listener.onFinished(this);
        }
        if (clipBackups != null) {
            clipBackups.clear();
        }
    }

    protected void loadData() {
        activity.getMediaView().pausePlayback();
    }

    protected void bindListeners() {
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    protected void confirm() {
        if (activity != null) {
            int flags = activity.getApplicationInfo().flags;
            // 仅在可调试的构建中执行
            if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                AppUtils.forwardStep(-559034355);
            }
        }
        // Ends the same way as release, with the listener notified and the snapshots dropped, but
        // the edits are kept.
        if (listener != null) {
            listener.onFinished(this);
        }

        if (clipBackups != null) {
            clipBackups.clear();
        }
    }

    public void loadSelectedClip() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel releases without applying anything, and done confirms.
            case R.id.cancel:
                release();
                break;
            case R.id.done:
                confirm();
                break;
        }
    }

    protected void findViews() {
        // These lookups search the container that holds the inflated root, while findViewById
        // searches only the root.
        cancelButton = container.findViewById(R.id.cancel);
        doneButton = container.findViewById(R.id.done);
        titleText = container.findViewById(R.id.title);
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    public void onPositionChanged(long position, int seekDirection) {
    }

    public void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    /**
     * After this, getMediaPlayer and seekToClip do nothing, while loadData would throw on the null
     * activity.
     */
    public void dispose() {
        this.activity = null;
        this.project = null;
        this.listener = null;
    }

    protected void backupClips(ArrayList<NLEClip> clips) {
        // Snapshots are appended rather than replaced, so each call adds to any earlier backup
        // until release, confirm or a non-forced restore clears it.
        int size = clips.size();
        if (clipBackups == null) {
            clipBackups = new ArrayList<>(size);
        } else {
            clipBackups.ensureCapacity(size);
        }

        for (int i = 0; i < size; i++) {
            NLEClip clip = clips.get(i);
            ClipSnapshot snapshot;
            // Text clips get a TextClipSnapshot, and every other clip gets a plain ClipSnapshot.
            if (clip instanceof ITextClip) {
                snapshot = new TextClipSnapshot();
            } else {
                snapshot = new ClipSnapshot();
            }
            snapshot.capture(clip);
            clipBackups.add(snapshot);
        }
    }

    /**
     * 取消本面板，执行恢复操作
     *
     * @param isForce 是否强制恢复
     */
    protected void restoreClips(int trackIndex, boolean isForce) {
        NLEClipManager clipManager = NLEClipManager.getInstance();
        ArrayList<NLEClip> currentClips = clipManager.getClips(trackIndex);
        // Forced restore ignores the snapshots. It removes every hidden clip from the manager, and
        // from this list through the iterator, and leaves clipBackups as it is.
        if (isForce) {
            Iterator<NLEClip> iterator = currentClips.iterator();
            while (iterator.hasNext()) {
                NLEClip currentClip = iterator.next();
                if (!currentClip.isVisible()) {
                    clipManager.removeClip(currentClip);
                    iterator.remove();
                }
            }
        } else {
            // 执行片段恢复操作
            for (ClipSnapshot snapshot : clipBackups) {
                // Each snapshot is matched to a live clip by tag. Snapshots whose clip is gone are
                // skipped, and matched clips are reset and made visible again.
                NLEClip clip = clipManager.getClip(trackIndex, snapshot.getTag());
                if (clip != null) {
                    snapshot.apply(clip);
                    clip.setVisible(true);

                    String message = "onCancel() restore clip, path=" + clip.getPath() + ", position=" + clip.getPosition();
                }
            }

            // A clip whose tag appears in no snapshot is not part of the backup and is removed. If
            // its file lies in the sound directory, the file is deleted from disk first.
            for (NLEClip currentClip : currentClips) {
                boolean needRemove = true;
                for (ClipSnapshot snapshot : clipBackups) {
                    if (snapshot.getTag().equals(currentClip.getTag())) {
                        needRemove = false;
                    }
                }
                if (needRemove) {
                    String path = currentClip.getPath();
                    if (AudioRecorder.isInSoundDir(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    clipManager.removeClip(currentClip);
                }
            }
            // Snapshots are used up once restored, so a second restore needs a new backup.
            clipBackups.clear();
        }
    }

    protected void seekToClip(NLEClip clip, boolean showFrame) {
        if (activity == null) return;

        // Queued work is cleared and playback paused before the seek to the clip's position, and
        // an update is requested after it.
        activity.getMediaPlayer().clearQueues();
        activity.getMediaView().pausePlayback();
        activity.getMediaPlayer().seekTo(clip.getPosition(), showFrame);
        activity.getMediaPlayer().requestUpdate();
    }
}
