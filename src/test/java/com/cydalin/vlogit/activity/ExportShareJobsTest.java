/*
 * Robolectric tests that export a project from the editor and then use the share screen that
 * export opens. openEditor and openEditorFromTheAlbum open MainActivity on a new project and
 * record main and projectPath. startExport clicks export and runs the main looper one task at a
 * time through step until the progress overlay shows. export keeps stepping until the editor
 * starts ShareActivity. Every screen is built through open, which records its controller so that
 * tearDown can pause, stop and destroy it. The share tests click cells of the share grids and
 * check the intents they start, their toasts, the files they write, and a Facebook web sign-in
 * against a local stub server.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.ProjectAdapter;
import com.cydalin.vlogit.album.AlbumImageFragment;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.player.VSPlayerView;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.ui.ProgressOverlayView;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.item;
import static com.cydalin.vlogit.JobTestSupport.photo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Export from the editor, then the share screen it opens. The export runs to its end on the device stand-in
 * (stubs/shadows).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportShareJobsTest {

    /**
     * Holds the stub server's files for the Facebook test and is removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every controller built by open, ended in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The editor under test, replaced each time an editor is opened; export reads its started
     * intents.
     */
    private MainActivity main;
    /**
     * Directory of the project that main edits, set when the editor opens and used to find
     * Project.mp4, its cover and its temporary file.
     */
    private String projectPath;

    @Before
    public void setUp() throws Exception {
        JobTestSupport.clearFileProviderRoots();
        JobTestSupport.reset();
        // Cleared so the Facebook test's check that the signed-in name was stored cannot pass on a
        // name left by an earlier test.
        PreferenceStore.setString("facebookName", "");
    }

    @After
    public void tearDown() {
        FloatingToast.cancelAll();
        // Ends the screens' player and encoder threads, which would outlive the test.
        for (ActivityController<?> controller : screens) {
            // Ends each recorded screen through pause, stop and destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    static void settle() throws InterruptedException {
        JobTestSupport.settle(20);
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Runs the main thread's next task, waiting a little for other threads when it has none. */
    static void step() throws InterruptedException {
        // A zero next-task time means the main looper has nothing queued, so the short sleep lets
        // worker threads post their next result; callers loop on step with their own wall-clock
        // deadlines.
        if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
            Thread.sleep(5);
        } else {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * The editor on a new project of two photos of this length (µs), as AlbumActivity's "Next" opens it, once its
     * video view is up.
     */
    private void openEditor(long photoLength) throws Exception {
        List<MediaClip> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Two photos whose colours differ by 0x1000, each given source type 1 and photoLength
            // microseconds.
            list.add(item(photo("photo" + i + ".png", 0xff336699 + i * 0x1000), 1, photoLength));
        }
        // The guest watermark that the projects screen copies from the assets at start.
        File logo = new File(StorageUtils.getNamedDirectory("Resource", "other"), "logo.mp4");
        logo.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("other/logo.mp4")) {
            // REPLACE_EXISTING lets a test open the editor a second time without failing on the
            // file that the first call copied.
            Files.copy(in, logo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        projectPath = StorageUtils.createProjectDir();
        main = open(MainActivity.class, editorIntent(list, projectPath));
        // Waits until the GL view reports ready before the test goes on.
        JobTestSupport.waitFor("the editor's video view", () -> main.getMediaView().isGlViewReady());
        settle();
        // Clears toasts shown while opening so later toast checks see only the export's.
        FloatingToast.cancelAll();
    }

    private static ProgressOverlayView overlay(MediaView view) {
        // Looks for the overlay among the direct children of the media view's first child and
        // fails with an AssertionError when there is none.
        ViewGroup group = (ViewGroup) view.getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ProgressOverlayView) {
                return (ProgressOverlayView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no export progress view");
    }

    static boolean toastShown(Activity activity, int id) {
        return JobTestSupport.toastShown(activity, activity.getString(id));
    }

    /** The projects screen's album: two of its photos picked, its "Next" opens the editor on a new project. */
    private void openEditorFromTheAlbum() throws Exception {
        // Sets up the public storage root, a test MediaStore provider, the storage permissions,
        // and the album's static path reset to null, so the album lists the three photos as on a
        // device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Robolectric.setupContentProvider(AlbumJobsTest.TestMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlbumImageFragment.albumPath = null;
        AlbumJobsTest.threePhotos();
        ProjectActivity projects = open(ProjectActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProjectActivity.class));
        settle();
        projects.findViewById(R.id.splash_album_image).performClick();
        // The album is started from the intent that the projects screen's album button fired.
        AlbumActivity album = open(AlbumActivity.class, shadowOf(projects).getNextStartedActivity());
        settle();
        // Page 1 of the album; its first two cells are picked before Next.
        RecyclerView photos = AlbumJobsTest.showPage(album, 1);
        AlbumJobsTest.cell(photos, 0).performClick();
        AlbumJobsTest.cell(photos, 1).performClick();
        album.findViewById(R.id.album_next_image).performClick();
        JobTestSupport.waitFor("the album's Next", album::isFinishing);
        Intent next = shadowOf(album).getNextStartedActivity();
        // The album creates the project, so its path is read from the intent that opens the
        // editor.
        projectPath = next.getStringExtra("projectPath");
        main = open(MainActivity.class, next);
        JobTestSupport.waitFor("the editor's video view", () -> main.getMediaView().isGlViewReady());
        settle();
        FloatingToast.cancelAll();
    }

    /** Clicks export and runs the main thread task by task until the export shows its progress. */
    private ProgressOverlayView startExport() throws InterruptedException {
        ProgressOverlayView progress = overlay(main.getMediaView());
        main.findViewById(R.id.export).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Each step runs at most one main-thread task, so this stops at the first task that shows
        // the overlay, within 10 s.
        while (progress.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            step();
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The media view is in logo mode while an export runs.
        assertTrue(main.getMediaView().isLogoMode());
        return progress;
    }

    /** The export's progress in percent as its overlay shows it. */
    private static int percent(ProgressOverlayView progress) {
        // The overlay keeps its percent in a private field, read here through reflection.
        return ReflectionHelpers.getField(progress, "percent");
    }

    /** Exports the open editor's project to its end: Project.mp4, its cover, then the share screen. */
    private ShareActivity export() throws Exception {
        final ProgressOverlayView progress = startExport();
        final int[] highest = {0};
        long end = System.currentTimeMillis() + 60000;
        Intent share;
        // Steps until the editor starts the share screen, with a 60 s deadline, and records the
        // highest percent the overlay reached on the way.
        while ((share = shadowOf(main).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            step();
            highest[0] = Math.max(highest[0], percent(progress));
        }
        assertNotNull("no share screen; export at " + highest[0] + " %", share);
        // The export must have reported 100% before handing over.
        assertEquals(100, highest[0]);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        settle();
        // The editor finishes once it has started the share screen.
        assertTrue(main.isFinishing());
        ShareActivity activity = open(ShareActivity.class, share);
        settle();
        return activity;
    }

    private ShareActivity exportAndOpenShare() throws Exception {
        openEditor(3000000);
        return export();
    }

    @Test
    public void exportRunsToProjectMp4WithItsCoverOpensTheShareScreenAndASecondProjectExportsToo() throws Exception {
        openEditorFromTheAlbum();
        // Total duration in microseconds divided by 1000 gives milliseconds, to compare with the
        // file's duration metadata.
        long length = main.getMediaPlayer().getTotalDuration() / 1000;
        ShareActivity share = export();
        File exported = new File(projectPath, "Project.mp4");
        assertTrue(exported.length() > 0);
        // The temporary output must be gone once the final file exists.
        assertFalse(new File(projectPath, "Project_Temp.mp4").exists());
        assertEquals(exported.getPath(), share.getIntent().getStringExtra("intent_path"));
        assertEquals("export", share.getIntent().getStringExtra("intent_source"));
        // The cover is the video's first frame, at the export's size.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(exported.getPath());
        Bitmap cover = BitmapFactory.decodeFile(new File(projectPath, "Project.png").getPath());
        assertNotNull(cover);
        // Cover and video share their width.
        assertEquals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                String.valueOf(cover.getWidth()));
        // The video lasts as long as the project and the guest's closing logo (other/logo.mp4, 2 s), to a frame or two.
        long millis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // Allows 80 ms either way; for example, a 10 000 ms project must give 11 920 to 12 080 ms.
        assertTrue(millis + " for " + length, Math.abs(millis - length - 2000) <= 80);
        NLEProject project = new NLEProject();
        project.setPath(projectPath);
        // The saved project is marked as exported.
        assertTrue(project.isExport());

        String first = projectPath;
        // Opening again replaces main and projectPath with a second project; the first project's
        // video must still be there.
        openEditor(3000000);
        export();
        assertTrue(new File(projectPath, "Project.mp4").length() > 0);
        assertTrue(new File(first, "Project.mp4").exists());
    }

    @Test
    public void tooLittleFreeSpaceCancelsTheExportDeletesItsPartialFileAndSaysSo() throws Exception {
        // Nothing paces an export here: a project long enough that the first progress is handled before its end.
        openEditor(30000000);
        // 1000 blocks of 4 KiB: less than the 200 MiB that export needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        startExport();
        long end = System.currentTimeMillis() + 20000;
        // Runs main-thread tasks until the no-space toast shows, with a 20 s deadline.
        while (!toastShown(main, R.string.storage_no_space) && System.currentTimeMillis() < end) {
            step();
        }
        assertTrue(toastShown(main, R.string.storage_no_space));
        settle();
        // After the cancel, logo mode is off, the overlay is hidden, neither output file exists,
        // and no share screen was started.
        assertFalse(main.getMediaView().isLogoMode());
        assertEquals(View.GONE, overlay(main.getMediaView()).getVisibility());
        assertFalse(new File(projectPath, "Project_Temp.mp4").exists());
        assertFalse(new File(projectPath, "Project.mp4").exists());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With room again, the same editor exports the project to its end.
        ShadowStatFs.reset();
        // The stats reset above gives the same editor its space back.
        export();
        assertTrue(new File(projectPath, "Project.mp4").length() > 0);
    }

    @Test
    public void anExportedProjectPlaysInlineOnTheProjectsScreenAndATapStopsIt() throws Exception {
        exportAndOpenShare();
        ProjectActivity projects = open(ProjectActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProjectActivity.class));
        settle();
        RecyclerView list = projects.findViewById(R.id.splash_project_recycler);
        // Lays the project list out so its first card exists.
        JobTestSupport.layout(list, 1080, 1920);
        View card = list.getChildAt(0);
        VSPlayerView player = card.findViewById(R.id.project_video);
        View editLayout = card.findViewById(R.id.edit_layout);

        // Play shows the card's player and marks the adapter as playing; after settling, the video
        // plays and the edit controls are hidden.
        card.findViewById(R.id.project_play_image).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(((ProjectAdapter) list.getAdapter()).isAnyPlaying());
        settle();
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, editLayout.getVisibility());

        // A tap on the player pauses it, clears the adapter's playing flag, brings the edit
        // controls back and hides the player.
        player.performClick();
        assertTrue(player.isPaused());
        assertFalse(((ProjectAdapter) list.getAdapter()).isAnyPlaying());
        assertEquals(View.VISIBLE, editLayout.getVisibility());
        assertEquals(View.INVISIBLE, player.getVisibility());
    }

    /**
     * Lays the grid out at 1080x600 only while it has no children, then returns the child at
     * position; this works only for cells that layout has created.
     */
    private static View cell(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        if (grid.getChildCount() == 0) {
            JobTestSupport.layout(grid, 1080, 600);
        }
        return grid.getChildAt(position);
    }

    /**
     * Uses position as both the adapter position and the item id, and returns the cell's label so
     * the caller can watch its text.
     */
    private static TextView click(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        View view = cell(activity, gridId, position);
        grid.performItemClick(view, position, position);
        return view.findViewById(R.id.item_text);
    }

    @Test
    public void shareScreenPlaysTheVideoAndSavesItToTheGalleryWithProgress() throws Exception {
        ShareActivity share = exportAndOpenShare();
        share.findViewById(R.id.share_play).performClick();
        View player = share.findViewById(R.id.share_video_player);
        settle();
        // Play hides the cover and the play button and starts the video.
        assertEquals(View.GONE, share.findViewById(R.id.share_cover).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.share_play).getVisibility());
        assertTrue(((com.cydalin.vlogit.player.VSPlayerView) player).isPlaying());

        // Save to album (index 4 of the share grid) copies the video into DCIM on a worker thread.
        TextView label = click(share, R.id.share_grid, 4);
        // The copy is named after the MD5 hex of Project.mp4's path and goes under DCIM/Camera.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + AppUtils.md5Hex(new File(projectPath, "Project.mp4").getPath()) + ".mp4");
        long end = System.currentTimeMillis() + 10000;
        // Waits for the worker thread to clear exporting; the one task run next must leave a
        // percent on the label, and stepping then continues until the label reads "save to album"
        // again.
        while (share.exporting && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(label.getText().toString().endsWith("%"));
        while (!label.getText().toString().equals(share.getString(R.string.save_to_album))
                && System.currentTimeMillis() < end) {
            step();
        }
        assertEquals(share.getString(R.string.save_to_album), label.getText().toString());
        assertTrue(toastShown(share, R.string.save_success));
        // The copy must match Project.mp4 byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(projectPath, "Project.mp4").toPath()),
                Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sharesGoToTheChooserOrTheirAppsAndSaySoWhenAnAppIsMissing() throws Exception {
        ShareActivity share = exportAndOpenShare();
        ShadowActivity shadow = shadowOf(share);
        click(share, R.id.share_grid, 5);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Notices indexed by grid position; position 1 has 0 because it is left out of the loop
        // below.
        int[] notices = {R.string.youtube_notice, 0, R.string.twitter_notice, R.string.instagram_notice};
        // With none of their apps installed, positions 0, 2 and 3 show their notice and start
        // nothing.
        for (int position : new int[]{0, 2, 3}) {
            click(share, R.id.share_grid, position);
            assertTrue(toastShown(share, notices[position]));
            assertNull(shadow.getNextStartedActivity());
            FloatingToast.cancelAll();
        }

        // Package names in grid order: once a package is installed, its cell starts an ACTION_SEND
        // aimed at that package with the video attached.
        String[] apps = {"com.google.android.youtube", "com.facebook.katana", "com.twitter.android",
                "com.instagram.android"};
        for (int position = 0; position < apps.length; position++) {
            PackageInfo info = new PackageInfo();
            info.packageName = apps[position];
            shadowOf(share.getPackageManager()).installPackage(info);
            click(share, R.id.share_grid, position);
            Intent app = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, app.getAction());
            assertEquals(apps[position], app.getPackage());
            assertNotNull(app.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void facebookWithoutItsAppSignsInOnTheWebThenUploadsWithProgress() throws Exception {
        File folder = temp.newFolder("server");
        File account = new File(folder, "social/facebook/account.properties");
        account.getParentFile().mkdirs();
        // The stub server's account file provides the name that the sign-in should store.
        Files.write(account.toPath(), "name=Ann Tester\n".getBytes("UTF-8"));
        StubServer server = JobTestSupport.startServer(folder);
        try {
            ShareActivity share = exportAndOpenShare();
            // Facebook (position 1) without its app opens WebLoginActivity for a result.
            TextView label = click(share, R.id.share_grid, 1);
            ShadowActivity.IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
            assertEquals(WebLoginActivity.class.getName(), login.intent.getComponent().getClassName());

            WebLoginActivity web = open(WebLoginActivity.class, login.intent);
            WebView webView = web.findViewById(R.id.web_login_webview);
            // The browser: the sign-in page answers with a redirect to the app's redirect URI.
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
            // Loading the redirect URI is what the login screen reacts to; the loop then idles the
            // main looper until it finishes, with a 10 s deadline.
            webView.loadUrl(redirect);
            shadowOf(webView).performNoPageLoadClientCallbacks();
            long end = System.currentTimeMillis() + 10000;
            while (!web.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
            // The signed-in name is stored under facebookName.
            assertEquals("Ann Tester", PreferenceStore.getString("facebookName", ""));

            // Hands the login result back to the share screen, which goes on to upload.
            shadowOf(share).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
            // A fast upload queues all its reports before the screen handles any of them.
            Thread.sleep(1000);
            boolean progressShown = false;
            end = System.currentTimeMillis() + 15000;
            while (!toastShown(share, R.string.share_success) && System.currentTimeMillis() < end) {
                step();
                // Any step that leaves a percent on the label counts as progress shown, since only
                // a few steps may ever show one.
                progressShown |= label.getText().toString().endsWith("%");
            }
            assertTrue(progressShown);
            assertTrue(toastShown(share, R.string.share_success));
            settle();
            // After the upload the Facebook cell is labelled with the signed-in name.
            assertEquals("Ann Tester", ((TextView) cell(share, R.id.share_grid, 1).findViewById(R.id.item_text)).getText().toString());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }

    @Test
    public void aCoverInTheShareListGoesByMailAndIsDeletedWithItsFolder() throws Exception {
        // An exported project as the projects screen's share button opens it.
        projectPath = StorageUtils.createProjectDir();
        // An empty project saved straight to its directory, standing where an exported one would
        // be.
        assertTrue(new NLEProject().save(projectPath));
        // A cover the cover maker left in the project: its own folder with Project.png and Project.xml.
        String coverDir = StorageUtils.createProjectDirIn(projectPath);
        NLEProject cover = new NLEProject();
        cover.setPath(coverDir);
        assertTrue(cover.save());
        Files.copy(photo("cover.png", 0xff00ff00).toPath(), new File(coverDir, "Project.png").toPath());
        // The logo asset stands in as the project's exported video.
        JobTestSupport.asset("other/logo.mp4", new File(projectPath, "Project.mp4"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("intent_path", new File(projectPath, "Project.mp4").getPath());
        intent.putExtra("intent_source", "project");
        ShareActivity share = open(ShareActivity.class, intent);
        settle();
        RecyclerView list = share.findViewById(R.id.share_recycler);
        // The share list holds the video and the cover; scrolling to the cover shows its own edit
        // grid.
        assertEquals(2, list.getAdapter().getItemCount());
        list.scrollToPosition(1);
        settle();
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_edit_grid).getVisibility());

        // Cell 2 of the edit grid mails the cover through a chooser wrapping a message/rfc822
        // intent.
        click(share, R.id.share_edit_grid, 2);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());

        // Cell 3 deletes the cover's folder but keeps the project's video, leaving one item with
        // the video layout showing.
        click(share, R.id.share_edit_grid, 3);
        settle();
        assertFalse(new File(coverDir).exists());
        assertTrue(new File(projectPath, "Project.mp4").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_video_layout).getVisibility());
    }
}
