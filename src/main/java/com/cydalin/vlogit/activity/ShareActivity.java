/*
 * Shows a finished video with a horizontal gallery of its thumbnail images and two action grids:
 * the share grid for the video at gallery position 0 and the edit grid for thumbnails.
 * selectedIndex and selectedPath follow the gallery selection and decide which grid shows and
 * which file is saved, shared or deleted. Saving runs ExportTask on a worker thread whose listener
 * posts MSG_SAVE_* messages, and uploads through DownloadManager post MSG_SHARE_PROGRESS;
 * handleMessage applies both to views. Thumbnails live in project subfolders beside the video,
 * made in ThumbnailActivity from a video frame or a camera capture, and returning results rescan
 * that folder.
 */
package com.cydalin.vlogit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.ShareAdapter;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.http.ShareManager;
import com.cydalin.vlogit.player.PlayerManager;
import com.cydalin.vlogit.player.VSPlayerView;
import com.cydalin.vlogit.service.DownloadManager;
import com.cydalin.vlogit.service.ProgressListener;
import com.cydalin.vlogit.ui.GalleryLayoutManager;
import com.cydalin.vlogit.ui.ItemSpacingDecoration;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,Handler.Callback {

    // handler message ids
    static final int MSG_SAVE_PROGRESS = 18;
    /**
     * Package-visible so ExportProgressListener can post these; the save messages carry the grid
     * cell view in obj and a percent in arg1.
     */
    static final int MSG_SAVE_FINISH = 19;
    /**
     * arg1 holds a percent from 0 to 100, or -1 when the upload failed.
     */
    static final int MSG_SHARE_PROGRESS = 21;

    // request codes
    static final int REQUEST_TO_THUMBNAIL = 22;
    private static final int REQUEST_CAMERA = 16;
    private static final int REQUEST_FACEBOOK_LOGIN = 20;
    private static final int REQUEST_PERMISSIONS_CAMERA = 2;

    /**
     * Static, so it outlives this instance: onDestroy stores a capture file that is still pending
     * here, and initData of the next instance reads it back and empties it.
     */
    private static String pendingCameraPath;
    private GridView shareGrid;
    private GridView editGrid;
    private ImageView backButton;
    private TextView createThumbnailButton;
    private TextView captureThumbnailButton;
    /**
     * Created in initData with this activity as its callback; ExportProgressListener posts through
     * it from the export thread.
     */
    Handler handler;
    private ShareOptionAdapter shareAdapter;
    private ShareOptionAdapter editAdapter;
    private RecyclerView thumbnailRecycler;
    private VSPlayerView videoPlayer;
    private View thumbnailEditLayout;
    private ImageView playButton;
    private View videoLayout;
    private ImageView coverImage;
    /**
     * Non-null once a capture URI has been built or restored in initData; onActivityResult treats
     * it as the sign that cameraFilePath names the expected image.
     */
    private Uri cameraUri;
    private String cameraFilePath;
    /**
     * Gallery position: 0 is the source video, higher values are thumbnail images. It picks .mp4
     * or .png in buildOutputPath and the mime type for the more action.
     */
    private int selectedIndex = 0;
    /**
     * Path of the selected gallery entry; ExportTask reads it as the copy source.
     */
    String selectedPath;
    private String sourcePath;
    /**
     * Text view of the cell that started an upload. Its selected state marks an upload in
     * progress, and startExport refuses to start another while it is set.
     */
    private TextView shareItemText;
    /**
     * Cell text from before the upload replaced it with percents; restored on success, on failure
     * and in onStop.
     */
    private String originalShareLabel;
    private RecyclerView.OnScrollListener thumbnailScrollListener;
    /**
     * Last state reported by the scroll listener; gallery actions run only while it is idle.
     */
    private int scrollState;
    private ShareAdapter thumbnailAdapter;
    private List<String> thumbnailPaths;
    private ShareManager shareHelper;
    /**
     * Set by startExportThread and cleared only in the listener's finish branch, so further saves
     * are refused until a copy reports finish.
     */
    boolean exporting = false;
    /**
     * True between onStop and the next onStart; it keeps the failure toast from showing for
     * uploads that fail after the activity stopped.
     */
    private boolean stopped = false;


    /**
     * Uploads sourcePath through DownloadManager and turns its callbacks into MSG_SHARE_PROGRESS
     * messages for handleMessage. It needs shareItemText to be set already by shareToFacebook, and
     * is reached either from there or after the login screen returns.
     */
    private void startExport() {
        // Starts only when the cell shows no upload in progress and DownloadManager is idle;
        // otherwise a waiting toast appears unless the activity is finishing.
        if (!shareItemText.isSelected() && !DownloadManager.getInstance().isRunning()) {
            originalShareLabel = shareItemText.getText().toString();
            shareItemText.setSelected(true);
            DownloadManager.getInstance().start(this, "", sourcePath, new ProgressListener() {
                private long totalBytes;
                private boolean cancelled = false;

                @Override
                public void onStart(long totalBytes) {
                    this.totalBytes = totalBytes;
                }

                @Override
                public void onProgress(long sentBytes) {
                    Message message = handler.obtainMessage(MSG_SHARE_PROGRESS);
                    // Percent of bytes sent, computed in long before the cast; 3,000,000 of
                    // 12,000,000 gives 25.
                    message.arg1 = (int) (sentBytes * 100 / totalBytes);
                    handler.sendMessage(message);
                }

                @Override
                public void onSuccess() {
                    // onFailure sets cancelled, so a later onSuccess cannot report success after
                    // failure has been sent.
                    if (!cancelled) {
                        Message message = handler.obtainMessage(MSG_SHARE_PROGRESS);
                        message.arg1 = 100;
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onFailure() {
                    // Stops the manager and posts -1, which handleMessage takes as failure.
                    cancelled = true;
                    DownloadManager.getInstance().stop();
                    Message message = handler.obtainMessage(MSG_SHARE_PROGRESS);
                    message.arg1 = -1;
                    handler.sendMessage(message);
                }

            });
        } else if (!isFinishing()) {
            FloatingToast.makeTextFromResource(this, R.string.waiting, 2000).show();
        }

    }


    /**
     * Builds the save target under the public DCIM folder: a Video subfolder when
     * DeviceUtils.isFlyme() is true, Camera otherwise, with a file name from AppUtils.md5Hex of
     * selectedPath. The video at index 0 gets .mp4 and a thumbnail gets .png. If building the name
     * throws, the exception is printed and null is returned.
     */
    final String buildOutputPath() {
        StringBuilder builder = new StringBuilder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
        if (DeviceUtils.isFlyme()) {
            builder.append(File.separator).append("Video");
        } else {
            builder.append(File.separator).append("Camera");
        }
        String path = null;
        try {
            builder.append(File.separator).append(AppUtils.md5Hex(selectedPath));
            if (selectedIndex == 0) {
                path = builder.append(".mp4").toString();
            } else {
                path = builder.append(".png").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Rebuilds thumbnailPaths from the video's folder: entry 0 is always sourcePath, followed by
     * the Project.png of each subfolder that holds both Project.png and Project.xml. Subfolders
     * missing either file are deleted. The first call also wires up the gallery, adapter and
     * scroll tracking; later calls only notify the adapter.
     */
    private void refreshThumbnails() {
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        File[] files = new File(sourcePath).getParentFile().listFiles(fileFilter);
        // The list is cleared and refilled in place, so the field keeps pointing at the object
        // handed to ShareAdapter on the first call.
        if (thumbnailPaths != null) {
            thumbnailPaths.clear();
        } else {
            thumbnailPaths = new ArrayList<>();
        }
        thumbnailPaths.add(sourcePath);
        // listFiles returns null when the folder cannot be listed; then only the video entry
        // remains.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String path = files[i].getPath() + File.separator;
                File image = new File(path + "Project.png");
                File projFile = new File(path + "Project.xml");
                if (image.exists() && projFile.exists()) {
                    thumbnailPaths.add(image.getPath());
                } else {
                    FileUtils.deleteRecursively(files[i]);
                }
            }
        }
        // Any thumbnail hides the video layout; the delete branch in onItemClick shows it again
        // once only the video is left.
        if (thumbnailPaths.size() > 1) {
            videoLayout.setVisibility(View.GONE);
        }
        if (thumbnailAdapter != null) {
            thumbnailAdapter.notifyDataSetChanged();
        } else {
            GalleryLayoutManager layoutManager = new GalleryLayoutManager(LinearLayoutManager.HORIZONTAL);
            layoutManager.attachToRecyclerView(thumbnailRecycler, 0);
            layoutManager.addItemDecoration(new ItemSpacingDecoration(0.05f));
            // Keeps selectedIndex and selectedPath in step with the chosen gallery item and swaps
            // the grids: position 0 shows the share grid and thumbnail buttons, and any other
            // position pauses the adapter's player and shows the edit grid.
            layoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
                @Override
                public void onItemSelected(RecyclerView recyclerView, View item, int position) {
                    selectedIndex = position;
                    selectedPath = thumbnailPaths.get(position);
                    if (position == 0) {
                        shareGrid.setVisibility(View.VISIBLE);
                        editGrid.setVisibility(View.INVISIBLE);
                        thumbnailEditLayout.setVisibility(View.VISIBLE);
                    } else {
                        if(thumbnailAdapter.getPlayerView() != null) {
                            thumbnailAdapter.getPlayerView().pause();
                            thumbnailAdapter.getPlayerView().dispatchCompletion();
                        }
                        thumbnailEditLayout.setVisibility(View.INVISIBLE);
                        shareGrid.setVisibility(View.INVISIBLE);
                        editGrid.setVisibility(View.VISIBLE);
                    }
                }
            });

            thumbnailAdapter = new ShareAdapter(this, thumbnailPaths);
            thumbnailRecycler.setAdapter(thumbnailAdapter);
            thumbnailScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            };
            thumbnailRecycler.addOnScrollListener(thumbnailScrollListener);
            // At the first or last item, ACTION_UP resets a recorded drag to idle so the idle
            // checks in onClick and onItemClick are not left blocked; returning false still lets
            // the RecyclerView handle the touch.
            thumbnailRecycler.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            if (selectedIndex == thumbnailPaths.size() - 1 || selectedIndex == 0) {
                                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                    scrollState = RecyclerView.SCROLL_STATE_IDLE;
                                }
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shows the cover over the video, pauses and releases the players, then starts the system
     * camera with the output URI from createCaptureUri; the result comes back as REQUEST_CAMERA.
     */
    private void launchCamera() {
        coverImage.setVisibility(View.VISIBLE);
        if (thumbnailAdapter.getPlayerView() != null) {
            thumbnailAdapter.getPlayerView().pause();
            thumbnailAdapter.getPlayerView().dispatchCompletion();
        }
        PlayerManager.getInstance().releasePlayer();

        FlurryAnalytics.logEvent("Share", "Capture a Thumbnail");
        Intent data = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraUri = createCaptureUri();
        data.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(data, REQUEST_CAMERA);
    }

    /**
     * Applies progress to views on the handler's thread. arg1 becomes a fraction for
     * FormatUtils.formatPercent, so 25 becomes 0.25f; the save messages update the cell view
     * carried in obj.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case MSG_SAVE_PROGRESS:
                View view = (View) message.obj;
                ((TextView) view.findViewById(R.id.item_text)).setText(FormatUtils.formatPercent(message.arg1 / 100f));
                break;
            case MSG_SAVE_FINISH:
                view = (View) message.obj;
                ((TextView) view.findViewById(R.id.item_text)).setText(R.string.save_to_album);
                FloatingToast.makeTextFromResource(this, R.string.save_success, 2000).show();
                break;
            case MSG_SHARE_PROGRESS:
                // No upload cell has been recorded, so there is no view to update.
                if (shareItemText == null) {
                    return true;
                }
                long progress = message.arg1;
                // The -1 posted by onFailure takes the else branch.
                if (progress > -1) {
                    shareItemText.setText(FormatUtils.formatPercent(progress / 100f));
                    if (progress == 100) {
                        // Queued messages are newer than this one, so they are dropped only once
                        // the upload is done; dropping them earlier could drop the 100.
                        handler.removeMessages(MSG_SHARE_PROGRESS);
                        // At 100 the manager is stopped and the cell gets its label back;
                        // shareAdapter is refreshed so getView redraws the cell.
                        DownloadManager.getInstance().stop();
                        shareItemText.setSelected(false);
                        shareItemText.setText(originalShareLabel);
                        shareAdapter.notifyDataSetChanged();
                        if (!isFinishing()) {
                            FloatingToast.makeTextFromResource(this, R.string.share_success, 2000).show();
                        }
                    }
                } else {
                    // Failure drops any queued progress, so a stale percent cannot overwrite the
                    // restored label.
                    handler.removeMessages(MSG_SHARE_PROGRESS);
                    shareItemText.setSelected(false);
                    shareItemText.setText(originalShareLabel);
                    shareAdapter.notifyDataSetChanged();
                    if (!isFinishing() && !stopped) {
                        FloatingToast.makeTextFromResource(this, R.string.share_fail, 2000).show();
                    }
                }
                break;
            default:
        }
        return true;
    }

    /**
     * Creates DCIM/Camera if needed and returns a URI for a new IMG_<yyyyMMdd_HHmmss>.jpg there,
     * recording its path in cameraFilePath for onActivityResult. Returns null if the folder cannot
     * be made. From API 24 on it uses a content URI from the app's FileProvider, since the
     * platform rejects file URIs handed to other apps from that level.
     */
    public Uri createCaptureUri() {
        File parent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                return null;
            }
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = formatter.format(new Date());
        File image = new File(parent.getPath() + File.separator + "IMG_" + fileName + ".jpg");
        cameraFilePath = image.getPath();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(image);
        }
        return FileProvider.getUriForFile(getApplicationContext(), "com.cydalin.vlogit.fileprovider", image);
    }

    /**
     * Requires refreshThumbnails to have attached the GalleryLayoutManager first.
     */
    public boolean isGalleryIdle() {
        GalleryLayoutManager manager = (GalleryLayoutManager) thumbnailRecycler.getLayoutManager();
        return manager.isIdle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on, so a cancelled camera, login or thumbnail screen changes
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TO_THUMBNAIL:
                    // Coming back from the video entry, a new thumbnail folder may exist, so the
                    // folder is rescanned and the gallery scrolls to the last entry; from a
                    // thumbnail only the adapter is refreshed.
                    if (selectedIndex == 0) {
                        refreshThumbnails();
                        thumbnailRecycler.smoothScrollToPosition(thumbnailPaths.size() - 1);
                    } else {
                        if (thumbnailAdapter != null) {
                            thumbnailAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REQUEST_FACEBOOK_LOGIN:
                    // The login screen returned OK, so the pending upload starts; shareItemText
                    // was set by shareToFacebook before login opened.
                    startExport();
                    break;
                case REQUEST_CAMERA:
                    // The image path comes from the DATA column of the returned URI when the
                    // camera gives one; otherwise cameraFilePath is used if a capture URI was made
                    // or restored. A null path skips both the scan and the thumbnail editor.
                    String imagePath = null;
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null) {
                                int colIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                if (cursor.moveToFirst()) {
                                    if (colIndex >= 0) {
                                        imagePath = cursor.getString(colIndex);
                                    }
                                }
                                cursor.close();
                            }
                        } else {
                            if (cameraUri != null) {
                                imagePath = cameraFilePath;
                            }
                        }
                    } else {
                        if (cameraUri != null) {
                            imagePath = cameraFilePath;
                        }
                    }
                    if (imagePath != null) {
                        StorageUtils.scanMediaFile(this, imagePath);
                        // Flag 1 marks a camera image; onClick passes 2 for a thumbnail made from
                        // the video and onItemClick passes 3 to edit an existing one.
                        openThumbnailActivity(imagePath, new File(sourcePath).getParent(), 1);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Releases the player and opens ThumbnailActivity with the image, the project folder and the
     * flag; a null path does nothing.
     */
    private void openThumbnailActivity(String path, String projectPath, int frameFrom) {
        if (path != null) {
            coverImage.setVisibility(View.VISIBLE);
            PlayerManager.getInstance().releasePlayer();
            Intent to = new Intent(this, ThumbnailActivity.class);
            to.putExtra("intentPath", path);
            to.putExtra("intentProjectPath", projectPath);
            to.putExtra("intentFlag", frameFrom);
            startActivityForResult(to, ShareActivity.REQUEST_TO_THUMBNAIL);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_back:
                finish();
                break;
            case R.id.share_play:
                // The cover and play button are hidden only when resuming from pause or stop;
                // setMediaUrl is called either way.
                if (videoPlayer.isPaused() || videoPlayer.isStopped()) {
                    coverImage.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                }
                videoPlayer.setMediaUrl(sourcePath);
                break;
            case R.id.share_video_player:
                playButton.setVisibility(View.VISIBLE);
                videoPlayer.pause();
                break;
            case R.id.thumbnail_create:
                // Thumbnail actions wait until the gallery has settled, judged by both the layout
                // manager and the last scroll state.
                if (isGalleryIdle() && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    FlurryAnalytics.logEvent("Share", "Create a Thumbnail");
                    openThumbnailActivity(sourcePath, new File(sourcePath).getParent(), 2);
                }
                break;
            case R.id.thumbnail_capture:
                if (isGalleryIdle() && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Without camera permission a request goes out, and onRequestPermissionsResult
                    // launches the camera if it is granted.
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.CAMERA);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        launchCamera();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.CAMERA}, REQUEST_PERMISSIONS_CAMERA);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A capture still in flight is handed to pendingCameraPath so that the next instance can
        // still find the image.
        if (cameraUri != null) {
            pendingCameraPath = cameraFilePath;
        }
        PlayerManager.getInstance().releasePlayer();
        GlideApp.get(getApplicationContext()).clearMemory();
        super.onDestroy();
        if (thumbnailScrollListener != null && thumbnailRecycler != null) {
            thumbnailRecycler.removeOnScrollListener(thumbnailScrollListener);
        }
        // Queued handler messages are cleared last, after the player and listeners are released.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Dispatches on the icon id that ShareOptionAdapter.getItem returns, so an id acts the same in
     * both grids. Taps while the gallery is moving are ignored, and the empty edit cell with id 0
     * falls to default.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (!isGalleryIdle() || scrollState != RecyclerView.SCROLL_STATE_IDLE ) {
            return;
        }
        switch ((int) adapterView.getAdapter().getItem(pos)) {
            case R.drawable.share_album_selector:
                FlurryAnalytics.logEvent("Share", "camera roll");
                startExportThread(view);
                break;
            case R.drawable.share_delete_selector:
                // Deletes the whole project folder holding the selected thumbnail and drops its
                // entry. This id is only in the edit grid, which shows only for positions above 0.
                FileUtils.deleteRecursively(new File(new File(selectedPath).getParent()));
                thumbnailPaths.remove(selectedIndex);
                if (thumbnailPaths.size() == 1) {
                    videoLayout.setVisibility(View.VISIBLE);
                }
                thumbnailAdapter.notifyDataSetChanged();
                break;
            case R.drawable.share_email_selector:
                DeviceUtils.shareVideoToMail(this, selectedPath);
                break;
            case R.drawable.share_edit_selector:
                openThumbnailActivity(selectedPath, new File(selectedPath).getParent(), 3);
                break;
            case R.drawable.share_more_selector:
                FlurryAnalytics.logEvent("Share", "more");
                // The mime type follows the entry: video at index 0, image for a thumbnail.
                if (selectedIndex == 0) {
                    shareHelper.shareFile(this, selectedPath, "video/*");
                } else {
                    shareHelper.shareFile(this, selectedPath, "image/*");
                }
                break;
            // The share grid shows only at index 0, where selectedPath equals sourcePath, so these
            // branches send the video.
            case R.drawable.share_facebook_selector:
                shareHelper.selectPlatform(ShareManager.FACEBOOK);
                FlurryAnalytics.logEvent("Share", "facebook");
                // With the app installed the helper shares directly; otherwise shareToFacebook
                // goes through login and upload.
                if (shareHelper.isAppInstalled()) {
                    shareHelper.share(sourcePath);
                } else {
                    shareToFacebook(view);
                }
                break;
            case R.drawable.share_twitter_selector:
                shareHelper.selectPlatform(ShareManager.TWITTER);
                if (shareHelper.isAppInstalled()) {
                    FlurryAnalytics.logEvent("Share", "twitter");
                    shareHelper.share(sourcePath);
                } else if (!isFinishing()) {
                    FloatingToast.makeTextFromResource(this, R.string.twitter_notice, 2000).show();
                }
                break;
            case R.drawable.share_instagram_selector:
                shareHelper.selectPlatform(ShareManager.INSTAGRAM);
                if (shareHelper.isAppInstalled()) {
                    FlurryAnalytics.logEvent("Share", "instagram");
                    shareHelper.share(sourcePath);
                } else {
                    if (!isFinishing()) {
                        FloatingToast.makeTextFromResource(this, R.string.instagram_notice, 2000).show();
                    }
                }
                break;
            case R.drawable.share_youtube_selector:
                if (AppUtils.isPackageInstalled(this, "com.google.android.youtube")) {
                    FlurryAnalytics.logEvent("Share", "youtube");
                    AppUtils.shareFile(this, "com.google.android.youtube", sourcePath, "*/*");
                } else if (!isFinishing()) {
                    FloatingToast.makeTextFromResource(this, R.string.youtube_notice, 2000).show();
                }
                break;
            default:
        }
    }

    @Override
    protected void onPause() {
        // Pauses both players and shows the cover and play button, so the screen comes back
        // paused.
        PlayerManager.getInstance().pausePlayer();
        coverImage.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        if (thumbnailAdapter != null && thumbnailAdapter.getPlayerView() != null) {
            thumbnailAdapter.getPlayerView().pause();
            thumbnailAdapter.getPlayerView().dispatchCompletion();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled; an empty result array, as when the request is
        // interrupted, counts as denied.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CAMERA: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    FloatingToast.makeTextFromResource(this, R.string.camera_permission_request, 3000).show();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        stopped = false;
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops any upload and resets its cell at once; queued progress is
        // removed first, and stopped keeps a failure reported later from showing a toast.
        super.onStop();
        stopped = true;
        DownloadManager.getInstance().stop();
        if (shareItemText != null) {
            handler.removeMessages(MSG_SHARE_PROGRESS);
            shareItemText.setSelected(false);
            shareItemText.setText(originalShareLabel);
            shareAdapter.notifyDataSetChanged();
        }
        PlayerManager.getInstance().releasePlayer();
    }

    /**
     * Uses the views that initViews looks up. Restores a capture path left by a destroyed instance
     * and reads the video path and source from the intent. It then builds the handler, share
     * helper and both grids, loads a cover still, and selects the video before scanning
     * thumbnails.
     */
    @Override
    protected void initData() {
        if (!TextUtils.isEmpty(pendingCameraPath)) {
            cameraUri = Uri.fromFile(new File(pendingCameraPath));
            cameraFilePath = pendingCameraPath;
            // Emptied after reading so that later instances do not reuse it.
            pendingCameraPath = "";
        }
        sourcePath = getIntent().getStringExtra("intent_path");
        String source = getIntent().getStringExtra("intent_source");
        if(source !=null) {
            // A source of "export" shows a close icon and any other value a back icon; with no
            // extra the layout's own icon stays.
            if (source.equals("export")) {
                backButton.setImageResource(R.drawable.tap_close_selector);
            } else {
                backButton.setImageResource(R.drawable.tap_back_selector);
            }
        }
        if (sourcePath == null) {
            // Every action depends on the video path, so a missing one ends the activity with an
            // exception.
            throw new RuntimeException("file path is null");
        }
        handler = new Handler(this);
        shareHelper = new ShareManager(this);
        shareGrid.setNumColumns(3);
        shareAdapter = new ShareOptionAdapter(this, true);
        editAdapter = new ShareOptionAdapter(this, false);
        shareGrid.setAdapter(shareAdapter);
        editGrid.setNumColumns(3);
        editGrid.setAdapter(editAdapter);

        // Loads a 640x360 centre-cropped still of the video into the cover, with disk and memory
        // caching turned off.
        GlideRequestBuilder<Drawable> request = GlideApp.with(getApplicationContext()).load(sourcePath);
        request.centerCropBuilder();
        request.applyOverrideSize(640, 360);
        request.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        request.applyFrameTime(0L);
        request.applySkipMemoryCache(true);
        request.into(coverImage);
        selectedIndex = 0;
        selectedPath = sourcePath;
        shareGrid.setVisibility(View.VISIBLE);
        editGrid.setVisibility(View.INVISIBLE);
        refreshThumbnails();
    }

    @Override
    protected void bindListeners() {
        createThumbnailButton.setOnClickListener(this);
        captureThumbnailButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareGrid.setOnItemClickListener(this);
        editGrid.setOnItemClickListener(this);
        playButton.setOnClickListener(this);
        videoPlayer.setOnClickListener(this);
        // Once the video is prepared the cover and play button hide; on completion the play button
        // shows again.
        videoPlayer.setOnPreparedListener(new VSPlayerView.VSPlayerPreparedListener() {
            @Override
            public void onPrepared(VSPlayerView vsPlayerView) {
                coverImage.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        });
        videoPlayer.setOnCompletionListener(new VSPlayerView.VSPlayerCompletionListener() {
            @Override
            public void onCompleted(VSPlayerView vsPlayerView) {
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_share);
        shareGrid = (GridView) findViewById(R.id.share_grid);
        editGrid = (GridView) findViewById(R.id.share_edit_grid);
        backButton = (ImageView) findViewById(R.id.share_back);
        createThumbnailButton = (TextView) findViewById(R.id.thumbnail_create);
        captureThumbnailButton = (TextView) findViewById(R.id.thumbnail_capture);
        thumbnailRecycler = (RecyclerView) findViewById(R.id.share_recycler);
        videoPlayer = (VSPlayerView) findViewById(R.id.share_video_player);
        thumbnailEditLayout = findViewById(R.id.thumbnail_edit_layout);
        playButton = (ImageView) findViewById(R.id.share_play);
        videoLayout = findViewById(R.id.share_video_layout);
        coverImage = (ImageView) findViewById(R.id.share_cover);

        // Sizes the video area to full screen width at 16:9 and fits the gallery inside it, 40dp
        // narrower and bottom-aligned by its top margin. A width of 1080 gives a video height of
        // 607; if dpToPx(40) is 120, the gallery height is 960*9/16 = 540 and the top margin is
        // 67.
        ViewGroup.LayoutParams videoParams = videoLayout.getLayoutParams();
        videoParams.width = DeviceUtils.getScreenWidth(this);
        videoParams.height = videoParams.width * 9 / 16;
        videoLayout.setLayoutParams(videoParams);
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = screenWidth * 9 / 16;
        int galleryHeight = (screenWidth - DeviceUtils.dpToPx(this, 40)) * 9 / 16;
        RelativeLayout.LayoutParams recLayoutParams = (RelativeLayout.LayoutParams) thumbnailRecycler.getLayoutParams();
        recLayoutParams.height = galleryHeight;
        recLayoutParams.topMargin = screenHeight - galleryHeight;
        thumbnailRecycler.setLayoutParams(recLayoutParams);
    }

    /**
     * Needs a connection. Records the tapped cell's text view as the upload cell and hides its
     * logout flag. With a saved account name the upload starts at once; otherwise the login
     * activity opens and REQUEST_FACEBOOK_LOGIN later resumes through startExport.
     */
    private void shareToFacebook(View view) {
        if (!NetworkUtils.isOnline(this)) {
            if (!isFinishing()) {
                FloatingToast.makeTextFromResource(this, R.string.common_net_error, 2000).show();
            }
            return;
        }
        shareItemText = (TextView) view.findViewById(R.id.item_text);
        ImageView flag = (ImageView) view.findViewById(R.id.quit_flag);
        flag.setVisibility(View.GONE);
        if (!"".equals(PreferenceStore.getString("facebookName", ""))) {
            startExport();
        } else {
            Intent intent = new Intent(this, WebLoginActivity.class);
            intent.putExtra("shareId", shareHelper.getShareType());
            startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
            PlayerManager.getInstance().releasePlayer();
        }


    }

    /**
     * Allows one save at a time, so a tap while exporting is true is ignored; the cell view goes
     * along so progress lands in that cell.
     */
    private void startExportThread(View view) {
        if (!exporting) {
            exporting = true;
            Thread exportThread = new Thread(new ExportTask(this, view));
            exportThread.start();
        }
    }

    /**
     * Backs both grids with parallel arrays of icon ids and labels: the share variant lists the
     * sharing targets, save and more, and the edit variant lists edit, save, email, delete, an
     * empty cell and more. getItem returns the icon id that onItemClick switches on.
     */
    private class ShareOptionAdapter extends BaseAdapter {

        private int[] iconIds;
        private String[] labels;

        public ShareOptionAdapter(Context context, boolean shareList) {
            Resources resources = context.getResources();
            if (shareList) {
                iconIds = new int[] { R.drawable.share_youtube_selector, R.drawable.share_facebook_selector,
                                R.drawable.share_twitter_selector, R.drawable.share_instagram_selector,
                                R.drawable.share_album_selector,R.drawable.share_more_selector };
                labels = new String[] { resources.getString(R.string.youtube), resources.getString(R.string.facebook),
                                resources.getString(R.string.twitter), resources.getString(R.string.instagram),
                                resources.getString(R.string.save_to_album), resources.getString(R.string.more) };
            } else{
                iconIds = new int[] { R.drawable.share_edit_selector, R.drawable.share_album_selector,
                        R.drawable.share_email_selector, R.drawable.share_delete_selector,
                        0, R.drawable.share_more_selector };
                labels = new String[] { resources.getString(R.string.edit), resources.getString(R.string.save_to_album),
                        resources.getString(R.string.email), resources.getString(R.string.delete), "", resources.getString(R.string.more) };
            }
            // Guards the parallel arrays, since a length mismatch would pair labels with the wrong
            // icons.
            if (iconIds.length != labels.length) {
                throw new RuntimeException("share dataList length is inconsistent ");
            }
        }

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int position) {
            return iconIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Views are looked up once per inflated cell and reused through the tag on later
                // calls.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_share, null);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView.findViewById(R.id.item_text);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_image);
                holder.flagView = (ImageView) convertView.findViewById(R.id.quit_flag);
                // Logout dialog: choice 1 clears the stored account name and refreshes
                // shareAdapter, where the flag appears; every choice dismisses the dialog.
                holder.flagView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final AlertDialog dialog = new AlertDialog(ShareActivity.this);
                        dialog.setMessageRes(R.string.setting_is_logout);
                        dialog.setCancelable(false);
                        dialog.setListener(new AlertDialog.AlertListener() {
                            @Override
                            public void onChoice(int choice) {
                                if (choice == 1) {
                                    PreferenceStore.setString("facebookName", "");
                                    shareAdapter.notifyDataSetChanged();
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The R.string.facebook cell shows the stored account name and its logout flag when a
            // name is saved; every other cell, and that one without a name, shows its label with
            // the flag hidden. Cells are reused, so the flag's visibility is set in both branches.
            if (labels[position].equals(getResources().getString(R.string.facebook))
                    && !"".equals(PreferenceStore.getString("facebookName", ""))) {
                holder.flagView.setVisibility(View.VISIBLE);
                holder.labelView.setText(PreferenceStore.getString("facebookName", ""));
            } else {
                holder.flagView.setVisibility(View.GONE);
                holder.labelView.setText(labels[position]);
            }
            holder.iconView.setImageResource(iconIds[position]);
            return convertView;
        }

        private class ViewHolder {

            public ImageView iconView;

            public TextView labelView;

            public ImageView flagView;
        }

    }

}
