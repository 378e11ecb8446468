/*
 * Hosts the media picker screen: a pager of five list pages whose item taps either feed a
 * selection panel or, for flag 3, return one path at once. initData needs the views and indicator
 * that initViews finds, so initViews has to run first, and bindListeners routes clicks and page
 * changes back here. Pressing next starts a CheckMediaThread that is given the Handler, whose
 * messages handleMessage turns into progress, a not-supported question and finally a hand-off of
 * the selected clips to the application object. On that hand-off the activity either returns a
 * result or opens MainActivity on a new project directory. Camera captures come back through
 * onActivityResult and leave by the same two exits, while a bottom folder panel, loaded on a
 * worker thread, swaps the folder shown on the video or image page.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.adapter.TabPagerAdapter;
import com.cydalin.vlogit.album.AlbumImageFragment;
import com.cydalin.vlogit.album.BaseLazyListFragment;
import com.cydalin.vlogit.album.ColorAlbumFragment;
import com.cydalin.vlogit.album.DownloadFragment;
import com.cydalin.vlogit.album.FolderListFragment;
import com.cydalin.vlogit.album.SocialAlbumFragment;
import com.cydalin.vlogit.album.TemplateFragment;
import com.cydalin.vlogit.album.VideoFragment;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.analytics.sparrow.SparrowTracker;
import com.cydalin.vlogit.data.ClipGroup;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.AlbumSelectedPanel;
import com.cydalin.vlogit.editor.CheckMediaThread;
import com.cydalin.vlogit.editor.PreviewPanel;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.CollectionUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.MediaLoader;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;
import com.cydalin.vlogit.view.dialog.LoadingDialog;
import com.cydalin.vlogit.view.dialog.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumActivity extends BaseActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, BaseLazyListFragment.ItemSelectListener, Handler.Callback, FolderListFragment.FolderSelectListener{

    private final static String TAG = AlbumActivity.class.getSimpleName();
    /**
     * Tag under which showImportList adds the folder panel and getImportFragment looks it up
     * again.
     */
    private final static String FOLDER_FRAGMENT_TAG = FolderListFragment.class.getName();

    private View bottomSortLayout;
    private TextView tabText1;
    private TextView tabText2;
    private TextView tabText3;
    private View folderLayout;
    private TextView folderText;
    private ImageView folderIcon;
    private View maskView;
    private LoadingDialog loadingDialog;
    /**
     * Pager position last reported by onPageSelected; onTabClicked reads the page from it, while
     * other methods ask indicatorViewPager for the current item directly.
     */
    private int currentPage;
    private ImageView backImage;
    private ImageView nextImage;
    private ImageView cameraImage;
    private View deleteLayout;

    private RtlViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private RelativeLayout selectedLayout;
    private AlbumSelectedPanel selectionManager;
    private FrameLayout previewContainer;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Replaced each time next is pressed; the progress dialog's action 3, the not-supported dialog
     * and onDestroy all act on the latest thread.
     */
    private CheckMediaThread importTask;
    private PreviewPanel previewPopup;
    /**
     * Stays -1 until initData reads the intent, and initData throws if the extra is missing. Flags
     * 0 and 1 choose analytics labels, 1 and 2 return clips through the history list, and 3 hides
     * the selection panel and returns a single path.
     */
    private int albumFlag = -1;
    private IndicatorViewPager indicatorViewPager;

    /**
     * Output location handed to the photo capture intent; onActivityResult falls back to its path
     * when the result carries no content Uri.
     */
    private Uri cameraUri;
    /**
     * Remembers whether the last startCamera call wanted video, so the same kind of capture can be
     * retried once the camera permission is granted.
     */
    private boolean pendingVideo = false;



    /**
     * Returns the attached folder panel or null; loadGallery uses the null case to decide between
     * opening and closing the panel.
     */
    private FolderListFragment getImportFragment() {
        return (FolderListFragment) getSupportFragmentManager().findFragmentByTag(FOLDER_FRAGMENT_TAG);
    }

    /**
     * Creates the progress dialog once and reuses it for the rest of the activity. It is shown
     * only when not already showing and the activity is not finishing, so a stream of progress
     * messages doesn't reopen it.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setListener(new ProgressDialog.ProgressListener() {
                @Override
                public void onAction(int which, Dialog dialog) {
                    // Only action 3 is handled; importTask is read when the action fires, so it
                    // stops whichever thread the last next press started.
                    if (which == 3) {
                        dialog.dismiss();
                        importTask.setRunning(false);
                    }
                }
            });
        }
        if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The selection panel sees every touch first; when it consumes the event, normal dispatch
        // to the views is skipped.
        return selectionManager.handleTouch(ev) || super.dispatchTouchEvent(ev);
    }

    // for handler message callback
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread for messages sent to handler and returns false in every case.
        // The codes are matched by value only; anything else is ignored.
        switch (msg.what) {
            case 4115:
                // The dialog's answer is passed back to the import thread through
                // showNotSupportDialog.
                showNotSupportDialog();
                break;

            // The progress value arrives in arg1; the first such message also creates and shows
            // the dialog.
            case 4119:
                showProgressDialog();
                if (progressDialog != null) {
                    progressDialog.setProgress(msg.arg1);
                }
                break;

            // Shows the dialog with the checking label as its prefix.
            case 4121: {
                showProgressDialog();
                if (progressDialog != null) {
                    progressDialog.setPrefix(R.string.album_checking);
                }
                break;
            }
            // Completion: the progress dialog and any open preview are closed before the selection
            // is read from the panel and handed on.
            case 4118:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if(previewPopup != null){
                    previewPopup.release();
                    previewPopup = null;
                }

                final WSApplication app = (WSApplication) getApplication();
                final List<MediaClip> clips = selectionManager != null ?
                        selectionManager.getSelectedMedia() : null;
                
                trackImportSuccess(clips);

                // Flags 1 and 2 return to the caller with the selection stored as the history
                // list, even when it is empty. Every other flag opens MainActivity on a fresh
                // project directory, but only when at least one clip is selected; with none the
                // activity simply stays open.
                if (1 == albumFlag || albumFlag == 2) {
                    // Building a new list turns a null selection into an empty list, so the
                    // application object never receives null.
                    List<MediaClip> list = new ArrayList<>();
                    if (null != clips) {
                        list.addAll(clips);
                    }

                    app.setHistoryList(list);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    List<MediaClip> list = new ArrayList<>();
                    if (null != clips) {
                        list.addAll(clips);
                    }
                    if (list.size() > 0) {
                        app.setDataList(list);
                        String projectPath = StorageUtils.createProjectDir();

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("projectPath", projectPath);
                        intent.putExtra("flagNew", true);
                        startActivity(intent);
                        
                        finish();
                    }
                }
                break;

            // Refreshes the selection panel and closes the dialog, but unlike completion leaves
            // the activity open.
            case 4129: {
                if (selectionManager != null) {
                    selectionManager.refresh();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Reads albumFlag, then builds the five list pages in pager order and gives each the same
     * bottom-padding flag and this activity as item listener. Uses selectedLayout,
     * bottomSortLayout and indicatorViewPager, which initViews must already have set.
     */
    @Override
    protected void initData() {
        // handler used for background thread message
        handler = new Handler(this);

        Intent intent = getIntent();
        albumFlag = intent.getIntExtra("albumFlag", -1);
        // A missing extra ends with an exception rather than letting an unknown flag reach the
        // result paths.
        if(albumFlag == -1){
            throw new RuntimeException("intent must add album Flag param");
        }


        boolean showBottomPadding = true;

        // In flag 3 the selection panel is hidden, so the sort bar drops its bottom margin and
        // grows by 20 dp, and the pages drop their bottom padding.
        if (3 == albumFlag) {
            selectedLayout.setVisibility(View.GONE);

            CoordinatorLayout.LayoutParams props = (CoordinatorLayout.LayoutParams) bottomSortLayout.getLayoutParams();
            if(props != null){
                props.bottomMargin = 0;
                props.height += DeviceUtils.dpToPx(this, 20);
                bottomSortLayout.setLayoutParams(props);
            }

            showBottomPadding = false;
        }



        // The rest of the class tests these indexes rather than the page classes: 1 video, 0
        // images, 8 templates, 9 colors, 3 social. Pager order is video, images, templates,
        // colors, social, so position 0 has index 1 and position 1 has index 0.
        BaseLazyListFragment videoListFragment = new VideoFragment();
        videoListFragment.setIndex(1);

        BaseLazyListFragment galleryListFragment = new AlbumImageFragment();
        galleryListFragment.setIndex(0);

        BaseLazyListFragment templateListFragment = new TemplateFragment();
        templateListFragment.setIndex(8);

        BaseLazyListFragment colorListFragment = new ColorAlbumFragment();
        colorListFragment.setIndex(9);

        BaseLazyListFragment socialListFragment = new SocialAlbumFragment();
        socialListFragment.setIndex(3);

        ArrayList<BaseLazyListFragment> pages = new ArrayList<>();
        pages.add(videoListFragment);
        pages.add(galleryListFragment);
        pages.add(templateListFragment);
        pages.add(colorListFragment);
        pages.add(socialListFragment);


        for (BaseLazyListFragment fragment : pages){
            fragment.setHasBottomPadding(showBottomPadding);
            // for listening SelectedListener
            fragment.setItemSelectListener(this);
        }
        pagerAdapter = new TabPagerAdapter(getApplicationContext(), fragmentManager, pages);

        indicatorViewPager.setAdapter(pagerAdapter);
        // Each indicator page change re-checks the folder button: shown on index 0 or 1 pages,
        // hidden on the rest, which also closes an open folder panel.
        indicatorViewPager.setOnIndicatorPageChangeListener(new com.shizhefei.view.indicator.IndicatorViewPager.OnIndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int preItem, int currentItem) {
                updateFolderVisibility(true);
            }
        });
    }

    @Override
    protected void bindListeners() {
        // Every click listener is this activity, so onClick dispatches them by view id.
        viewPager.addOnPageChangeListener(this);
        backImage.setOnClickListener(this);
        nextImage.setOnClickListener(this);
        cameraImage.setOnClickListener(this);
        tabText1.setOnClickListener(this);
        tabText2.setOnClickListener(this);
        tabText3.setOnClickListener(this);
        folderLayout.setOnClickListener(this);
        maskView.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        // Finds the views and builds the selection panel and the indicator pager that initData and
        // bindListeners rely on.
        setContentView(R.layout.activity_album);

        bottomSortLayout = findViewById(R.id.bottom_sort_layout);
        tabText1 = (TextView) findViewById(R.id.text_1);
        tabText2 = (TextView) findViewById(R.id.text_2);
        tabText3 = (TextView) findViewById(R.id.text_3);

        folderLayout = findViewById(R.id.folder);
        folderText = (TextView) findViewById(R.id.folder_text);
        folderIcon = (ImageView) findViewById(R.id.folder_icon);
        maskView = findViewById(R.id.mask);

        backImage = (ImageView) findViewById(R.id.album_back_image);
        nextImage = (ImageView) findViewById(R.id.album_next_image);
        cameraImage = (ImageView) findViewById(R.id.album_camera_image);
        deleteLayout = findViewById(R.id.delete_layout);

        selectedLayout = (RelativeLayout) findViewById(R.id.album_selected_layout);
        viewPager = (RtlViewPager) findViewById(R.id.album_view_pager);
        previewContainer = (FrameLayout) findViewById(R.id.preview_pop_content_layout);

        // The panel is built over selectedLayout, which initData hides in flag 3.
        selectionManager = new AlbumSelectedPanel(this, selectedLayout);


       ScrollIndicatorView indicatorView = (ScrollIndicatorView) findViewById(R.id.album_indicator);
        indicatorViewPager = new IndicatorViewPager(indicatorView,viewPager);
        indicatorViewPager.setPageOffscreenLimit(5); // 使ViewPager预加载5个界面

        indicatorView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        // White slide bar under the indicator tabs, narrowed to 30 dp.
        ColorBar scrollBar = new ColorBar(getApplicationContext(), ContextCompat.getColor(getApplicationContext(), android.R.color.white), 5);
        scrollBar.setWidth(DeviceUtils.dpToPx(this, 30));
        indicatorView.setScrollBar(scrollBar);
    }

    public View getDeleteLayout() {
        return deleteLayout;
    }

    /**
     * Maps the current pager position to its page's index, e.g. position 0 gives 1 and position 2
     * gives 8. An out-of-range position falls back to 1, so callers then treat the page as the
     * video page.
     */
    protected int getCurrentTabType(){
        int currentItem = indicatorViewPager.getCurrentItem();
        if(currentItem >= 0 && currentItem < pagerAdapter.getCount()){
            BaseLazyListFragment fragment = (BaseLazyListFragment) pagerAdapter.getFragmentForPage(currentItem);
            return fragment.getIndex();
        }
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, for request codes 201, 2 and 4; every result is still
        // passed on to super afterwards.
        if(resultCode == RESULT_OK) {
            if (requestCode == 201) {
                // Request 201 reloads the social page with -1, but only when it is the page on
                // screen.
                int currentItem = indicatorViewPager.getCurrentItem();
                Fragment fragment;
                if (currentItem >= 0 && currentItem < pagerAdapter.getCount()) {
                    fragment = pagerAdapter.getFragmentForPage(currentItem);
                    if (fragment instanceof SocialAlbumFragment) {
                        SocialAlbumFragment albumFragment = (SocialAlbumFragment) fragment;
                        albumFragment.reloadSource(-1);
                    }
                }
            } else if (requestCode == 2) {   // camera video result
                // Reads duration, date taken and file path from the returned video's media row. A
                // row with zero duration yields no clip, yet the result is still delivered with an
                // empty list; a null cursor delivers nothing.
                Uri uri = data.getData();

                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(uri, null, null, null, null);
                if (null != cursor) {
                    List<MediaClip> cameraClips = new ArrayList<>();

                    if (cursor.moveToFirst()) {
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        // The media store duration ends up equal to the one MediaUtils reads from
                        // the file, then is multiplied by 1000 for the import range, as
                        // onItemSelected does with MediaUtils durations.
                        if (duration != 0) {
                            String cameraPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                            long fileDuration = MediaUtils.getDuration(cameraPath);
                            if (duration != fileDuration) {
                                duration = fileDuration;
                            }

                            MediaClip clip = new MediaClip();
                            // e.g. a file duration of 4000 gives an import range of 0 to
                            // 4,000,000.
                            clip.setImportRange(0, duration * 1000);
                            clip.onTimeChanged(date);
                            clip.setPath(cameraPath);
                            // Source type 0 marks a video and 1 a photo here, matching the toast
                            // choice in onItemSelected.
                            clip.setSourceType(0);

                            cameraClips.add(clip);
                        }
                    }
                    cursor.close();


                    final WSApplication app = (WSApplication) getApplication();
                    // Flags 1 to 3 return through the history list; flag 3 (a picture-in-picture
                    // pick) reads the file from the result's "path", as onItemSelected gives it.
                    if (1 == albumFlag || albumFlag == 2 || albumFlag == 3) {
                        app.setHistoryList(cameraClips);
                        // The path extra is added only when a clip was built, so flag 3 callers
                        // can get a result without it.
                        Intent result = new Intent();
                        if (!cameraClips.isEmpty()) {
                            result.putExtra("path", cameraClips.get(0).getPath());
                        }
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        app.setDataList(cameraClips);
                        String projectPath = StorageUtils.createProjectDir();

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("projectPath", projectPath);
                        intent.putExtra("flagNew", true);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            else if(requestCode == 4){  // camera image result
                // The photo path comes from the media row of a returned content Uri, else from
                // cameraUri's path, prefixed with the external storage root when it does not
                // already start with it. With no usable Uri and no cameraUri, nothing is
                // delivered.
                String cameraPath = null;

                if(data != null) {
                    Uri uri = data.getData();
                    if(uri != null) {
                        ContentResolver cr = getContentResolver();
                        Cursor cursor = cr.query(uri, null, null, null, null);
                        if (null != cursor) {
                            if (cursor.moveToFirst()) {
                                cameraPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            }
                            cursor.close();
                        }
                    }else if(cameraUri != null){
                        cameraPath = cameraUri.getPath();
                        String rootPath = Environment.getExternalStorageDirectory().getPath();
                        if(!cameraPath.startsWith(rootPath))
                            cameraPath = rootPath + cameraPath;
                    }
                } else if(cameraUri != null){
                    cameraPath = cameraUri.getPath();
                    String rootPath = Environment.getExternalStorageDirectory().getPath();
                    if(!cameraPath.startsWith(rootPath))
                        cameraPath = rootPath + cameraPath;
                }

                if(cameraPath != null) {
                    List<MediaClip> cameraClips = new ArrayList<>();

                    // add to gallery
                    StorageUtils.scanMediaFile(this, cameraPath);

                    // Photos get a fixed length from the stored preference, defaulting to 5000000,
                    // used as the range end directly without the ×1000 that video durations get.
                    long duration = PreferenceStore.getInt("photo_duration", 5000000);
                    MediaClip clip = new MediaClip();
                    clip.setImportRange(0, duration);
                    long date = System.currentTimeMillis();
                    clip.onTimeChanged(date);
                    clip.setPath(cameraPath);
                    clip.setSourceType(1);

                    final WSApplication app = (WSApplication) getApplication();
                    cameraClips.add(clip);
                    // Same two exits as the video result, but here the path is always known, so
                    // the returned intent always carries it.
                    if (1 == albumFlag ||albumFlag == 2 || albumFlag == 3) {
                        app.setHistoryList(cameraClips);
                        setResult(RESULT_OK, new Intent().putExtra("path", cameraPath));
                        finish();
                    } else {
                        app.setDataList(cameraClips);
                        String projectPath = StorageUtils.createProjectDir();

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("projectPath", projectPath);
                        intent.putExtra("flagNew", true);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // folderLayout's tag records whether the folder panel was last animated in; while it is
        // true, back slides the panel out instead of leaving the screen.
        final FolderListFragment fragment = getImportFragment();

        Object object = folderLayout.getTag();
        boolean showing = false;
        if(object != null){
            showing = (Boolean) object;
        }
        if(showing){
            animateFolderPanel(fragment, false);
        }else{
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_back_image:
                finish();
                break;

            case R.id.album_next_image:
                // Each press builds a new import thread over the panel's current selection; its
                // progress and outcome come back through handler.
                trackImportClick();

                FlurryAnalytics.logEvent("Import-Num");
                importTask = new CheckMediaThread(handler, selectionManager.getSelectedMedia());
                importTask.setRunning(true);
                importTask.start();
                break;

            case R.id.album_camera_image:
                // The video page captures a video, every other page a photo.
                startCamera(getCurrentTabType() == 1);
                break;

            case R.id.folder:
                // loadGallery toggles: it opens the folder panel when none is attached and closes
                // the attached one otherwise.
                loadGallery();
                break;

            case R.id.mask:
                // The mask is visible only while the panel is shown, so tapping it closes the
                // panel.
                hideImportFragment();
                break;

            // The three sort labels map to positions 0 to 2; what each means depends on the
            // current page.
            case R.id.text_1:
                onTabClicked(0);
                break;
            case R.id.text_2:
                onTabClicked(1);
                break;
            case R.id.text_3:
                onTabClicked(2);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Glide's memory cache is cleared and the preview and selection panel released before the
        // import thread is stopped.
        GlideApp.get(getApplicationContext()).clearMemory();

        if (previewPopup != null) {
            previewPopup.release();
            previewPopup = null;
        }

        if (selectionManager != null) {
            selectionManager.release();
            selectionManager = null;
        }

        // The import thread is told to stop and pending import messages are dropped, so
        // handleMessage never runs after destroy. The handler is then cleared.
        if (importTask != null) {
            importTask.setRunning(false);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with an open preview closes it and restores the folder button instead of leaving.
        // On a download page that is not idle, back reloads that page instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(previewContainer.getVisibility() == View.VISIBLE){
                previewPopup.release();
                previewPopup = null;

                updateFolderVisibility(true);
                return true;
            }

            int currentItem = indicatorViewPager.getCurrentItem();
            Fragment fragment;
            if (currentItem >= 0 && currentItem < pagerAdapter.getCount()) {
                fragment = pagerAdapter.getFragmentForPage(currentItem);
                if (fragment instanceof DownloadFragment) {
                    DownloadFragment downloadFragment = (DownloadFragment) fragment;
                    if (!downloadFragment.isIdle()) {
                        downloadFragment.reload();
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the template page (index 8) and the social page (index 3) use the sort bar; its labels
     * are renamed and the selected one restored from the page's own state. Every other page hides
     * the bar.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        BaseLazyListFragment fragment = (BaseLazyListFragment) pagerAdapter.getFragmentForPage(currentPage);
        if(fragment.getIndex() == 8){
            bottomSortLayout.setVisibility(View.VISIBLE);
            tabText1.setText(R.string.openers);
            tabText2.setText(R.string.countdowns);
            tabText3.setText(R.string.other);

            TemplateFragment templateFragment = (TemplateFragment) fragment;
            int tabIndex = templateFragment.getTabType();
            setTabSelected(tabIndex);
        }else if(fragment.getIndex() == 3){
            bottomSortLayout.setVisibility(View.VISIBLE);
            tabText1.setText(R.string.facebook);
            tabText2.setText(R.string.google);
            tabText3.setText(R.string.instagram);

            SocialAlbumFragment socialAlbumFragment = (SocialAlbumFragment) fragment;
            int tabIndex = socialAlbumFragment.getSourceIndex();
            setTabSelected(tabIndex);
        }else{
            bottomSortLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Request code 2 is the camera permission asked for in startCamera; on grant the remembered
     * kind of capture is retried, on denial a toast is shown for 3000 ms.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera(pendingVideo);
            } else {
                FloatingToast.makeTextFromResource(this, R.string.camera_permission_request, 3000).show();
            }
        }
    }


    /**
     * Builds a JPEG path under DCIM/Camera named IMG_ plus a yyyyMMdd_HHmmss time stamp, returning
     * null when the folder can't be created. Below Android N a file Uri is returned; from N on it
     * is a FileProvider content Uri under this app's authority, as file Uris can no longer be
     * passed to other apps.
     */
    public Uri createCameraImageUri(){
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = dateFormat.format(new Date());
        String picturePath = dir.getPath() + File.separator + "IMG_" + date + ".jpg";

        File file = new File(picturePath);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(getApplicationContext(), "com.cydalin.vlogit.fileprovider", file);
        }
    }

    /**
     * The dialog can't be cancelled, so one of the two choices must be made; choice 0 sets the
     * thread's no-support flag to false and choice 1 to true, and both then wake the thread.
     */
    public void showNotSupportDialog() {
        final AlertDialog dialog = new AlertDialog(this);
        dialog.setMessageRes(R.string.dialog_not_support);
        dialog.setCancelable(false);
        dialog.setListener(new AlertDialog.AlertListener() {
            @Override
            public void onChoice(int which) {
                switch (which) {
                    case 0:
                        if (importTask != null) {
                            importTask.setWhenNoSupport(false);
                            importTask.wakeUp(); // wake up thread
                        }
                        dialog.dismiss();
                        break;

                    case 1:
                        if (importTask != null) {
                            importTask.setWhenNoSupport(true);
                            importTask.wakeUp(); // wake up thread
                        }
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Showing is allowed only on index 0 or 1 pages; elsewhere the button hides and an open panel
     * closes. INVISIBLE keeps the button's space in the layout.
     */
    private void updateFolderVisibility(boolean showFolder) {
        if(showFolder) {
            int type = getCurrentTabType();
            if (type == 1 || type == 0) {
                folderLayout.setVisibility(View.VISIBLE);
            } else {
                folderLayout.setVisibility(View.INVISIBLE);
                hideImportFragment();
            }
        }else{
            folderLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the page at currentPage. On the social page the tap is ignored while it loads, else the
     * label is selected and the source reloaded; the template page stores the tab type, which
     * onPageSelected later restores.
     */
    private void onTabClicked(int tabIndex) {
        BaseLazyListFragment fragment = (BaseLazyListFragment) pagerAdapter.getFragmentForPage(currentPage);
        if (fragment.getIndex() == 3) {
            SocialAlbumFragment socialAlbumFragment = (SocialAlbumFragment) fragment;
            if(!socialAlbumFragment.isLoading()) {
                setTabSelected(tabIndex);
                socialAlbumFragment.reloadSource(tabIndex);
            }
        }else if(fragment.getIndex() == 8){
            TemplateFragment templateFragment = (TemplateFragment) fragment;
            templateFragment.setTabType(tabIndex);
            setTabSelected(tabIndex);
        }else{
            setTabSelected(tabIndex);
        }
    }

    /**
     * Exactly one label is selected; an index outside 0 to 2 leaves all three unchanged.
     */
    public void setTabSelected(int tabIndex){
        switch (tabIndex){
            case 0:
                tabText1.setSelected(true);
                tabText2.setSelected(false);
                tabText3.setSelected(false);
                break;
            case 1:
                tabText1.setSelected(false);
                tabText2.setSelected(true);
                tabText3.setSelected(false);
                break;
            case 2:
                tabText1.setSelected(false);
                tabText2.setSelected(false);
                tabText3.setSelected(true);
                break;
        }
    }

    /**
     * The kind is stored before the permission check so onRequestPermissionsResult can retry it.
     * Video uses request code 2 and lets the camera pick the file; a photo gets a fresh cameraUri
     * and code 4.
     */
    public void startCamera(boolean isVideo) {
        pendingVideo = isVideo;
        if(ContextCompat.checkSelfPermission(AlbumActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            if(isVideo) {
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 2);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraUri = createCameraImageUri();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, 4);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},  2);
        }
    }

    // for BaseLazyListFragment ItemSelectListener
    @Override
    public void onItemPreview(Object item) {
        if(albumFlag == 3){
            return;
        }


        if(item instanceof MediaClip){
            MediaClip clip = (MediaClip) item;
            previewPopup = new PreviewPanel(this, clip);
            previewPopup.attachTo(previewContainer);
            previewPopup.setAddListener(new PreviewPanel.OnAddListener() {
                @Override
                public void onAdd(MediaClip clip) {
                    selectionManager.addMedia(clip);
                }
            });

            previewPopup.setBackListener(new PreviewPanel.OnBackListener() {
                @Override
                public void onBack() {
                    updateFolderVisibility(true);
                }
            });
            updateFolderVisibility(false);
        }
    }

    // for BaseLazyListFragment ItemSelectListener
    @Override
    public void onItemSelected(Object item) {
        if(item instanceof MediaClip){

            MediaClip clip = ((MediaClip) item).clone();
            String path = clip.getPath();
            if(clip.getSourceType() == 0) {
                // update the duration when it differs from the file's
                long duration = MediaUtils.getDuration(path) * 1000;
                if (duration != clip.getDuration()) {
                    clip.setImportRange(0, duration);
                    StorageUtils.scanMediaFile(this, path);
                }
            }

            // Flag 3 returns the path at once, but only for clips CheckMediaThread.isSupported
            // accepts; otherwise a toast chooses the picture or video message by source type and
            // the picker stays open.
            if(albumFlag == 3){
                if(!CheckMediaThread.isSupported(clip)){
                    int id = clip.getSourceType() == 1 ? R.string.preview_picture_fail : R.string.preview_play_fail;
                    FloatingToast.makeTextFromResource(this, id, 3000).show();
                }else {
                    final Intent intent = new Intent();
                    intent.putExtra("path", clip.getPath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }else {
                selectionManager.addMedia(clip);
            }

        }
    }


    /**
     * The transaction is executed at once so the fragment's view exists before animateFolderPanel
     * sizes and slides it. newInstance gets 1 and the current page's index.
     */
    private void showImportList(final ArrayList<ClipGroup> folders){

        final FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // show import list
        FolderListFragment fragment = FolderListFragment.newInstance(
                1, ((BaseLazyListFragment) pagerAdapter.getFragmentForPage(
                        indicatorViewPager.getCurrentItem())).getIndex());
        fragment.setFolders(folders);
        transaction.add(R.id.album_root_layout, fragment, FOLDER_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
        animateFolderPanel(fragment, true);
    }

    /**
     * The chosen folder's clips go to the current page only when it is the video or image page,
     * and its key is stored in that page class's static field. The panel closes in every case.
     */
    @Override
    public void onFolderSelected(ClipGroup folder) {
        int currentItem = indicatorViewPager.getCurrentItem();
        BaseLazyListFragment fragment = (BaseLazyListFragment) pagerAdapter.getFragmentForPage(currentItem);
        if (fragment instanceof VideoFragment) {
            VideoFragment listFragment = (VideoFragment) fragment;
            listFragment.setVideos(folder.clips);
            VideoFragment.currentFolder = folder.key;
        } else if(fragment instanceof AlbumImageFragment){
            AlbumImageFragment imageFragment = (AlbumImageFragment) fragment;
            imageFragment.setImages(folder.clips);
            AlbumImageFragment.albumPath = folder.key;
        }

        hideImportFragment();
    }

    /**
     * Loads the video (or image) albums again and shows all of their clips on the current page,
     * as when the "all" folder is chosen.
     */
    public void reloadAlbums(final boolean isVideo) {
        new Thread() {
            @Override
            public void run() {
                // Albums load on a worker thread; the first group is handed to onFolderSelected on
                // the main thread, since that touches fragments and views.
                final ClipGroup all = MediaLoader.loadAlbumsWithAll(AlbumActivity.this, isVideo).get(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFolderSelected(all);
                    }
                });
            }
        }.start();
    }

    // load video & image folders from disk
    private void loadGallery() {

        // Only index 0 and 1 pages have folders; on any other page the button does nothing.
        int type = this.getCurrentTabType();
        if(type != 1 && type != 0) {
            return;
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        final boolean isVideo = type == 1;
        Thread imgLoader = new Thread() {
            @Override
            public void run() {
                // The worker either loads the folder groups and opens the panel, or closes the
                // panel already attached; the loading dialog is dismissed on the main thread in
                // both cases.
                if(getImportFragment() == null) {
                    final ArrayList<ClipGroup> dataList = MediaLoader.loadAlbumsWithAll(AlbumActivity.this, isVideo);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showImportList(dataList);
                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideImportFragment();
                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    });

                }
            }
        };

        imgLoader.start();

        // Raised so the button stays above the panel that is about to appear.
        folderLayout.bringToFront();
    }

    /**
     * Only flags 0 and 1 are tracked, each with its own scene label.
     */
    private void trackImportClick(){
        if (0 == albumFlag) {
            SparrowTracker.trackEvent("import_data", "import", "import_scene", "home_import");
        } else if (1 == albumFlag) {
            SparrowTracker.trackEvent("import_data", "import", "import_scene", "main_edit_add");
        }
    }
    /**
     * Success is tracked only for a non-empty selection and, as with clicks, only for flags 0 and
     * 1.
     */
    private void trackImportSuccess(List<MediaClip> clips){
        if(!CollectionUtils.isEmpty(clips)){
            if (1 == albumFlag){
                SparrowTracker.trackEvent("import_data", "import_suc", "import_suc_scene", "main_edit_add");
            }
            if (0 == albumFlag){
                SparrowTracker.trackEvent("import_data", "import_suc", "import_suc_scene", "home_import");
            }
        }
    }

    private void hideImportFragment(){
        FolderListFragment fragment = getImportFragment();
        if (fragment != null) {
            animateFolderPanel(fragment, false);
        }
    }

    /**
     * Slides the panel by multiples of its own height over 300 ms: showing moves it from 100
     * heights below to 0, hiding the reverse, e.g. a 1000 px panel starts 100,000 px down.
     */
    private void animateFolderPanel(final Fragment fragment, final boolean show){
        final int START_Y = 100;
        final int END_Y = 0;
        int fromY = show ? START_Y : END_Y;
        int toY = show ? END_Y : START_Y;

        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        anim.setDuration(300);
        anim.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The tag is set when the slide starts, so onBackPressed sees the new state even
                // mid-animation.
                folderLayout.bringToFront();
                folderLayout.setTag(show);
            }
            @Override
            public void onAnimationEnd(Animation animation) {

                // Arrow icon and label switch only once the slide ends.
                int resId = show ? R.drawable.roll_down : R.drawable.roll_up;
                folderIcon.setImageResource(resId);
                folderText.setText(show ? R.string.album : R.string.album2);

                // A hide removes the fragment only after its slide, so the view stays visible
                // while moving out.
                if (!show) {
                    final FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.commitAllowingStateLoss();
                    transaction.remove(fragment);
                    manager.executePendingTransactions();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // A shown panel is sized to full width and half the screen height (e.g. 1920 >> 1 gives
        // 960) and pinned to the bottom of the root layout.
        if(show) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.getScreenHeight(this) >> 1);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, R.id.album_root_layout);

            View importView = fragment.getView();
            importView.setLayoutParams(relativeParams);
            importView.startAnimation(anim);
        }else{
            fragment.getView().startAnimation(anim);
        }
        // The mask switches immediately rather than after the slide.
        maskView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
