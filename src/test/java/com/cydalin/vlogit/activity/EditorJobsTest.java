/*
 * Robolectric tests that open the editor (MainActivity) on two photos and a video and check that
 * the clip track held by NLEClipManager, the clip strip and the player's timeline agree as a user
 * plays, seeks, reorders, deletes, edits, saves, reopens and adds clips. setUp writes the media
 * files for each test. Every activity goes through start, which records its controller in a static
 * list that tearDown closes, so no activity outlives its test. Playback, seeking and saving finish
 * on other threads, so each step polls with waitFor and then runs main-thread work with idle. All
 * track times are in microseconds: each photo lasts 5 000 000 and the video 3 000 000, so the
 * album opening totals 13 000 000.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.panel.SpeedPanel;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.ui.MediaController;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.cydalin.vlogit.JobTestSupport.close;
import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.idle;
import static com.cydalin.vlogit.JobTestSupport.photo;
import static com.cydalin.vlogit.JobTestSupport.toastShown;
import static com.cydalin.vlogit.JobTestSupport.video;
import static com.cydalin.vlogit.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor (MainActivity) as the album and the projects screen open it, and as a share
 * from another app opens it through TempActivity.
 */
@RunWith(RobolectricTestRunner.class)
// A wide screen keeps the clip strip out of the drag's edge-scroll zones (100 px at each side).
@Config(qualifiers = "w1000dp-h1600dp")
public class EditorJobsTest {

    /**
     * Fresh files for each test; the paths are compared against the track and the strip, and
     * photo2 is deleted in one test to stand for lost media.
     */
    private File photo1;
    private File photo2;
    private File video;
    /**
     * Static because start and open are static helpers; tearDown closes every controller here and
     * then clears the list so the next test starts empty.
     */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        JobTestSupport.reset();
        // The two photos get different colours.
        photo1 = photo("one.png", 0xff336699);
        photo2 = photo("two.png", 0xff993366);
        // A "video" is any file whose length the retriever knows: 3 s, 640x360.
        video = new File(photo1.getParentFile(), "three.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The bytes themselves do not matter; the duration and size come from the video(...)
            // registration below.
            out.write(new byte[64]);
        }
        video(video, 3000, 640, 360);
        // Added for each test and removed in tearDown, so the listener is never registered twice
        // across tests.
        ShadowAudioTrack.addAudioDataListener(JobTestSupport.pace);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(JobTestSupport.pace);
        // Clears floating toasts so a later toastShown check cannot match one left over from this
        // test.
        FloatingToast.cancelAll();
        // The app's activity tracker is a process singleton: an activity left alive would keep the
        // next test's first activity from starting the render service before the player.
        for (ActivityController<? extends Activity> controller : started) {
            close(controller);
        }
        started.clear();
    }

    /**
     * The controller is recorded before setup(), so tearDown still closes it when setup throws
     * partway through.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** The album's items as its photo and video pages build them. */
    private static MediaClip albumItem(File file, boolean isVideo, long duration) {
        // Builds a clip the way the album does: an import range of 0 to duration in microseconds,
        // the file's modification time, and source type 0 for a video or 1 for a photo.
        MediaClip clip = new MediaClip();
        clip.setImportRange(0, duration);
        clip.onTimeChanged(file.lastModified());
        clip.setPath(file.getPath());
        clip.setSourceType(isVideo ? 0 : 1);
        return clip;
    }

    /** Opens the editor the way the album's "Next" does, with two photos and a video. */
    private MainActivity openFromAlbum() throws Exception {
        // The photos get 5 000 000 µs each and the video its full 3 000 000 µs, matching the
        // length registered in setUp.
        List<MediaClip> list = new ArrayList<>(Arrays.asList(albumItem(photo1, false, 5000000),
                albumItem(photo2, false, 5000000), albumItem(video, true, 3000000)));
        // AlbumActivity's 4118 branch (album "Next"): the selection goes to the application's
        // data list and the editor opens on a new project directory.
        return open(editorIntent(list, StorageUtils.createProjectDir()), 3);
    }

    /**
     * Starts the editor with the given intent and blocks until the strip holds exactly clips
     * children and the bar's duration text matches the player's total, so every test begins on a
     * fully loaded timeline.
     */
    private static MainActivity open(Intent intent, final int clips) throws Exception {
        final MainActivity activity = start(MainActivity.class, intent);
        final RecyclerView strip = activity.findViewById(R.id.main_clip_recycler);
        waitFor("the clip strip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Opened once the strip shows the clips and the bar shows the timeline's length.
                long total = activity.getMediaPlayer().getTotalDuration();
                // With the album opening the total is 13 000 000, so the duration text must read
                // time(13000000); a total of 0 means the timeline is not built yet.
                return strip.getAdapter() != null && strip.getChildCount() == clips && total > 0
                        && time(total).contentEquals(activity.getMediaView().getController()
                        .getDurationTextView().getText());
            }
        });
        // Gives work queued after the condition first held a chance to run before the test acts on
        // the screen.
        idle(500);
        return activity;
    }

    /**
     * Paths of the clips on track 0 in timeline order, the model side that tests compare with
     * stripPaths.
     */
    private static List<String> trackPaths() {
        List<String> paths = new ArrayList<>();
        for (NLEClip clip : NLEClipManager.getInstance().getClips(0)) {
            paths.add(clip.getPath());
        }
        return paths;
    }

    /**
     * Paths as the strip's list controller holds them; equal lists from both helpers show that the
     * strip follows the track.
     */
    private static List<String> stripPaths(MainActivity activity) {
        List<String> paths = new ArrayList<>();
        for (MediaClip clip : activity.getClipListController().getClips()) {
            paths.add(clip.getPath());
        }
        return paths;
    }

    /**
     * Start time of each clip on track 0 in microseconds; each one is the previous clip's start
     * plus its length, for example 0, 5 000 000, 10 000 000 for photo, photo, video.
     */
    private static List<Long> trackPositions() {
        List<Long> positions = new ArrayList<>();
        for (NLEClip clip : NLEClipManager.getInstance().getClips(0)) {
            positions.add(clip.getPosition());
        }
        return positions;
    }

    /**
     * The down time and the event time are both now, with no meta state; the pooled event is
     * recycled once it has been dispatched.
     */
    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Screen coordinates of the view's centre, matching what dispatchTouchEvent expects; for
     * example, a view at (100, 200) sized 80x40 gives (140, 220).
     */
    private static float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /** Long-presses the clip at index on the strip, which starts dragging it. */
    private static void startDrag(MainActivity activity, int index) {
        RecyclerView strip = activity.findViewById(R.id.main_clip_recycler);
        View item = strip.findViewHolderForAdapterPosition(index).itemView;
        float[] at = centre(item);
        // The ACTION_DOWN comes before the long click so that the later MOVE and UP events
        // continue a gesture that is already under way.
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        item.performLongClick();
        idle(200);
        // The clip edit layout (with its delete target) showing is the sign that the drag has
        // started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_clip_edit_layout).getVisibility());
    }

    /**
     * Popups such as the exit and add menus are read back through the application shadow rather
     * than through the activity.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String time(long us) {
        return FormatUtils.formatDurationFromMicros(us);
    }

    @Test
    public void opensWithTheClipsInOrderAndPlaysPausesAndSeeksTheTimeline() throws Exception {
        // Album opening: photo1, photo2 and video at 0, 5 s and 10 s.
        final MainActivity activity = openFromAlbum();
        assertEquals(Arrays.asList(photo1.getPath(), photo2.getPath(), video.getPath()), trackPaths());
        assertEquals(trackPaths(), stripPaths(activity));
        assertEquals(Arrays.asList(0L, 5000000L, 10000000L), trackPositions());

        final PlaybackController player = activity.getMediaPlayer();
        MediaController bar = activity.getMediaView().getController();
        // Child 3 of the bar is the seek bar; child 0 is the play/pause button that playBriefly
        // clicks.
        final SeekBar seekBar = (SeekBar) bar.getChildAt(3);
        // 5 000 000 + 5 000 000 + 3 000 000.
        assertEquals(13000000L, player.getTotalDuration());
        assertEquals(time(13000000L), bar.getDurationTextView().getText().toString());
        assertEquals(time(0), bar.getCurrentTextView().getText().toString());

        // Play, then pause as soon as the timeline moved: the position stays where it paused.
        playBriefly(bar, player);
        idle(300);
        // The real sleeps give the player's threads time, and the idles run what they post to the
        // main thread; the position read after a further 300 ms must not have moved, which shows
        // playback has stopped.
        Thread.sleep(300);
        idle(300);
        long paused = player.getAudioTime();
        assertTrue("paused at " + paused, paused > 0 && paused < 13000000L);
        Thread.sleep(300);
        idle(300);
        assertEquals(paused, player.getAudioTime());
        assertEquals(time(paused), bar.getCurrentTextView().getText().toString());
        // The seek bar runs 0 to 1000, so progress is paused * 1000 / 13 000 000 with a tolerance
        // of 1; for example, 1 300 000 µs gives 100.
        assertEquals((int) (paused * 1000 / 13000000L), seekBar.getProgress(), 1);

        // Drag the bar to its middle: the preview seeks to 6.5 s and the time follows.
        bar.onStartTrackingTouch(seekBar);
        // 500 of 1000 is half of 13 000 000, which is 6 500 000 µs. The listener calls are made by
        // hand in the order a real drag produces them.
        seekBar.setProgress(500);
        bar.onProgressChanged(seekBar, 500, true);
        bar.onStopTrackingTouch(seekBar);
        waitFor("the seek", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getAudioTime() == 6500000L;
            }
        });
        assertEquals(time(6500000L), bar.getCurrentTextView().getText().toString());

        // Play on from there: the selection follows the clip under the playhead.
        playBriefly(bar, player);
        idle(300);
        long at = player.getAudioTime();
        assertTrue("paused at " + at, at > 6500000L && at < 13000000L);
        // The video starts at 10 000 000, so a playhead before it selects photo2 (index 1) and
        // anything later selects the video (index 2).
        assertEquals(at < 10000000L ? 1 : 2, activity.getSelectedIndex());

        // Played to its end, the timeline rewinds to the start.
        bar.getChildAt(0).performClick();
        waitFor("the end of the timeline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !player.isRunning() && player.getAudioTime() == 0;
            }
        });
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, activity.getSelectedIndex());
    }

    /**
     * Clicks play and, as soon as the timeline moved, pause. Under Robolectric the audio output
     * does not pace the player, so the timeline runs as fast as the threads go.
     */
    private static void playBriefly(MediaController bar, PlaybackController player) throws Exception {
        // Spins until the audio time moves off its starting value, with a 5 s deadline, so pause
        // always comes after some playback; the isRunning checks confirm that each click toggled
        // the player.
        long start = player.getAudioTime();
        bar.getChildAt(0).performClick();
        assertTrue(player.isRunning());
        long deadline = System.currentTimeMillis() + 5000;
        while (player.getAudioTime() == start && System.currentTimeMillis() < deadline) {
            Thread.onSpinWait();
        }
        bar.getChildAt(0).performClick();
        assertFalse(player.isRunning());
    }

    @Test
    public void tappingAClipSeeksToItAndDraggingReordersTheTimeline() throws Exception {
        final MainActivity activity = openFromAlbum();
        final PlaybackController player = activity.getMediaPlayer();
        RecyclerView strip = activity.findViewById(R.id.main_clip_recycler);

        // Clip 1 starts at 5 000 000, so tapping it must move the current time there.
        tapClip(activity, 1);
        assertEquals(1, activity.getSelectedIndex());
        assertEquals(time(5000000L), activity.getMediaView().getController().getCurrentTextView().getText().toString());

        // Drag the first clip past the second and the third.
        startDrag(activity, 0);
        // Moving to 90% of each neighbour's width carries the dragged clip past first position 1
        // and then position 2; the idle between moves lets the strip handle each crossing.
        for (int target = 1; target <= 2; target++) {
            View over = strip.findViewHolderForAdapterPosition(target).itemView;
            int[] at = new int[2];
            over.getLocationOnScreen(at);
            touch(activity, MotionEvent.ACTION_MOVE, at[0] + over.getWidth() * 0.9f, at[1] + over.getHeight() / 2f);
            idle(50);
        }
        float[] end = centre(strip.findViewHolderForAdapterPosition(2).itemView);
        touch(activity, MotionEvent.ACTION_UP, end[0], end[1]);
        idle(500);

        // photo1 moved to the end: photo2 at 0, the video at 5 000 000, and photo1 at 5 000 000 +
        // 3 000 000 = 8 000 000.
        assertEquals(Arrays.asList(photo2.getPath(), video.getPath(), photo1.getPath()), trackPaths());
        assertEquals(trackPaths(), stripPaths(activity));
        assertEquals(Arrays.asList(0L, 5000000L, 8000000L), trackPositions());
        // After the drop the preview seeks to the moved clip's new start.
        waitFor("the seek to the moved clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getAudioTime() == 8000000L;
            }
        });
    }

    /**
     * Drags the clip at index over the delete target; the virtual delete marker must show before
     * the release drops the clip there.
     */
    private static void dragToDelete(MainActivity activity, int index) {
        startDrag(activity, index);
        float[] delete = centre(activity.findViewById(R.id.maim_clip_delete));
        touch(activity, MotionEvent.ACTION_MOVE, delete[0], delete[1]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clip_delete_virtual).getVisibility());
        touch(activity, MotionEvent.ACTION_UP, delete[0], delete[1]);
        idle(500);
    }

    @Test
    public void droppingClipsOnDeleteRemovesThemButNeverTheLast() throws Exception {
        MainActivity activity = openFromAlbum();

        // Removing photo2 leaves photo1 at 0 and the video at 5 000 000, so the total becomes 5
        // 000 000 + 3 000 000 = 8 000 000.
        dragToDelete(activity, 1);
        assertEquals(Arrays.asList(photo1.getPath(), video.getPath()), trackPaths());
        assertEquals(trackPaths(), stripPaths(activity));
        assertEquals(Arrays.asList(0L, 5000000L), trackPositions());
        assertEquals(8000000L, activity.getMediaPlayer().getTotalDuration());

        dragToDelete(activity, 0);
        assertEquals(Arrays.asList(video.getPath()), trackPaths());
        // Clears toasts so the check at the end can only match what the third drag shows.
        FloatingToast.cancelAll();

        // Dropping the only remaining clip is refused: the track and the strip keep the video, and
        // the "least clip" toast appears.
        dragToDelete(activity, 0);
        assertEquals(Arrays.asList(video.getPath()), trackPaths());
        assertEquals(1, activity.getClipListController().getClips().size());
        assertTrue(toastShown(activity, activity.getString(R.string.main_delete_least_clip)));
    }

    /**
     * Scrolls first because a RecyclerView has view holders only for items it has laid out;
     * findViewHolderForAdapterPosition returns null for the others.
     */
    private static void clickMenu(MainActivity activity, int position) {
        RecyclerView menu = activity.findViewById(R.id.main_effect_recycler);
        menu.scrollToPosition(position);
        idle(100);
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    /** Taps a clip on the strip and waits until the preview stands on it. */
    private static void tapClip(MainActivity activity, int index) throws Exception {
        RecyclerView strip = activity.findViewById(R.id.main_clip_recycler);
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
        // The clip is read before the wait, so the seek is checked against its start position on
        // track 0.
        final NLEClip clip = NLEClipManager.getInstance().getClip(0, index);
        final PlaybackController player = activity.getMediaPlayer();
        waitFor("the seek to clip " + index, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getAudioTime() == clip.getPosition();
            }
        });
        idle(300);
    }

    private static void back(Activity activity) {
        // Sends a full back press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    /**
     * Clicks cancel or done inside the stage, waits for the editor to close, and then checks that
     * the stage is hidden and the clip strip is back.
     */
    private static void closePanel(MainActivity activity, int button) throws Exception {
        View stage = activity.findViewById(R.id.stage);
        stage.findViewById(button).performClick();
        waitClosed(activity);
        assertEquals(View.GONE, stage.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_clip_recycler).getVisibility());
    }

    /** Waits until the open panel has finished (some finish on the player's threads), then for its exit animation. */
    private static void waitClosed(final MainActivity activity) throws Exception {
        waitFor("the panel to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getStageController().getCurrentEditor() == null;
            }
        });
        // Fixed wait for the panel's exit animation once the current editor has gone.
        idle(1500);
    }

    @Test
    public void theBottomMenuOpensEachPanelCancelRestoresAndDoneKeepsAndSaves() throws Exception {
        MainActivity activity = openFromAlbum();
        tapClip(activity, 2);
        assertEquals(video.getPath(), activity.getSelectedClip().getPath());
        View stage = activity.findViewById(R.id.stage);
        // Panel types in bottom-menu order: menu position i must open panels[i], so speed is
        // position 6.
        Class<?>[] panels = {com.cydalin.vlogit.editor.panel.TitlePanel.class,
                com.cydalin.vlogit.editor.panel.StickerPanel.class,
                com.cydalin.vlogit.editor.panel.AudioTrackFragment.class,
                com.cydalin.vlogit.editor.panel.PipPanel.class,
                com.cydalin.vlogit.editor.panel.TransitionPanel.class,
                com.cydalin.vlogit.reverse.ReverseFragment.class,
                SpeedPanel.class,
                com.cydalin.vlogit.editor.panel.FilterPanel.class,
                com.cydalin.vlogit.editor.panel.AdjustmentPanel.class};
        for (int i = 0; i < panels.length; i++) {
            clickMenu(activity, i);
            assertTrue("menu " + i + " opened " + activity.getStageController().getCurrentEditor(),
                    panels[i].isInstance(activity.getStageController().getCurrentEditor()));
            assertEquals(View.VISIBLE, stage.getVisibility());
            closePanel(activity, R.id.cancel);
        }

        // Speed on the selected video: cancel puts the old speed back, done keeps the new one and
        // saves the project.
        NLEClip clip = NLEClipManager.getInstance().getClip(0, 2);
        clickMenu(activity, 6);
        SeekBar speed = stage.findViewById(R.id.speed_seekbar);
        // Progress 1800 on the speed bar gives speed 2x, applied to the clip as soon as the
        // progress changes.
        speed.setProgress(1800);
        assertEquals(2f, clip.getSpeed(), 0.001f);
        closePanel(activity, R.id.cancel);
        // Cancel restores the clip's speed of 1x.
        assertEquals(1f, clip.getSpeed(), 0.001f);

        File xml = new File(activity.getProjectPath(), "Project.xml");
        // The project file is read before done so the test can show that done rewrites it.
        String before = new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8");
        clickMenu(activity, 6);
        speed = stage.findViewById(R.id.speed_seekbar);
        speed.setProgress(1800);
        closePanel(activity, R.id.done);
        assertEquals(2f, clip.getSpeed(), 0.001f);
        // At 2x the 3 s video lasts 1.5 s: 5 000 000 + 5 000 000 + 1 500 000 = 11 500 000.
        assertEquals(11500000L, activity.getMediaPlayer().getTotalDuration());
        assertNotEquals(before, new String(java.nio.file.Files.readAllBytes(xml.toPath()), "UTF-8"));
        // The marker's name holds the total duration and the clip count, here 11500000 and 3.
        assertTrue(new File(activity.getProjectPath(), "11500000-3.OtherInfo").exists());
    }

    @Test
    public void leavingSavesTheProjectAndTheProjectsScreenReopensItWithItsClipsOrderAndEdits() throws Exception {
        final MainActivity activity = openFromAlbum();
        String projectPath = activity.getProjectPath();
        tapClip(activity, 2);
        clickMenu(activity, 6);
        ((SeekBar) activity.findViewById(R.id.speed_seekbar)).setProgress(1800);
        closePanel(activity, R.id.done);

        // Back asks; "save draft" saves the project with its marker and cover, and leaves.
        back(activity);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.item_1).performClick();
        waitFor("the draft to be saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertTrue(new File(projectPath, "Project.xml").exists());
        assertTrue(new File(projectPath, "11500000-3.OtherInfo").exists());
        // The cover image must be written, not just created empty.
        assertTrue(new File(projectPath, "Project.png").length() > 0);

        // The projects screen lists it; its edit button reopens it in the editor.
        ProjectActivity projects = start(ProjectActivity.class, null);
        idle(500);
        RecyclerView list = projects.findViewById(R.id.splash_project_recycler);
        // Lays the list out at a fixed size so it has child views to click.
        JobTestSupport.layout(list, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.project_edit_image).performClick();
        Intent next = shadowOf(projects).getNextStartedActivity();
        assertEquals(projectPath, next.getStringExtra("projectPath"));
        // Re-initialises the process-wide clip manager, which still holds the first editor's
        // track, before the reopened editor loads the project.
        NLEClipManager.getInstance().InitClipManager();
        MainActivity reopened = open(next, 3);

        assertEquals(Arrays.asList(photo1.getPath(), photo2.getPath(), video.getPath()), trackPaths());
        assertEquals(trackPaths(), stripPaths(reopened));
        // The 2x speed saved with done survives the reopen, and so does the 11 500 000 total.
        assertEquals(2f, NLEClipManager.getInstance().getClip(0, 2).getSpeed(), 0.001f);
        assertEquals(11500000L, reopened.getMediaPlayer().getTotalDuration());
    }

    @Test
    public void addingFromTheAlbumInsertsTheClipsAfterTheClipAtThePlayhead() throws Exception {
        MainActivity activity = openFromAlbum();
        // Puts the playhead on clip 1 (photo2), which is where the inserted clips must follow.
        tapClip(activity, 1);
        RecyclerView strip = activity.findViewById(R.id.main_clip_recycler);
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.right_edit_add).performClick();
        // item_2 of the add popup opens the album with albumFlag 1.
        latestPopup().getContentView().findViewById(R.id.item_2).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(1, album.getIntExtra("albumFlag", -1));

        // The album (flag 1) hands its selection back through the history list.
        File photo3 = photo("four.png", 0xff669933);
        List<MediaClip> picked = new ArrayList<>();
        picked.add(albumItem(photo3, false, 5000000));
        ((WSApplication) RuntimeEnvironment.getApplication()).setHistoryList(picked);
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, null);
        idle(1000);

        // photo3 goes right after photo2, which pushes the video to the end: positions 0, 5, 10
        // and 15 s and a total of 15 + 3 = 18 s.
        assertEquals(Arrays.asList(photo1.getPath(), photo2.getPath(), photo3.getPath(), video.getPath()), trackPaths());
        assertEquals(trackPaths(), stripPaths(activity));
        assertEquals(Arrays.asList(0L, 5000000L, 10000000L, 15000000L), trackPositions());
        assertEquals(18000000L, activity.getMediaPlayer().getTotalDuration());
    }

    @Test
    public void aVideoSharedFromAnotherAppOpensTheEditorWithIt() throws Exception {
        // Granted before start so TempActivity goes straight on to the editor.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        // An explicit component is needed for Robolectric to build the activity from this intent.
        send.setClass(RuntimeEnvironment.getApplication(), TempActivity.class);
        TempActivity temp = start(TempActivity.class, send);
        // TempActivity finishes during setup and hands over to MainActivity.
        assertTrue(temp.isFinishing());
        Intent next = shadowOf(temp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A single clip, the shared video, so its 3 000 000 µs is the whole timeline.
        MainActivity activity = open(next, 1);
        assertEquals(Arrays.asList(video.getPath()), trackPaths());
        assertEquals(3000000L, activity.getMediaPlayer().getTotalDuration());
        // The project is written as soon as the shared video opens.
        assertTrue(new File(activity.getProjectPath(), "Project.xml").exists());
    }

    @Test
    public void backClosesAnOpenPanelOtherwiseTheExitDialogAsks() throws Exception {
        MainActivity activity = openFromAlbum();
        String projectPath = activity.getProjectPath();
        tapClip(activity, 2);
        NLEClip clip = NLEClipManager.getInstance().getClip(0, 2);

        // With a panel open, back is the panel's cancel.
        clickMenu(activity, 6);
        ((SeekBar) activity.findViewById(R.id.speed_seekbar)).setProgress(1800);
        // With a panel open, back acts as that panel's cancel: the 2x speed goes back to 1x and
        // the editor stays open.
        back(activity);
        waitClosed(activity);
        assertEquals(1f, clip.getSpeed(), 0.001f);
        assertFalse(activity.isFinishing());

        // Otherwise it asks: cancel stays, discard deletes the project and leaves.
        back(activity);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // Cancel in the exit popup hides it and keeps the editor.
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());

        back(activity);
        popup = latestPopup();
        // item_2 discards: the editor finishes and the whole project directory is removed.
        popup.getContentView().findViewById(R.id.item_2).performClick();
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(new File(projectPath).exists());
    }

    @Test
    public void reopeningAProjectWhoseMediaIsGoneSaysHowManyAndKeepsTheRest() throws Exception {
        final MainActivity activity = openFromAlbum();
        String projectPath = activity.getProjectPath();
        back(activity);
        latestPopup().getContentView().findViewById(R.id.item_1).performClick();
        waitFor("the draft to be saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The file is deleted only after the draft has been saved, so the saved project still
        // refers to it.
        assertTrue(photo2.delete());

        ProjectActivity projects = start(ProjectActivity.class, null);
        idle(500);
        RecyclerView list = projects.findViewById(R.id.splash_project_recycler);
        JobTestSupport.layout(list, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.project_edit_image).performClick();
        NLEClipManager.getInstance().InitClipManager();
        // Only two clips can load, so open waits for a strip of 2.
        MainActivity reopened = open(shadowOf(projects).getNextStartedActivity(), 2);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        // The alert's text is the project_lost string with the count of missing files, here 1.
        assertEquals(reopened.getString(R.string.project_lost, 1),
                ((TextView) alert.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(Arrays.asList(photo1.getPath(), video.getPath()), trackPaths());
        assertEquals(trackPaths(), stripPaths(reopened));

        // OK saves the project without the missing file.
        alert.findViewById(R.id.dialog_ok).performClick();
        assertFalse(alert.isShowing());
        // Saved without photo2: photo1 plus the video is 5 000 000 + 3 000 000 = 8 000 000 over 2
        // clips.
        assertTrue(new File(projectPath, "8000000-2.OtherInfo").exists());
    }
}
