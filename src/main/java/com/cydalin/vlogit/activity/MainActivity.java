/*
 * Runs the main editing screen: it opens an existing project or builds a new one from the shared
 * data list on a background thread, and the handler brings the result back as message 1 to build
 * the clip list and gallery. MediaView playback callbacks keep the gallery scrolled to the clip
 * under the play head. The same callbacks run export: the export button saves the project and
 * enters logo mode, and the finished file is renamed and handed to ShareActivity. Results from the
 * camera, album and other screens either add clips or feed the editor panel that is open. The
 * application's data list and the clip manager's track 0 hold the same clips and are kept in step.
 * The background loaders and the seek callback share the loadReady/loadLock pair.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydalin.fmglib.multimedia.exporter.MediaExporter;
import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderService;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.adapter.MainClipAdapter;
import com.cydalin.vlogit.analytics.ClipStatsReporter;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.analytics.sparrow.SparrowTracker;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.drag.ItemHolder;
import com.cydalin.vlogit.editor.ClipListPresenter;
import com.cydalin.vlogit.editor.GalleryPresenter;
import com.cydalin.vlogit.editor.MainMenuPresenter;
import com.cydalin.vlogit.editor.MediaImporter;
import com.cydalin.vlogit.editor.panel.AudioTrackFragment;
import com.cydalin.vlogit.editor.panel.BasePanel;
import com.cydalin.vlogit.editor.panel.PipPanel;
import com.cydalin.vlogit.editor.panel.StickerPanel;
import com.cydalin.vlogit.editor.panel.TitlePanel;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.nle.NLECallerImpl;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.ui.MediaController;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.util.ActivityStack;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.Size;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;
import com.cydalin.vlogit.view.dialog.ChoosePopup;
import com.cydalin.vlogit.view.dialog.LoadingDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as click listener, handler callback, clip-list listener and gallery selection listener at
 * once, so the presenters, the popups and the handler all route their events back into this one
 * activity.
 */
public class MainActivity extends BaseActivity implements
        View.OnClickListener,
        Handler.Callback,
        MainClipAdapter.ClipEditListener,
        GalleryPresenter.ItemSelectListener {

    private static final String logTag = MainActivity.class.getSimpleName();

    private ImageView homeButton;
    private ImageView exportButton;
    private View clipEditLayout;
    private RecyclerView effectRecycler;
    private RecyclerView clipRecycler;
    private RecyclerView contentRecycler;
    private RelativeLayout topBarLayout = null;
    private MediaView mediaView = null;
    /**
     * Launching intent, read once in initData. onActivityResult and onEditClick each have their
     * own local of the same name, so this field is not touched there.
     */
    private Intent intent;
    /**
     * Project directory. Project_Temp.mp4, Project.mp4, Project.png and .nomedia are created
     * inside it. It comes from the "projectPath" extra, or from a freshly created directory when
     * content is shared in.
     */
    private String projectPath;
    /**
     * Holds both the exit popup and the add-clip popup. Each listener dismisses through this
     * field, so it must still point at the popup that is showing when an item is picked.
     */
    private ChoosePopup dialog;
    /**
     * Shows the "loading" message from initData until initTimeline or message 2 cancels it.
     * saveAsDraft replaces it with a "saving" dialog.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created in initData with this activity as its callback. Background threads and delayed work
     * send numbered messages here so that handleMessage runs them on the thread that created the
     * handler.
     */
    private Handler handler;
    private MainMenuPresenter stageController;
    private GalleryPresenter contentAdapter;
    private ClipListPresenter clipListController;
    /**
     * Set by onAddClick from the add button that was pressed. addClipsToProject reads it to pick
     * the insert direction, and message 103 skips its seek when it is true.
     */
    private boolean insertAtHead = false;
    /**
     * Set when the camera or album is launched for a result. onStop then removes the video views
     * once and clears the flag.
     */
    private boolean pendingActivityResult;
    /**
     * Armed when the media controller is shown. The next playback start uses it to resync the
     * gallery and report progress state 2, then clears it.
     */
    private boolean seekPending;
    /**
     * Set by loadProject and createProject so that the first rendered seek after loading jumps to
     * time 0 instead of restoring the previous position. It is cleared when that seek is used.
     */
    private boolean resetToStart = false;

    /**
     * Becomes true once the background load or create thread has finished with the clip manager.
     * It is guarded by loadLock.
     */
    private boolean loadReady = false;
    /**
     * Monitor that onPlayerSeeked waits on and that the loader threads notify after setting
     * loadReady.
     */
    private Object loadLock = new Object();

    /**
     * Set when ClipEditActivity returns (request 8). The next resetPlaybackPosition then seeks to
     * a fixed early position, schedules message 105, and clears the flag.
     */
    private boolean editReturned = false;
    /**
     * Index into the application's data list of the clip the gallery is showing. seekToTime and
     * onItemSelected update it. getSelectedClip, setTimelineVisible and setTimelineMode read it.
     */
    private int selectedIndex = 0;
    /**
     * Set through setExporting. While it is true, the export button does nothing.
     */
    private boolean exportLocked;
    /**
     * True while the timeline-edit view is open. seekToTime does nothing while it is true, the
     * scroll listener hides and reshows the video, and onConfigurationChanged locks the screen to
     * portrait.
     */
    private boolean inTimelineEdit = false;
    /**
     * Written only by setAutoSave. When true, onDestroy empties the clip manager.
     */
    private boolean clearClipsOnDestroy = true;
    /**
     * Render mode passed to playClip. setTimelineVisible sets 2 for user-driven timeline edits, 1
     * for other timeline edits and 0 when the timeline closes. setTimelineMode always sets 1.
     * onResume pushes the value into NLEConfig.
     */
    private int renderMode = 0;

    /**
     * False until the first onResume finishes. That first pass skips the empty-project dialog.
     */
    private boolean hasResumed = false;

    /**
     * Player callbacks that tie playback to the gallery and editor panels and that drive the
     * export life cycle started from the export button.
     */
    private MediaView.MediaViewListener mediaListener = new MediaView.EmptyMediaViewListener() {
        // When logo mode turns on or off, this reshows the video if the timeline view is open,
        // clears the clip selection, and tells the current editor panel whether the logo is
        // visible.
        @Override
        public void onLogoModeChanged(boolean logoVisible) {
            if (inTimelineEdit) {
                mediaView.setVideoVisible(true);
            }
            if (clipListController != null) {
                clipListController.deselectAll();
            }
            if (stageController != null && stageController.getCurrentEditor() != null) {
                stageController.getCurrentEditor().onVisibilityChanged(logoVisible);
            }
        }

        // A rendered seek blocks the calling thread until a loader thread has set loadReady, so
        // the player never restores a position against a clip list that is still being built. A
        // seek that was not rendered only repositions once the GL view is ready.
        @Override
        public void onPlayerSeeked(PlaybackController playbackController, boolean rendered) {
            if (rendered) {
                // The wait sits inside a synchronized block on the same lock the loaders notify
                // on. If loadReady is already true it returns at once.
                synchronized (loadLock) {
                    if (!loadReady) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException e) {
                            // no-op
                        }
                    }
                }
                if (playbackController != null) {
                    // The first rendered seek after a load or create only rewinds to 0 and
                    // returns, skipping the logo and edit-return handling in
                    // resetPlaybackPosition.
                    if (resetToStart) {
                        resetToStart = false;
                        playbackController.seekAndRefresh(0, true);
                        return;
                    }
                    resetPlaybackPosition(playbackController);
                }
            }
            // rendered is false here in every case, so this branch never repeats the reset done
            // above for the same callback.
            if (mediaView.isGlViewReady() && !rendered) {
                resetPlaybackPosition(playbackController);
            }
        }

        // Only scrolls the gallery back to the clip at time 0. The player itself is not rewound
        // here.
        @Override
        public void onPlaybackCompleted(PlaybackController playbackController) {
            seekToTime(0);
        }

        // Reports the audio time to the menu presenter with state 0 when the user drives the
        // update and state 2 otherwise.
        @Override
        public void onPlayerUpdate(PlaybackController playbackController, boolean userControl) {
            if (stageController != null) {
                int uiState = userControl ? 0 : 2;
                stageController.onPlaybackProgress(playbackController.getAudioTime(), uiState);
            }
        }

        // Keeps the gallery and the menu presenter in step with the play head, using progress
        // state 1. The null check guards only the seek; the presenter call dereferences the
        // controller without a check.
        @Override
        public void onPlaybackProgress(PlaybackController playbackController, float progress) {
            if (playbackController != null) {
                seekToTime(playbackController.getAudioTime());
            }
            if (stageController != null) {
                stageController.onPlaybackProgress(playbackController.getAudioTime(), 1);
            }
        }

        // Acts only if the controller was shown since the last start. Otherwise starting playback
        // leaves the gallery where it is.
        @Override
        public void onPlaybackStarted(PlaybackController playbackController) {
            if (seekPending) {
                seekPending = false;
                seekToTime(playbackController.getAudioTime());
                if (stageController != null) {
                    stageController.onPlaybackProgress(playbackController.getAudioTime(), 2);
                }
            }
        }

        @Override
        public void onControllerHidden(MediaController controller) {
            if (clipListController != null) {
                clipListController.deselectAll();
            }
        }

        // Cleans up after an unsuccessful export: removes the logo clips, deletes the partial
        // Project_Temp.mp4, releases the orientation lock, rewinds to 0, and shows the resolution
        // failure toast for 3000 ms.
        @Override
        public void onExportComplete(MediaExporter mediaExporter) {
            // export failed
            removeLogoClips();
            File file = new File(projectPath + File.separator + "Project_Temp.mp4");
            if (file.exists()) {
                file.delete();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mediaView.getMediaPlayer().seekAndRefresh(0, true);
            FloatingToast.makeTextFromResource(MainActivity.this, R.string.export_failed_by_resolution,
                    3000).show();
        }

        // Successful export path: it records the success event, removes the logo clips, and
        // promotes Project_Temp.mp4 to Project.mp4.
        @Override
        public void onExportAborted(MediaExporter mediaExporter) {
            SparrowTracker.trackEvent("export_data", "export_suc", null, null);
            removeLogoClips();
            File tempFile = new File(projectPath + File.separator + "Project_Temp.mp4");
            String videoPath = projectPath + File.separator + "Project.mp4";
            File projectFile = new File(videoPath);
            // Nothing else happens unless the rename succeeds. On success the share hand-off
            // follows, and on failure the screen stays as it is.
            if (tempFile.renameTo(projectFile) && projectFile.exists()) {
                try {
                    // Pauses 100 ms after the rename before the first frame is read from the new
                    // file.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Bitmap bitmap = MediaUtils.getFirstFrame(videoPath);
                if (bitmap != null) {
                    File dst = new File(projectPath, "Project.png");
                    BitmapUtils.saveBitmap(bitmap, dst, Bitmap.CompressFormat.PNG, 100);
                    bitmap.recycle();
                }

                // Message 4 carries the final video path. handleMessage opens ShareActivity with
                // it and finishes this activity.
                Message msg = handler.obtainMessage(4);
                msg.obj = videoPath;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onControllerShown(final MediaController controller) {
            seekPending = true;
        }

        // Checks free storage on every progress tick. Once it drops below the fixed byte limit, it
        // shows a toast and cancels the export, which then ends through the export callbacks.
        @Override
        public void onExportProgress(MediaExporter mediaExporter, int progress) {
            if (FileUtils.getAvailableStorageSize() < 209715200L) {
                FloatingToast.makeTextFromResource(MainActivity.this, R.string.storage_no_space, 2000).show();
                mediaView.cancelExport();
            }
        }

        // Prepares a new export: removes the logo clips, deletes any leftover temporary file so
        // the exporter writes a fresh one, frees the orientation, and rewinds the player to 0.
        @Override
        public void onExportStart(MediaExporter mediaExporter) {
            removeLogoClips();
            File file = new File(projectPath + File.separator + "Project_Temp.mp4");
            if (file.exists()) {
                file.delete();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mediaView.getMediaPlayer().seekAndRefresh(0, true);
        }

        // Removes from track 0 every clip whose path equals logo.mp4 under the "Resource"
        // subdirectory's "other" folder. Clips are matched by exact path string.
        public void removeLogoClips() {
            String logoPath = StorageUtils.getSubDirectory("Resource").append("other").append(File.separator)
                    .append("logo.mp4").toString();
            for (NLEClip clip : NLEClipManager.getInstance().getClips(0)) {
                if (logoPath.equals(clip.getPath())) {
                    NLEClipManager.getInstance().removeClip(clip);
                }
            }
        }

        // Decides where a rendered seek should land. In logo mode it leaves logo mode and rewinds.
        // Otherwise it either jumps to a fixed early point after a clip edit, or restores the
        // current time, keeping it at least 80000 before the end.
        private void resetPlaybackPosition(PlaybackController playbackController) {
            if (mediaView.isLogoMode()) {
                removeLogoClips();
                mediaView.setLogoMode(false, null);
                playbackController.seekAndRefresh(0, true);
            } else {
                // Example: audio time 9,990,000 with total 10,000,000 gives min(9,990,000,
                // 9,920,000) = 9,920,000. An earlier time such as 5,000,000 is kept as it is.
                long position = editReturned ? 40000L :
                        Math.min(playbackController.getAudioTime(), playbackController.getTotalDuration() - 80000L);
                playbackController.seekAndRefresh(position, true);
                if (editReturned) {
                    // After returning from clip edit, message 105 fires 300 ms later to scroll the
                    // gallery to the first clip and report position 0 to the menu presenter.
                    handler.sendEmptyMessageDelayed(105, 300);
                } else {
                    // On a normal reseek, an open sticker panel is closed and playback paused, so
                    // the sticker overlay is not left showing over a moved play head.
                    BasePanel panel = (stageController != null) ? stageController.getCurrentEditor() : null;
                    if (panel instanceof StickerPanel) {
                        StickerPanel stickerPanel = (StickerPanel) panel;
                        if (stickerPanel.isPanelVisible()) {
                            mediaView.getMediaPlayer().pausePlayback();
                            stickerPanel.setPanelVisible(false);
                        }
                    }
                }
                editReturned = false;
            }
        }
    };

    /**
     * Opens an existing project. The clip manager is reinitialised and the data list cleared on
     * the calling thread, then project.load runs on a new thread. That thread reports success as
     * message 1 or missing files as message 3, and in both cases releases onPlayerSeeked through
     * loadLock. If the manager has no project for the path, no thread starts and loadReady stays
     * false.
     */
    private void loadProject() {
        resetToStart = true;
        NLEClipManager.getInstance().InitClipManager();

        ((WSApplication) getApplication()).setDataList(null);
        final NLEProject project = NLEProjectManager.getInstance().getNLEProject(projectPath);
        if (project == null) {
            String msg = "project is missing. path=" + projectPath;
        } else {
            new Thread() {
                @Override
                public void run() {
                    // A failed load sends message 3 with arg1 set to the number of missing files.
                    // handleMessage then rebuilds the list from whatever clips did load.
                    if (!project.load()) {
                        ArrayList<String> list = project.getMissFiles();
                        for (String file : list) {
                            String text = "missing file: " + file;
                        }
                        Message msg = handler.obtainMessage(3);
                        msg.arg1 = list.size();
                        handler.sendMessage(msg);
                    } else {
                        // On success, track 0 is converted into the MediaClip list that the
                        // presenters read, before message 1 asks for the timeline to be built.
                        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(0);
                        ((WSApplication) getApplication()).setDataList(toClipInfos(clips));
                        handler.sendEmptyMessage(1);
                    }
                    // Runs after both outcomes, so a seek waiting in onPlayerSeeked is released
                    // whether or not the load succeeded.
                    synchronized (loadLock) {
                        loadReady = true;
                        loadLock.notify();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds the clip list presenter and the gallery from the shared data list, sizes the gallery
     * to sit inside a 16:9 video area, and closes the loading dialog. It returns early, leaving
     * the dialog up, when the list is null.
     */
    private void initTimeline() {
        WSApplication app = (WSApplication)getApplication();
        if (app.getDataList() == null) {
            return;
        }
        clipListController = new ClipListPresenter(this, app.getDataList());
        clipListController.attach(clipRecycler);
        clipListController.setListener(this);
        // Schedules the first position as time 0 with no user flag.
        clipListController.scheduleSeek(0, false);

        // Example: on a 1080x1920 screen where 40 dp is 120 px, videoHeight = 1080*9/16 = 607 and
        // recyclerHeight = 960*9/16 = 540, so the gallery is 540 px tall with a top margin of 67.
        // In landscape the width is first clamped to the shorter side.
        int videoWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);
        if (videoWidth > screenHeight) {
            videoWidth = screenHeight;
        }
        int videoHeight = videoWidth * 9 / 16;
        int recyclerHeight = (videoWidth - DeviceUtils.dpToPx(this, 40)) * 9 / 16;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentRecycler.getLayoutParams();
        params.topMargin = videoHeight - recyclerHeight;
        params.height = recyclerHeight;
        params.width = videoWidth;
        contentRecycler.setLayoutParams(params);

        contentAdapter = new GalleryPresenter(this, contentRecycler);
        contentAdapter.setClips(app.getDataList(), 0);
        contentAdapter.setListener(this);

        // Closes the dialog opened in initData, so the dialog stays up until the clip list exists.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Creates a new project from the shared data list on a background thread. A null list skips
     * the thread and goes straight to message 3, whose arg1 is then 0.
     */
    private void createProject() {
        resetToStart = true;
        final List<MediaClip> dataList = ((WSApplication)getApplication()).getDataList();
        if (dataList == null) {
            handler.sendEmptyMessage(3);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Each call to addMediaClip receives the clip returned by the previous one, so the
                // clips are chained in list order. The first call has no anchor.
                NLEClip clip = null;
                NLEProjectManager.getInstance().newProject(projectPath);
                for (MediaClip data : dataList) {
                    clip =  ClipUtils.addMediaClip(MainActivity.this, data, clip, 1);
                }
                // Saves the project before choosing the cover, so clip count and duration are
                // stored even if no cover can be made.
                NLEProject project = saveProject();
                String coverPath = createCoverPath();
                if (project != null) {
                    project.setCoverPath(coverPath);
                }
                // Releases any waiting seek before message 1 asks for the timeline to be built.
                synchronized (loadLock) {
                    loadReady = true;
                    loadLock.notify();
                }
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    /**
     * Stops playback, resets the play button, and shows the leave popup. Item 1 saves a draft,
     * which finishes the activity later through message 2. Item 2 deletes the project directory's
     * entry and finishes at once. Any other item only dismisses the popup.
     */
    private void showExitDialog() {
        getMediaPlayer().stopPlayback();
        getMediaView().getController().setPlayImageResource(false);
        dialog = new ChoosePopup(this, new ChoosePopup.ChooseListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    // Save draft
                    case 1:
                        mediaView.pausePlayback();
                        FlurryAnalytics.logEvent("Main Edit", "save_as_draft");
                        saveAsDraft();
                        break;
                    // Discard
                    case 2:
                        mediaView.pausePlayback();
                        FlurryAnalytics.logEvent("Main Edit", "save_discard");
                        NLEProjectManager.getInstance().deleteNLEProject(projectPath);
                        finish();
                        break;
                }
                dialog.dismissPopup();
            }
        });
        dialog.showAnchoredTo(findViewById(R.id.main_root_layout));
    }

    /**
     * Saves the project as a draft on a background thread while a "saving" dialog shows. It
     * returns silently when the manager has no project for the path. Message 2 closes the dialog
     * and finishes the activity.
     */
    private void saveAsDraft() {
        final NLEProject project = NLEProjectManager.getInstance().getNLEProject(projectPath);
        if (project == null) {
            return;
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.saving_project);
        loadingDialog.show();

        new Thread() {
            @Override
            public void run() {
                PlaybackController playbackController = mediaView.getMediaPlayer();
                long length = playbackController.getTotalDuration();
                project.setDuration(length);
                // An exported project keeps the cover written during export. Only drafts get a new
                // cover from the first clip.
                if (!project.isExport()) {
                    String cover = MainActivity.this.createCoverPath();
                    project.setCoverPath(cover);
                }
                int clipCount = NLEClipManager.getInstance().getClips(0).size();
                project.setClipCount(clipCount);
                project.setTime(System.currentTimeMillis());
                NLEProjectManager.getInstance().updateNLEProject(project);
                project.save();

                // Deletes the Thumbnail subdirectory after the save and before the finish message
                // is sent.
                FileUtils.deleteFile(StorageUtils.getSubDirectory("Thumbnail").toString());
                handler.sendEmptyMessage(2);
            }
        }.start();
    }

    /**
     * Records the event, starts the system video capture with request code 2, and marks a result
     * as pending so onStop removes the video views.
     */
    public void openCamera() {
        FlurryAnalytics.logEvent("Main Edit", "add_camera");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, 2);
        pendingActivityResult = true;
    }

    /**
     * Asks the player for a redraw only when it exists and is not running. A running player is
     * left untouched.
     */
    public void startPlayback() {
        PlaybackController player = mediaView.getMediaPlayer();
        if (player != null && !player.isRunning()) {
            player.requestUpdate(); // force view update
        }
    }

    /**
     * Writes clip count, duration and time stamp to the project and saves it. The returned project
     * is null if the manager does not know the path.
     */
    public NLEProject saveProject() {
        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(0);
        int clipCount = clips.size();

        NLEProject project = NLEProjectManager.getInstance().getNLEProject(projectPath);
        if (project != null) {
            project.setClipCount(clipCount);
            long length = 0;
            // The player's total duration is used when a player exists. Otherwise the durations of
            // all track 0 clips are added up, for example 3,000,000 + 2,000,000 = 5,000,000.
            if (getMediaPlayer() != null) {
                length = getMediaPlayer().getTotalDuration();
            } else {
                for (NLEClip clip : clips) {
                    length += clip.getDuration();
                }
            }
            project.setDuration(length);
            project.setTime(System.currentTimeMillis());
            NLEProjectManager.getInstance().updateNLEProject(project);
            project.save();
        }
        return project;
    }

    /**
     * The clip list presenter sees every touch first. If it consumes the touch, the normal view
     * dispatch is skipped, so drags over the clip list do not also reach the views underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (clipListController != null) {
            return clipListController.handleTouch(event) || super.dispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * All cross-thread and delayed work ends up here on the handler's thread. Unknown codes return
     * false so the handler can fall back to its own handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Sent by the loaders once the data list is ready.
            case 1:
                initTimeline();
                break;
            // Sent by saveAsDraft after the save completes.
            case 2:
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                this.finish();
                break;
            // Load error. With no clips left, the dialog reports a broken project and can only be
            // answered by the album or by the back key. Otherwise the list is rebuilt from the
            // clips that did load and the message shows arg1, the missing file count. Example: 2
            // missing and 3 loaded gives a list of 3 and a message naming 2.
            case 3:
                final ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(0);
                final int size = clips.size();
                final AlertDialog alert = new AlertDialog(MainActivity.this);
                if (size == 0) {
                    alert.setCanceledOnTouchOutside(false);
                    alert.setMessageRes(R.string.project_error);
                } else {
                    ((WSApplication) getApplication()).setDataList(toClipInfos(clips));
                    alert.setMessage(getString(R.string.project_lost, message.arg1));
                }
                // The timeline is built from the rebuilt list before the dialog appears, so the
                // editor works once the dialog is closed.
                initTimeline();
                alert.hideButtons();
                // Consumes every key. Back dismisses the dialog and also finishes the activity.
                alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            MainActivity.this.finish();
                        }
                        return true;
                    }
                });
                // Choice 1 opens the album for an empty project. For a partly loaded one it saves
                // the project, so what is stored matches the clips that loaded.
                alert.setListener(new AlertDialog.AlertListener() {
                    @Override
                    public void onChoice(int choice) {
                        if (choice == 1) {
                            if (size == 0) {
                                alert.dismiss();
                                openLibrary();
                            } else {
                                saveProject();
                                alert.dismiss();
                            }
                        }
                    }
                });
                alert.show();
                break;
            // Export hand-off: opens ShareActivity with the exported path and an "export" source,
            // then finishes this screen.
            case 4:
                Intent share = new Intent(this, ShareActivity.class);
                share.putExtra("intent_path", (String) message.obj);
                share.putExtra("intent_source", "export");
                startActivity(share);
                finish();
                break;
            // Starts a drag on the holder at arg1, sent 100 ms after onClipSwap. It is ignored if
            // the holder has been recycled or is not an ItemHolder.
            case 100:
                if (clipListController != null) {
                    RecyclerView.ViewHolder holder = clipListController.getViewHolder(message.arg1);
                    if (holder != null && holder instanceof ItemHolder) {
                        clipListController.startDrag((ItemHolder) holder);
                    }
                }
                break;
            // Sent 300 ms after a change to portrait, so the gallery is scrolled only after the
            // new layout is in place.
            case 102:
                // update timeline offset
                long position = getMediaPlayer().getAudioTime();
                seekToTime(position);
                if (clipListController != null) {
                    clipListController.deselectAll();
                }
                break;
            // Sent 300 ms after camera or album clips are added. It moves the player and the
            // gallery to the end of the selected clip, computed as position plus duration. It is
            // skipped when the clips went in at the head.
            case 103:
                // select and adjust duration
                if (clipListController != null) {
                    MediaClip data = clipListController.getSelectedClip();
                    NLEClip clip = NLEClipManager.getInstance().getClip(0, data.getLabel());
                    if (clip != null && getMediaPlayer() != null && !insertAtHead) {
                        position = clip.getPosition() + clip.getDuration();
                        getMediaPlayer().seekAndRefresh(position, true);
                        seekToTime(position);
                    }
                }
                break;
            // Ends the hide from the scroll listener: the video shows again 800 ms after the
            // gallery stops.
            case 104:
                mediaView.setVideoVisible(true);
                break;
            // Scrolls the gallery to the first clip and reports position 0 to the menu presenter.
            case 105:
                seekToTime(0);
                if (stageController != null) {
                    stageController.onPlaybackProgress(0, 0);
                }
                break;
            // Expects obj to be a boxed Long holding the target time.
            case 201:
                // seek to value of msg.obj
                getMediaPlayer().seekAndRefresh((long) message.obj, true);
                break;
            // Expects arg1 as the clip index and obj as a boxed Boolean passed on to selectClip.
            case 202:
                if (clipListController != null) {
                    clipListController.selectClip(message.arg1, (boolean) message.obj);
                }
                break;
            default:
                return false; // not handled
        }
        return true;
    }

    /**
     * Returns the data list entry at selectedIndex. An index outside 0..size-1 gives a new empty
     * MediaClip instead of null.
     */
    public MediaClip getSelectedClip() {
        WSApplication app = (WSApplication)getApplication();
        int listSize = app.getDataList().size();
        if ((listSize > selectedIndex) && (selectedIndex > -1)) {
            return app.getDataList().get(selectedIndex);
        }

        return new MediaClip();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only results of RESULT_OK or RESULT_CANCELED are handled. Request codes: 1 sticker login, 2
     * camera, 3 album, 4 and 5 music, 6 pip or sticker file, 7 title text, 8 clip edit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Cursor cursor = null;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // refresh sticker login state
                    BasePanel panel = getStageController().getCurrentEditor();
                    if (panel instanceof StickerPanel) {
                        StickerPanel stickerPanel = (StickerPanel) panel;
                        boolean loggedIn = SettingActivity.isLoggedIn();
                        String state = "EffectSticker isUserLoggedIn=" + loggedIn;
                        stickerPanel.setStickersLocked(!loggedIn);
                    }
                    break;
                case 2: // get path from camera intent
                    // The returned content Uri is queried through the content resolver. A null Uri
                    // or cursor adds nothing.
                    Uri uri = intent.getData();
                    if (uri != null) {
                        cursor = getContentResolver().query(uri, null, null, null, null);
                    }
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                            long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                            // A zero duration means no usable recording, so no clip is added.
                            if (duration != 0) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                                MediaClip newClip = new MediaClip();
                                long videoLength = MediaUtils.getDuration(path);
                                // If the length measured from the file differs from the media
                                // store value, the file is rescanned and the measured length is
                                // kept. Otherwise the store's duration is used.
                                if (videoLength != duration) {
                                    StorageUtils.scanMediaFile(this, path);
                                } else {
                                    videoLength = duration;
                                }
                                // The clip covers the whole recording. The length is multiplied by
                                // 1000 before it is stored as the import range end.
                                newClip.setImportRange(0, 1000 * videoLength);
                                newClip.onTimeChanged(time);
                                newClip.setPath(path);
                                newClip.setSourceType(0);
                                addClipsToProject(Collections.singletonList(newClip));
                                handler.sendEmptyMessageDelayed(103, 300); // seek and select after layout update
                            }
                        }
                        cursor.close();
                    }
                    break;
                case 3: // add media picked from the album
                    // The album writes its picks into the application's history list, which is
                    // added as a batch.
                    addClipsToProject(((WSApplication)getApplication()).getHistoryList());
                    handler.sendEmptyMessageDelayed(103, 300); // seek and select after layout update
                    break;
                case 4: // add music
                case 5:
                    Bundle bundle = intent.getExtras();
                    String path = null;
                    if (bundle != null) {
                        path = bundle.getString("music");
                    }
                    long time = mediaView.getMediaPlayer().getAudioTime();
                    // Requests 4 and 5 expect an AudioTrackFragment to be the current editor. The
                    // "music" extra is added at the current audio time, and a toast follows if
                    // addAudioClip returns null.
                    AudioTrackFragment audioTrackFragment = (AudioTrackFragment) getStageController().getCurrentEditor();
                    if (audioTrackFragment != null && path != null ) {
                        NLEClip audioClip = audioTrackFragment.addAudioClip(path, time);
                        if (audioClip == null && !isFinishing()) {
                            FloatingToast.makeTextFromResource(MainActivity.this, R.string.music_error, 3000).show();
                        }
                    }
                    break;
                case 6: // get temp path for pip and sticker
                    bundle = intent.getExtras();
                    path = null;
                    if (bundle != null) {
                        path = bundle.getString("path");
                    }
                    if (path != null) {
                        // The file goes to whichever of the pip or sticker panels is open. For
                        // stickers the panel is shown, the file selected, and a clip added or
                        // replaced with type 11.
                        panel = stageController.getCurrentEditor();
                        if (panel instanceof PipPanel) {
                            PipPanel pipPanel = (PipPanel) panel;
                            pipPanel.addPipClip(path);
                        } else if (panel instanceof StickerPanel){
                            StickerPanel stickerPanel = (StickerPanel)panel;
                            stickerPanel.setPanelVisible(true);
                            stickerPanel.selectSticker(path);
                            stickerPanel.addOrReplaceClip(path, 11);
                        }
                    }
                    break;
                case 7: // Get name and align for title
                    // The text is applied 300 ms later, and only if a TitlePanel is still the
                    // current editor by then. The runnable reads the result intent passed into
                    // this method.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BasePanel panel = stageController.getCurrentEditor();
                            if (panel instanceof TitlePanel) {
                                String text = intent.getStringExtra("intentText");
                                int align = intent.getIntExtra("intentAlign", 0);
                                TitlePanel title = (TitlePanel) panel;
                                title.confirmText(text, align);
                            }
                        }
                    }, 300);
                    break;
                // Only sets a flag. The next rendered seek uses it in resetPlaybackPosition.
                case 8: // returned from ClipEditActivity
                    editReturned = true;
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled file pick for request 6 refreshes the open pip list or sticker effects
            // and clears the sticker selection.
            switch (requestCode) {
                case 6:
                    BasePanel panel = stageController.getCurrentEditor();
                    if (panel instanceof PipPanel) {
                        PipPanel pipPanel = (PipPanel) panel;
                        pipPanel.refreshList();
                    } else if (panel instanceof StickerPanel) {
                        StickerPanel stickerPanel = (StickerPanel) panel;
                        stickerPanel.refreshEffects();
                        stickerPanel.selectSticker(null);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Every click first clears the clip selection.
     */
    @Override
    public void onClick(View view) {
        if (clipListController != null) {
            clipListController.deselectAll();
        }

        switch (view.getId()) {
            case R.id.home:
                showExitDialog();
                break;
            case R.id.export:
                SparrowTracker.trackEvent("export_data", "export", null, "");
                // Export is refused while the render mode is non-zero, while already in logo mode,
                // while export is locked, or before the GL view is ready. The tracking event above
                // is still sent in each of these cases.
                if (NLEConfig.getNLEMode() != 0 || mediaView.isLogoMode() || exportLocked || !mediaView.isGlViewReady()) {
                    return;
                }
                FlurryAnalytics.logEvent("Main Edit", "export");
                FlurryAnalytics.logEvent("Export-Num");

                // Sends export statistics for the current clip list, then saves the project so it
                // matches what is about to be exported.
                ClipStatsReporter reporter = new ClipStatsReporter();
                reporter.reportExport(getClipList());

                // export project (logo mode)
                saveProject();
                String outputPath = projectPath + File.separator + "Project_Temp.mp4";
                // Export starts by entering logo mode with the temporary output path. The export
                // callbacks in mediaListener take over from here.
                mediaView.setLogoMode(true, outputPath);
                break;
            default:
                break;
        }
    }

    /**
     * After a change to portrait, message 102 is scheduled to fix the gallery. While exporting,
     * timeline editing or an open editor, the screen is forced back to portrait. Otherwise the
     * player follows the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Update timeline position for delayed layout update
            handler.sendEmptyMessageDelayed(102, 300);
        }
        if (mediaView.isLogoMode() || inTimelineEdit || (stageController != null && stageController.hasActiveEditor())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // A paused player at or after 40000 before the end is pulled back to that point.
            // Example: total 10,000,000 and current 9,980,000 seeks to 9,960,000.
            if (!mediaView.getMediaPlayer().isRunning()) {
                long currPos = mediaView.getMediaPlayer().getAudioTime();
                long endPos = mediaView.getMediaPlayer().getTotalDuration() - 40000L;
                if (currPos >= endPos) {
                    mediaView.getMediaPlayer().seekToTime(endPos);
                }
            }
            mediaView.setDisplayOrientation(newConfig.orientation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        AppUtils.verifySignature(this);

        // The render service and the render size are set up before anything can draw.
        RenderService.init(this, NLECallerImpl.getInstance());
        Size size = ClipUtils.getDefaultResolution();
        NLEConfig.setRenderWidth(size.getWidth());
        NLEConfig.setRenderHeight(size.getHeight());

        // re-enters onCreate when the application is debuggable
        boolean debuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        if (debuggable) {
            onCreate(savedInstanceState);
        }
    }

    /**
     * Releases the presenters, clears all pending handler messages and runnables, and drops the
     * dialogs before the player is released. Queued work therefore cannot run against released
     * objects.
     */
    @Override
    protected void onDestroy() {
        com.cydalin.vlogit.GlideApp.get(getApplicationContext()).clearMemory();
        if (clipListController != null) {
            clipListController.release();
            clipListController = null;
        }
        if (stageController != null) {
            stageController.release();
            stageController = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        dialog = null;
        loadingDialog = null;
        mediaView.releasePlayer();
        // Clears track 0 only when setAutoSave last stored true, which is the default.
        if (clearClipsOnDestroy) {
            NLEClipManager.getInstance().removeAllClip();
        }
        super.onDestroy();
    }

    /**
     * Back is consumed in every case. During export (logo mode) it does nothing. Otherwise it goes
     * to the open editor panel, or shows the leave popup when no editor is open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!mediaView.isLogoMode()) {
                if (clipListController != null) {
                    clipListController.deselectAll();
                }
                if (stageController != null && stageController.hasActiveEditor()) {
                    BasePanel panel = stageController.getCurrentEditor();
                    panel.onBackPressed();
                } else {
                    showExitDialog();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Blocks until the pending frame is rendered before the activity pauses.
     */
    @Override
    protected void onPause() {
        mediaView.waitForFrameRender();
        super.onPause();
    }

    /**
     * Code 2 matches the camera request made in onAddClick and opens the camera once permission is
     * granted. Code 3 expects the current editor to be an AudioTrackFragment and starts its
     * countdown. A denied request shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    FloatingToast.makeTextFromResource(this, R.string.camera_permission_request,
                            3000).show();
                }
                break;
            case 3: // permission request for audio recording
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AudioTrackFragment audioTrackFragment = (AudioTrackFragment) stageController.getCurrentEditor();
                    audioTrackFragment.startCountDown();
                }  else {
                    FloatingToast.makeTextFromResource(this, R.string.record_audio_permission_request,
                            3000).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores render mode and playback, removes clips whose files are gone, refreshes the lists
     * and editor, hides the gallery, and warns if the project has no clips left.
     */
    @Override
    protected void onResume() {
        super.onResume();

        NLEConfig.setNLEMode(renderMode);
        mediaView.startPlayback();
        if (stageController == null || !stageController.hasActiveEditor()) {
            mediaView.setDisplayOrientation(getResources().getConfiguration().orientation);
        }

        // Walks the list backward so that removing an entry does not shift the ones still to be
        // checked. Each missing file is removed from track 0 by label and from the data list.
        List<MediaClip> dataList = WSApplication.getInstance().getDataList();
        for (int i = dataList.size() - 1; i >= 0; i--) {
            MediaClip clip = dataList.get(i);
            if (!new File(clip.getPath()).exists()) {
                NLEClipManager.getInstance().removeClip(NLEClipManager.getInstance().getClip(0, clip.getLabel()));
                dataList.remove(clip);
            }
        }

        if (clipListController != null) {
            clipListController.refreshAdapter();
        }
        if (contentAdapter != null) {
            contentAdapter.refresh();
        }

        if (stageController != null) {
            stageController.reloadEditor();
        }

        // restore default state
        contentRecycler.setVisibility(View.INVISIBLE);

        // check if project is empty
        if (hasResumed && NLEClipManager.getInstance().getClips(0).isEmpty()) {
            // Skipped on the first resume, when the background load may still be filling the clip
            // manager. Later resumes with an empty track 0 leave only the album or back-to-finish
            // as choices.
            final AlertDialog alert = new AlertDialog(MainActivity.this);
            alert.setCanceledOnTouchOutside(false);
            alert.setMessageRes(R.string.project_error);
            alert.hideButtons();
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                    return true;
                }
            });
            alert.setListener(new AlertDialog.AlertListener() {
                @Override
                public void onChoice(int choice) {
                    if (choice == 1) {
                        alert.dismiss();
                        openLibrary();
                    }
                }
            });
            alert.show();
        }

        hasResumed = true;
    }

    /**
     * Removes the video views only when leaving for the camera or album, then stops playback and
     * refreshes the editor.
     */
    @Override
    protected void onStop() {
        if (pendingActivityResult) {
            mediaView.removeVideoViews();
            pendingActivityResult = false;
        }
        mediaView.stopPlayback();
        if (stageController != null) {
            stageController.refreshEditor();
        }
        super.onStop();
    }

    /**
     * Tells an open audio track panel that the user is leaving the screen.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (stageController != null && stageController.hasActiveEditor()) {
            BasePanel panel = stageController.getCurrentEditor();
            if (panel instanceof AudioTrackFragment) {
                AudioTrackFragment trackFragment = (AudioTrackFragment) panel;
                trackFragment.onScreenOff();
            }
        }
    }

    /**
     * Refreshes the gallery each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (contentAdapter != null) {
                contentAdapter.refresh();
            }
        }
    }

    /**
     * Sets up per-launch state, then either imports shared content or opens or creates the project
     * named in the launching intent. Each path starts a background load that ends in message 1 or
     * 3.
     */
    @Override
    protected void initData() {
        // force update the value of NLEConfig image duration
        long imageDuration = NLEConfig.getImageDuration();
        // The image duration preference, 5000000 by default, replaces NLEConfig's value when the
        // two differ.
        long value = PreferenceStore.getInt("photo_duration", 5000000);
        if (imageDuration != value) {
            NLEConfig.setImageDuration(value);
        }

        // The handler must exist before createProject or loadProject runs, because their threads
        // post to it.
        handler = new Handler(this);
        resetToStart = false;
        loadReady = false;
        exportLocked = false;
        intent = getIntent();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(R.string.loading);
        loadingDialog.show();
        // Shared content gets a new project directory and import instead of the "projectPath"
        // extra.
        if (intent.getBooleanExtra("intentShare", false)) {
            importShared(intent.getData(), intent.getStringExtra("type"), intent.getExtras());
        } else {
            projectPath = intent.getStringExtra("projectPath");
            com.cydalin.common.file.FileUtils.createDirectory(projectPath);
            // A missing "flagNew" extra means a new project.
            if (intent.getBooleanExtra("flagNew", true)) {
                createProject();
            } else {
                loadProject();
            }
            stageController = new MainMenuPresenter(this, (RelativeLayout) findViewById(R.id.stage));
            stageController.attach(effectRecycler);
        }
    }

    /**
     * Root clicks clear the selection through onClick. The gallery scroll listener hides the video
     * while the timeline view is panned.
     */
    @Override
    protected void bindListeners() {
        findViewById(R.id.main_root_layout).setOnClickListener(this);
        homeButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);

        // Hide GLView when clips panned
        contentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every state change cancels a pending reshow, so only the last move to idle
                // schedules message 104.
                handler.removeMessages(104);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && inTimelineEdit) {
                    handler.sendEmptyMessageDelayed(104, 800);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any horizontal movement while the timeline is open hides the video until the 800
                // ms reshow.
                if (Math.abs(dx) > 0 && inTimelineEdit) {
                    mediaView.setVideoVisible(false);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);

        clipEditLayout = findViewById(R.id.main_clip_edit_layout);
        homeButton = (ImageView) findViewById(R.id.home);
        exportButton = (ImageView) findViewById(R.id.export);
        effectRecycler = (RecyclerView) findViewById(R.id.main_effect_recycler);
        clipRecycler = (RecyclerView) findViewById(R.id.main_clip_recycler);
        contentRecycler = (RecyclerView) findViewById(R.id.main_content_recycler);
        topBarLayout = (RelativeLayout) findViewById(R.id.main_top_bar_layout);
        mediaView = (MediaView) findViewById(R.id.mv_player);
        // The top bar and effect list are registered with the media view, which is also given the
        // player callbacks.
        mediaView.addHiddenViews(new View[]{topBarLayout, effectRecycler});
        mediaView.setMediaViewListener(mediaListener);
    }

    /**
     * Finishes every other activity on the stack, creates a fresh project directory, imports the
     * shared Uri, and builds the project from the imported list.
     */
    private void importShared(Uri uri, String mimeType, Bundle extras) {
        ActivityStack.finishAllExcept(this);
        this.projectPath = StorageUtils.createProjectDir();
        com.cydalin.common.file.FileUtils.createDirectory(projectPath);

        MediaImporter importer = new MediaImporter();
        importer.importIntent(this, uri, mimeType, extras);
        createProject();
        stageController = new MainMenuPresenter(this, (RelativeLayout) findViewById(R.id.stage));
        stageController.attach(effectRecycler);
    }

    /**
     * Opens or closes the timeline view for the selected clip. Opening plays the clip in render
     * mode 2 for user-driven edits and 1 otherwise. Closing restores the video, returns to mode 0
     * and seeks to the clip. In both cases the GL view is animated to the 16:9 height of the
     * screen width minus 40 dp.
     */
    public void setTimelineVisible(boolean visible, boolean userControl) {
        inTimelineEdit = visible;

        List<MediaClip> clips = ((WSApplication)getApplication()).getDataList();
        // inTimelineEdit is already updated when this returns early for a null list or an
        // out-of-range index.
        if ((null == clips) || (selectedIndex >= clips.size())) {
            return;
        }

        NLEClip clip = NLEClipManager.getInstance().getClip(0, clips.get(selectedIndex).getLabel());
        if (visible) {
            contentRecycler.setVisibility(View.VISIBLE);
            renderMode = userControl ? 2 : 1;
            mediaView.playClip(clip, renderMode, 0);
        } else {
            mediaView.setVideoVisible(true);
            contentRecycler.setVisibility(View.INVISIBLE);
            renderMode = 0;
            mediaView.seekToClip(clip);
        }
        int videoHeight = (DeviceUtils.getScreenWidth(this) - DeviceUtils.dpToPx(this, 40)) * 9 / 16;
        mediaView.animateGlScale(visible, videoHeight);
    }

    public void setMediaEnabled(boolean enabled) {
        mediaView.setControllerVisible(enabled);
    }

    public void setClipRecyclerVisible(boolean visible) {
        if (visible) {
            clipRecycler.setVisibility(View.VISIBLE);
        } else {
            clipRecycler.setVisibility(View.INVISIBLE);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public ClipListPresenter getClipListController() {
        return clipListController;
    }

    public MainMenuPresenter getStageController() {
        return stageController;
    }

    /**
     * Locks or unlocks the export button.
     */
    public void setExporting(boolean exporting) {
        this.exportLocked = exporting;
    }

    /**
     * Returns null until initTimeline has created the clip list presenter.
     */
    public List<MediaClip> getClipList() {
        if (clipListController != null) {
            return clipListController.getClips();
        }
        return null;
    }

    public PlaybackController getMediaPlayer() {
        return mediaView != null ? mediaView.getMediaPlayer() : null;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public RelativeLayout getTopBarLayout() {
        return topBarLayout;
    }

    public void refreshTimeline() {
        // Refresh timeline to show duration change
        if (contentAdapter != null) {
            contentAdapter.refresh();
        }
    }

    /**
     * Makes sure the project directory holds a .nomedia file, then writes Project.png from the
     * first clip on track 0 and returns its path. It returns null for an empty track or a failed
     * save.
     */
    public String createCoverPath() {
        File projectDir = new File(projectPath);
        File noMedia = new File(projectDir, ".nomedia");
        // An existing .nomedia that is not a regular file is deleted and not recreated on this
        // call. If it is missing it is created. An existing file is left as it is.
        if (noMedia.exists() && !noMedia.isFile()) {
            noMedia.delete();
        } else {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(0);
        if (null == clips || clips.isEmpty()) {
            return null;
        }
        NLEClip clip = clips.get(0);
        String path = clip.getPath();
        int type = clip.getType();
        File dstFile = new File(this.projectPath, "Project.png");
        String result = dstFile.getPath();
        // Type 1 saves the video's first frame as a PNG. Type 3 copies the image file as it is.
        // Any other type gives null.
        if (type == 1) { // video
            Bitmap bitmap = MediaUtils.getFirstFrame(path);
            if (bitmap != null) {
                if (!BitmapUtils.saveBitmap(bitmap, dstFile, Bitmap.CompressFormat.PNG, 100)) {
                    return null;
                }
            }
        } else if (type == 3) { // image
            try {
                FileUtils.copyRecursively(new File(path), dstFile);
            } catch (IOException e) {
                result = null;
            }
        } else { // unexpected type
            result = null;
        }

        return result;
    }

    /**
     * Opens the album with request code 3 and flag 1. The picks come back through the
     * application's history list in onActivityResult.
     */
    public void openLibrary() {
        FlurryAnalytics.logEvent("Main Edit", "add_library");
        Intent albumIntent = new Intent(MainActivity.this, AlbumActivity.class);
        albumIntent.putExtra("albumFlag", 1);
        startActivityForResult(albumIntent, 3);
        pendingActivityResult = true;
    }

    public void setClipEditVisible(boolean visible) {
        if (visible) {
            clipEditLayout.setVisibility(View.VISIBLE);
        } else {
            clipEditLayout.setVisibility(View.GONE);
        }
    }

    public void setControllerEnabled(boolean enabled) {
        setViewEnabledRecursive(mediaView.getController(), enabled);
    }

    /**
     * Slides the top bar, gallery and media view together by the top bar's height over 300 ms: up
     * when showing the controller, back to 0 otherwise.
     */
    public void animateLayout(boolean showController) {
        ObjectAnimator animator1;
        ObjectAnimator animator2;
        ObjectAnimator animator3;
        int topBarHeight = topBarLayout.getHeight();
        if (showController) {
            PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationY", 0, -topBarHeight);
            animator1 = ObjectAnimator.ofPropertyValuesHolder(topBarLayout, holder1);
            animator2 = ObjectAnimator.ofPropertyValuesHolder(contentRecycler, holder1);
            animator3 = ObjectAnimator.ofPropertyValuesHolder(mediaView, holder1);
        } else {
            PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationY", -topBarHeight, 0);
            animator1 = ObjectAnimator.ofPropertyValuesHolder(topBarLayout, holder1);
            animator2 = ObjectAnimator.ofPropertyValuesHolder(contentRecycler, holder1);
            animator3 = ObjectAnimator.ofPropertyValuesHolder(mediaView, holder1);
        }
        animator1.setDuration(300);
        animator2.setDuration(300);
        animator3.setDuration(300);
        animator1.start();
        animator2.start();
        animator3.start();
    }

    /**
     * Like setTimelineVisible, but it always plays the selected clip in render mode 1, whether
     * opening or closing, and never seeks to the clip.
     */
    public void setTimelineMode(boolean visible) {
        inTimelineEdit = visible;

        List<MediaClip> clips = ((WSApplication)getApplication()).getDataList();
        if ((null == clips) || (selectedIndex >= clips.size())) {
            return;
        }

        NLEClip clip = NLEClipManager.getInstance().getClip(0, clips.get(selectedIndex).getLabel());
        if (visible) {
            contentRecycler.setVisibility(View.VISIBLE);
        } else {
            mediaView.setVideoVisible(true);
            contentRecycler.setVisibility(View.INVISIBLE);
        }
        renderMode = 1;
        mediaView.playClip(clip, renderMode, 0);
        int videoHeight = (DeviceUtils.getScreenWidth(this) - DeviceUtils.dpToPx(this, 40)) * 9 / 16;
        mediaView.animateGlScale(visible, videoHeight);
    }

    /**
     * Waits for the frame, hands the media view to ClipEditActivity, and opens it with request
     * code 8. The result sets editReturned.
     */
    @Override
    public void onEditClick(int position) {
        mediaView.waitForFrameRender();
        ClipEditActivity.cacheMediaView(mediaView);
        FlurryAnalytics.logEvent("Main Edit", "clips_edit");
        Intent intent = new Intent(this, ClipEditActivity.class);
        intent.putExtra("intentPosition", position);
        intent.putExtra("projectPath", projectPath);
        startActivityForResult(intent, 8);
        if (clipListController != null) {
            clipListController.deselectAll();
        }
    }

    /**
     * Hit-tests a screen point against the delete and duplicate buttons. It returns 1 or 2 and
     * shows the matching highlight, or 0. Edges do not count. Example: with the delete button at
     * (100,1800), 80 px square, point (140,1840) gives 1, and x = 100 does not.
     */
    public int hitTestClipButtons(float x, float y) {
        View deleteView = clipEditLayout.findViewById(R.id.maim_clip_delete);
        View  duplicateView = clipEditLayout.findViewById(R.id.maim_clip_duplicate);
        int[] deleteLocation = new int[2];
        int[] duplicateLocation = new int[2];

        deleteView.getLocationOnScreen(deleteLocation);
        duplicateView.getLocationOnScreen(duplicateLocation);
        clipEditLayout.findViewById(R.id.clip_delete_virtual).setVisibility(View.INVISIBLE);
        clipEditLayout.findViewById(R.id.clip_duplicate_virtual).setVisibility(View.INVISIBLE);

        if ((x > deleteLocation[0]) && (x < deleteLocation[0] + deleteView.getWidth()) &&
                (y > deleteLocation[1]) && (y < deleteLocation[1] + deleteView.getHeight())) {
            clipEditLayout.findViewById(R.id.clip_delete_virtual).setVisibility(View.VISIBLE);
            return 1;
        }

        if ((x > duplicateLocation[0]) && (x < duplicateLocation[0] + duplicateView.getWidth()) &&
                (y > duplicateLocation[1]) && (y < duplicateLocation[1] + duplicateView.getHeight())) {
            clipEditLayout.findViewById(R.id.clip_duplicate_virtual).setVisibility(View.VISIBLE);
            return 2;
        }

        return 0;
    }

    /**
     * Duplicates the long-pressed clip in the clip manager. It stops if duplication fails, and
     * otherwise inserts a copy after the original and seeks to the new clip's start.
     */
    @Override
    public void onClipLongClick(MediaClip mediaClip, int position) {
        NLEClip src = NLEClipManager.getInstance().getClip(0, mediaClip.getLabel());
        NLEClip dst = ClipUtils.duplicateClip(src);
        if (dst == null) {
            return;
        }

        // The copy takes the new clip's tag as its label, so later lookups by label find the
        // duplicate and not the source.
        MediaClip newClip = mediaClip.clone();
        newClip.setLabel(dst.getTag());

        FlurryAnalytics.logEvent("Main Edit", "duplicate");

        if (clipListController != null) {
            clipListController.insertClip(position + 1, newClip, true);
        }

        mediaView.getMediaPlayer().seekAndRefresh(dst.getPosition(), true);
    }

    /**
     * Sets enabled on the view and, depth first, on every descendant.
     */
    private static void setViewEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View child = group.getChildAt(i);
                setViewEnabledRecursive(child, enabled);
            }
        }
    }

    /**
     * A true argument makes onDestroy clear all clips.
     */
    public void setAutoSave(boolean save) {
        clearClipsOnDestroy = save;
    }

    /**
     * Clears the selection and starts the drag 100 ms later through message 100, with the start
     * position in arg1.
     */
    @Override
    public void onClipSwap(MediaClip mediaClip, View view, int fromPosition, RecyclerView.ViewHolder viewHolder) {
        if (clipListController != null) {
            clipListController.deselectAll();
        }
        Message message = handler.obtainMessage(100);
        message.arg1 = fromPosition;
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * Removes the track 0 clip at the given index, trims clips to the timeline, rewinds to 0 and
     * refreshes the gallery.
     */
    @Override
    public void onClipClick(MediaClip mediaClip, int position) {
        FlurryAnalytics.logEvent("Main Edit", "delete");
        NLEClipManager instance = NLEClipManager.getInstance();
        instance.removeClip(instance.getClip(0, position));
        ClipUtils.trimAllToTimeline();

        mediaView.getMediaPlayer().seekAndRefresh(0, true);
        contentAdapter.refresh();
    }

    /**
     * Converts clips one by one. A clip whose MediaClip constructor throws
     * IllegalArgumentException is dropped, so the result can be shorter than the input.
     */
    public static List<MediaClip> toClipInfos(ArrayList<NLEClip> list) {
        ArrayList<MediaClip> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            NLEClip src = list.get(i);
            try {
                MediaClip clip = new MediaClip(src);
                out.add(clip);
            } catch (IllegalArgumentException iae) {
                continue;
            }
        }
        return out;
    }

    /**
     * Adds the batch to the clip list presenter and to track 0, anchored on the selected clip, or
     * on none when nothing is selected. Nothing is added at all before the presenter exists.
     */
    private void addClipsToProject(List<MediaClip> clips) {
        NLEClipManager instance = NLEClipManager.getInstance();
        if (clipListController != null) {
            MediaClip selectedClip = clipListController.getSelectedClip();
            NLEClip clip = null;
            if (selectedClip != null) {
                clip = instance.getClip(0, selectedClip.getLabel());
            }

            clipListController.addClips(insertAtHead, clips);

            // At the head, clips are added from last to first with mode 0. Otherwise they are
            // added from first to last with mode 1. Each call takes the clip returned by the
            // previous call as its anchor.
            if (insertAtHead) {
                // iterating from back to front
                for (int i = clips.size() - 1; i >= 0; i--) {
                    clip = ClipUtils.addMediaClip(this, clips.get(i), clip, 0);
                }
            } else {
                // iterating from front to back
                for (int i = 0, size = clips.size() - 1; i <= size; i++) {
                    clip = ClipUtils.addMediaClip(this, clips.get(i), clip, 1);
                }
            }
        }
    }

    /**
     * Remembers which side was tapped, then offers camera (item 1), library (item 2) or cancel.
     */
    @Override
    public void onAddClick(View view, int position, boolean front) {
        SparrowTracker.trackEvent("main_edit", "main_edit_add", null, "");
        insertAtHead = front;
        dialog = new ChoosePopup(this, new ChoosePopup.ChooseListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 1:
                        SparrowTracker.trackEvent("main_edit", "main_edit_add_camera", null, "");
                        // Without camera permission, a request is made with code 2 and the camera
                        // opens later from onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    2);
                        }
                        break;
                    case 2:
                        SparrowTracker.trackEvent("main_edit", "main_edit_add_im", null, "");
                        openLibrary();
                        break;
                }
                dialog.dismissPopup();
            }
        });
        dialog.setItemTexts(R.string.from_camera, R.string.from_library, R.string.common_cancel);
        dialog.showAnchoredTo(findViewById(R.id.main_root_layout));
    }

    /**
     * Acts only while the timeline view is open. A valid position becomes the selection, its clip
     * plays in the current render mode, and the editor reloads.
     */
    @Override
    public void onItemSelected(View view, int position, MediaClip clip) {
        if (!inTimelineEdit) {
            return;
        }

        List<MediaClip> list = ((WSApplication)getApplication()).getDataList();
        if ((list.size() > position) && (position > -1)) {
            NLEClip dst = NLEClipManager.getInstance().getClip(0, list.get(position).getLabel());
            selectedIndex = position;
            mediaView.playClip(dst, renderMode, 0);
            stageController.reloadEditor();

            if (clipListController != null) {
                clipListController.findClipIndexAt(dst.getPosition());
            }
        }
    }

    /**
     * Turns a play-head time into the index of the clip under it, stores it as selectedIndex, and
     * scrolls the gallery there. It does nothing before the clip list exists or while the timeline
     * is being edited.
     */
    public void seekToTime(long position) {
        if (clipListController == null || inTimelineEdit) {
            return;
        }

        selectedIndex = clipListController.findClipIndexAt(position);
        int listSize = ((WSApplication) getApplication()).getDataList().size();
        if (listSize > selectedIndex) {
            contentRecycler.smoothScrollToPosition(selectedIndex);
        }
    }
}
