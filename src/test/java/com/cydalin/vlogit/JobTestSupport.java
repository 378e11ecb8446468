package com.cydalin.vlogit;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.common.file.FileUtils;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.MediaImporter;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.stubserver.StubServer;
import com.cydalin.vlogit.util.PreferenceStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.network.ServerOverride;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The job tests' shared setup: the per-test resets, test media, the editor opened as the album's "Next" opens it,
 * main-looper idling and polling, the stand-in server, and a base for the test content providers.
 */
public final class JobTestSupport {

    private JobTestSupport() {
    }

    // Robolectric's AudioTrack takes samples at once; like a device's, this one takes a 50 ms chunk
    // (8820 bytes) in 10 ms of real time (SystemClock.sleep only moves Robolectric's clock), so
    // playback can be paused midway on a busy machine too.
    public static final ShadowAudioTrack.OnAudioDataWrittenListener pace = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            try {
                Thread.sleep(data.length / 882);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    /**
     * PreferenceStore and NLEProjectManager (with its DatabaseManager) are process singletons that outlive one
     * test's application, and so does external storage: other tests' projects would show. A guest is signed in.
     */
    public static void reset() {
        PreferenceStore.setString("user_name", "Guest");
        resetProjects();
    }

    /** The resets of {@link #reset()} without the user. */
    public static void resetProjects() {
        NLEProjectManager.getInstance().clear();
        NLEClipManager.getInstance().InitClipManager();
        FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "Vlogit"));
    }

    /** FileProvider keeps its roots in a static map per process; each test has another external storage. */
    public static void clearFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Closes a screen still open: the app's activity tracker and render manager are process singletons. */
    public static void close(ActivityController<?> controller) {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets other threads work between rounds of 100 ms of the main looper. */
    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            idle(100);
        }
    }

    /** Idles the main looper while the player and load threads work, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle(20);
        }
    }

    /** A 64x36 PNG of one colour in external storage's DCIM. */
    public static File photo(String name, int color) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static File photo(String name) throws Exception {
        return photo(name, 0xff336699);
    }

    /**
     * A "video" is any file whose length and size the retriever knows and whose H.264 track (25 frames a second, a
     * sync frame every second) the extractor finds.
     */
    public static File video(File file, long millis, int width, int height) {
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        ShadowMediaExtractor.addTrack(source, format, new byte[(int) (millis / 40) * 64]);
        return file;
    }

    /** A picked album item: sourceType 0 is a video, 1 a photo; length in microseconds. */
    public static MediaClip item(File file, int sourceType, long length) {
        MediaClip clip = new MediaClip();
        clip.setPath(file.getPath());
        clip.setSourceType(sourceType);
        clip.setImportRange(0, length);
        return clip;
    }

    /** AlbumActivity's "Next": the picked list goes to the application and the editor opens on a new project folder. */
    public static Intent editorIntent(List<MediaClip> list, String projectPath) {
        ((WSApplication) RuntimeEnvironment.getApplication()).setDataList(list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("projectPath", projectPath);
        intent.putExtra("flagNew", true);
        return intent;
    }

    /** Waits until the editor's strip shows this many clips and the timeline has a length. */
    public static void waitForStrip(final MainActivity main, final int clips) throws Exception {
        final RecyclerView strip = main.findViewById(R.id.main_clip_recycler);
        waitFor("the clip strip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return strip.getAdapter() != null && strip.getChildCount() == clips
                        && main.getMediaPlayer().getTotalDuration() > 0;
            }
        });
        idle(500);
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The clip at index on the main video track. */
    public static NLEClip clip(int index) {
        return NLEClipManager.getInstance().getClips(0).get(index);
    }

    public static boolean toastShown(Activity activity, String message) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof TextView && message.contentEquals(((TextView) view).getText())) {
                return true;
            }
        }
        return false;
    }

    /** The projects screen's copy of the app's bundled assets (songs, sounds, templates) to its Resource folder. */
    public static void copyResources() throws Exception {
        // The preferences outlive a test: without this the wait below could end before the copy.
        PreferenceStore.setInt("last_version", -1);
        new MediaImporter().copyResources(RuntimeEnvironment.getApplication());
        waitFor("resources copied", () -> PreferenceStore.getInt("last_version", -1) != -1);
    }

    /**
     * A store pack is installed once it is unzipped and its zip is gone: its download progress reaches 100 before the
     * unzip.
     */
    public static boolean installed(ClipResource pack) {
        File mall = new File(Environment.getExternalStorageDirectory(), "Vlogit/Mall");
        return pack.getLoadState() == 100 && pack.hasProfileItems()
                && mall.list((dir, name) -> name.endsWith(".zip")).length == 0;
    }

    /** A copy of one of the app's bundled assets (e.g. "music/Bright.mp3") at this file: a real media file. */
    public static File asset(String name, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Starts the stand-in server on this folder and points the app's server address at it. */
    public static StubServer startServer(File folder) throws IOException {
        StubServer server = new StubServer(folder);
        server.start(0);
        System.setProperty(ServerOverride.PROPERTY, server.getBaseUrl());
        return server;
    }

    public static void stopServer(StubServer server) {
        server.stop();
        System.clearProperty(ServerOverride.PROPERTY);
    }

    /** Measures and lays out a view at this size, as a screen's first layout pass would. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The first view of this type in the tree under root, or null. */
    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A test content provider: subclasses answer the queries (and the writes) their test needs. */
    public abstract static class TestProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
