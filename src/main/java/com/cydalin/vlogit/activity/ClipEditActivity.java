/*
 * Runs the clip editing screen: a horizontal gallery of the project's clips over a preview player,
 * a tool menu, add buttons on either side of the selected clip, and an edit panel that slides in
 * for the heavier tools. Clips are held twice, as MediaClip items in the gallery presenter and as
 * clips on track 0 of the clip manager, matched by each MediaClip's label and the track clip's
 * tag, so adds, snapshots and deletes change both lists. Results that arrive on other threads,
 * such as a saved snapshot or a player state change, come back to the main thread through the
 * Handler or runOnUiThread. initViews has to run before initData, which needs the recyclers and
 * content layout it looks up, and bindListeners needs the presenter, menu and panel that initData
 * creates.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextSpan;
import com.cydalin.vlogit.editor.ClipEditPanel;
import com.cydalin.vlogit.editor.GalleryPresenter;
import com.cydalin.vlogit.editor.ToolMenu;
import com.cydalin.vlogit.clipedit.BaseClipPanel;
import com.cydalin.vlogit.clipedit.CropPanel;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.ui.MediaController;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.ChoosePopup;
import com.cydalin.vlogit.view.dialog.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频片段编辑界面。
 *<p>
 * 此界面包括一组按钮，能让用户选择进入不同的子编辑界面完成视频片段的编辑，与此同时提供快速删除、旋转、加片段和截图等简单编辑功能。
 *</p>
 */
public class ClipEditActivity extends BaseActivity implements View.OnClickListener, Handler.Callback,
        GalleryPresenter.ItemSelectListener, ToolMenu.ToolSelectListener, ClipEditPanel.ClipEditListener {
    private static final String TAG = ClipEditActivity.class.getSimpleName();
    /**
     * Message codes for handleMessage; the snapshot and refresh codes are sent from this class,
     * and other code can post through getHandler().
     */
    private static final int MSG_REFRESH_PLAYER = 770;
    private static final int MSG_SNAPSHOT_FINISHED = 769;
    private static final int MSG_TOOLBAR_FINISHED = 1536;
    private static final int MSG_HIDE_EDIT_PANEL = 1537;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell an
     * album pick from a camera capture.
     */
    private static final int REQUEST_CODE_ALBUM = 1024;
    private static final int REQUEST_CODE_CAPTURE = 771;

    /**
     * Tool ids compared with item.getEndIndex() in onToolSelected; ids not listed in its switch,
     * split among them, open the edit panel instead.
     */
    private static final int TOOL_SPLIT = 1;
    private static final int TOOL_SNAPSHOT = 2;
    private static final int TOOL_ROTATE = 4;
    private static final int TOOL_DUPLICATE = 5;
    private static final int TOOL_DELETE = 7;

    private MediaView mediaView;
    /**
     * Static and weak so it doesn't keep a view alive across activities; initViews clears its
     * video views and drops the reference.
     */
    private static WeakReference<MediaView> cachedMediaView;
    private ViewGroup contentLayout;
    private FrameLayout addLayout;
    private FrameLayout topLayout;

    private ImageView backButton;
    private ImageView rightAddButton, leftAddButton;

    private GalleryPresenter galleryPresenter;
    private RecyclerView clipRecycler;
    private RecyclerView editRecycler;

    /**
     * Last scroll state reported by the gallery's scroll listener, read by its touch listener on
     * finger up.
     */
    private int scrollState;
    private String projectPath;
    private int currentPosition;          // 当前编辑片段位置

    // Currently edited clip
    private MediaClip currentClip;

    private Handler handler;
    private ToolMenu toolMenu;
    private ClipEditPanel clipEditPanel;
    private RecyclerView.OnScrollListener scrollListener;
    private LoadingDialog loadingDialog;
    private ChoosePopup choosePopup;
    /**
     * Set by the left (true) or right (false) add button, then read when the picked clips come
     * back to choose the insert side and the seek target.
     */
    private boolean insertAtHead = false;
    private boolean returningFromPicker; // indicates if the activity is returning from picker
    /**
     * False until onResume runs; onControllerHidden only shows the video once this is true.
     */
    private boolean resumed;

    /**
     * Runs on the thread whose looper the Handler was built on in initData, so the UI can be
     * changed here; every code returns true, unknown ones included.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SNAPSHOT_FINISHED:
                // The dialog was created and shown by takeSnapshot before the frame was saved.
                loadingDialog.dismiss();

                // Load the specified clip into UI
                MediaClip clip = (MediaClip) msg.obj;
                // The snapshot's track clip was already inserted after the current one, so the
                // gallery item goes at the next index to keep both lists in the same order.
                galleryPresenter.insertClip(currentPosition + 1, clip, true);
                break;

            case MSG_REFRESH_PLAYER:
                final MediaClip mediaClip = galleryPresenter.getClip(currentPosition);
                if (mediaClip == null) {
                    break;
                }

                // Seek to the end of the current clip
                NLEClip nleClip = NLEClipManager.getInstance().getClip(0, mediaClip.getLabel());
                if (nleClip != null && mediaView.getMediaPlayer() != null) {
                    // For tail inserts this seeks to the end of the current clip, where newly
                    // added clips start. Example: position 2,000,000 plus duration 3,000,000
                    // seeks to 5,000,000. For head inserts it seeks to the clip's start.
                    long seekTime = insertAtHead ? nleClip.getPosition()
                            : nleClip.getPosition() + nleClip.getDuration();
                    mediaView.getMediaPlayer().seekAndRefresh(seekTime, true);

                    // Guards the scroll against a position outside the gallery; a tail insert
                    // scrolls one past the current clip onto the first added clip.
                    if (galleryPresenter.getClipCount() > currentPosition && currentPosition >= 0) {
                        if (insertAtHead) {
                            clipRecycler.smoothScrollToPosition(currentPosition);
                        } else {
                            clipRecycler.smoothScrollToPosition(currentPosition + 1);
                        }
                    }
                }

                break;

            case MSG_TOOLBAR_FINISHED:
                if (clipEditPanel != null) {
                    BaseClipPanel panel = clipEditPanel.getEditor();
                    // Only the crop panel gets its gallery set up; other editors ignore this
                    // message.
                    if (panel != null && panel instanceof CropPanel) {
                        CropPanel cropPanel = (CropPanel) panel;
                        cropPanel.setupGallery();
                    }
                }
                break;

            case MSG_HIDE_EDIT_PANEL:
                if (clipEditPanel != null) {
                    clipEditPanel.hide();
                }
                break;
        }
        return true;
    }

    @Override
    protected void initData() {
        resumed = false;
        // Both extras come from the launching Intent; a missing position defaults to the first
        // clip.
        currentPosition = getIntent().getIntExtra("intentPosition", 0);
        projectPath = getIntent().getStringExtra("projectPath");
        handler = new Handler(this);

        WSApplication application = (WSApplication) getApplication();
        List<MediaClip> dataList = application.getDataList();
        // A cached list too short for the requested position is replaced with one built from track
        // 0, and the position falls back to 0. Example: position 4 with 3 cached clips opens clip
        // 0.
        if (dataList.size() <= currentPosition) {
            currentPosition = 0;
            ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(0);
            // Rebuild the cached list from the clips of the track
            ((WSApplication) getApplication()).setDataList(
                    MainActivity.toClipInfos(clips));
            dataList = application.getDataList();
        }

        // Throws if the list is still empty after the rebuild, since index 0 is read
        // unconditionally.
        currentClip = dataList.get(currentPosition);

        galleryPresenter = new GalleryPresenter(this, clipRecycler);

        galleryPresenter.setClips(dataList, currentPosition);

        toolMenu = new ToolMenu(this, editRecycler);
        // The tool menu's set of tools follows the current clip's source type; reloadCurrentClip
        // and the snapshot flow reset it the same way.
        toolMenu.setMode(currentClip.getSourceType());

        clipEditPanel = new ClipEditPanel(this, contentLayout);
        // The panel starts hidden and is shown only when onToolSelected picks a tool that isn't
        // handled in place.
        clipEditPanel.hide();
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);

        galleryPresenter.setListener(this);

        toolMenu.setListener(this);
        clipEditPanel.setListener(this);

        // While the gallery scrolls the add buttons are hidden, which pauses the player; they
        // return when scrolling goes idle.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    setAddLayoutVisible(true);
                } else {
                    setAddLayoutVisible(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A scroll event with no horizontal movement hides the video.
                if (dx == 0) {
                    setVideoVisible(false);
                }
            }
        };
        clipRecycler.addOnScrollListener(scrollListener);

        clipRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger up during a scroll or fling the add buttons come back early instead of
                // waiting for the idle state.
                if (event.getAction() == MotionEvent.ACTION_UP && scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    setAddLayoutVisible(true);
                }
                // Returning false lets the RecyclerView still handle the touch itself.
                return false;
            }
        });

        leftAddButton.setOnClickListener(this);
        rightAddButton.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // Keeps the screen on while this window is showing, so a long preview doesn't let the
        // device sleep.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_clip_edit);

        clipRecycler = findViewById(R.id.clip_recycler);
        topLayout = findViewById(R.id.top_layout);
        editRecycler = findViewById(R.id.clip_edit_recycler);

        backButton = findViewById(R.id.clip_back_image);
        addLayout = findViewById(R.id.clip_add_layout);
        leftAddButton = findViewById(R.id.clip_left_add);
        rightAddButton = findViewById(R.id.clip_right_add);

        mediaView = findViewById(R.id.media_view);
        contentLayout = findViewById(R.id.clip_edit_content_layout);

        // The preview is 16:9 across the screen width and the gallery is 16:9 across the width
        // minus 40dp, bottom-aligned with it. Example: width 1080 gives a 607 px preview; if 40dp
        // is 120 px, the gallery is 960 wide, 540 high, with a top margin of 67.
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int glViewHeight = screenWidth * 9 / 16;

        int guideWidth = screenWidth - DeviceUtils.dpToPx(this, 40);
        int guideHeight = guideWidth * 9 / 16;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clipRecycler.getLayoutParams();
        params.height = guideHeight;
        params.topMargin = glViewHeight - guideHeight;
        clipRecycler.setLayoutParams(params);

        mediaView.addHiddenViews(new View[]{topLayout, editRecycler});
        mediaView.setDisplayOrientation(getResources().getConfiguration().orientation);
        mediaView.setMediaViewListener(mediaViewListener);

        // A player view cached by another screen gives up its video views before this screen's
        // view starts playback.
        if (cachedMediaView != null) {
            MediaView parent = cachedMediaView.get();
            if (parent != null) {
                parent.removeVideoViews();
            }
            cachedMediaView = null;
        }

        // The add layout gets the same height and top margin as the gallery, so the buttons line
        // up with the clip thumbnails.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addLayout.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = guideHeight;
            layoutParams.topMargin = glViewHeight - guideHeight;

            addLayout.setLayoutParams(layoutParams);
        }

        addLayout.setVisibility(View.VISIBLE);

    }

    public GalleryPresenter getGalleryPresenter() {
        return galleryPresenter;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture changes nothing; the super call below still runs for every
        // result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ALBUM:
                    // The album screen leaves its selection in the application's history list
                    // rather than in the result Intent.
                    final List<MediaClip> historyList = ((WSApplication) getApplication()).getHistoryList();
                    // The gallery is updated first; insertImportedClips then adds the matching
                    // track clips around the clip that is still current.
                    galleryPresenter.addClipsAt(currentPosition, insertAtHead, historyList);
                    insertImportedClips(historyList);

                    // Refresh the player after the new clips are inserted
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_PLAYER, 300);

                    break;

                case REQUEST_CODE_CAPTURE:
                    long duration;
                    long datetaken;

                    Uri uri = data.getData();
                    // The capture result Uri is queried through MediaStore for duration, date
                    // taken and file path.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                            datetaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));

                            // A zero stored duration skips the clip entirely and nothing is
                            // inserted.
                            if (duration != 0) {
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));

                                MediaClip picked = new MediaClip();
                                long actualDuration = MediaUtils.getDuration(path);

                                // Use the duration read from the file when the stored one differs
                                if (actualDuration != duration) {
                                    duration = actualDuration;

                                    // Re-scan the file
                                    StorageUtils.scanMediaFile(this, path);
                                }

                                // The duration is multiplied by 1000 for the import range.
                                // Example: 4,000 becomes a range of 0 to 4,000,000.
                                picked.setImportRange(0, duration * 1000);
                                picked.onTimeChanged(datetaken);
                                picked.setPath(path);
                                // Source type 0 marks a video here; snapshots built in
                                // takeSnapshot use 1.
                                picked.setSourceType(0);

                                List<MediaClip> dataList = Collections.singletonList(picked);

                                galleryPresenter.addClipsAt(currentPosition, insertAtHead, dataList);
                                insertImportedClips(dataList);

                                // Refresh the player after the new clip is inserted
                                handler.sendEmptyMessageDelayed(MSG_REFRESH_PLAYER, 300);
                            }
                        }
                        // The cursor is closed whether or not a row or a usable duration was
                        // found.
                        cursor.close();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clip_back_image:
                finishEditing();
                break;

            case R.id.clip_left_add:
                // Records the side before opening the source menu, because the result arrives
                // later in onActivityResult.
                insertAtHead = true;
                showAddSourceMenu();
                break;

            case R.id.clip_right_add:
                insertAtHead = false;
                showAddSourceMenu();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        // Frees the image loader's in-memory cache held for the gallery thumbnails.
        com.cydalin.vlogit.GlideApp.get(getApplicationContext()).clearMemory();

        if (toolMenu != null) {
            toolMenu.reset();
            toolMenu = null;
        }

        if (galleryPresenter != null) {
            galleryPresenter.release();
            galleryPresenter = null;
        }

        if (clipRecycler != null) {
            // The listener holds a reference to this activity, so it is removed from the recycler.
            clipRecycler.removeOnScrollListener(scrollListener);
        }

        if (handler != null) {
            // Drops pending messages, such as a delayed player refresh, so none run on a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }

        mediaView.releasePlayer();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open edit panel and restores the toolbars; only with no panel open
        // does it leave the screen. The key is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (clipEditPanel.isShowing()) {
                backButton.setVisibility(View.VISIBLE);
                animateToolbars(true);

                clipEditPanel.cancel();
                return true;
            }

            finishEditing();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Waits for the preview to finish drawing its frame before the activity pauses.
        mediaView.waitForFrameRender();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 matches the camera permission request made from showAddSourceMenu; a denial shows
        // a toast and nothing else.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                FloatingToast.makeTextFromResource(this, R.string.camera_permission_request, 3000).show();
            }
        }
    }

    @Override
    protected void onResume() {
        NLEConfig.setNLEMode(1);

        mediaView.startPlayback();

        // The preview width uses the same screen-width-minus-40dp value that initViews uses for
        // the gallery.
        int guideWidth = DeviceUtils.getScreenWidth(this) - DeviceUtils.dpToPx(this, 40);
        mediaView.setGlViewSize(guideWidth, 81);

        resumed = true;

        super.onResume();
    }

    @Override
    protected void onStop() {
        // Set when the camera or album is launched, so the video views are released on the stop
        // that the launch causes and the flag is cleared.
        if (returningFromPicker) {
            mediaView.removeVideoViews();
            returningFromPicker = false;
        }

        mediaView.stopPlayback();
        super.onStop();
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void saveProject() {
        // Returns without saving when the manager has no project for projectPath; the error is
        // only logged.
        NLEProject project = NLEProjectManager.getInstance().getNLEProject(projectPath);
        if (project == null) {
            Log.e(TAG, "project is missing. path=" + projectPath);
            return;
        }

        // Keep the info from creation and only update
        // the time, duration and clip count
        NLEClipManager clipManager = NLEClipManager.getInstance();
        List<NLEClip> clipList = clipManager.getClips(0);
        int clipCount = clipList.size();
        long duration = 0;

        // Prefers the player's total duration; without a player it sums the track clips. Example:
        // clips of 2,000,000, 3,000,000 and 1,000,000 give 6,000,000.
        if (mediaView.getMediaPlayer() != null) {
            duration = mediaView.getMediaPlayer().getMediaDuration();
        } else {
            for (int i = 0; i < clipCount; i++) {
                NLEClip clip = clipList.get(i);
                duration += clip.getDuration();
            }
        }

        project.setDuration(duration);
        project.setClipCount(clipCount);
        // The project time is refreshed on every save, along with duration and clip count.
        project.setTime(System.currentTimeMillis());

        // Update the project in the manager
        final NLEProjectManager projectManager = NLEProjectManager.getInstance();
        projectManager.updateNLEProject(project);

        // Save the project
        project.save();
    }

    /**
     * 刷新mediaView的截止到当前的播放内容
     */
    public void refreshPlayer() {
        // Pauses a running player before asking it to update, so the refreshed frame stays on
        // screen.
        PlaybackController controller = mediaView.getMediaPlayer();
        if (controller != null) {
            if (controller.isRunning()) {
                mediaView.pausePlayback();
            }

            controller.requestUpdate();
        }
    }

    /**
     * 重新加载此片段。
     */
    public void reloadCurrentClip() {
        // Resets the tool menu for the new clip's source type before playing it.
        toolMenu.setMode(currentClip.getSourceType());

        mediaView.pausePlayback();
        // The track clip is found by the MediaClip's label; no playback starts when no clip on
        // track 0 matches.
        NLEClip clip = NLEClipManager.getInstance().getClip(0, currentClip.getLabel());
        if (clip != null) {
            mediaView.playClip(clip, 1, 0);
        }
    }

    /**
     * Starts from the empty listener and overrides only the three callbacks the screen needs.
     */
    private MediaView.MediaViewListener mediaViewListener = new MediaView.EmptyMediaViewListener() {
        @Override
        public void onLogoModeChanged(boolean showLogo) {
            setVideoVisible(true);
        }

        @Override
        public void onControllerHidden(MediaController mediaController) {
            // The video comes back when the player controls hide, unless the screen isn't resumed
            // yet or a mask is covering the player.
            if (resumed && !mediaView.isMaskShown()) {
                setVideoVisible(true);
            }
        }

        @Override
        public void onPlaybackStarted(PlaybackController controller) {
            // A new playback start refreshes the open editor so it matches the player.
            if (clipEditPanel.isShowing()) {
                clipEditPanel.refreshEditor();
            }

            super.onPlaybackStarted(controller);
        }
    };

    // Shows or hides the add buttons; hiding pauses the player and blocks the controller.
    private void setAddLayoutVisible(boolean visible) {
        addLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Hiding also clears the player's queues and pauses it, and blocks the controller from
        // opening while the gallery moves.
        if (!visible) {
            setVideoVisible(false);

            // Discard queued player items
            mediaView.getMediaPlayer().clearQueues();

            // Pause playback
            mediaView.pausePlayback();

            // And prevent from showing controller panel
            mediaView.getController().setInterceptTouchEvent(true);
        } else {
            mediaView.getController().setInterceptTouchEvent(false);

            // Re-reads the current clip from the gallery, which restores it after
            // deleteCurrentClip set it to null.
            currentClip = galleryPresenter.getClip(currentPosition);
        }
    }

    private boolean isAddLayoutVisible() {
        return addLayout.getVisibility() == View.VISIBLE;
    }

    public void setVideoVisible(boolean visible) {
        mediaView.setVideoVisible(visible);
    }

    @Override
    public void onHidden() {
        backButton.setVisibility(View.VISIBLE);

        // Show the top menu
        animateToolbars(true);
        // Reverses what the default branch of onToolSelected set when the panel opened: toolbars,
        // preview animation, add buttons and gallery scroll lock.
        mediaView.setGLESViewAnimation(false);
        addLayout.setVisibility(View.VISIBLE);

        galleryPresenter.setScrollLocked(false);

        // Save the project
        saveProject();
    }

    public static void cacheMediaView(MediaView mediaView) {
        // Only a weak reference is kept; initViews on the next creation clears this view's video
        // views.
        cachedMediaView = new WeakReference<>(mediaView);
    }

    public void animateToolbars(boolean show) {
        // Moves the top bar, the preview and the gallery together by the top bar's height over 300
        // ms. Example: a 150 px bar slides from -150 to 0 to show and from 0 to -150 to hide.
        int translationDist = topLayout.getHeight();

        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY",
                show ? -translationDist : 0, show ? 0 : -translationDist);

        ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(topLayout, translationY);
        ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(mediaView, translationY);
        ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(clipRecycler, translationY);

        animator1.setDuration(300);
        animator2.setDuration(300);
        animator3.setDuration(300);

        animator3.start();
        animator1.start();
        animator2.start();
    }

    // Called when an existing clip is selected.
    @Override
    public void onItemSelected(View view, int clipPosition, MediaClip data) {
        // Tapping or centring a gallery item makes it the current clip and plays it.
        currentPosition = clipPosition;
        currentClip = data;
        reloadCurrentClip();
    }

    @Override
    public void onToolSelected(TextSpan item) {
        // Tools are ignored while the gallery is off centre and the add buttons are hidden, which
        // is the state during a scroll.
        if (!galleryPresenter.isCentered() && !isAddLayoutVisible()) {
            return;
        }

        if (currentClip == null) {
            return;
        }

        // The player is paused before any tool runs.
        if (mediaView.getMediaPlayer().isRunning()) {
            mediaView.pausePlayback();
        }

        switch (item.getEndIndex()) {
            case TOOL_SNAPSHOT:
                FlurryAnalytics.logEvent("clip_edit", "snapshot");
                takeSnapshot();
                break;

            case TOOL_ROTATE:
                setVideoVisible(true);
                FlurryAnalytics.logEvent("clip_edit", "rotate");
                NLEClipManager clipManager = NLEClipManager.getInstance();
                NLEClip nleClip = clipManager.getClip(0, currentClip.getLabel());

                // Each tap turns the clip by -90 degrees. Example: 0 becomes -90, then -180.
                nleClip.setAngle(nleClip.getAngle() - 90);
                // After a rotation the old pan and zoom would no longer fit, so the clip is reset
                // to the default centred transform.
                applyDefaultTransform(nleClip);

                refreshPlayer();
                break;

            case TOOL_DUPLICATE:
                FlurryAnalytics.logEvent("clip_edit", "duplicate");

                // Handle DUPLICATE event
                nleClip = ClipUtils.duplicateClip(NLEClipManager.getInstance()
                        .getClip(0, currentClip.getLabel()));

                if (nleClip != null) {
                    // The gallery copy is a clone of the current item whose label is the new track
                    // clip's tag, so later lookups by label find the duplicate and not the
                    // original.
                    MediaClip picked = currentClip.clone();
                    picked.setLabel(nleClip.getTag());
                    galleryPresenter.insertClip(currentPosition + 1, picked, true);
                }

                break;

            case TOOL_DELETE:

                // Deleting is serialised on the activity, the same lock that deleteCurrentClip
                // uses.
                synchronized (this) {
                    // 片段数量大于1方可删除
                    if (galleryPresenter.getClipCount() > 1) {
                        // With the add buttons hidden, during a scroll, the delete is silently
                        // dropped.
                        if (isAddLayoutVisible()) {
                            PlaybackController controller = mediaView.getMediaPlayer();

                            // Wait until the player is idle before deleting
                            controller.prepare(new PlaybackController.StateListener() {
                                @Override
                                public void onStateChanged(boolean isRunning, boolean isQueueEmpty) {
                                    // The delete runs only when the player reports it is running
                                    // with an empty queue, then waits for the render signal before
                                    // touching the track on the UI thread.
                                    if (isRunning && isQueueEmpty) {
                                        RenderManager.getInstance().awaitSignal();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                deleteCurrentClip();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        FloatingToast.makeTextFromResource(this, R.string.main_delete_least_clip, 2000).show();
                    }
                }
                break;

            default:
                if (currentClip != null) {
                    // A split needs the clip to be at least 200000 long; a shorter clip shows a
                    // toast and the panel stays closed.
                    if (currentClip.getDuration() < 200000 && item.getEndIndex() == TOOL_SPLIT) {
                        FloatingToast.makeTextFromResource(this, R.string.split_invalid, 2000).show();
                        return;
                    }
                }

                // Opening a panel hides the back button and the add buttons, slides the toolbars
                // away and locks the gallery; onHidden and the back key undo this.
                backButton.setVisibility(View.GONE);
                animateToolbars(false);
                mediaView.setGLESViewAnimation(true);
                addLayout.setVisibility(View.GONE);

                galleryPresenter.setScrollLocked(true);

                // The tool id and label go to the panel together with the current clip and its
                // position.
                clipEditPanel.show(item.getEndIndex(), item.getText(), currentClip, currentPosition);
                break;
        }
    }

    /**
     * Resets a track clip to a centred, unzoomed and static frame: Ken Burns off, start and end
     * centres at 0.5, and every scale at 1.0.
     */
    private void applyDefaultTransform(NLEClip nleClip) {
        // Turn off Ken Burns
        nleClip.setKenBurns(false);

        nleClip.setStartNormalX(0.5f);
        nleClip.setEndNormalX(0.5f);
        nleClip.setStartNormalY(0.5f);
        nleClip.setEndNormalY(0.5f);

        // Reset position and scale
        nleClip.setScale(1.0f);
        nleClip.setX(0.5f);
        nleClip.setY(0.5f);
        nleClip.setEndScale(1.0f);
        nleClip.setStartScale(1.0f);
    }

    /**
     * Inserts a trimmed copy of the given clip at the current position plus the given offset.
     */
    public NLEClip insertTrimmedCopy(NLEClip clip, long startTime, long endTime, long importStart, long importEnd, int offset) {
        // Returns null, and adds nothing to the gallery, when the clip can't be duplicated.
        NLEClip copy = ClipUtils.duplicateClip(clip);
        if (copy != null) {
            // The import range is set before the trim range on the copy, and both are then copied
            // onto the gallery item.
            copy.importTrim(importStart, importEnd);
            copy.trim(startTime, endTime);
            MediaClip picked = currentClip.clone();
            picked.setImportRange(copy.getImportStartTime(), copy.getImportEndTime());
            picked.setRange(copy.getStartTime(), copy.getEndTime());
            picked.setLabel(copy.getTag());
            // The offset counts from the current position; 0 puts the copy at the current index, 1
            // puts it just after.
            galleryPresenter.insertClip(currentPosition + offset, picked, false);
        }
        return copy;
    }

    /**
     * 将当前片段的截图创建为一个新的片段。
     */
    private void takeSnapshot() {
        // A new dialog is made for each snapshot; handleMessage or onSaveFailed dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        // Snapshots are PNG files in the project folder named with this prefix and a timestamp;
        // deleteCurrentClip uses the prefix to find files it may remove.
        String imagePath = projectPath + File.separator  + "snapshot_" + System.currentTimeMillis() + ".png";

        mediaView.saveCurrentFrame(imagePath, new MediaView.SaveCallback() {
            @Override
            public void onSaveFailed(String msg) {
                // Called on the saving thread: the dialog closes and the failure shows on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        FloatingToast.makeTextFromResource(ClipEditActivity.this,
                                R.string.snapshot_failed, 2000).show();
                    }
                });
            }

            @Override
            public void onSaved(String path) {
                // 更新数据列表
                MediaClip clipInfo = new MediaClip();
                clipInfo.setPath(path);
                // The image becomes a still clip whose length comes from the photo_duration
                // preference, 5 * 1000000 when it isn't set.
                clipInfo.setImportRange(0, PreferenceStore.getInt("photo_duration", 5 * 1000000));
                clipInfo.setSourceType(1);
                clipInfo.onTimeChanged(new File(path).lastModified());

                // Insert it after the current clip and use default duration.
                NLEClipManager clipMgr = NLEClipManager.getInstance();
                // The new track clip is inserted after the current clip's track clip; the gallery
                // item follows when the handler runs MSG_SNAPSHOT_FINISHED.
                NLEClip currentNleClip = clipMgr.getClip(0, currentClip.getLabel());
                NLEClip nleClip = clipMgr.createClip(path, clipInfo.getTrackType());
                nleClip.importTrim(clipInfo.getImportStart(), clipInfo.getImportEnd());
                clipInfo.setLabel(nleClip.getTag());
                clipMgr.insertClip(nleClip, currentNleClip, 1);

                // The Handler carries the finished clip back to its own thread, where
                // handleMessage puts it into the gallery.
                if (handler != null) {
                    Message msg = handler.obtainMessage(MSG_SNAPSHOT_FINISHED);
                    msg.obj = clipInfo;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Synchronized on the activity, like the delete block in onToolSelected; a null current clip
     * is first re-read from the gallery position, and nothing happens if none is there.
     */
    private synchronized void deleteCurrentClip() {
        if (currentClip == null) {
            currentClip = galleryPresenter.getClip(currentPosition);
            if (currentClip == null) {
                return;
            }
        }

        FlurryAnalytics.logEvent("clip_edit", "delete");

        // 从轨道中删除节点
        NLEClipManager nleClipManager = NLEClipManager.getInstance();
        NLEClip nleClip = nleClipManager
                .getClip(0, currentClip.getLabel());
        // The track clip is found by the gallery item's label and removed; the remaining clips are
        // then trimmed to the timeline.
        nleClipManager.removeClip(nleClip);

        ClipUtils.trimAllToTimeline();

        String prefix = projectPath + File.separator + "snapshot_";
        // Only files under this project's snapshot prefix are candidates for deletion; imported
        // media is never removed from disk here.
        if (currentClip.getPath().startsWith(prefix)) {
            List<NLEClip> clips = nleClipManager.getClips(0);

            // Delete the file only if there's no duplicate.
            boolean remove = true;
            // A duplicate of a snapshot shares its file path, so the file stays while any
            // remaining track clip still points at it.
            for (NLEClip clip : clips) {
                if (clip.getPath().equals(currentClip.getPath())) {
                    remove = false;
                }
            }

            if (remove) {
                FileUtils.deleteFile(currentClip.getPath());
            }
        }

        galleryPresenter.removeClip(currentPosition);
        // The selection moves to the previous clip and never below 0. Deleting at 3 selects 2, and
        // deleting at 0 stays at 0. currentClip is left null until the gallery reports the clip
        // now centred (onItemSelected) or setAddLayoutVisible(true) reads it back.
        currentPosition = Math.max(0, currentPosition - 1);
        currentClip = null;
    }

    private void finishEditing() {
        PlaybackController playbackController = mediaView.getMediaPlayer();

        // Wait for the player to become idle before finishing
        playbackController.prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean isRunning, boolean isQueueEmpty) {
                if (isRunning && isQueueEmpty) {
                    RenderManager.getInstance().awaitSignal();

                    saveProject();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void showAddSourceMenu() {
        choosePopup = new ChoosePopup(this, new ChoosePopup.ChooseListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 1: // from camera
                        // Item 1 opens the camera, asking for the camera permission first with
                        // request code 2 when it is missing; item 2 opens the album; any other
                        // item just closes.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(ClipEditActivity.this, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(ClipEditActivity.this,
                                    new String[]{Manifest.permission.CAMERA}, 2);
                        }

                        break;

                    case 2: // from library
                        openLibrary();
                        break;

                    default: // cancel
                        break;
                }

                // The popup is dismissed after every choice, cancel included.
                choosePopup.dismissPopup();
            }
        });

        choosePopup.setItemTexts(R.string.from_camera, R.string.from_library, R.string.common_cancel);
        choosePopup.showAnchoredTo(findViewById(R.id.root_layout));
    }

    private void openCamera() {
        FlurryAnalytics.logEvent("Main Edit", "add_camera");
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, REQUEST_CODE_CAPTURE);

        // Marks that the picker is opening, so onStop releases the video views.
        returningFromPicker = true;
    }

    private void openLibrary() {
        FlurryAnalytics.logEvent("Main Edit", "add_library");
        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("albumFlag", 2);
        startActivityForResult(intent, REQUEST_CODE_ALBUM);

        returningFromPicker = true;
    }

    private void insertImportedClips(List<MediaClip> clips) {
        // The first anchor is the current clip's track clip, or null when there is no current
        // clip.
        NLEClipManager nleClipManager = NLEClipManager.getInstance();
        NLEClip anchorNle = null;
        if (currentClip != null) {
            anchorNle = nleClipManager.getClip(0, currentClip.getLabel());
        }

        int index;
        // Each added clip becomes the anchor for the next one. Head inserts go from the last
        // picked clip to the first, so A, B, C adds C, then B against C, then A against B; tail
        // inserts go forward with mode 1, as the snapshot flow does for after.
        if (insertAtHead) {
            for (index = clips.size() - 1; index >= 0; index--) {
                MediaClip picked = clips.get(index);
                anchorNle = ClipUtils.addMediaClip(ClipEditActivity.this,
                        picked, anchorNle, 0);
            }
        } else {
            for (int i = 0, n = clips.size() - 1; i <= n; i++) {
                MediaClip picked = clips.get(i);
                anchorNle = ClipUtils.addMediaClip(ClipEditActivity.this,
                        picked, anchorNle, 1);
            }
        }
    }
}
