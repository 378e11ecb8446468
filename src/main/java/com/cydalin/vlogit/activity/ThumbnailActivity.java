/*
 * Edits a project's thumbnail, which is a still frame of one clip with border, text, sticker or
 * drawing overlays drawn on a DrawView laid over the MediaView. initData reads the intent and
 * either loads a saved project (flag 3) or creates a new project directory holding one clip. It
 * then restores the overlay and frame position from draw.json and builds the tool grid. Picking a
 * tool puts a ThumbnailPanel into the slide-in edit panel, and cancel, done or a key press closes
 * and releases it. The top done button grabs the frame and overlay on the UI thread, and a worker
 * thread writes Project.png, draw.json and the project, then posts to uiHandler, which finishes or
 * reports failure; playerLock and playerReady hold user seeks until a clip exists.
 */
package com.cydalin.vlogit.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.thumbnail.panel.BorderPanel;
import com.cydalin.vlogit.thumbnail.panel.DrawPanel;
import com.cydalin.vlogit.thumbnail.panel.EmojiPanel;
import com.cydalin.vlogit.thumbnail.panel.SplitPanel;
import com.cydalin.vlogit.thumbnail.panel.ThumbnailPanel;
import com.cydalin.vlogit.thumbnail.panel.TitlePanel;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.DrawView;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;

/**
 * The activity handles its own button clicks, tool-grid taps and the messages posted by the save
 * thread, so all three callbacks below share its fields.
 */
public class ThumbnailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Handler.Callback {
    /**
     * Clip being edited. It is replaced when a camera photo comes back, and a type of 3 switches
     * the first tool to recapture.
     */
    private NLEClip currentClip;
    private NLEProject project = null;

    /**
     * Monitor for onPlayerSeeked: a user seek waits on it while playerReady is false.
     * loadExistingProject sets the flag and notifies under this lock.
     */
    private Object playerLock = new Object();
    private boolean playerReady = false;

    /**
     * Set only by createNewProject. When non-null, draw.json and Project.png live here and close
     * deletes the directory; when null, a loaded project uses projectPath instead.
     */
    private String projectDir;

    /**
     * From "intentFlag", default 2. A value of 3 loads an existing project and any other value
     * creates one; 1 also forces the recapture tool.
     */
    private int launchFlag;

    private RelativeLayout topLayout;

    private ImageView closeButton;
    private ImageView doneButton;
    private GridView toolGrid;
    private String projectPath;

    private LoadingDialog savingDialog;
    private MediaView mediaView;

    private RelativeLayout editPanelLayout;
    private FrameLayout editContainer;

    private ImageView editCancelButton;
    private ImageView editDoneButton;
    private TextView editTitleView;
    private String mediaPath;

    /**
     * Playback time of the chosen frame. It is read back from draw.json, follows every player
     * update and is the target of user seeks.
     */
    private long thumbnailPosition;
    private ThumbnailPanel activeEditPanel;
    private DrawView drawView;
    private String videoPath;
    /**
     * Latest rendering of the DrawView overlay. It is recycled before being replaced and also
     * recycled by saveMergedImage, so it may hold a recycled bitmap.
     */
    private Bitmap snapshotBitmap;

    /**
     * Request codes travel through onActivityResult and message codes through uiHandler, so the
     * shared value 33 never clashes.
     */
    private static final int REQUEST_CODE_IMAGE = 32;
    private static final int REQUEST_CODE_TEXT = 33;

    private static final int MSG_EXPORT_COMPLETE = 33;
    private static final int MSG_EXPORT_ERROR = 34;

    private ToolAdapter toolAdapter;
    /**
     * Parallel to toolIcons, index for index. The icon ids also act as the key that onItemClick
     * switches on.
     */
    private String[] toolLabels;
    private int[] toolIcons;

    /**
     * Created in initData with this activity as its callback, so the save thread's messages run
     * handleMessage on the UI thread.
     */
    private Handler uiHandler;

    @Override
    public boolean handleMessage(Message msg) {
        // On success the dialog is dismissed and the activity finishes with RESULT_OK. On error it
        // stays open so the user can save again. Returning false lets the Handler's own
        // handleMessage run as well.
        switch (msg.what) {
            case MSG_EXPORT_COMPLETE:
                if (savingDialog != null) {
                    savingDialog.dismiss();
                    savingDialog = null;
                }
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case MSG_EXPORT_ERROR:
                FloatingToast.makeText(this, "save fail", 2000).show();
                if (savingDialog != null) {
                    savingDialog.dismiss();
                    savingDialog = null;
                }
                break;
        }
        return false;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    /**
     * Returns 0 until both the view and its player exist.
     */
    public long getPlaybackPosition() {
        return mediaView != null && mediaView.getMediaPlayer() != null ? mediaView.getMediaPlayer().getAudioTime() : 0;
    }

    public long getThumbnailPosition() {
        return thumbnailPosition;
    }

    public DrawView getDrawView() {
        return drawView;
    }

    private Uri captureUri;

    /**
     * The Uri is kept in a field because onActivityResult falls back to it when the returned
     * Intent carries no Uri.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureUri = createCaptureUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, REQUEST_CODE_IMAGE);
    }

    public Uri createCaptureUri() {
        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!cameraDir.exists()) {
            if (!cameraDir.mkdirs()) {
                return null;
            }
        }
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateAdded = df.format(new Date());
        File file = new File(cameraDir.getPath() + File.separator + "IMG_" + dateAdded + ".jpg");
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file) :
                FileProvider.getUriForFile(getApplicationContext(), "com.cydalin.vlogit.fileprovider", file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled camera or text screen leaves currentClip and the
        // panels untouched.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_IMAGE:
                        String path = null;
                        // The path comes first from the MediaStore DATA column of the returned
                        // Uri. Without a returned Uri or Intent, it comes from the Uri this
                        // activity handed to the camera.
                        if (data != null) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                ContentResolver resolver = getContentResolver();
                                Cursor cursor = resolver.query(uri, null, null, null, null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                                    }
                                    cursor.close();
                                }
                            } else if (captureUri != null) {
                                path = captureUri.getPath();
                            }
                        } else if (captureUri != null) {
                            path = captureUri.getPath();
                        }

                        if (path != null) {
                            mediaPath = path;
                            // On N and above the path may lack the external storage root, so the
                            // root is prefixed. For example, /DCIM/Camera/IMG_x.jpg becomes the
                            // root followed by that path, while a path already under the root is
                            // kept.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String sdPath = Environment.getExternalStorageDirectory().getPath();
                                if (!mediaPath.startsWith(sdPath)) {
                                    mediaPath = sdPath + mediaPath;
                                }
                            }
                            // The photo is added as a type-3 clip before the old clip is removed,
                            // and currentClip then points at the new one.
                            NLEClipManager clipManager = NLEClipManager.getInstance();
                            NLEClip newClip = clipManager.addClip(mediaPath, 3);
                            clipManager.removeClip(currentClip);
                            currentClip = newClip;
                        }
                        break;
                    case REQUEST_CODE_TEXT:
                        // The text and its alignment (default 0) reach the panel only if a
                        // TitlePanel is still active; otherwise they are dropped.
                        String text = data.getStringExtra("intentText");
                        int align = data.getIntExtra("intentAlign", 0);
                        if (activeEditPanel instanceof TitlePanel) {
                            ((TitlePanel) activeEditPanel).onTextConfirmed(text, align);
                        }
                        break;
                }
        }
    }

    @Override
    protected void initData() {
        mediaPath = getIntent().getStringExtra("intentPath");
        // Uses the same storage-root prefixing as the camera result. The null check comes first
        // because a missing path is rejected just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mediaPath != null) {
            String sdPath = Environment.getExternalStorageDirectory().getPath();
            if (!mediaPath.startsWith(sdPath)) {
                mediaPath = sdPath + mediaPath;
            }
        }

        projectPath = getIntent().getStringExtra("intentProjectPath");
        uiHandler = new Handler(this);
        launchFlag = getIntent().getIntExtra("intentFlag", 2);

        // The activity cannot work without a media path. The exception comes after uiHandler and
        // launchFlag are already set.
        if (mediaPath == null) {
            throw new RuntimeException(" thumbnail path is null !!");
        }

        NLEClipManager clipManager = NLEClipManager.getInstance();
        clipManager.InitClipManager();

        if (launchFlag == 3) {
            loadExistingProject();
            // currentClip is null here only when loading failed and finish() was already called.
            // Returning skips setupToolGrid, which dereferences currentClip.
            if (currentClip == null) {
                return;
            }
        } else {
            createNewProject();
        }

        String drawJsonPath;
        // A new project keeps draw.json in its own directory, and a loaded project keeps it under
        // projectPath.
        if (projectDir != null) {
            drawJsonPath = projectDir + File.separator + "draw.json";
        } else {
            drawJsonPath = projectPath + File.separator + "draw.json";
        }
        try {
            // loadFromFile returns the saved position, which is reset to 0 if it lies past
            // duration times 1000. For example, a duration of 5000 allows up to 5,000,000, so a
            // stored 6,000,000 becomes 0. A read or parse failure is only printed, leaving the
            // field unchanged.
            thumbnailPosition = drawView.loadFromFile(drawJsonPath);
            long duration = MediaUtils.getDuration(videoPath);
            if (duration * 1000 < thumbnailPosition) {
                thumbnailPosition = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mediaView.setDisplayOrientation(getResources().getConfiguration().orientation);
        // This must follow project setup, since the tool set depends on currentClip's type.
        setupToolGrid();
    }

    @Override
    protected void bindListeners() {
        editCancelButton.setOnClickListener(this);
        editDoneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        toolGrid.setOnItemClickListener(this);

        mediaView.setMediaViewListener(new MediaView.EmptyMediaViewListener() {
            @Override
            public void onPlayerUpdate(PlaybackController playback, boolean toFF) {
                // Keeping this current lets a later user seek and the saved draw.json use the
                // frame last shown.
                thumbnailPosition = playback.getAudioTime();
            }

            @Override
            public void onPlayerSeeked(PlaybackController playback, boolean fromUser) {
                // A user seek waits until a clip exists, then jumps to thumbnailPosition. A
                // non-user seek, once the GL view is ready, re-seeks to the current time to
                // refresh the displayed frame.
                if (fromUser) {
                    // wait until the project clip has been set up
                    synchronized (playerLock) {
                        if (!playerReady) {
                            try {
                                // An interrupt is ignored and the seek goes ahead.
                                playerLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if (playback != null) {
                        playback.seekAndRefresh(thumbnailPosition, true);
                    }
                }

                if (mediaView.isGlViewReady() && !fromUser && playback != null) {
                    playback.seekAndRefresh(playback.getAudioTime(), true);
                }
            }
        });

    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_thumbnail);
        topLayout = (RelativeLayout) findViewById(R.id.thumbnail_top_layout);
        mediaView = (MediaView) findViewById(R.id.mv_player);
        editTitleView = (TextView) findViewById(R.id.thumbnail_edit_name);
        toolGrid = (GridView) findViewById(R.id.thumbnail_grid);
        closeButton = (ImageView) findViewById(R.id.thumbnail_close);
        doneButton = (ImageView) findViewById(R.id.thumbnail_done);
        drawView = (DrawView) findViewById(R.id.draw_view);
        editContainer = (FrameLayout) findViewById(R.id.thumbnail_layout);
        editPanelLayout = (RelativeLayout) findViewById(R.id.thumbnail_content);
        editCancelButton = (ImageView) findViewById(R.id.thumbnail_edit_cancel);
        editDoneButton = (ImageView) findViewById(R.id.thumbnail_edit_done);
        // The player controls are removed, and the edit panel stays hidden until a tool is chosen.
        mediaView.removeController();
        editPanelLayout.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ViewGroup.LayoutParams params = drawView.getLayoutParams();
            params.width = mediaView.getWidth();
            params.height = mediaView.getHeight();
            drawView.setLayoutParams(params);
        }
    }

    /**
     * The DrawView must be laid out first, because a zero width or height makes createBitmap
     * throw. The result is left in snapshotBitmap for saveThumbnail.
     */
    private void captureSnapshot() {
        View view = getDrawView();
        if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }

        snapshotBitmap =
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshotBitmap);
        view.draw(canvas);
    }

    /**
     * Does nothing when no panel was created, as for the camera tool. The container is emptied
     * before the panel view is added, setup runs once the view is attached, and the toolbar then
     * slides up.
     */
    private void showEditPanel() {
        if (activeEditPanel != null) {
            editPanelLayout.setVisibility(View.VISIBLE);
            editContainer.removeAllViews();
            editContainer.addView(activeEditPanel.getView());
            activeEditPanel.setup();
            Animation enter = AnimationUtils.loadAnimation(this, R.anim.clip_edit_anim_enter);
            editPanelLayout.startAnimation(enter);
            animateToolbar(false);
        }
    }

    /**
     * Drawing is switched off, the toolbar is restored, and the panel is released and cleared, so
     * onKeyDown falls back to default handling. Callers must call onShow or onHide beforehand,
     * since the panel is gone afterwards.
     */
    public void hideEditPanel() {
        Animation exit = AnimationUtils.loadAnimation(this, R.anim.clip_edit_anim_exit);
        editPanelLayout.startAnimation(exit);
        editPanelLayout.setVisibility(View.GONE);
        drawView.setDraw(false);
        animateToolbar(true);
        editContainer.removeAllViews();
        if (activeEditPanel != null) {
            activeEditPanel.release();
            activeEditPanel = null;
        }
    }

    /**
     * Each item is the icon resource id at its position. The count comes from toolIcons, so
     * toolLabels must have the same length (five in both sets).
     */
    private class ToolAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return toolIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return toolIcons[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and reused through the tag-stored holder, so only the icon
            // and label are rebound on each call.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.grid_item_thumb, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.tab_image);
                viewHolder.label = (TextView) convertView.findViewById(R.id.tab_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.icon.setImageResource(toolIcons[position]);
            viewHolder.label.setText(toolLabels[position]);
            return convertView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView label;
        }
    }

    /**
     * The first tool depends on the clip. For launchFlag 2 with an .mp4 clip (type 1) it is the
     * frame splitter; with flag 1 or an image clip (type 3) it is recapture. The other four tools
     * are the same in both sets.
     */
    private void setupToolGrid() {
        Resources r = getResources();
        if (launchFlag != 1 && currentClip.getType() != 3) {
            toolLabels = new String[]{
                    r.getString(R.string.frame),
                    r.getString(R.string.border),
                    r.getString(R.string.text),
                    r.getString(R.string.sticker),
                    r.getString(R.string.draw),
            };
            toolIcons = new int[]{
                    R.drawable.thumb_create_selector,
                    R.drawable.thumbnail_border_selector,
                    R.drawable.main_text_selector,
                    R.drawable.main_sticker_selector,
                    R.drawable.thumbnail_draw_selector,
            };
        } else {
            toolLabels = new String[]{
                    r.getString(R.string.recapture),
                    r.getString(R.string.border),
                    r.getString(R.string.text),
                    r.getString(R.string.sticker),
                    r.getString(R.string.draw),
            };
            toolIcons = new int[]{
                    R.drawable.thumb_capture_selector,
                    R.drawable.thumbnail_border_selector,
                    R.drawable.main_text_selector,
                    R.drawable.main_sticker_selector,
                    R.drawable.thumbnail_draw_selector,
            };
        }

        // One column per tool, so all five fit in a single row.
        toolGrid.setNumColumns(toolLabels.length);
        toolAdapter = new ToolAdapter();
        toolGrid.setAdapter(toolAdapter);
    }

    /**
     * Reads the project at projectPath and edits its first clip. On success it releases any user
     * seek already waiting on playerLock. On failure it shows a toast and finishes with
     * currentClip left null, which initData checks.
     */
    private void loadExistingProject() {
        project = new NLEProject();
        project.setPath(projectPath);
        if (project.load()) {
            currentClip = NLEClipManager.getInstance().getClip(0, 0);
            if (currentClip == null) {
                throw new RuntimeException("Failed to add video mCurrentClip. path=" + mediaPath);
            }
            // The rendered video sits beside the project file, in projectPath's parent directory.
            videoPath = new File(projectPath).getParent() + File.separator + "Project.mp4";
            synchronized (playerLock) {
                playerReady = true;
                playerLock.notify();
            }
        } else {
            Iterator<String> iter = project.getMissFiles().iterator();
            while (iter.hasNext()) {
                String missFile = "missing file: " + iter.next();
            }
            FloatingToast.makeText(this, "load fail", 2000).show();
            finish();
        }
    }

    /**
     * Creates the project directory inside projectPath, while the video path stays directly under
     * projectPath. The clip type comes from a case-sensitive suffix test, so "a.mp4" becomes type
     * 1 and "a.MP4" or "a.jpg" type 3. Image motion is turned off and a 1000000L transition is set
     * before the clip is added.
     */
    private void createNewProject() {
        NLEClipManager clipManager = NLEClipManager.getInstance();
        projectDir = StorageUtils.createProjectDirIn(projectPath);
        videoPath = projectPath + File.separator + "Project.mp4";

        project = new NLEProject();
        project.setPath(projectDir);
        NLEClipManager.getInstance().InitClipManager();

        NLEConfig.setImageMotion(false);
        NLEConfig.setTransitionDuration(1000000L);
        if (mediaPath.endsWith(".mp4")) {
            currentClip = clipManager.addClip(mediaPath, 1);
        } else {
            currentClip = clipManager.addClip(mediaPath, 3);
        }

        if (currentClip == null) {
            throw new RuntimeException("Failed to add video mCurrentClip. path=" + mediaPath);
        }
        playerReady = true;
        // The new project is saved right away, before any edit is made.
        project.save();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.thumbnail_done:
                // The dialog cannot be cancelled, so the user waits until handleMessage dismisses
                // it after the worker reports.
                savingDialog = new LoadingDialog(this);
                savingDialog.setMessage(R.string.saving);
                savingDialog.setCancelable(false);
                savingDialog.show();
                saveThumbnail();
                break;
            case R.id.thumbnail_close:
                // Only a directory created in this session is deleted; closing a loaded project
                // leaves its files. No result is set, so the caller sees a cancel.
                if (projectDir != null) {
                    FileUtils.deleteRecursively(new File(projectDir));
                }
                finish();
                break;
            case R.id.thumbnail_edit_cancel:
                if (activeEditPanel != null) {
                    // Cancel calls onShow, which puts back what the panel opened with, and done
                    // calls onHide, which keeps the edits, before hideEditPanel releases it.
                    activeEditPanel.onShow();
                    hideEditPanel();
                }
                break;
            case R.id.thumbnail_edit_done:
                if (activeEditPanel != null) {
                    activeEditPanel.onHide();
                    hideEditPanel();
                }
                break;
        }
    }

    public void showTitle(String label) {
        editTitleView.setText(label);
    }

    /**
     * Moves the top bar, video and overlay together by the bar's height over 300 ms, so the
     * overlay stays aligned with the video. With a 120-pixel bar, hiding goes from 0 to -120 and
     * showing from -120 back to 0.
     */
    public void animateToolbar(boolean show) {
        final int toolbarHeight = topLayout.getHeight();
        ObjectAnimator toolAnim;
        ObjectAnimator mediaAnim;
        ObjectAnimator drawAnim;

        if (show) {
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("translationY", -toolbarHeight, 0);
            toolAnim = ObjectAnimator.ofPropertyValuesHolder(topLayout, holder);
            mediaAnim = ObjectAnimator.ofPropertyValuesHolder(mediaView, holder);
            drawAnim = ObjectAnimator.ofPropertyValuesHolder(drawView, holder);
        } else {
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat("translationY", 0, -toolbarHeight);
            toolAnim = ObjectAnimator.ofPropertyValuesHolder(topLayout, holder);
            mediaAnim = ObjectAnimator.ofPropertyValuesHolder(mediaView, holder);
            drawAnim = ObjectAnimator.ofPropertyValuesHolder(drawView, holder);
        }
        toolAnim.setDuration(300);
        mediaAnim.setDuration(300);
        drawAnim.setDuration(300);
        drawAnim.start();
        toolAnim.start();
        mediaAnim.start();
    }

    private void saveThumbnail() {
        // The frame and overlay are grabbed here, on the UI thread, before the worker starts.
        final Bitmap frame = mediaView.getCurrentFrame();
        captureSnapshot();
        final Bitmap snapshot = snapshotBitmap;


        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same directory choice as in initData, so the next session reads the
                // draw.json written here.
                String filePath;
                String jsonPath;
                if (projectDir != null) {
                    filePath = projectDir + File.separator + "Project.png";
                    jsonPath = projectDir + File.separator + "draw.json";
                } else {
                    filePath = projectPath + File.separator + "Project.png";
                    jsonPath = projectPath + File.separator + "draw.json";
                }

                boolean saved = true;

                // The PNG is written only when both bitmaps exist and are not recycled. Skipping
                // it does not count as a failure.
                if (frame != null && !frame.isRecycled() && snapshot != null && !snapshot.isRecycled()) {
                    try {
                        saveMergedImage(frame, snapshot, filePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        saved = false;
                    }
                }

                try {
                    // The current audio time is stored as the thumbnail position that initData
                    // reads back.
                    drawView.saveToFile(jsonPath, mediaView.getMediaPlayer().getAudioTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                    saved = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }

                // The project is saved whatever happened above, and its outcome does not change
                // the message sent.
                if (project != null) {
                    project.save();
                }

                // Completion is sent only when the PNG and JSON writes did not throw.
                uiHandler.sendEmptyMessage(saved ? MSG_EXPORT_COMPLETE : MSG_EXPORT_ERROR);
            }
        }).start();


    }

    /**
     * The result is the size of the frame, with the overlay drawn over it from the top-left. Both
     * inputs are recycled here, before the file is opened, so they are gone even if opening
     * throws. Any existing file is deleted and rewritten.
     */
    private void saveMergedImage(Bitmap frame, Bitmap snapshot, String filePath) throws FileNotFoundException {
        if (frame != null && frame != null && filePath != null) {
            Bitmap merged = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mergedCanvas = new Canvas(merged);
            mergedCanvas.drawBitmap(frame, 0, 0, null);
            mergedCanvas.drawBitmap(snapshot, 0, 0, null);  //各bitmap在左上角合并
            mergedCanvas.save();
            mergedCanvas.restore();
            frame.recycle();
            snapshot.recycle();

            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            FileOutputStream thumbnailOut = new FileOutputStream(imageFile);
            try {
                // PNG is lossless, so the quality value of 100 has no effect.
                merged.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOut);
            } finally {
                try {
                    thumbnailOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                merged.recycle();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is an icon id, and the title is set before the switch even for the camera tool.
        int resource = (Integer) parent.getAdapter().getItem(position);
        showTitle(toolLabels[position]);
        switch (resource) {
            case R.drawable.thumb_create_selector:
                FlurryAnalytics.logEvent("Thumbnail Edit", "frame");
                activeEditPanel = new SplitPanel(this, R.layout.layout_thumbnail_create, editContainer);
                break;
            case R.drawable.thumb_capture_selector:
                // Camera and theme create no panel, so showEditPanel below does nothing unless a
                // panel is already set.
                launchCamera();
                break;
            case R.drawable.thumbnail_border_selector:
                FlurryAnalytics.logEvent("Thumbnail Edit", "border");
                activeEditPanel = new BorderPanel(this, R.layout.layout_thumbnail_border, editContainer);
                break;
            case R.drawable.main_text_selector:
                FlurryAnalytics.logEvent("Thumbnail Edit", "text");
                activeEditPanel = new TitlePanel(this, R.layout.layout_thumbnail_title, editContainer);
                break;
            case R.drawable.main_sticker_selector:
                FlurryAnalytics.logEvent("Thumbnail Edit", "sticker");
                activeEditPanel = new EmojiPanel(this, R.layout.layout_thumbnail_sticker, editContainer);
                break;
            case R.drawable.thumbnail_draw_selector:
                // Drawing is enabled before the panel opens, and hideEditPanel turns it off again.
                drawView.setDraw(true);
                FlurryAnalytics.logEvent("Thumbnail Edit", "draw");
                activeEditPanel = new DrawPanel(this, R.layout.layout_thumbnail_draw, editContainer);
                break;
            case R.drawable.thumbnail_theme_selector:
                break;
            default:
                editPanelLayout.setVisibility(View.GONE);
                break;
        }
        showEditPanel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a panel is open, any key acts like cancel: it restores the panel's opening state,
        // closes it and consumes the event.
        if (activeEditPanel == null) {
            return super.onKeyDown(keyCode, event);
        }

        activeEditPanel.onShow();
        hideEditPanel();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mediaView.waitForFrameRender();
    }

    @Override
    protected void onStop() {
        // Playback is stopped before the base class stops.
        mediaView.stopPlayback();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NLE mode 0 is set before playback starts, and playerReady is then set true.
        NLEConfig.setNLEMode(0);
        mediaView.startPlayback();
        playerReady = true;
    }

    @Override
    protected void onDestroy() {
        // The player is released, and queued save messages are dropped so they do not run against
        // a destroyed activity.
        mediaView.releasePlayer();
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
