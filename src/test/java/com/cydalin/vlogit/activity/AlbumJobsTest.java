/*
 * Robolectric tests that reach the album screen the way a user does, through the projects screen's
 * album button, and check what each page lists and what a choice does. Media rows go into an
 * in-memory SQLite provider registered under the MediaStore authority, and media files are written
 * under external storage. Remote templates and social accounts come from a stub server whose files
 * live in a temporary folder. Each test opens the album with openAlbum, switches pages with
 * showPage, taps cells reached through cell and reads the selection strip through selected.
 * waitFor covers background loading by alternating real sleeps with turns of the paused main
 * looper, which lets results posted from worker threads arrive.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.adapter.BaseListAdapter;
import com.cydalin.vlogit.album.AlbumImageFragment;
import com.cydalin.vlogit.album.ColorAlbumFragment;
import com.cydalin.vlogit.album.SocialAlbumFragment;
import com.cydalin.vlogit.album.TemplateFragment;
import com.cydalin.vlogit.album.FolderListFragment;
import com.cydalin.vlogit.album.VideoFragment;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AccountDialog;
import com.cydalin.vlogit.view.dialog.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static com.cydalin.vlogit.JobTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album jobs, from the projects screen's album button, with media put into a test MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {
    // Page positions as AlbumActivity adds them.
    private static final int VIDEOS = 0, PHOTOS = 1, TEMPLATES = 2, COLOURS = 3, SOCIAL = 4;

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
     * server files never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Folder the stub server serves, created in setUp as "server" inside the temporary folder;
     * tests write template and social fixtures here before calling startServer.
     */
    private File root;
    /**
     * Stays null in tests that never call startServer, which is why tearDown checks it before
     * stopping.
     */
    private StubServer server;
    /**
     * Editors built by a test are kept here so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<MainActivity>> editors = new ArrayList<>();

    /**
     * Test-only stand-in for the device's MediaStore provider: one SQLite table per media kind with the
     * columns the album queries; selection and sort order are SQLite's.
     */
    public static class TestMediaStore extends JobTestSupport.TestProvider {
        /**
         * One in-memory database per provider instance, made in onCreate; its rows live only as
         * long as the provider registered by setUp.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory SQLite database, so no file is left on disk between
            // tests.
            db = SQLiteDatabase.create(null);
            // The table names match the second path segment of the MediaStore content URIs,
            // "images" in external/images/media and "video" in external/video/media, which is how
            // query and insert choose a table.
            for (String table : new String[]{"images", "video"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER,"
                        + " duration INTEGER, bucket_id TEXT, bucket_display_name TEXT, mime_type TEXT)");
            }
            // Returning true reports that the provider started and can take calls.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A collection URI such as external/images/media has three segments, and a single-row
            // URI adds the row id as a fourth.
            List<String> segments = uri.getPathSegments();
            // More than three segments means one row was asked for, for example
            // external/video/media/5, so the caller's selection is replaced by a match on _id with
            // segment 3 as the value.
            if (segments.size() > 3) {
                // Sort order is dropped here because at most one row can match an _id.
                return db.query(segments.get(1), projection, "_id=?", new String[]{segments.get(3)}, null, null, null);
            }
            // Collection queries pass the album's own selection and sort order straight to SQLite,
            // so "newest first" ordering comes from the real SQL sort.
            return db.query(segments.get(1), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLite's new row id is appended to the collection URI, so the caller gets a row URI
            // that query above resolves through the _id branch; a failed insert returns -1 as the
            // id.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from an empty set of projects.
        JobTestSupport.resetProjects();
        // Blank names and tokens with a zero expiry leave both social platforms signed out, so the
        // social page begins on its login tile.
        for (String platform : new String[]{"facebook", "instagram"}) {
            // Cleared to an empty string; the logout test later checks for exactly this value.
            PreferenceStore.setString(platform + "Name", "");
            PreferenceStore.setString(platform + "Token", "");
            PreferenceStore.setLong(platform + "TokenExpires", 0);
        }
        // Clears the Google account name so the Google tab begins without a chosen account.
        PreferenceStore.setString("googleUserName", "");
        // The projects screen wipes Resource/ (templates, colours) after an update: this install is current.
        PreferenceStore.setInt("last_version", DeviceUtils.getVersionCode(RuntimeEnvironment.getApplication()));
        // These are static fields, so they are set back to null to make every test start with no
        // folder chosen on the video and photo pages.
        VideoFragment.currentFolder = null;
        AlbumImageFragment.albumPath = null;
        // As on a device, the public folders (DCIM, Pictures) lie under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers TestMediaStore under the MediaStore authority, so every content resolver query
        // or insert for media URIs in the app reaches this table set.
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
        // Resets the file provider roots kept by the shared support class, so no roots from an
        // earlier test remain.
        JobTestSupport.clearFileProviderRoots();
        // Grants storage and camera permissions up front, so the pages load media and the camera
        // buttons launch capture intents with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Only creates the folder; the server itself starts later, once the test has written its
        // fixtures.
        root = temp.newFolder("server");
    }

    @After
    public void tearDown() {
        // Cancels toasts still on screen so none outlast this test.
        FloatingToast.cancelAll();
        // The editor's render service and player are process singletons: close it as the app would.
        for (ActivityController<MainActivity> editor : editors) {
            // Each editor goes through pause, stop and destroy in that order, the way the app
            // would close it.
            editor.pause().stop().destroy();
        }
        if (server != null) {
            // Stopping goes through the support class, the same one that started the server.
            JobTestSupport.stopServer(server);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private void startServer() throws Exception {
        // Fixtures must be written under root before this call.
        server = JobTestSupport.startServer(root);
    }

    /**
     * Four steps of 100 ms each move the paused main looper 400 ms ahead, so delayed posts and
     * tasks posted by other tasks also run, not only what is queued now.
     */
    private static void idle() {
        // One step of 100 ms can post work that needs a further step, so four steps are taken.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Polls for up to 20 seconds of wall-clock time for results that arrive from worker threads.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, not looper time, because the work being waited on runs on real
        // background threads.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each wait, so a condition that already holds returns at
        // once.
        while (!condition.call() && System.currentTimeMillis() < end) {
            // The real sleep gives worker threads time to run; the looper step after it delivers
            // whatever they posted to the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // Checked once more after the loop, so a timeout fails with this message rather than going
        // on silently.
        assertTrue("condition not reached in time", condition.call());
    }

    /**
     * A real PNG file (the import checks the header), written without the host's Bitmap.
     */
    private static File png(File file, int color) throws Exception {
        // Creates missing folders such as DCIM/Camera, since ImageIO does not create parent
        // directories.
        file.getParentFile().mkdirs();
        // 16 by 9 pixels keeps the file small; only the single fill colour tells one fixture image
        // from another.
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 9; y++) {
                image.setRGB(x, y, color);
            }
        }
        // ImageIO encodes on the JVM, so no Android Bitmap encoder is needed.
        ImageIO.write(image, "png", file);
        return file;
    }

    private static File video(File file, long durationMs) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a short fixed byte header as the file body.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The duration is registered under the file path with the metadata shadow, so a
        // MediaMetadataRetriever opened on this path reports durationMs as its duration.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        return file;
    }

    /**
     * Puts a file into the test MediaStore as the media scanner would.
     */
    private static Uri addToMediaStore(File file, long dateTaken, long durationMs) {
        // The file's extension decides both the table and the mime type below.
        boolean isVideo = StorageUtils.isVideoFile(file.getPath());
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("datetaken", dateTaken);
        // The bucket id is the parent path's hash, so files in the same folder share a bucket;
        // DCIM/Camera and Pictures/Trip become two buckets.
        values.put("bucket_id", String.valueOf(file.getParent().hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        // Only two mime types are used, one for videos and one for PNG photos.
        values.put("mime_type", isVideo ? "video/mp4" : "image/png");
        // Photos leave duration empty; only video rows carry it, in milliseconds as given.
        if (isVideo) {
            values.put("duration", durationMs);
        }
        // The row URI returned here is what the camera test passes back as the capture result.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Three photos in DCIM/Camera, a taken last: the photos page lists them newest first, as a, b, c.
     */
    static File[] threePhotos() throws Exception {
        // The three photos are filled red, green and blue in that order, so each file can be told
        // apart from the others.
        File[] photos = {png(external("DCIM/Camera/a.png"), 0xFFFF0000), png(external("DCIM/Camera/b.png"), 0xFF00FF00),
                png(external("DCIM/Camera/c.png"), 0xFF0000FF)};
        for (int i = 0; i < photos.length; i++) {
            // Dates taken are 3000, 2000 and 1000 for a, b and c, so a descending sort by date
            // puts a first and c last.
            addToMediaStore(photos[i], 3000 - i * 1000, 0);
        }
        return photos;
    }

    private static File external(String path) {
        // Relative paths such as "DCIM/Camera/a.png" are resolved under the external storage root,
        // the same root the public folders use after setUp.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Projects screen -> album button -> the album the app starts.
     */
    private static AlbumActivity openAlbum() {
        // setup() runs the activity through create, start and resume, so the album button is laid
        // out and clickable.
        ProjectActivity projects = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        projects.findViewById(R.id.splash_album_image).performClick();
        // The album intent is taken from the started-intent queue and checked, then used unchanged
        // to build the album, so any extras the projects screen adds reach it.
        Intent intent = nextStarted();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        // Lets the pager create its first pages and start their loads before the test goes on.
        idle();
        return album;
    }

    /**
     * Only for pages that will list at least one item: the wait needs a non-empty adapter, so an
     * empty page times out and fails here.
     */
    static RecyclerView showPage(AlbumActivity album, int position) throws Exception {
        ((ViewPager) album.findViewById(R.id.album_view_pager)).setCurrentItem(position, false);
        // Turning the looper lets the pager attach the fragment for the new position, so page()
        // can find it.
        idle();
        final View view = page(album, position).getView();
        final RecyclerView grid = view.findViewById(R.id.fragment_recycler);
        // The page counts as loaded once the progress view is gone, the grid shows and the adapter
        // has at least one item.
        waitFor(() -> view.findViewById(R.id.fragment_progress).getVisibility() == View.GONE
                && grid.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() > 0);
        // A final idle lets the grid lay out its cells before callers look them up.
        idle();
        return grid;
    }

    /**
     * Indexed by the page constants, for example PAGES[PHOTOS] is AlbumImageFragment; this order
     * must match the order of the page constants.
     */
    private static final Class<?>[] PAGES = {VideoFragment.class, AlbumImageFragment.class, TemplateFragment.class,
            ColorAlbumFragment.class, SocialAlbumFragment.class};

    private static Fragment page(AlbumActivity album, int position) {
        // Finds the page by its exact class among the fragments now attached, so a page the pager
        // has not created yet is not found.
        for (Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == PAGES[position]) {
                return fragment;
            }
        }
        // Fails at once rather than returning null, so a wrong position does not surface later as
        // a null view.
        throw new AssertionError("no page " + position);
    }

    private static MediaClip item(RecyclerView list, int position) {
        // Relies on the grid's adapter being a BaseListAdapter that holds MediaClip items.
        return (MediaClip) ((BaseListAdapter) list.getAdapter()).getItem(position);
    }

    private static List<String> paths(RecyclerView list) {
        List<String> paths = new ArrayList<>();
        // Takes the paths in adapter order, so tests compare display order, not just which items
        // are present.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            paths.add(item(list, i).getPath());
        }
        return paths;
    }

    static View cell(RecyclerView list, int position) {
        // A view holder exists only for bound positions, so the list is scrolled there and laid
        // out before the lookup.
        list.scrollToPosition(position);
        idle();
        // Returns the cell's root view, which is what takes clicks and long presses.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView strip(AlbumActivity album) {
        // The strip at the bottom of the album holds the chosen clips in the order they were
        // picked.
        return album.findViewById(R.id.album_selected_recycler);
    }

    private static List<String> selected(AlbumActivity album) {
        // Lets selection changes posted to the main thread reach the strip before its paths are
        // read.
        idle();
        return paths(strip(album));
    }

    private static void touch(Activity activity, int action, View view) {
        // Filled with the view's top-left corner on screen.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The touch lands three quarters across and halfway down the view, for example at (left +
        // 75, top + 50) for a 100 by 100 cell.
        touchAt(activity, action, at[0] + view.getWidth() * 3 / 4, at[1] + view.getHeight() / 2);
    }

    private static void touchAt(Activity activity, int action, float x, float y) {
        // Down time and event time are both now; the drag logic gets only position and action from
        // these events.
        long now = SystemClock.uptimeMillis();
        // Meta state 0 means no modifier keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Sent to the whole activity, not the cell, so the window's touch handling follows the
        // drag across views.
        activity.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatch is done.
        event.recycle();
        // Idles after each event so the drag's view updates land before the next step.
        idle();
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void photoAndVideoTabsListNewestFirstAndAFolderShowsOnlyItself() throws Exception {
        File old = png(external("DCIM/Camera/old.png"), 0xFFFF0000);
        File trip = png(external("Pictures/Trip/trip.png"), 0xFF00FF00);
        File recent = png(external("DCIM/Camera/recent.png"), 0xFF0000FF);
        // Photo dates 1000, 2000 and 3000 make the display order recent, trip, old.
        addToMediaStore(old, 1000, 0);
        addToMediaStore(trip, 2000, 0);
        addToMediaStore(recent, 3000, 0);
        File clipA = video(external("DCIM/Camera/a.mp4"), 4000);
        File clipB = video(external("DCIM/Camera/b.mp4"), 2000);
        // clipA is dated 1000 and clipB 5000, so clipB lists first even though clipA is longer.
        addToMediaStore(clipA, 1000, 4000);
        addToMediaStore(clipB, 5000, 2000);

        AlbumActivity album = openAlbum();
        RecyclerView videos = showPage(album, VIDEOS);
        // Videos are ordered by date taken, newest first: clipB (5000) before clipA (1000).
        assertEquals(Arrays.asList(clipB.getPath(), clipA.getPath()), paths(videos));
        // Durations are kept in microseconds: clipA's 4000 ms times 1000 gives 4000000.
        assertEquals(4000000L, item(videos, 1).getDuration());
        TextView badge = cell(videos, 0).findViewById(R.id.media_duration);
        // Video cells show a duration badge.
        assertEquals(View.VISIBLE, badge.getVisibility());

        RecyclerView photos = showPage(album, PHOTOS);
        // Photos recent (3000), trip (2000) and old (1000) appear newest first, across both
        // folders.
        assertEquals(Arrays.asList(recent.getPath(), trip.getPath(), old.getPath()), paths(photos));

        // The folder button lists "all" and one row per folder; choosing Trip shows only its photo.
        album.findViewById(R.id.folder).performClick();
        // The folder list opens as a fragment tagged with its class name; it is looked up by that
        // tag.
        waitFor(() -> album.getSupportFragmentManager().findFragmentByTag(FolderListFragment.class.getName()) != null);
        idle();
        RecyclerView folders = (RecyclerView) album.getSupportFragmentManager()
                .findFragmentByTag(FolderListFragment.class.getName()).getView();
        // Three rows: the "all" row plus one each for the DCIM/Camera and Pictures/Trip buckets.
        assertEquals(3, folders.getAdapter().getItemCount());
        View tripRow = null;
        // The Trip row is found by its label, so the test does not depend on where the list sorts
        // folders.
        for (int i = 0; i < 3; i++) {
            View row = cell(folders, i);
            if ("Trip".equals(((TextView) row.findViewById(R.id.folder_name)).getText().toString())) {
                tripRow = row;
            }
        }
        // A null tripRow here would mean no folder named Trip was listed.
        tripRow.performClick();
        idle();
        // The same grid now lists only the Trip bucket's photo.
        assertEquals(Arrays.asList(trip.getPath()), paths(photos));
    }

    @Test
    public void emptyVideoPageReloadsOnTapAndEmptyPhotoPageOpensTheCamera() throws Exception {
        // No media rows exist yet, so the pages show their empty state; showPage cannot be used
        // here because it waits for items.
        AlbumActivity album = openAlbum();
        final View videoPage = page(album, VIDEOS).getView();
        // The empty layout appears once the video query returns no rows.
        waitFor(() -> videoPage.findViewById(R.id.no_resource_layout).getVisibility() == View.VISIBLE);
        assertEquals(album.getString(R.string.album_video_data_fail),
                ((TextView) videoPage.findViewById(R.id.fragment_text)).getText().toString());
        // The video is added only after the empty state shows, so the list can fill only by
        // reloading.
        File late = video(external("DCIM/Camera/late.mp4"), 3000);
        addToMediaStore(late, 1000, 3000);
        // Tapping the empty state's icon runs the query again and picks up the row added just
        // before.
        videoPage.findViewById(R.id.no_resource_icon).performClick();
        final RecyclerView videos = videoPage.findViewById(R.id.fragment_recycler);
        waitFor(() -> videos.getAdapter().getItemCount() == 1);
        assertEquals(late.getPath(), item(videos, 0).getPath());

        ((ViewPager) album.findViewById(R.id.album_view_pager)).setCurrentItem(PHOTOS, false);
        idle();
        final View photoPage = page(album, PHOTOS).getView();
        waitFor(() -> photoPage.findViewById(R.id.no_resource_layout).getVisibility() == View.VISIBLE);
        // On the photo page the same icon starts the camera instead of reloading.
        photoPage.findViewById(R.id.no_resource_icon).performClick();
        // The camera intent is started for a result, so it is read from the for-result queue.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(album).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tappedItemsJoinTheStripDragReordersAndTheBinRemoves() throws Exception {
        File[] taken = threePhotos();
        File a = taken[0];
        File b = taken[1];
        File c = taken[2];
        AlbumActivity album = openAlbum();
        RecyclerView photos = showPage(album, PHOTOS);
        // Cells 0, 1 and 2 hold a, b and c, newest first, so tapping them in order adds them to
        // the strip in that order.
        cell(photos, 0).performClick();
        cell(photos, 1).performClick();
        cell(photos, 2).performClick();
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), selected(album));
        // Next shows once at least one item is chosen.
        assertEquals(View.VISIBLE, album.findViewById(R.id.album_next_image).getVisibility());

        // Long press the first thumbnail and move it past the second one.
        RecyclerView strip = strip(album);
        // The down event comes before the long press so the drag has a starting point on the first
        // thumbnail.
        touch(album, MotionEvent.ACTION_DOWN, cell(strip, 0));
        cell(strip, 0).performLongClick();
        // The bin at the top shows while a thumbnail is being dragged.
        assertEquals(View.VISIBLE, album.findViewById(R.id.delete_layout).getVisibility());
        View second = cell(strip, 1);
        // Moving onto the second thumbnail and lifting there drops the dragged a after b.
        touch(album, MotionEvent.ACTION_MOVE, second);
        touch(album, MotionEvent.ACTION_UP, second);
        // a and b have swapped places; c keeps its place.
        assertEquals(Arrays.asList(b.getPath(), a.getPath(), c.getPath()), selected(album));
        // The bin hides again once the drag ends.
        assertEquals(View.GONE, album.findViewById(R.id.delete_layout).getVisibility());

        // Dragging the last one onto the bin at the top removes it.
        touch(album, MotionEvent.ACTION_DOWN, cell(strip, 2));
        cell(strip, 2).performLongClick();
        View bin = album.findViewById(R.id.delete_layout);
        int[] at = new int[2];
        bin.getLocationOnScreen(at);
        // A point 20 px right and 10 px down from the bin's top-left corner lies over the bin.
        touchAt(album, MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + 10);
        // This view shows while the dragged thumbnail is over the bin, before release.
        assertEquals(View.VISIBLE, album.findViewById(R.id.delete_virtual_view).getVisibility());
        touchAt(album, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 10);
        // Releasing over the bin removes c and keeps the order of the others.
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), selected(album));
    }

    @Test
    public void longPressPreviewsAndItsAddButtonSelects() throws Exception {
        File photo = png(external("DCIM/Camera/p.png"), 0xFFFF0000);
        addToMediaStore(photo, 1000, 0);
        AlbumActivity album = openAlbum();
        RecyclerView photos = showPage(album, PHOTOS);
        // A long press opens the preview instead of choosing the photo.
        cell(photos, 0).performLongClick();
        idle();
        View preview = album.findViewById(R.id.preview_pop_content_layout);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(album.getString(R.string.preview_picture_title),
                ((TextView) album.findViewById(R.id.preview_title)).getText().toString());
        assertEquals(View.VISIBLE, album.findViewById(R.id.preview_image_view).getVisibility());
        // Previewing alone chooses nothing.
        assertTrue(selected(album).isEmpty());

        // The preview's add button chooses the previewed photo.
        album.findViewById(R.id.preview_add).performClick();
        assertEquals(Arrays.asList(photo.getPath()), selected(album));
        album.findViewById(R.id.preview_back).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        // The folder button shows again once the preview closes.
        assertEquals(View.VISIBLE, album.findViewById(R.id.folder).getVisibility());
    }

    @Test
    public void solidColoursOffer41TilesEachAnImageClip() throws Exception {
        AlbumActivity album = openAlbum();
        RecyclerView colours = showPage(album, COLOURS);
        // The colour page offers 41 solid-colour tiles.
        assertEquals(41, colours.getAdapter().getItemCount());
        cell(colours, 0).performClick();
        // Positions 0 and 40 are the first and last tiles.
        cell(colours, 40).performClick();
        List<String> picked = selected(album);
        assertEquals(2, picked.size());
        // Choosing a colour writes it as a PNG in the Resource colour folder, so the strip holds
        // file paths like any photo.
        File folder = new File(StorageUtils.getNamedDirectory("Resource", "color"));
        // File names use the colour's ARGB int in signed decimal, so an opaque colour, whose top
        // byte is FF, gives a negative number and a minus sign in the name.
        assertEquals(new File(folder, "color-1.png").getPath(), picked.get(0));
        // Concatenating the int constant gives its signed decimal value, the same form the app
        // uses for these names.
        assertEquals(new File(folder, "color" + 0xFF401F00 + ".png").getPath(), picked.get(1));
        // All 41 colour files exist after the page has loaded, not only the two that were chosen.
        assertEquals(41, folder.list((dir, name) -> name.endsWith(".png")).length);
        MediaClip clip = item(strip(album), 1);
        // Source type 1 is what the camera photo clip also carries later, so colour tiles are
        // added as image clips.
        assertEquals(1, clip.getSourceType());
        // An image clip gets a fixed duration of 5000000 microseconds, which is 5 seconds.
        assertEquals(5000000L, clip.getDuration());
    }

    @Test
    public void templatesListLocalAndRemoteAndDownloadOnTapToTheEnd() throws Exception {
        // Copies the bundled resources into storage, so the local opener and other templates
        // exist.
        JobTestSupport.copyResources();
        String local = StorageUtils.getNamedDirectory("Resource", "titleOpener");
        // The remote opener is a folder holding a video and its title XML, with a PNG thumbnail
        // beside it.
        File remote = new File(root, "templates/opener/intro");
        JobTestSupport.asset("other/logo.mp4", new File(remote, "intro.mp4"));
        Files.write(new File(remote, "intro.xml").toPath(), "<title/>".getBytes("UTF-8"));
        png(new File(root, "templates/opener/intro.png"), 0xFF00FF00);
        Files.createDirectories(new File(root, "templates/countdown").toPath());
        // The countdown file is 1000 zero bytes; only its listing is checked, and it is never
        // downloaded.
        Files.write(new File(root, "templates/countdown/ten.mp4").toPath(), new byte[1000]);
        String other = StorageUtils.getNamedDirectory("Resource", "titleOther");
        // The opener's video lands here once its download is unpacked.
        String downloaded = StorageUtils.getNamedDirectory("Web", "opener") + "intro.mp4";
        startServer();

        AlbumActivity album = openAlbum();
        RecyclerView templates = showPage(album, TEMPLATES);
        // Remote templates are listed by server URL until downloaded, the opener by the URL of
        // intro.zip.
        final int remoteAt = paths(templates).indexOf(server.fileUrl("templates/opener/intro.zip"));
        // Local templates are listed by their file path under the Resource folder.
        final int localAt = paths(templates).indexOf(local + "Opener.mp4");
        assertTrue(remoteAt >= 0 && localAt >= 0);
        View cell = cell(templates, remoteAt);
        // A remote cell shows an overlay layer and a flag while it is not yet downloaded.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.media_layer).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.image_flag).getVisibility());

        // The cell draws the item's index as its progress; the download ends it at 100 and unzips the opener.
        cell.performClick();
        // Once the download finishes, the item's path changes from the URL to the downloaded
        // video.
        waitFor(() -> downloaded.equals(item(templates, remoteAt).getPath()));
        idle();
        // The item's index field holds the download progress, 100 once finished.
        assertEquals(100, item(templates, remoteAt).getIndex());
        // The title XML unpacked next to the video is stored in the item's waveform path.
        assertTrue(item(templates, remoteAt).getWaveformPath().endsWith("intro.xml"));
        // The overlay hides once the template is on the device.
        assertEquals(View.GONE, cell(templates, remoteAt).findViewById(R.id.media_layer).getVisibility());
        assertTrue(new File(downloaded).exists());

        // Tapping a downloaded template now chooses it instead of downloading again.
        cell(templates, remoteAt).performClick();
        cell(templates, localAt).performClick();
        assertEquals(Arrays.asList(downloaded, local + "Opener.mp4"), selected(album));
        // Durations are in microseconds: 2000000 is 2 seconds for the downloaded opener and
        // 3000000 is 3 seconds for the local one.
        assertEquals(2000000L, item(strip(album), 0).getDuration());
        assertEquals(3000000L, item(strip(album), 1).getDuration());

        // The bottom tabs switch to the countdowns (remote too) and the other titles (local only).
        album.findViewById(R.id.text_2).performClick();
        waitFor(() -> paths(templates).contains(server.fileUrl("templates/countdown/ten.mp4")));
        album.findViewById(R.id.text_3).performClick();
        // Tab three lists the other titles from the local Resource folder.
        waitFor(() -> paths(templates).contains(other + "Ending.mp4"));
        // The tab just tapped is marked selected.
        assertTrue(album.findViewById(R.id.text_3).isSelected());
    }

    /**
     * Signs in through WebLoginActivity as the browser would: follows the authorize URL to the redirect.
     */
    private void webLogin(AlbumActivity album) throws Exception {
        // The login screen is started for a result, so the album receives its outcome in
        // onActivityResult.
        Intent intent = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(WebLoginActivity.class.getName(), intent.getComponent().getClassName());
        WebLoginActivity login = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        WebView web = login.findViewById(R.id.web_login_webview);
        // The authorize URL the web view loaded comes from the stub server, so it can be opened
        // directly.
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the redirect target can be read from the Location header.
        conn.setInstanceFollowRedirects(false);
        String redirect = conn.getHeaderField("Location");
        conn.disconnect();
        // The redirect is handed to the web view client as a page start, where the login screen
        // reads it, just as a browser would report it.
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        // The login screen finishes once it has handled the redirect.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result is passed back by hand, because the album and the login screen are separate
        // Robolectric activities.
        shadowOf(album).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void facebookSignInListsAlbumsDownloadsOnTapAndLogoutClears() throws Exception {
        File facebook = new File(root, "social/facebook");
        Files.createDirectories(facebook.toPath());
        // The account file gives the stub account its display name.
        Files.write(new File(facebook, "account.properties").toPath(), "name=Alice\n".getBytes("UTF-8"));
        // One album folder, Trip, holding one photo.
        png(new File(facebook, "Trip/beach.png"), 0xFF0000FF);
        startServer();

        AlbumActivity album = openAlbum();
        RecyclerView social = showPage(album, SOCIAL);
        // Signed out, the page lists only the login tile.
        assertEquals(1, social.getAdapter().getItemCount());
        assertEquals(album.getString(R.string.setting_login_name),
                ((TextView) cell(social, 0).findViewById(R.id.media_name)).getText().toString());

        cell(social, 0).performClick();
        // Tapping the login tile starts the web sign-in, completed here.
        webLogin(album);
        // A successful sign-in stores the account name.
        assertEquals("Alice", PreferenceStore.getString("facebookName", ""));
        // After sign-in the list shows the account tile followed by one tile per album.
        waitFor(() -> social.getAdapter().getItemCount() == 2);
        assertEquals("Alice", ((TextView) cell(social, 0).findViewById(R.id.media_name)).getText().toString());
        assertEquals("Trip", ((TextView) cell(social, 1).findViewById(R.id.media_name)).getText().toString());

        // The album's photos, behind a back tile; a tap downloads, the next tap selects.
        cell(social, 1).performClick();
        // Inside an album, a back tile with an empty path comes first and the photos follow.
        waitFor(() -> social.getAdapter().getItemCount() == 2 && "".equals(item(social, 0).getPath()));
        // A photo is listed by its server URL until downloaded.
        String url = server.fileUrl("social/facebook/Trip/beach.png");
        assertEquals(url, item(social, 1).getPath());
        cell(social, 1).performClick();
        // The download is saved to a path built from the platform, the URL and the extension.
        String saved = StorageUtils.buildWebFilePath("facebook", url, ".png");
        waitFor(() -> saved.equals(item(social, 1).getPath()));
        assertTrue(new File(saved).exists());
        // A third tap, now on the downloaded photo, chooses it.
        cell(social, 1).performClick();
        assertEquals(Arrays.asList(saved), selected(album));

        // Back to the account, then log out.
        cell(social, 0).performClick();
        idle();
        // Tapping the account tile while signed in asks to log out.
        cell(social, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        dialog.findViewById(R.id.dialog_ok).performClick();
        // Logging out leaves only the login tile.
        waitFor(() -> social.getAdapter().getItemCount() == 1);
        // The default "x" shows that the value is stored as an empty string, not just missing.
        assertEquals("", PreferenceStore.getString("facebookToken", "x"));
        assertEquals("", PreferenceStore.getString("facebookName", "x"));
        assertEquals(album.getString(R.string.setting_login_name),
                ((TextView) cell(social, 0).findViewById(R.id.media_name)).getText().toString());
    }

    @Test
    public void instagramAndGoogleSignInListTheirMedia() throws Exception {
        File instagram = new File(root, "social/instagram");
        Files.createDirectories(instagram.toPath());
        Files.write(new File(instagram, "account.properties").toPath(), "name=bob\n".getBytes("UTF-8"));
        png(new File(instagram, "sunset.png"), 0xFFFF8800);
        File google = new File(root, "social/google");
        Files.createDirectories(google.toPath());
        Files.write(new File(google, "account.properties").toPath(), "name=carol@example.com\n".getBytes("UTF-8"));
        png(new File(google, "Party/cake.png"), 0xFFFFFF00);
        startServer();
        // The account name must match the one in google/account.properties that the stub serves.
        Account account = new Account("carol@example.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // The token is cached for this exact scope string, so a token request for it is answered
        // without a prompt.
        accounts.setAuthToken(account, "oauth2:https://picasaweb.google.com/data/", "google-token");

        AlbumActivity album = openAlbum();
        RecyclerView social = showPage(album, SOCIAL);

        // Tab three shows Instagram, found by the caption on its login tile.
        album.findViewById(R.id.text_3).performClick();
        // The wait needs both one tile and the Instagram caption, because the count alone also
        // matches the previous tab.
        waitFor(() -> social.getAdapter().getItemCount() == 1 && "instagram".equals(item(social, 0).getCaption()));
        cell(social, 0).performClick();
        webLogin(album);
        // After sign-in the list holds the account tile and the one photo.
        waitFor(() -> social.getAdapter().getItemCount() == 2);
        assertEquals("bob", ((TextView) cell(social, 0).findViewById(R.id.media_name)).getText().toString());
        assertEquals(server.fileUrl("social/instagram/sunset.png"), item(social, 1).getPath());

        // Tab two shows Google.
        album.findViewById(R.id.text_2).performClick();
        waitFor(() -> social.getAdapter().getItemCount() == 1 && "google".equals(item(social, 0).getCaption()));
        cell(social, 0).performClick();
        // Google sign-in opens an account picker dialog instead of a web login.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccountDialog);
        ListView list = dialog.findViewById(R.id.account_list);
        // Choosing the first account signs in with it and its cached token.
        list.performItemClick(null, 0, 0);
        waitFor(() -> social.getAdapter().getItemCount() == 2);
        // The second tile is the Party album.
        assertEquals("Party", ((TextView) cell(social, 1).findViewById(R.id.media_name)).getText().toString());
        cell(social, 1).performClick();
        // Opening the album shows the back tile first, then its photo listed by server URL.
        waitFor(() -> social.getAdapter().getItemCount() == 2 && "".equals(item(social, 0).getPath()));
        assertEquals(server.fileUrl("social/google/Party/cake.png"), item(social, 1).getPath());
    }

    @Test
    public void cameraVideoAndPhotoAddWhatTheCameraReturns() throws Exception {
        AlbumActivity album = openAlbum();
        // On the video page, which opens first, the camera button starts video capture.
        album.findViewById(R.id.album_camera_image).performClick();
        Intent capture = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File recorded = video(external("DCIM/Camera/VID_1.mp4"), 6000);
        Uri row = addToMediaStore(recorded, 7000, 6000);
        // The video camera returns the MediaStore row URI of the recording as the result data.
        shadowOf(album).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(row));
        Intent editor = nextStarted();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // The flagNew extra tells the editor a new project is starting.
        assertTrue(editor.getBooleanExtra("flagNew", false));
        // The picked clips go to the editor through the application object, not through the
        // intent.
        List<MediaClip> clips = ((WSApplication) RuntimeEnvironment.getApplication()).getDataList();
        assertEquals(1, clips.size());
        assertEquals(recorded.getPath(), clips.get(0).getPath());
        // 6000 ms from the metadata becomes 6000000 microseconds.
        assertEquals(6000000L, clips.get(0).getDuration());
        // The album closes once it has handed the recording to the editor.
        assertTrue(album.isFinishing());

        // A second album opened the same way starts the photo case.
        AlbumActivity second = openAlbum();
        ((ViewPager) second.findViewById(R.id.album_view_pager)).setCurrentItem(PHOTOS, false);
        idle();
        second.findViewById(R.id.album_camera_image).performClick();
        capture = shadowOf(second).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes the shot into the file behind EXTRA_OUTPUT: DCIM/Camera/<last segment>.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is made where the album expects the shot: the DCIM folder plus Camera and the
        // output URI's last segment.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + output.getLastPathSegment());
        png(shot, 0xFF123456);
        // The photo camera returns no data; the album reads the file it named in EXTRA_OUTPUT.
        shadowOf(second).receiveResult(capture, Activity.RESULT_OK, null);
        editor = nextStarted();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        clips = ((WSApplication) RuntimeEnvironment.getApplication()).getDataList();
        assertEquals(1, clips.size());
        assertEquals(shot.getPath(), clips.get(0).getPath());
        // Source type 1 marks the photo as an image clip.
        assertEquals(1, clips.get(0).getSourceType());
    }

    @Test
    public void nextOpensTheEditorWithTheClipsInOrderAndTheEditorsAddGetsThePickedClipsBack() throws Exception {
        File[] taken = threePhotos();
        File a = taken[0];
        File b = taken[1];
        File c = taken[2];
        // A real video asset is copied in, because Next checks that each chosen video decodes.
        File video = JobTestSupport.asset("other/logo.mp4", external("DCIM/Camera/logo.mp4"));
        addToMediaStore(video, 4000, 2000);
        AlbumActivity album = openAlbum();
        RecyclerView photos = showPage(album, PHOTOS);
        // Choosing cell 1 (b) before cell 0 (a) shows that the editor follows the order picked,
        // not the order shown.
        cell(photos, 1).performClick();
        // The video page is loaded and its first cell chosen, so the picks are b, a and then the
        // video.
        cell(photos, 0).performClick();
        // A real video passes the decode check that "Next" runs on it.
        cell(showPage(album, VIDEOS), 0).performClick();
        album.findViewById(R.id.album_next_image).performClick();
        // Next finishes the album after its checks, so the test waits for that.
        waitFor(album::isFinishing);
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("flagNew", false));
        // The project folder is made before the editor starts.
        assertTrue(new File(next.getStringExtra("projectPath")).isDirectory());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next);
        // Kept so tearDown closes the editor's render service and player.
        editors.add(controller);
        final MainActivity editor = controller.setup().get();
        // A positive total duration shows the editor has loaded its clips.
        waitFor(() -> editor.getMediaPlayer().getTotalDuration() > 0);
        // The editor holds the clips in the order they were picked.
        assertEquals(Arrays.asList(b.getPath(), a.getPath(), video.getPath()), editorPaths(editor));

        // The editor's add opens the album with albumFlag 1; its "Next" hands the pick back.
        editor.openLibrary();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // albumFlag 1 opens the album to pick clips for an existing project.
        assertEquals(1, pick.getIntExtra("albumFlag", -1));
        AlbumActivity again = Robolectric.buildActivity(AlbumActivity.class, pick).setup().get();
        idle();
        // Cell 2 on the photos page is c, the oldest photo.
        cell(showPage(again, PHOTOS), 2).performClick();
        again.findViewById(R.id.album_next_image).performClick();
        waitFor(again::isFinishing);
        // With albumFlag 1, Next returns its pick as a result instead of starting a new editor.
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The album's result intent is passed back to the editor by hand.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        // The editor adds the returned clip to its three, giving four.
        waitFor(() -> editorPaths(editor).size() == 4);
        assertTrue(editorPaths(editor).contains(c.getPath()));
    }

    private static List<String> editorPaths(MainActivity editor) {
        List<String> paths = new ArrayList<>();
        // Reads the clips from the editor's clip list controller in its order.
        for (MediaClip clip : editor.getClipListController().getClips()) {
            paths.add(clip.getPath());
        }
        return paths;
    }

    @Test
    public void nextWithNothingChosenStartsNoProjectAndStays() throws Exception {
        AlbumActivity album = openAlbum();
        // Next is pressed with nothing chosen.
        album.findViewById(R.id.album_next_image).performClick();
        idle();
        // A real sleep gives any background work started by Next time to run before the looper is
        // turned again.
        Thread.sleep(300);
        idle();
        // Next stays hidden while nothing is chosen.
        assertEquals(View.GONE, album.findViewById(R.id.album_next_image).getVisibility());
        assertFalse(album.isFinishing());
        // No editor or other activity was started.
        assertNull(nextStarted());
        // No folder whose name starts with "project" was made under the app's Project folder.
        String[] projects = new File(StorageUtils.getAppDirectory().toString(), "Project")
                .list((dir, name) -> name.startsWith("project"));
        // list() returns null when the Project folder does not exist, which also counts as no
        // project.
        assertTrue(projects == null || projects.length == 0);
    }
}
