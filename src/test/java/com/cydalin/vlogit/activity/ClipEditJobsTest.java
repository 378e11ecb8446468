/*
 * Drives the clip editor under Robolectric. Each test starts the main editor on a new project of a
 * video and a 5 s photo, and taps a strip clip's edit button to open ClipEditActivity from the
 * intent that button sends. It then picks tools from the grid by label, with synthesized taps,
 * drags and two-finger pinches. Results are read back from NLEClipManager, the players' durations,
 * the gallery presenter and the project manager. Both activities' lifecycles are stepped by hand
 * in the system's order. tearDown closes both controllers so that no activity outlives its test.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.ClipEditPanel;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEProjectManager;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.cydalin.vlogit.JobTestSupport.clip;
import static com.cydalin.vlogit.JobTestSupport.close;
import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.idle;
import static com.cydalin.vlogit.JobTestSupport.item;
import static com.cydalin.vlogit.JobTestSupport.photo;
import static com.cydalin.vlogit.JobTestSupport.toastShown;
import static com.cydalin.vlogit.JobTestSupport.video;
import static com.cydalin.vlogit.JobTestSupport.waitFor;
import static com.cydalin.vlogit.JobTestSupport.waitForStrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clip editor (ClipEditActivity) as the editor opens it from the strip's edit button, on a new
 * project of a video (clip 0) and a photo (clip 1).
 */
@RunWith(RobolectricTestRunner.class)
public class ClipEditJobsTest {

    private MainActivity main;
    private ActivityController<MainActivity> mainController;
    /**
     * Set by openClipEditor; back() and tearDown step its lifecycle.
     */
    private ActivityController<ClipEditActivity> controller;
    private ClipEditActivity edit;
    /**
     * Set by openEditor so that tests can compare clip paths with the source files.
     */
    private File video;
    private File photo;

    @Before
    public void setUp() {
        // Resets the helper's shared test state before each test.
        JobTestSupport.reset();
    }

    @After
    public void tearDown() {
        // Floating toasts are cancelled before the activities are closed.
        FloatingToast.cancelAll();
        // The app's activity tracker and render manager are process singletons: activities left
        // alive would keep the next test's player from starting.
        close(controller);
        close(mainController);
    }

    private static void settle() throws InterruptedException {
        // The common pause after every tap or gesture; each tool(), tap() and back() ends with it.
        JobTestSupport.settle(10);
    }

    /** The album's "Next" opens the editor on a new project of a video of this length and a 5 s photo. */
    private void openEditor(long videoMillis) throws Exception {
        // video() builds a 640x360 video of the given length on a file that photo() creates under
        // that name. Times given to item() are in microseconds: 4000 ms becomes 4000000, and the
        // photo is 5000000.
        video = video(photo("clip.mp4"), videoMillis, 640, 360);
        photo = photo("photo.png");
        List<MediaClip> list = new ArrayList<>();
        list.add(item(video, 0, videoMillis * 1000));
        list.add(item(photo, 1, 5000000));
        // The intent carries the two items and a freshly created project folder, the same as the
        // album's Next would send.
        mainController = Robolectric.buildActivity(MainActivity.class,
                editorIntent(list, StorageUtils.createProjectDir())).setup();
        main = mainController.get();
        // Waits until the strip shows both clips before any test taps it.
        waitForStrip(main, 2);
    }

    /** Taps the clip at index on the editor's strip, then its edit button, and starts the intent it sends. */
    private ClipEditActivity openClipEditor(final int index) throws Exception {
        final RecyclerView strip = main.findViewById(R.id.main_clip_recycler);
        // The first click selects the clip; the wait below polls until the holder at this index
        // has an edit button.
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
        waitFor("the selected clip's edit button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(index);
                return holder != null && holder.itemView.findViewById(R.id.main_clip_edit) != null;
            }
        });
        strip.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.main_clip_edit).performClick();
        // Robolectric only records the intent that was started for a result, so the clip editor is
        // built from that intent here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The system's order: the editor pauses, the clip editor starts, then the editor stops.
        mainController.pause();
        controller = Robolectric.buildActivity(ClipEditActivity.class, intent).setup();
        edit = controller.get();
        mainController.stop();
        // Lets the clip editor load its clip and player before the test picks a tool.
        settle();
        return edit;
    }

    /** Taps the tool of the clip editor's grid whose label is this string. */
    private void tool(int labelId) throws Exception {
        RecyclerView grid = edit.findViewById(R.id.clip_edit_recycler);
        String label = edit.getString(labelId);
        // Each position is scrolled into view before it is read, because
        // findViewHolderForAdapterPosition returns null for items that aren't laid out.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            idle(50);
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            // The tool is matched on its shown label, so the grid's order doesn't matter.
            if (label.equals(((TextView) item.findViewById(R.id.clip_edit_text)).getText().toString())) {
                item.findViewById(R.id.card_clip_edit).performClick();
                settle();
                return;
            }
        }
        // Reaching the end of the grid means that no tool has this label.
        throw new AssertionError("no tool " + label);
    }

    private void tap(int id) throws Exception {
        edit.findViewById(id).performClick();
        // Every tap waits for the work it posts to finish.
        settle();
    }

    /**
     * Sends a down, four evenly spaced moves and an up, 10 ms apart. From x 100 to x 20 the moves
     * land at 80, 60, 40 and 20, and the up comes at 60 ms.
     */
    private static void drag(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0);
        view.dispatchTouchEvent(down);
        for (int i = 1; i <= 4; i++) {
            float x = fromX + (toX - fromX) * i / 4;
            MotionEvent move = MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0);
            view.dispatchTouchEvent(move);
        }
        MotionEvent up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, y, 0);
        view.dispatchTouchEvent(up);
    }

    /** Two fingers spread horizontally across the view's middle, from this span to that one. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        // Both fingers stay on the view's horizontal centre line, symmetric about cx.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down alone at the left end of the starting span.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        // Six frames, steps 0 to 5. From a span of 200 to 300 the span grows by 20 per step, so
        // the fingers end 150 px on either side of the centre.
        for (int step = 0; step <= 5; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 5;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
                coords[i].y = cy;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // Step 0 adds the second finger as pointer index 1; the later steps are moves of both
            // fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        // The second finger lifts at the final span, then the first finger's up ends the gesture.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -toSpan / 2 : toSpan / 2);
            coords[i].y = cy;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 160, MotionEvent.ACTION_UP, coords[0].x, cy, 0));
    }

    /** The crop page at this position once the panel has loaded the frame. */
    private View cropPage(final int position) throws Exception {
        // Polls until the crop pages have an adapter and the page at this position is bound.
        final RecyclerView pages = edit.findViewById(R.id.crop_view_recycler);
        waitFor("crop page " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.getAdapter() != null && pages.findViewHolderForAdapterPosition(position) != null;
            }
        });
        // Fetched after the wait, so the returned view is the page's current holder.
        return pages.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The clip editor's back button: it saves and hands its result to the editor. */
    private void back() throws Exception {
        tap(R.id.clip_back_image);
        waitFor("the clip editor to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true once the back button's save has asked the activity to
                // finish.
                return edit.isFinishing();
            }
        });
        // The system's order: the clip editor pauses, the editor gets the result and comes back,
        // then the clip editor is destroyed.
        controller.pause();
        // Only the clip editor's result code reaches the editor; the data passed is null.
        shadowOf(main).receiveResult(new Intent(main, ClipEditActivity.class), shadowOf(edit).getResultCode(), null);
        mainController.resume();
        controller.stop().destroy();
        settle();
    }

    @Test
    public void trimDragsTheEndsWithPreviewAndDoneAppliesTheRangeCancelRestores() throws Exception {
        // A 4 s video, so clip 0 ends at 4000000 µs before any trim.
        openEditor(4000);
        openClipEditor(0);
        tool(R.string.trim);
        View bar = edit.findViewById(R.id.timeline_bar);
        // handle is the trim handle's width; grabbing half a handle in from an edge hits that
        // handle's middle.
        int handle = edit.findViewById(R.id.time_line_left).getWidth();
        assertTrue(bar.getWidth() > 0);
        // Drag the right end to the middle: the preview plays the shortened clip.
        drag(bar, bar.getWidth() - handle / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        settle();
        final long end = clip(0).getEndTime();
        // A drag to the bar's middle should give an end near 2 s; the 1 s to 3 s bounds allow for
        // the handles' widths.
        assertTrue(end > 1000000 && end < 3000000);
        // The player's total duration matches the new end only once the preview has been rebuilt
        // on the shortened clip.
        waitFor("the preview of the trimmed clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getMediaView().getMediaPlayer().getTotalDuration() == end;
            }
        });
        tap(R.id.clip_edit_cancel);
        // Cancel puts back the untrimmed 4 s end.
        assertEquals(4000000L, clip(0).getEndTime());

        tool(R.string.trim);
        bar = edit.findViewById(R.id.timeline_bar);
        // Dragging the left handle to a quarter of the bar trims the clip's start.
        drag(bar, handle / 2f, bar.getWidth() / 4f, bar.getHeight() / 2f);
        settle();
        long start = clip(0).getStartTime();
        assertTrue("start " + start, start > 500000 && start < 2000000);
        tap(R.id.clip_edit_done);
        assertEquals(start, clip(0).getStartTime());
        // The photo follows the video directly, so its position is the trimmed length: a start of
        // 1000000 puts it at 3000000.
        assertEquals(4000000L - start, clip(1).getPosition());

        back();
        // Back in the editor, the player totals the trimmed video plus the 5 s photo: 4000000 −
        // start + 5000000.
        assertEquals(9000000L - start, main.getMediaPlayer().getTotalDuration());
        // The application's data list sees the same trimmed length for the first item.
        assertEquals(4000000L - start, ((WSApplication) main.getApplication()).getDataList().get(0).getDuration());
    }

    @Test
    public void snapshotAddsAPhotoClipOfThePlayersFrameAfterTheVideo() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        // Without the project's folder the frame can't be saved: the dialog closes and says so.
        File folder = new File(main.getProjectPath());
        File away = new File(folder.getPath() + "_away");
        // The rename both makes the save fail and keeps the folder, so it can be put back for the
        // second attempt.
        assertTrue(folder.renameTo(away));
        tool(R.string.snapshot);
        waitFor("the failed snapshot's message", () -> toastShown(edit, edit.getString(R.string.snapshot_failed)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed snapshot adds no clip.
        assertEquals(2, NLEClipManager.getInstance().getClips(0).size());
        // With the folder back, the next snapshot can be saved.
        assertTrue(away.renameTo(folder));

        tool(R.string.snapshot);
        waitFor("the snapshot's clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A third clip and a closed dialog together mean the snapshot has finished.
                return NLEClipManager.getInstance().getClips(0).size() == 3 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The new photo clip sits at index 1, between the video and the original photo, which
        // moves to index 2.
        File shot = new File(clip(1).getPath());
        assertTrue(shot.getName().startsWith("snapshot_"));
        // A non-empty file shows that the player's frame was actually written.
        assertTrue(shot.length() > 0);
        assertEquals(video.getPath(), clip(0).getPath());
        assertEquals(photo.getPath(), clip(2).getPath());
    }

    @Test
    public void photoDurationIsSetByDraggingItsEnd() throws Exception {
        openEditor(4000);
        openClipEditor(1);
        tool(R.string.clip_duration);
        View bar = edit.findViewById(R.id.timeline_bar);
        int handle = edit.findViewById(R.id.time_line_left).getWidth();
        // The bar spans 10 s: the photo's 5 s end handle sits just past the middle.
        float endHandle = (bar.getWidth() - 2 * handle) / 2f + 1.5f * handle;
        // Moving left by a fifth of a 10 s bar takes about 2 s off the photo's 5 s.
        drag(bar, endHandle, endHandle - bar.getWidth() * 0.2f, bar.getHeight() / 2f);
        settle();
        long end = clip(1).getEndTime();
        tap(R.id.clip_edit_done);
        assertTrue("end " + end, end > 1000000 && end < 5000000);
        // For a photo, the end time set here becomes its duration.
        assertEquals(end, clip(1).getDuration());
    }

    @Test
    public void splitCutsAVideoAtTwoPointsIntoConsecutiveClipsAndCancelKeepsIt() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        tool(R.string.split);
        // A split followed by cancel must leave the two original clips.
        tap(R.id.clip_edit_split);
        tap(R.id.clip_edit_cancel);
        assertEquals(2, NLEClipManager.getInstance().getClips(0).size());

        tool(R.string.split);
        // The marker starts in the middle: split there, then drag it to 3/4 and split again.
        tap(R.id.clip_edit_split);
        View bar = edit.findViewById(R.id.split_time_bar);
        View indicator = edit.findViewById(R.id.indicator_layout);
        // The drag runs along the bar's bottom row. It starts at half the indicator's width and
        // ends at three quarters of the bar, which is 3 s of the 4 s clip.
        float y = bar.getHeight() - 1;
        drag(bar, indicator.getWidth() / 2f, bar.getWidth() * 0.75f, y);
        tap(R.id.clip_edit_split);
        tap(R.id.clip_edit_done);
        List<NLEClip> clips = NLEClipManager.getInstance().getClips(0);
        // Cuts at 2 s and 3 s split the video into three pieces; with the photo that makes 4
        // clips.
        assertEquals(4, clips.size());
        assertEquals(0L, clip(0).getPosition());
        assertEquals(2000000L, clip(0).getDuration());
        // Each piece imports from where the previous one ended and is placed right after it on the
        // timeline.
        assertEquals(2000000L, clip(1).getImportStartTime());
        assertEquals(clip(0).getDuration(), clip(1).getPosition());
        assertEquals(4000000L, clip(2).getImportEndTime());
        // The photo keeps its place after the video's full 4 s.
        assertEquals(4000000L, clip(3).getPosition());
        // The clip editor's gallery and the saved project both show the new count.
        assertEquals(4, edit.getGalleryPresenter().getClipCount());
        assertEquals(4, NLEProjectManager.getInstance().getNLEProject(main.getProjectPath()).getClipCount());
    }

    @Test
    public void aClipTrimmedAtItsStartIsSplitAtTwoPointsWellApart() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        tool(R.string.trim);
        View trim = edit.findViewById(R.id.timeline_bar);
        // The left handle is dragged to a quarter of the bar, as in the trim test.
        drag(trim, edit.findViewById(R.id.time_line_left).getWidth() / 2f, trim.getWidth() / 4f, trim.getHeight() / 2f);
        settle();
        tap(R.id.clip_edit_done);
        long start = clip(0).getStartTime();
        // length is what remains of the clip after its start was trimmed.
        long length = clip(0).getEndTime() - start;
        tool(R.string.split);
        // Split in the middle, then as far past the middle as the trim took off the start.
        tap(R.id.clip_edit_split);
        View bar = edit.findViewById(R.id.split_time_bar);
        View indicator = edit.findViewById(R.id.indicator_layout);
        // track is how far the marker can travel. Its target fraction is (length/2 +
        // start)/length: start 1000000 and length 3000000 give 2500000/3000000, about 5/6 of the
        // track.
        float track = bar.getWidth() - indicator.getWidth();
        drag(bar, indicator.getWidth() / 2f, indicator.getWidth() / 2f + track * (length / 2 + start) / length,
                bar.getHeight() - 1);
        tap(R.id.clip_edit_split);
        // The second cut has to fall more than 0.1 s before the trimmed clip's end.
        assertTrue("start " + start, start > 500000 && length / 2 + start < length - 100000);
        // No position_invalid toast means the second cut was accepted.
        assertFalse("second split refused", toastShown(edit, edit.getString(R.string.position_invalid)));
        tap(R.id.clip_edit_done);
        // Two cuts make three pieces of the video, plus the photo.
        assertEquals(4, NLEClipManager.getInstance().getClips(0).size());
    }

    @Test
    public void aClipShorterThanTheMinimumIsNotSplit() throws Exception {
        // A 150 ms video is too short to split: choosing the tool only shows split_invalid and the
        // clip count stays at 2.
        openEditor(150);
        openClipEditor(0);
        tool(R.string.split);
        assertTrue(toastShown(edit, edit.getString(R.string.split_invalid)));
        assertEquals(2, NLEClipManager.getInstance().getClips(0).size());
    }

    @Test
    public void volumeAndFadesAreKeptOnDoneAndRestoredOnCancel() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        tool(R.string.volume);
        SeekBar volume = edit.findViewById(R.id.volume_seekbar);
        // The bar runs from 0 to 200, and the value set here is stored on the clip as it is.
        assertEquals(200, volume.getMax());
        volume.setProgress(150);
        tap(R.id.volume_switch_in);
        // Both switches are tapped once, turning fade in and fade out on.
        tap(R.id.volume_switch_out);
        tap(R.id.clip_edit_done);
        assertEquals(150, clip(0).getVolume());
        assertTrue(clip(0).isFadeIn());
        assertTrue(clip(0).isFadeOut());

        tool(R.string.volume);
        volume = edit.findViewById(R.id.volume_seekbar);
        // Reopening the tool shows the saved volume.
        assertEquals(150, volume.getProgress());
        volume.setProgress(0);
        // A progress of 0 shows the mute label.
        assertEquals(edit.getString(R.string.mute), ((TextView) edit.findViewById(R.id.volume_state)).getText().toString());
        tap(R.id.volume_switch_in);
        tap(R.id.clip_edit_cancel);
        // Cancel drops both the mute and the fade-in toggle, leaving 150 and fade in on.
        assertEquals(150, clip(0).getVolume());
        assertTrue(clip(0).isFadeIn());
    }

    @Test
    public void aTapOnTheNextCardOfTheStripBringsThatClipUpForEditing() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        final RecyclerView strip = edit.findViewById(R.id.clip_recycler);
        waitFor("the next card", () -> strip.findViewHolderForAdapterPosition(1) != null);
        // The card at position 1 is the photo, so the tools that follow act on clip 1 and not on
        // clip 0.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_clip).performClick();
        settle();
        tool(R.string.rotate);
        // Rotate turns the current clip by −90 degrees.
        assertEquals(-90, clip(1).getAngle());
        assertEquals(0, clip(0).getAngle());
    }

    @Test
    public void rotateDuplicateAndDeleteButNeverTheLastClip() throws Exception {
        openEditor(4000);
        openClipEditor(1);
        tool(R.string.rotate);
        assertEquals(-90, clip(1).getAngle());
        // The duplicate lands after the photo and copies both its file and its rotation.
        tool(R.string.duplicate);
        assertEquals(3, NLEClipManager.getInstance().getClips(0).size());
        assertEquals(photo.getPath(), clip(2).getPath());
        assertEquals(-90, clip(2).getAngle());
        // The gallery shows the duplicate as well.
        assertEquals(3, edit.getGalleryPresenter().getClipCount());

        tool(R.string.delete);
        settle();
        assertEquals(2, NLEClipManager.getInstance().getClips(0).size());
        tool(R.string.delete);
        settle();
        assertEquals(1, NLEClipManager.getInstance().getClips(0).size());
        tool(R.string.delete);
        // The last clip is kept: delete then only shows a toast.
        assertTrue(toastShown(edit, edit.getString(R.string.main_delete_least_clip)));
        assertEquals(1, NLEClipManager.getInstance().getClips(0).size());
    }

    @Test
    public void cropZoomAndPanAndKenBurnsFramingsAreKeptOnDoneAndRestoredOnCancel() throws Exception {
        openEditor(4000);
        openClipEditor(1);
        tool(R.string.crop);
        View page = cropPage(0);
        // Spreading the fingers from 200 to 300 px zooms in, so the scale passes 1.2.
        pinch(page, 200, 300);
        settle();
        float scale = clip(1).getScale();
        assertTrue("scale " + scale, scale > 1.2f);
        // A 30 px drag to the left pans the framing and moves x above 0.5.
        drag(page, page.getWidth() / 2f, page.getWidth() / 2f - 30, page.getHeight() / 2f);
        settle();
        float x = clip(1).getX();
        assertTrue("x " + x, x > 0.5f);
        tap(R.id.clip_edit_done);
        // Done keeps the zoom and the pan.
        assertEquals(scale, clip(1).getScale(), 0.0001f);
        assertEquals(x, clip(1).getX(), 0.0001f);

        // Ken Burns: a tap brings the end framing to the middle, then it zooms in; done keeps both framings.
        tool(R.string.crop);
        // The switch turns on Ken Burns for the clip.
        tap(R.id.crop_switch);
        assertTrue(clip(1).isKenBurns());
        View end = cropPage(1);
        // A drag that doesn't move acts as a tap on the end page.
        drag(end, end.getWidth() / 2f, end.getWidth() / 2f, end.getHeight() / 2f);
        // The tap's scroll is asked for from a thread of its own; the end framing takes pinches once it is selected.
        final Object crop = ((ClipEditPanel) ReflectionHelpers.getField(edit, "clipEditPanel")).getEditor();
        // The panel and its editor's selectedIndex are private fields, read through
        // ReflectionHelpers. A value of 1 means the end framing is selected.
        waitFor("the end framing", () -> ReflectionHelpers.<Integer>getField(crop, "selectedIndex") == 1);
        settle();
        // The page is fetched again after the scroll, because its holder may have been rebound.
        end = cropPage(1);
        pinch(end, 200, 300);
        settle();
        float endScale = clip(1).getEndScale();
        assertTrue("end scale " + endScale, endScale > 1.2f);
        tap(R.id.clip_edit_done);
        assertTrue(clip(1).isKenBurns());
        // The end pinch leaves the start framing at scale 1.
        assertEquals(1.0f, clip(1).getStartScale(), 0.0001f);
        assertEquals(endScale, clip(1).getEndScale(), 0.0001f);

        // Cancel puts back the start framing changed in the panel.
        tool(R.string.crop);
        pinch(cropPage(0), 200, 300);
        settle();
        // The pinch on page 0 now changes the start framing.
        assertTrue(clip(1).getStartScale() > 1.2f);
        tap(R.id.clip_edit_cancel);
        assertTrue(clip(1).isKenBurns());
        assertEquals(1.0f, clip(1).getStartScale(), 0.0001f);
        // Cancel restores the start framing to scale 1 with its x centre at 0.5, and leaves the
        // end framing and the earlier crop as they were.
        assertEquals(0.5f, clip(1).getStartNormalX(), 0.0001f);
        assertEquals(endScale, clip(1).getEndScale(), 0.0001f);
        assertEquals(scale, clip(1).getScale(), 0.0001f);
    }

    @Test
    public void cameraCaptureAddsTheNewVideoAfterTheClip() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        File captured = video(photo("captured.mp4"), 3000, 640, 360);
        // With CAMERA granted, the add button offers a popup; its item_1 is the capture choice, as
        // the started intent's action confirms.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.clip_right_add);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.item_1).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());

        // The camera app records the file and hands back its MediaStore row.
        Robolectric.setupContentProvider(CameraRows.class, CameraRows.AUTHORITY);
        // The values follow the cursor's column order: path, duration in ms, then the file's time
        // as date taken.
        CameraRows.row = new Object[]{captured.getPath(), 3000L, captured.lastModified()};
        // The returned data URI points at CameraRows, so the editor's query of it gets this row.
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + CameraRows.AUTHORITY + "/video/1")));
        settle();
        assertEquals(3, NLEClipManager.getInstance().getClips(0).size());
        assertEquals(captured.getPath(), clip(1).getPath());
        // The captured 3 s video goes right after the 4 s video, at 4000000 with a duration of
        // 3000000, and the photo moves to 7000000.
        assertEquals(4000000L, clip(1).getPosition());
        assertEquals(3000000L, clip(1).getDuration());
        assertEquals(7000000L, clip(2).getPosition());
        assertEquals(3, edit.getGalleryPresenter().getClipCount());
    }

    /** Stands in for the MediaStore row the camera app writes for a recorded video. */
    public static class CameraRows extends JobTestSupport.TestProvider {
        /**
         * Capture results are handed back under this authority, so queries on them reach this
         * provider.
         */
        static final String AUTHORITY = "com.cydalin.vlogit.test.camera";
        /**
         * Static so the test can set it before the result is delivered; the same row is returned
         * for any query.
         */
        static Object[] row;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets a new cursor with these three columns and the single row set by the
            // test, whatever the URI, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.DATE_TAKEN});
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports itself as video/mp4.
            return "video/mp4";
        }
    }

    @Test
    public void afterDeletingTheFirstClipTheToolsActOnTheNextOne() throws Exception {
        openEditor(4000);
        openClipEditor(0);
        tool(R.string.delete);
        settle();
        assertEquals(1, NLEClipManager.getInstance().getClips(0).size());
        // After the delete, the photo is clip 0 and becomes the clip the tools act on.
        assertEquals(photo.getPath(), clip(0).getPath());

        tool(R.string.rotate);
        // The rotate acts on the photo, now the only clip.
        assertEquals(-90, clip(0).getAngle());
        tool(R.string.delete);
        // With one clip left, delete again only shows the least-clip toast.
        assertTrue(toastShown(edit, edit.getString(R.string.main_delete_least_clip)));
    }
}
