/*
 * Home screen that lists saved editing projects and sends the user to album import, camera
 * capture, settings, the mall, or a project's play, edit, share and delete actions. Projects are
 * read from NLEProjectManager on every resume, with a database refresh when that list is empty,
 * and are shown by ProjectAdapter, which also holds the inline player view. Runtime permissions
 * gate album import, camera and the first resource copy, under request codes 0, 2 and 1 handled in
 * onRequestPermissionsResult. A once-a-day update check starts when the window gains focus and
 * reports through handler. onConfigurationChanged, onRestart, onKeyDown and the paused and
 * resumeVideoPending flags together keep the inline player's full-screen state in step with screen
 * orientation.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.adapter.ProjectAdapter;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.analytics.sparrow.SparrowTracker;
import com.cydalin.vlogit.database.DatabaseManager;
import com.cydalin.vlogit.data.ResourceInfo2;
import com.cydalin.vlogit.editor.MediaImporter;
import com.cydalin.vlogit.editor.UpdateChecker;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.player.PlayerManager;
import com.cydalin.vlogit.player.VSPlayerView;
import com.cydalin.vlogit.ui.ScrollLinearLayoutManager;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;
import com.cydalin.vlogit.view.dialog.UpdateDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectActivity extends BaseActivity implements View.OnClickListener, ProjectAdapter.OnProjectActionListener, Handler.Callback {

    private TextView albumButton;
    private TextView videoButton;
    private ImageView settingImage;
    private RecyclerView projectList;
    private View emptyView;

    private Handler handler;
    private ProjectAdapter projectAdapter;
    private List<NLEProject> projects;
    private ScrollLinearLayoutManager layoutManager;
    /**
     * True between onPause and onResume; while it is set, turning to portrait does not pull a
     * playing player out of full screen.
     */
    private boolean paused;

    private MediaImporter importManager;
    private UpdateChecker updateChecker;

    /**
     * Set by onRestart when it had to leave full screen in portrait. The next configuration change
     * consumes it and either returns to full screen in landscape or locks portrait.
     */
    private boolean resumeVideoPending;

    private void updateEmptyView() {
        if (projects.size() > 1) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void openAlbum() {
        FlurryAnalytics.logEvent("Project","from library");
        // The shared player is released before leaving this list for another screen.
        PlayerManager.getInstance().releasePlayer();
        Intent intent = new Intent(ProjectActivity.this, AlbumActivity.class);
        intent.putExtra("albumFlag", 0);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openCamera() {
        FlurryAnalytics.logEvent("Project", "from camera");
        PlayerManager.getInstance().releasePlayer();
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            // Request code 2 is matched in onActivityResult; permission requests use a separate
            // set of codes, so the camera permission's code 2 is handled elsewhere.
            startActivityForResult(takeVideoIntent, 2);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Only what 4128 is handled; obj carries the update's ResourceInfo2.
        if (msg.what == 4128) {
            ResourceInfo2 updateInfo = (ResourceInfo2) msg.obj;
            UpdateDialog dialog = new UpdateDialog(ProjectActivity.this, R.style.DialogLoading, updateInfo);
            // Showing a dialog for an activity that is finishing can throw, so the dialog is only
            // shown while the activity is alive.
            if (!isFinishing()) {
                dialog.loadMessage(updateInfo.getName());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // Dismissing stores today's date, so checkForUpdates skips further checks
                        // until the formatted day changes.
                        PreferenceStore.setString("check_update_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())).toString());

                    }
                });
                dialog.show();
            }
        }

        return false;
    }

    @Override
    protected void initData() {
        // initData relies on projectList and the other views already found in initViews.
        handler = new Handler(this);
        projects = new ArrayList<>();
        layoutManager = new ScrollLinearLayoutManager(ProjectActivity.this);
        projectList.setLayoutManager(layoutManager);
        // The adapter gets the list built here; onResume later hands it the manager's list through
        // setProjects.
        projectAdapter = new ProjectAdapter(this, projects, this);
        projectList.setAdapter(projectAdapter);
        resumeVideoPending = false;
        paused = false;

        importManager = new MediaImporter();
        // On a missing write permission it is requested under code 1, and a grant starts the same
        // resource copy from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            importManager.copyResources(this);
        }

        String bg = PreferenceStore.getString("background", "");
        // Any stored value other than Black, including the empty default, selects mode 0.
        if (bg.equals("Black")) {
            NLEConfig.setBackgroundMode(1);
        } else {
            NLEConfig.setBackgroundMode(0);
        }
    }

    @Override
    protected void bindListeners() {
        settingImage.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        findViewById(R.id.mall_image).setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // The screen is locked to portrait; only the play action unlocks sensor rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash);

        settingImage = (ImageView) findViewById(R.id.splash_setting_image);
        albumButton = (TextView) findViewById(R.id.splash_album_image);
        videoButton = (TextView) findViewById(R.id.splash_video_image);
        emptyView = findViewById(R.id.no_project);
        projectList = (RecyclerView) findViewById(R.id.splash_project_recycler);

    }

    public void checkForUpdates() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", getResources().getConfiguration().locale);
        String lastUpdateTime = PreferenceStore.getString("check_update_time", "");
        String now = sdf.format(new Date(System.currentTimeMillis()));
        // When the stored date equals today's, nothing happens. The checker is also created at
        // most once per activity instance, because only onDestroy clears the field.
        if (!now.equals(lastUpdateTime) && updateChecker == null) {
            updateChecker = new UpdateChecker(this, handler);
            updateChecker.startCheck();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera result is imported first; only a successful import creates a new project
        // directory and opens the editor with flagNew true.
        if (resultCode == Activity.RESULT_OK && requestCode == 2
                && importManager.importIntent(this, data.getData(), data.getType(), data.getExtras())) {
            Intent intent = new Intent(ProjectActivity.this, MainActivity.class);
            intent.putExtra("projectPath", StorageUtils.createProjectDir());
            intent.putExtra("flagNew", true);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.splash_album_image:

                SparrowTracker.trackEvent("home", "home_import", null, null);
                // Album import needs both read and write storage; if either is missing, both are
                // requested under code 0.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // You can use the API that requires the permission.
                    openAlbum();
                } else {
                    ActivityCompat.requestPermissions(ProjectActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }

                break;

            case R.id.splash_video_image:

                SparrowTracker.trackEvent("home", "home_camera", null, null);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // You can use the API that requires the permission.
                    openCamera();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            2);
                }
                break;

            case R.id.splash_setting_image:

                SparrowTracker.trackEvent("home", "home_set", null, null);
                FlurryAnalytics.logEvent("Project", "setting");
                PlayerManager.getInstance().releasePlayer();
                Intent intent = new Intent(ProjectActivity.this, SettingActivity.class);
                startActivity(intent);

                break;
            case R.id.mall_image:
                SparrowTracker.trackEvent("home", "home_car", null, null);
                FlurryAnalytics.logEvent("home_shopping_car");
                startActivity(new Intent(ProjectActivity.this, MallActivity.class));
                break;

            default:
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (projectAdapter != null) {
            VSPlayerView vsPlayerView = projectAdapter.getPlayerView();
            if (vsPlayerView != null) {
                // While a row plays, orientation drives full screen: landscape enters it, and
                // portrait leaves it unless the activity is paused. A paused player left at normal
                // size then gets its completion dispatched so its row resets.
                if (projectAdapter.isAnyPlaying()) {
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        vsPlayerView.enterFullScreen();
                    } else if (!paused) {
                        vsPlayerView.exitFullScreen();
                    }
                    if (!vsPlayerView.isFullScreen() && vsPlayerView.isPaused()) {
                        vsPlayerView.dispatchCompletion();
                    }
                } else {
                    // With nothing playing, turning back to portrait leaves full screen unless
                    // paused. The rotation unlocked by playback is then withdrawn by locking
                    // portrait, unless a pending resume or full screen still needs it.
                    if (vsPlayerView.isFullScreen() && !paused) {
                        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            vsPlayerView.exitFullScreen();
                        }
                    }
                    if (resumeVideoPending) {
                        resumeVideoPending = false;
                        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            vsPlayerView.enterFullScreen();
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    } else if (!vsPlayerView.isFullScreen()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        } else {
            // Without an adapter there is no player, so the screen is simply locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // The player and image memory caches are released first, then the RecyclerView is detached
        // from its layout manager and adapter so it drops its references to them.
        PlayerManager.getInstance().releasePlayer();
        GlideApp.get(getApplicationContext()).clearMemory();
        if (projectList != null) {
            projectList.setLayoutManager(null);
            projectList.setAdapter(null);
        }

        if (projects != null) {
            projects.clear();
            projects = null;
        }

        if (projectAdapter != null) {
            projectAdapter.clear();
            projectAdapter = null;
        }

        if (updateChecker != null) {
            updateChecker.cancel();
            updateChecker = null;
        }

        if (handler != null) {
            // Pending messages are dropped so a late update result cannot open a dialog after the
            // activity is destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (importManager != null) {
            importManager.awaitCopy();
        }
        NLEProjectManager.getInstance().clear();
        ((WSApplication) getApplication()).clearLists();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back while the player is in full screen only leaves full screen: playback pauses,
            // the row completion is dispatched, portrait is locked, and the event is consumed so
            // the activity stays open.
            if (PlayerManager.getInstance().exitFullScreenIfNeeded()) {
                PlayerManager.getInstance().pausePlayer();
                projectAdapter.getPlayerView().dispatchCompletion();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        PlayerManager.getInstance().pausePlayer();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 0 comes from the album button: a grant opens the album, a denial shows the
            // storage permission explanation.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    showErrorDialog(R.string.storage_permission_request);
                }
            }
            break;

            // Code 2 comes from the camera button; a denial shows a short floating message instead
            // of a dialog.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    FloatingToast.makeTextFromResource(this, R.string.camera_permission_request, 3000).show();
                }
                return;
            }
            // Code 1 comes from initData: a grant starts the resource copy that was put off there.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importManager.copyResources(this);
                } else {
                    showErrorDialog(R.string.storage_permission_request);
                }
            }
            break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a portrait screen while the player was in full screen: full screen is
        // left now, and resumeVideoPending lets the next configuration change decide whether to
        // re-enter it.
        VSPlayerView vsPlayerView = projectAdapter.getPlayerView();
        if (vsPlayerView != null && vsPlayerView.isFullScreen()) {
            if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                resumeVideoPending = true;
                vsPlayerView.exitFullScreen();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The manager's list is taken as it is; when it is empty, the database is reloaded into
        // the manager and the list is read again.
        projects = NLEProjectManager.getInstance().getNLEProjectList();
        if (projects.size() == 0) {
            DatabaseManager.getInstance().refreshProjects();
            projects = NLEProjectManager.getInstance().getNLEProjectList();
        }
        projectAdapter.setProjects(projects);
        updateEmptyView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, but checkForUpdates itself limits the check to once a day
            // and once per activity instance.
            checkForUpdates();
        }
    }

    @Override
    public void onProjectAction(int what, final int position) {
        // position indexes projects, the same list the adapter was last given.
        NLEProject project = projects.get(position);
        switch (what) {
            case 0:
                FlurryAnalytics.logEvent("Project", "play");
                // Play unlocks rotation so that turning the device can reach
                // onConfigurationChanged and switch full screen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 3: {
                FlurryAnalytics.logEvent("Project", "delete");
                AlertDialog dialog = new AlertDialog(this);
                dialog.setMessageRes(R.string.delete_project);
                dialog.setListener(new AlertDialog.AlertListener() {
                    @Override
                    public void onChoice(int result) {
                        dialog.dismiss();
                        if (result == 1) {
                            // Playback is stopped and the player released before the project's
                            // files are deleted. The kept player may belong to a row that is gone,
                            // so its completion only runs while a row still plays.
                            if (projectAdapter.getPlayerView() != null) {
                                projectAdapter.getPlayerView().pause();
                                if (projectAdapter.isAnyPlaying()) {
                                    projectAdapter.getPlayerView().dispatchCompletion();
                                }
                                PlayerManager.getInstance().releasePlayer();
                            }
                            NLEProjectManager.getInstance().deleteNLEProject(project.getPath());
                            // Deleting position 2 of 6 leaves 5 projects; the removal is announced
                            // and rows 2 to 4, 3 in all, are rebound so their stored positions
                            // match the shifted list.
                            projects.remove(project);
                            projectAdapter.notifyItemRemoved(position);
                            projectAdapter.notifyItemRangeChanged(position, projects.size() - position);
                            updateEmptyView();
                        }
                    }
                });
                if (!isFinishing()) {
                    dialog.show();
                }
            }
            break;
            case 1:
                FlurryAnalytics.logEvent("Project", "edit");
                PlayerManager.getInstance().releasePlayer();
                Intent intent = new Intent(ProjectActivity.this, MainActivity.class);
                // Edit opens MainActivity on the project's folder with flagNew false, the
                // counterpart of the true passed after a camera import.
                intent.putExtra("projectPath", project.getPath());
                intent.putExtra("flagNew", false);
                startActivity(intent);

                break;
            case 2:
                FlurryAnalytics.logEvent("Project", "share");
                PlayerManager.getInstance().releasePlayer();
                Intent shareIntent = new Intent(ProjectActivity.this, ShareActivity.class);
                // The share screen gets the path of Project.mp4 inside the project folder, with
                // project as the stated source.
                shareIntent.putExtra("intent_path", project.getPath() + File.separator + "Project.mp4");
                shareIntent.putExtra("intent_source", "project");
                startActivity(shareIntent);
                break;
            default:
                break;
        }
    }
}
