/*
 * Drives the editor's audio panel end to end under Robolectric. It covers picking music and sound
 * effects in MusicActivity, device songs from a fake MediaStore provider and a folder scan, a
 * voice-over take, a damaged song, a denied microphone, and editing, saving and deleting an audio
 * clip. Each test builds a two-video project, opens MainActivity on it and taps menu item 2 to
 * reach AudioTrackFragment. A panel button records a picker Intent, which the test builds itself
 * and whose result it feeds back through returnFromPicker. Results are read from
 * NLEClipManager.getClips(5), and because work finishes on worker threads and the looper, helpers
 * poll with settle under wall-clock deadlines.
 */
package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.album.AudioClipFragment;
import com.cydalin.vlogit.album.MusicListFragment;
import com.cydalin.vlogit.album.MusicPlayerFragment;
import com.cydalin.vlogit.album.SoundEffectFragment;
import com.cydalin.vlogit.media.AudioRecorder;
import com.cydalin.vlogit.view.TrackListView;
import com.cydalin.vlogit.view.TrimTimeBar;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Field;
import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.item;
import static com.cydalin.vlogit.JobTestSupport.photo;
import static com.cydalin.vlogit.JobTestSupport.video;
import static org.junit.Assert.assertNull;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.album.MusicListFragment2;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.panel.AudioTrackFragment;
import com.cydalin.fmglib.render.RenderService;
import com.cydalin.vlogit.nle.NLECallerImpl;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.MusicPlayer;
import com.cydalin.vlogit.stubserver.StubServer;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music, sound effects, voice-over and audio clip editing, from the editor's audio panel (menu item 2)
 * on a new project of two clips, as the album's "Next" opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity main;
    private ActivityController<MainActivity> editor;
    /**
     * Every editor controller started in a test is kept here, because the editor field is replaced
     * when a test reopens the project, and tearDown must close them all.
     */
    private final List<ActivityController<MainActivity>> editors = new ArrayList<>();
    private String projectPath;

    @Before
    public void setUp() {
        JobTestSupport.reset();
        // In the app's process rendering is set up by the first activity and lives as long as the process; Robolectric
        // ends it with the previous test's Application.onTerminate. The editor's MediaView starts its playback threads
        // while it is inflated, before MainActivity.onCreate sets the source again, and threads that find no source end.
        RenderService.init(RuntimeEnvironment.getApplication(), NLECallerImpl.getInstance());
    }

    @After
    public void tearDown() {
        // This undoes the pacing listener that the clip-editing test adds, so later tests' audio
        // output is not held to real time.
        ShadowAudioTrack.removeAudioDataListener(JobTestSupport.pace);
        // Toasts still showing are cancelled, so a later test's toast checks see only its own
        // toasts.
        FloatingToast.cancelAll();
        // An editor left open would go on playing into the next test.
        for (ActivityController<MainActivity> controller : editors) {
            JobTestSupport.close(controller);
        }
        editors.clear();
    }

    /**
     * This is the single wait step used by every polling loop in the class.
     */
    static void settle() throws InterruptedException {
        JobTestSupport.settle(15);
    }

    /** A mono 8 kHz 16-bit PCM WAV of silence. */
    static byte[] wav(int millis) {
        // At 8 kHz mono there are 8 samples per millisecond. For example, 1500 ms gives 12000
        // samples, which is 24000 data bytes and 24044 bytes in all.
        int samples = 8 * millis;
        // The buffer holds the 44-byte header plus 2 bytes per 16-bit sample, in WAV's
        // little-endian order. A new ByteBuffer starts zeroed, so the samples after the header are
        // silence without being written.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The fmt chunk has a 16-byte body: format 1 (PCM), 1 channel, 8000 Hz, a byte rate of
        // 8000 × 2 = 16000, a block align of 2, and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        // The data chunk length is followed directly by the zeroed samples.
        b.put("data".getBytes()).putInt(samples * 2);
        return b.array();
    }

    static File audio(File file, int millis) throws Exception {
        // Parent folders such as Music or Podcasts under external storage may not exist yet, so
        // they are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), wav(millis));
        return file;
    }

    /** The album's "Next" with two videos (4 s, 6 s), then the editor's menu item 2: the audio panel. */
    AudioTrackFragment openAudioPanel() throws Exception {
        List<MediaClip> list = new ArrayList<>();
        list.add(item(video(photo("a.mp4"), 4000, 1280, 720), 0, 4000000));
        list.add(item(video(photo("b.mp4"), 6000, 1280, 720), 0, 6000000));
        // A fresh project directory is made for each test. The clip-editing test later reopens the
        // editor on this same path.
        projectPath = StorageUtils.createProjectDir();
        startEditor(editorIntent(list, projectPath));
        return audioPanel();
    }

    void startEditor(Intent intent) throws Exception {
        editor = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The controller is registered before anything can fail, so tearDown still closes it.
        editors.add(editor);
        main = editor.get();
        long end = System.currentTimeMillis() + 10000;
        // The clip list controller only appears after the editor's asynchronous loading, so the
        // test waits up to 10 s for it. It then settles once more so work queued after that also
        // runs.
        while (main.getClipListController() == null && System.currentTimeMillis() < end) {
            settle();
        }
        settle();
    }

    AudioTrackFragment audioPanel() throws Exception {
        RecyclerView menu = main.findViewById(R.id.main_effect_recycler);
        // RecyclerView only returns a holder for a laid-out position, so item 2 is scrolled into
        // view and settled first. Otherwise findViewHolderForAdapterPosition would return null and
        // the click would throw.
        menu.scrollToPosition(2);
        settle();
        menu.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.card_main_edit).performClick();
        settle();
        // The cast fails the test if the tap opened any editor other than the audio panel.
        return (AudioTrackFragment) main.getStageController().getCurrentEditor();
    }

    /** Taps a panel button that opens the picker and starts the picker with the Intent the editor built. */
    ShadowActivity.IntentForResult openPicker(int button) throws Exception {
        // Under Robolectric, startActivityForResult is only recorded, so the picker is never
        // created here. Tests build it themselves from pick.intent.
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MusicActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The request code is fixed at 4 for both music and effects, so results for either button
        // come back through the same path.
        assertEquals(4, pick.requestCode);
        return pick;
    }

    /** The editor comes back from the picker: it was stopped behind it, gets the result, then resumes. */
    void returnFromPicker(ShadowActivity.IntentForResult pick, int resultCode, Intent data) throws Exception {
        // This follows a real return: the editor was paused and stopped while the picker covered
        // it, is restarted and started, and only then gets the result. Resume comes last, as on a
        // device.
        editor.pause().stop().restart().start();
        // Robolectric finds the request code by matching this Intent against the one that was
        // recorded, so the result has to be delivered with pick.intent itself.
        shadowOf(main).receiveResult(pick.intent, resultCode, data);
        editor.resume();
        settle();
    }

    /**
     * The picker's pager can hold fragments for several tabs. This returns the list of the first
     * fragment of the given class that already has a view, and fails if there is none.
     */
    static RecyclerView page(MusicActivity picker, Class<? extends Fragment> type) throws Exception {
        for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
            // Fragments for tabs not yet created have no view, so they are skipped.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                RecyclerView list = fragment.getView().findViewById(R.id.fragment_recycler);
                if (list != null) {
                    return list;
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static void layout(RecyclerView list) {
        // RecyclerView creates child views only in a layout pass, so without this getChildCount
        // stays 0 and no row could be found. The size used is 1080 × 1920.
        JobTestSupport.layout(list, 1080, 1920);
    }

    /** Waits for the page's list to settle with this many rows, and returns the row titles. */
    static List<String> rows(RecyclerView list, int count) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The list is polled for up to 15 s until the adapter holds exactly count items. It is
        // then settled and laid out so the children show the final data.
        while (list.getAdapter().getItemCount() != count && System.currentTimeMillis() < end) {
            settle();
        }
        settle();
        layout(list);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the titles cover the rows that fit in 1920 px, not
        // necessarily the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.music_name);
            // A row without a music_name, such as the device tab's find-music header, is reported
            // by view type. That is where "(row type 1)" in the expected lists comes from.
            titles.add(name == null ? "(row type " + list.getChildViewHolder(list.getChildAt(i)).getItemViewType() + ")"
                    : name.getText().toString());
        }
        return titles;
    }

    static View row(RecyclerView list, String title) {
        // The list is laid out on every lookup, so the returned view shows the adapter's latest
        // state. Callers look a row up again after each action, because a later layout can bind a
        // child view to another position.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.music_name);
            if (name != null && title.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static int icon(View row) {
        // The shadow reports the drawable resource the state icon was set from, so it can be
        // compared with R.drawable.music_play or music_pause.
        return shadowOf(((ImageView) row.findViewById(R.id.music_state)).getDrawable()).getCreatedFromResId();
    }

    static String times(View row) {
        // The result reads "current/total", so its first five characters are the current time, as
        // in "00:00".
        return ((TextView) row.findViewById(R.id.music_current_time)).getText() + "/"
                + ((TextView) row.findViewById(R.id.music_total_time)).getText();
    }

    /** The lanes of the visible audio clips of this file. */
    static List<Integer> levels(String path) {
        List<Integer> levels = new ArrayList<>();
        // Only visible clips count. A deleted clip stays in the manager hidden, and the last test
        // relies on that.
        for (NLEClip clip : NLEClipManager.getInstance().getClips(5)) {
            if (clip.getPath().equals(path) && clip.isVisible()) {
                levels.add(clip.getLevel());
            }
        }
        return levels;
    }

    static NLEClip audioClip(String path) {
        // Returns the first visible clip with this path, or null when there is none. Several tests
        // poll on that null.
        for (NLEClip clip : NLEClipManager.getInstance().getClips(5)) {
            if (clip.getPath().equals(path) && clip.isVisible()) {
                return clip;
            }
        }
        return null;
    }

    @Test
    public void musicPickerListsEverySourcePreviewsDownloadsAndUseAddsAtThePlayheadOnAFreeLane() throws Exception {
        // Bright is later addressed under the Resource subdirectory, which puts it with the
        // bundled rows asserted below.
        JobTestSupport.copyResources();
        // A file already placed in the Web music directory stands for an earlier download and is
        // listed as "Earlier".
        JobTestSupport.asset("music/Calm.mp3", new File(StorageUtils.getNamedDirectory("Web", "music"), "Earlier.mp3"));
        File served = temp.newFolder("music");
        audio(new File(served, "Remote.wav"), 1500);
        // A properties file is served beside the WAV, with a singer entry for the Remote row.
        Files.write(new File(served, "Remote.properties").toPath(), "singer=Band\n".getBytes("UTF-8"));
        // This is the local path where the picker's download of Remote.wav is expected to land.
        String downloaded = StorageUtils.buildWebPath("music", "Remote.wav");
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            openAudioPanel();
            ShadowActivity.IntentForResult pick = openPicker(R.id.music);
            // The music button sends type 5, while the effects button in the next test sends 6.
            assertEquals(5, pick.intent.getIntExtra("type", 0));
            MusicActivity picker = Robolectric.buildActivity(MusicActivity.class, pick.intent).setup().get();
            settle();
            RecyclerView list = page(picker, MusicListFragment2.class);
            // The rows come in this order: bundled songs, then the earlier download, then the
            // server's song.
            assertEquals("[Bright, Calm, Earlier, Remote]", rows(list, 4).toString());

            // Preview: a tap plays the row, a second tap pauses it.
            row(list, "Bright").findViewById(R.id.music_item_layout).performClick();
            // Advancing the looper clock by 300 ms lets the preview player start and the row
            // refresh. Passing times(...) as the message shows the time text if the icon check
            // fails.
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            assertEquals(times(row(list, "Bright")), R.drawable.music_pause, icon(row(list, "Bright")));
            assertEquals("00:00", times(row(list, "Bright")).substring(0, 5));
            // The Use button is shown on the row being previewed.
            assertEquals(View.VISIBLE, row(list, "Bright").findViewById(R.id.music_use).getVisibility());
            row(list, "Bright").findViewById(R.id.music_item_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.music_play, icon(row(list, "Bright")));

            // A server row downloads first, showing its progress, then plays like the others.
            View remote = row(list, "Remote");
            // download_flag is visible on a row whose file is not on the device yet.
            assertEquals(View.VISIBLE, remote.findViewById(R.id.download_flag).getVisibility());
            remote.findViewById(R.id.music_item_layout).performClick();
            // The progress view is checked right after the click, before any settle, so it must
            // show at once.
            assertEquals(View.VISIBLE, remote.findViewById(R.id.download_progress).getVisibility());
            long end = System.currentTimeMillis() + 15000;
            // The test polls up to 15 s for the downloaded file to appear on disk.
            while (!new File(downloaded).exists() && System.currentTimeMillis() < end) {
                settle();
            }
            settle();
            assertTrue(new File(downloaded).isFile());
            // Once the download is done the overlay is gone, and the row then previews like a
            // local one.
            assertEquals(View.GONE, row(list, "Remote").findViewById(R.id.music_layer).getVisibility());
            row(list, "Remote").findViewById(R.id.music_item_layout).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            assertEquals(R.drawable.music_pause, icon(row(list, "Remote")));
            row(list, "Remote").findViewById(R.id.music_use).performClick();
            assertTrue(picker.isFinishing());
            // Use finishes the picker with the downloaded local path in the "music" extra, not the
            // server URL.
            assertEquals(downloaded, shadowOf(picker).getResultIntent().getStringExtra("music"));

            // The playhead is read before returning, because the added clip is expected at exactly
            // this time.
            long playhead = main.getMediaPlayer().getAudioTime();
            returnFromPicker(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            NLEClip added = audioClip(downloaded);
            assertNotNull(added);
            // The first audio clip in the project sits at the playhead on lane 0.
            assertEquals(playhead, added.getPosition());
            assertEquals(0, added.getLevel());
            // The next music at the same playhead takes the next free lane: the bundled song, twice, with its length.
            String bundled = new File(StorageUtils.getSubDirectory("Resource").toString(), "music/Bright.mp3").getPath();
            // -1 is Activity.RESULT_OK, so a hand-built result is handled like the picker's own.
            returnFromPicker(pick, -1, new Intent().putExtra("music", bundled));
            returnFromPicker(pick, -1, new Intent().putExtra("music", bundled));
            // Lane 0 already holds the download at the same playhead, so each new copy takes the
            // next free lane: 1, then 2.
            assertEquals("[1, 2]", levels(bundled).toString());
            // The clip length comes from the bundled file itself, not from anything in the result
            // Intent.
            assertEquals(4049000L, audioClip(bundled).getDuration());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }

    @Test
    public void soundEffectPickerListsBundledDownloadedAndServerSoundsAndUseAddsIt() throws Exception {
        JobTestSupport.copyResources();
        // A file placed in the Web sound directory stands for an earlier download and is listed as
        // "Chime".
        JobTestSupport.asset("sound/Beep.mp3", new File(StorageUtils.getNamedDirectory("Web", "sound"), "Chime.mp3"));
        File served = temp.newFolder("sound");
        audio(new File(served, "Whoosh.wav"), 800);
        StubServer server = JobTestSupport.startServer(temp.getRoot());
        try {
            openAudioPanel();
            ShadowActivity.IntentForResult pick = openPicker(R.id.effects);
            assertEquals(6, pick.intent.getIntExtra("type", 0));
            MusicActivity picker = Robolectric.buildActivity(MusicActivity.class, pick.intent).setup().get();
            settle();
            RecyclerView list = page(picker, SoundEffectFragment.class);
            // The order is bundled sounds, then the earlier download, then the server's sound.
            assertEquals("[Beep, Ding, Chime, Whoosh]", rows(list, 4).toString());

            // The bundled sound, used twice: one lane each.
            row(list, "Ding").findViewById(R.id.music_item_layout).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            row(list, "Ding").findViewById(R.id.music_use).performClick();
            assertTrue(picker.isFinishing());
            String ding = shadowOf(picker).getResultIntent().getStringExtra("music");
            // Bundled sounds resolve to a path under the Resource subdirectory, not to an asset
            // inside the app.
            assertTrue(ding, ding.startsWith(StorageUtils.getSubDirectory("Resource").toString()));
            // The same result is delivered twice at the same playhead, so the second clip lands on
            // the next lane.
            returnFromPicker(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            returnFromPicker(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertEquals("[0, 1]", levels(ding).toString());
        } finally {
            JobTestSupport.stopServer(server);
        }
    }

    /** The device's media provider: one song in MediaStore's audio table, no album art. */
    public static class DeviceMedia extends JobTestSupport.TestProvider {
        /**
         * This field is static because Robolectric creates the provider instance. Each test that
         * registers the provider sets it first, and a null value yields no songs.
         */
        static String songPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets a cursor with exactly the requested columns. Only the external
            // audio table gets a row, and only when a song is set, so album art and any other URI
            // come back empty.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) && songPath != null) {
                List<Object> row = new ArrayList<>();
                for (String column : projection) {
                    // Each requested column is filled in turn. DATA gets the path and TITLE gets
                    // the file name before its first dot ("Song.wav" gives "Song"). ARTIST gets
                    // "Singer", DURATION gets 2000, and every other column gets 1.
                    row.add(MediaStore.Audio.Media.DATA.equals(column) ? songPath
                            : MediaStore.Audio.Media.TITLE.equals(column) ? new File(songPath).getName().split("\\.")[0]
                            : MediaStore.Audio.Media.ARTIST.equals(column) ? "Singer"
                            : MediaStore.Audio.Media.DURATION.equals(column) ? (Object) 2000L : (Object) 1L);
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    static List<String> deviceRows(MusicActivity picker) throws Exception {
        // The second tab, swiped to.
        ((android.support.v4.view.ViewPager) picker.findViewById(R.id.music_view_pager)).setCurrentItem(1);
        settle();
        RecyclerView list = page(picker, MusicListFragment.class);
        long end = System.currentTimeMillis() + 10000;
        // The wait is for at least two rows, the find-music header plus one song, since the exact
        // count differs between callers.
        while (list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            settle();
        }
        // Whatever count the adapter reached is passed on, so rows returns at once with the titles
        // laid out.
        return rows(list, list.getAdapter().getItemCount());
    }

    @Test
    public void deviceMusicComesFromMediaStoreAndFindMusicScansChosenFoldersIntoTheList() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // This 2000 ms WAV is the one song the fake MediaStore reports.
        DeviceMedia.songPath = audio(new File(music, "Song.wav"), 2000).getPath();
        File found = JobTestSupport.asset("sound/Beep.mp3", new File(Environment.getExternalStorageDirectory(), "Podcasts/Found.mp3"));
        // A non-audio file sits beside Found.mp3 so that the scanner's folder listing has
        // something to leave out.
        Files.write(new File(found.getParentFile(), "notes.txt").toPath(), "no audio".getBytes("UTF-8"));
        // Registering under MediaStore.AUTHORITY sends the picker's MediaStore queries to
        // DeviceMedia.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        openAudioPanel();
        ShadowActivity.IntentForResult pick = openPicker(R.id.music);
        MusicActivity picker = Robolectric.buildActivity(MusicActivity.class, pick.intent).setup().get();
        settle();
        List<String> device = deviceRows(picker);
        // The device tab shows the find-music header first, then the provider's one song.
        assertEquals("[(row type 1), Song]", device.toString());

        // The "find music" row opens the scanner, which lists the storage root.
        RecyclerView list = page(picker, MusicListFragment.class);
        // Child 0 is the header row, and clicking it starts MusicScanActivity for a result.
        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MusicScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        MusicScanActivity scanner = Robolectric.buildActivity(MusicScanActivity.class, scan.intent).setup().get();
        ListView files = scanner.findViewById(R.id.list_view);
        // populateItems makes the ListView create its item views, which Robolectric needs before
        // an item click can be performed.
        shadowOf(files).populateItems();
        int podcasts = -1;
        // The test searches the storage root listing for Podcasts. If it is missing, podcasts
        // stays -1 and the click below fails.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("Podcasts".equals(((File) files.getAdapter().getItem(i)).getName())) {
                podcasts = i;
            }
        }
        // Opening a folder replaces the list with that folder's contents, so the items must be
        // populated again.
        shadowOf(files).performItemClick(podcasts);
        shadowOf(files).populateItems();
        // Only audio names are listed in a folder.
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("Found.mp3", ((File) files.getAdapter().getItem(0)).getName());
        ((CheckBox) scanner.findViewById(R.id.top_button_check)).performClick();
        scanner.findViewById(R.id.button_find).performClick();
        long end = System.currentTimeMillis() + 10000;
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView result = dialog.findViewById(R.id.file_path);
        // This is the expected final message of the dialog, formatted with a count of 1: the one
        // audio file in Podcasts.
        String done = scanner.getString(R.string.find_result, 1);
        // The scan runs off the main thread, so the dialog text is polled for up to 10 s.
        while (!done.equals(result.getText().toString()) && System.currentTimeMillis() < end) {
            settle();
        }
        assertEquals(done, result.getText().toString());
        dialog.findViewById(R.id.progress_ok).performClick();
        assertTrue(scanner.isFinishing());

        // The scanner's result is handed to the picker as a real return would be, and the device
        // list then includes the scanned file.
        shadowOf(picker).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();
        assertEquals("[(row type 1), Found, Song]", deviceRows(picker).toString());

        // The list is kept: the next picker shows it from the cache with a single "find music" row.
        picker.finish();
        MusicActivity again = Robolectric.buildActivity(MusicActivity.class, pick.intent).setup().get();
        settle();
        assertEquals("[(row type 1), Found, Song]", deviceRows(again).toString());

        // A device song is used like the others.
        list = page(again, MusicListFragment.class);
        row(list, "Song").findViewById(R.id.music_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        row(list, "Song").findViewById(R.id.music_use).performClick();
        returnFromPicker(pick, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        // A 2000 ms file gives a clip duration of 2000000, the same scale as the voice-over's
        // 2000000 below.
        assertEquals(2000000L, audioClip(DeviceMedia.songPath).getDuration());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void voiceOverCountsDownRecordsAnM4aUnderSoundAndTheTakeLandsOnALane() throws Exception {
        // With the permission granted, the voice button goes straight to the countdown without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioTrackFragment panel = openAudioPanel();
        // The take is expected to land at the playhead held before recording.
        long start = main.getMediaPlayer().getAudioTime();
        main.findViewById(R.id.voice).performClick();
        // The looper clock is advanced in steps of 10, 1100, 1000 and 1000 ms, so the checks fall
        // at 10, 1110, 2110 and 3110 ms. Each check is just past a one-second tick: 3, 2, 1, then
        // recording.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.step_count_down).getVisibility());
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.count_down));
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.count_down));
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.count_down));
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.step_record).getVisibility());

        Field field = AudioTrackFragment.class.getDeclaredField("recorder");
        field.setAccessible(true);
        // The recorder is read from the panel's private field. State 1 is asserted as recording,
        // and the message carries hasError for diagnosis.
        AudioRecorder recorder = (AudioRecorder) field.get(panel);
        assertEquals("recording, error " + recorder.hasError(), 1, recorder.getState());
        String take = recorder.getOutputPath();
        // Takes are written under the Sound subdirectory as .m4a files.
        assertTrue(take, take.startsWith(StorageUtils.getSubDirectory("Sound").toString()));
        assertTrue(take, take.endsWith(".m4a"));

        // About two seconds of the device's clock, then the record button stops the take.
        shadowOf(Looper.getMainLooper()).idleFor(2000, TimeUnit.MILLISECONDS);
        main.findViewById(R.id.record).performClick();
        long end = System.currentTimeMillis() + 10000;
        // The take becomes a clip only after the recorder finishes, so the test polls up to 10 s.
        while (audioClip(take) == null && System.currentTimeMillis() < end) {
            settle();
        }
        NLEClip clip = audioClip(take);
        assertNotNull(clip);
        assertEquals(start, clip.getPosition());
        assertEquals(0, clip.getLevel());
        assertEquals(2000000, clip.getDuration(), 150000);
        // After the stop the panel shows its menu step, and Use returns to the timeline.
        assertEquals(View.VISIBLE, main.findViewById(R.id.step_show_menu).getVisibility());
        main.findViewById(R.id.use).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.timeline).getVisibility());
    }

    @Test
    public void aDamagedSongAddsNothingAndSaysMusicError() throws Exception {
        File damaged = new File(Environment.getExternalStorageDirectory(), "Music/Broken.mp3");
        damaged.getParentFile().mkdirs();
        // Plain text under an .mp3 name gives the player a file it cannot prepare.
        Files.write(damaged.toPath(), "not a song".getBytes("UTF-8"));
        DeviceMedia.songPath = damaged.getPath();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        openAudioPanel();
        ShadowActivity.IntentForResult pick = openPicker(R.id.music);
        MusicActivity picker = Robolectric.buildActivity(MusicActivity.class, pick.intent).setup().get();
        settle();
        assertEquals("[(row type 1), Broken]", deviceRows(picker).toString());
        // The player fails to prepare it, so the preview plays nothing; the row stays selected for "Use".
        RecyclerView list = page(picker, MusicListFragment.class);
        row(list, "Broken").findViewById(R.id.music_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        // The Use button still appears after the failed preview, so the damaged song can be handed
        // back.
        assertEquals(View.VISIBLE, row(list, "Broken").findViewById(R.id.music_use).getVisibility());
        row(list, "Broken").findViewById(R.id.music_use).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(damaged.getPath(), shadowOf(picker).getResultIntent().getStringExtra("music"));
        returnFromPicker(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The editor rejects the song on return: it shows the music_error toast and adds no clip.
        assertTrue(JobTestSupport.toastShown(main, main.getString(R.string.music_error)));
        assertTrue(NLEClipManager.getInstance().getClips(5).isEmpty());
    }

    @Test
    public void recordingWithoutTheMicrophonePermissionAsksFirstAndDeniedRecordsNothing() throws Exception {
        // With the permission denied, the voice button has to request it instead of counting down.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openAudioPanel();
        main.findViewById(R.id.voice).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The recorder layout stays hidden while the request is pending.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_recorder).getVisibility());

        // Robolectric shows no permission dialog, so the denial is delivered by calling the
        // callback directly.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // 4000 ms is longer than the three-second countdown, so a countdown or recording started
        // by mistake would have made its take by now.
        shadowOf(Looper.getMainLooper()).idleFor(4000, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_recorder).getVisibility());
        // list() returns null when the Sound directory was never created, and that case is treated
        // as no files.
        String[] takes = new File(StorageUtils.getSubDirectory("Sound").toString()).list();
        for (String take : takes == null ? new String[0] : takes) {
            assertTrue(take, !take.endsWith(".m4a"));
        }
        assertTrue(NLEClipManager.getInstance().getClips(5).isEmpty());
    }

    /** Taps the timeline at its centre (the playhead) on the lane of this level; the clip's card and editor open. */
    AudioClipFragment tapLane(int level) throws Exception {
        TrackListView timeline = main.findViewById(R.id.timeline);
        // Lanes are the timeline's child views, one per level. The message gives the lane count
        // and width if the level has no lane.
        assertTrue("lanes " + timeline.getChildCount() + " width " + timeline.getWidth(), timeline.getChildCount() > level);
        View lane = timeline.getChildAt(level);
        // The timeline's centre is the playhead, where the clips were added, so a tap there falls
        // on the clip.
        float x = timeline.getWidth() / 2f;
        float y = lane.getTop() + lane.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart form a tap rather than a drag.
        timeline.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        long end = System.currentTimeMillis() + 10000;
        // The clip editor is added to the framework FragmentManager under the tag
        // "AudioClipFragment", not to the support manager.
        while (main.getFragmentManager().findFragmentByTag("AudioClipFragment") == null && System.currentTimeMillis() < end) {
            settle();
        }
        settle();
        AudioClipFragment editor = (AudioClipFragment) main.getFragmentManager().findFragmentByTag("AudioClipFragment");
        assertNotNull("no editor; time " + timeline.getCurrentTime(), editor);
        return editor;
    }

    @Test
    public void editingAnAudioClipPlaysTrimsSetsVolumeAndFadesCancelRestoresDoneKeepsAndSaves() throws Exception {
        // The card's player writes to the audio output, which takes samples in real time as a device's does.
        ShadowAudioTrack.addAudioDataListener(JobTestSupport.pace);
        // The bundled Bright song is copied as Tune.mp3, which is why the card's title below reads
        // "Tune".
        File song = JobTestSupport.asset("music/Bright.mp3", new File(Environment.getExternalStorageDirectory(), "Music/Tune.mp3"));
        AudioTrackFragment panel = openAudioPanel();
        ShadowActivity.IntentForResult pick = openPicker(R.id.music);
        returnFromPicker(pick, -1, new Intent().putExtra("music", song.getPath()));
        NLEClip clip = audioClip(song.getPath());
        assertNotNull(clip);

        AudioClipFragment editor = tapLane(0);
        // The clip's card is found in the same framework manager, by MusicPlayerFragment.TAG.
        android.app.Fragment card = main.getFragmentManager().findFragmentByTag(MusicPlayerFragment.TAG);
        assertNotNull(card);
        assertEquals("Tune", text(card.getView(), R.id.title));
        // The tap hands the clip to the card's player on a thread of its own, before a user could press play.
        final MusicPlayerFragment shown = (MusicPlayerFragment) card;
        JobTestSupport.waitFor("the card's player", () -> {
            // The card's private player is read by reflection. A duration above 0 shows the clip
            // has been handed to it and prepared.
            MusicPlayer player = ReflectionHelpers.getField(shown, "player");
            return player != null && player.getDuration() > 0;
        });
        // The card plays the clip and pauses it.
        card.getView().findViewById(R.id.play).performClick();
        // The same button toggles between playing and paused.
        assertTrue(((MusicPlayerFragment) card).isPlaying());
        card.getView().findViewById(R.id.play).performClick();
        assertTrue(!((MusicPlayerFragment) card).isPlaying());

        View root = editor.getView();
        SeekBar volume = root.findViewById(R.id.volume);
        // The top of the volume bar reads 200%, and the clip's volume takes the bar's progress
        // value as it is.
        volume.setProgress(volume.getMax());
        assertEquals("200%", text(root, R.id.percent));
        assertEquals(volume.getMax(), clip.getVolume());
        ((CompoundButton) root.findViewById(R.id.fade_in)).performClick();
        assertTrue(clip.isFadeIn());
        // Cancel puts the clip back as it was.
        root.findViewById(R.id.cancel).performClick();
        settle();
        assertEquals(false, clip.isFadeIn());
        // Cancel puts the volume back below the maximum and turns the fade-in off again.
        assertTrue(clip.getVolume() < volume.getMax());

        // The editor is reopened so that the trim edit starts from the restored clip.
        editor = tapLane(0);
        root = editor.getView();
        // The waveform is drawn behind the trim bar once the bar is laid out.
        TrimTimeBar trim = root.findViewById(R.id.trim);
        // The waveform bitmap is private and stays null until the bar has been laid out and the
        // waveform built, so it is polled for.
        Field waveform = TrimTimeBar.class.getDeclaredField("barBackgroundBitmap");
        waveform.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (waveform.get(trim) == null && System.currentTimeMillis() < end) {
            settle();
        }
        assertNotNull(waveform.get(trim));
        // Dragging the end handle to the middle trims the clip.
        float x = trim.getWidth() - trim.getPaddingEnd() - 2;
        float y = trim.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The drag goes to the bar's centre and is released there, moving the clip's end time.
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, trim.getWidth() / 2f, y, 0));
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, trim.getWidth() / 2f, y, 0));
        long trimmedEnd = clip.getEndTime();
        // Tune is a copy of the song whose clip length was 4049000 in the first test, so an end
        // near the middle falls below 3000000.
        assertTrue(trimmedEnd < 3000000L);
        ((CompoundButton) root.findViewById(R.id.fade_out)).performClick();
        ((SeekBar) root.findViewById(R.id.volume)).setProgress(0);
        // The percent text is padded to a fixed width, so 0 reads "  0%".
        assertEquals("  0%", text(root, R.id.percent));
        root.findViewById(R.id.done).performClick();
        settle();
        assertTrue(clip.isFadeOut());
        // Done keeps the edits, unlike Cancel, so the fade-out and the trimmed end stay.
        assertEquals(trimmedEnd, clip.getEndTime());

        // The panel's done saves the project; reopened, the clip keeps its edits.
        panel.findViewById(R.id.done).performClick();
        settle();
        // The clip manager is initialised before reopening, so the checks below read what the
        // reopened editor loads from the saved project.
        NLEClipManager.getInstance().InitClipManager();
        Intent reopen = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        reopen.putExtra("projectPath", projectPath);
        // With flagNew false, the Intent reopens the existing project at projectPath instead of
        // building a new one.
        reopen.putExtra("flagNew", false);
        startEditor(reopen);
        NLEClip saved = audioClip(song.getPath());
        assertNotNull(saved);
        assertTrue(saved.isFadeOut());
        // The saved volume is 0, set by the bar before Done.
        assertEquals(0, saved.getVolume());
        assertEquals(trimmedEnd, saved.getEndTime());

        // Delete hides the clip from its lane.
        audioPanel();
        editor = tapLane(0);
        editor.getView().findViewById(R.id.delete_music).performClick();
        settle();
        // A deleted clip is hidden, not removed, and audioClip skips hidden clips, so it now
        // returns null.
        assertNull(audioClip(song.getPath()));
    }
}
