/*
 * Runs the editor's reverse panel through its views on a project of a 4 s video and a photo.
 * openEditor builds the main activity from an editor intent and waits until the strip shows both
 * clips; openReverse taps menu item 5 and checks that the reverse editor is current. Tests then
 * tap the reverse button, cancel, shrink free space, select the photo or store a reversed copy
 * beforehand. They check the panel's views, the latest toast, clip 0's path and timing and the
 * project folder's files. tearDown cancels floating toasts and closes the activity so nothing
 * carries into the next test.
 */
package com.cydalin.vlogit.reverse;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalin.vlogit.JobTestSupport;
import com.cydalin.business.reverse.mapping.ReverseMapping;
import com.cydalin.business.reverse.mapping.ReverseMappingRepository;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.ProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.cydalin.vlogit.JobTestSupport.clip;
import static com.cydalin.vlogit.JobTestSupport.close;
import static com.cydalin.vlogit.JobTestSupport.editorIntent;
import static com.cydalin.vlogit.JobTestSupport.idle;
import static com.cydalin.vlogit.JobTestSupport.item;
import static com.cydalin.vlogit.JobTestSupport.photo;
import static com.cydalin.vlogit.JobTestSupport.video;
import static com.cydalin.vlogit.JobTestSupport.waitFor;
import static com.cydalin.vlogit.JobTestSupport.waitForStrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The editor's reverse panel (menu item 5) on a new project of a 4 s video and a photo; the reversal runs to its
 * end on the device stand-in (stubs/shadows).
 */
@RunWith(RobolectricTestRunner.class)
public class ReverseJobsTest {

    /**
     * The editor under test, set by openEditor.
     */
    private MainActivity main;
    /**
     * Kept so tearDown can close the activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The source video; results are compared with its path to tell original from reversed.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        JobTestSupport.reset();
        // Clears the recorded toasts, so the latest toast is always one from this test.
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        FloatingToast.cancelAll();
        // The app's activity tracker and render manager are process singletons: an activity left
        // alive would keep the next test's player from starting.
        close(controller);
    }

    /** The album's "Next" opens the editor on a new project of a 4 s video and a photo. */
    private void openEditor() throws Exception {
        // A 4000 ms, 640×360 video at clip.mp4.
        video = video(photo("clip.mp4"), 4000, 640, 360);
        List<MediaClip> list = new ArrayList<>();
        // The video takes 4000000 (its 4 s) and the photo 5000000.
        list.add(item(video, 0, 4000000));
        list.add(item(photo("photo.png"), 1, 5000000));
        controller = Robolectric.buildActivity(MainActivity.class,
                editorIntent(list, StorageUtils.createProjectDir())).setup();
        main = controller.get();
        // The strip must show both clips before any panel is opened.
        waitForStrip(main, 2);
    }

    /** Taps the editor's menu item 5, which opens the reverse panel on the selected clip. */
    private void openReverse() throws Exception {
        RecyclerView menu = main.findViewById(R.id.main_effect_recycler);
        // Position 5 must be bound first; findViewHolderForAdapterPosition gives null for a
        // position with no bound holder.
        menu.scrollToPosition(5);
        idle(200);
        menu.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.card_main_edit).performClick();
        idle(500);
        assertTrue(main.getStageController().getCurrentEditor() instanceof ReverseFragment);
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The idle panel: header shown, progress hint hidden but still taking space, and the button
     * showing the tip text.
     */
    private void assertReady() {
        assertEquals(View.VISIBLE, visibility(R.id.header));
        assertEquals(View.INVISIBLE, visibility(R.id.tv_reverse_progress_hint));
        assertEquals(main.getString(R.string.reverse_tip), text(R.id.tv_reverse));
    }

    private List<String> projectFiles() {
        List<String> names = new ArrayList<>();
        // Names as the file system lists them; tests compare two listings of the same folder.
        for (String name : new File(main.getProjectPath()).list()) {
            names.add(name);
        }
        return names;
    }

    @Test
    public void reversingShowsProgressThenTheClipPlaysTheReversedFileTappingTogglesAndDoneKeepsIt() throws Exception {
        openEditor();
        openReverse();
        assertEquals(View.VISIBLE, visibility(R.id.iv_reverse));
        assertEquals(View.GONE, visibility(R.id.tv_reverse_picture_err));

        // Starting the reversal hides the header, shows the reversing hint and turns the button
        // into cancel.
        main.findViewById(R.id.iv_reverse).performClick();
        assertEquals(View.GONE, visibility(R.id.header));
        assertEquals(View.VISIBLE, visibility(R.id.tv_reverse_progress_hint));
        assertEquals(main.getString(R.string.reversing_now), text(R.id.tv_reverse_progress_hint));
        assertEquals(main.getString(android.R.string.cancel), text(R.id.tv_reverse));
        // The progress bar lies over the player.
        ViewGroup frame = (ViewGroup) main.getMediaView().getMediaView().getParent();
        // The last child draws on top, so the progress view covers the player.
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof ProgressView);

        // The header returns when the reversal ends.
        waitFor("the end of the reversal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibility(R.id.header) == View.VISIBLE;
            }
        });
        assertReady();
        // No toast means the reversal reported no error.
        assertNull(ShadowToast.getTextOfLatestToast());
        String reversed = clip(0).getPath();
        // The reversed file is written inside the project folder.
        assertTrue(reversed.startsWith(main.getProjectPath()));
        assertTrue(new File(reversed).length() > 0);
        // The reversed file is as long as the source.
        assertEquals(4000000L, clip(0).getDuration());
        // The photo starts where the reversed clip ends, at 4000000.
        assertEquals(4000000L, clip(1).getPosition());

        // Tapping again toggles back to the original and then to the reversed file.
        main.findViewById(R.id.iv_reverse).performClick();
        idle(200);
        assertEquals(video.getPath(), clip(0).getPath());
        main.findViewById(R.id.iv_reverse).performClick();
        idle(200);
        assertEquals(reversed, clip(0).getPath());

        // Done keeps the reversed file on the clip and in the application's data list.
        main.findViewById(R.id.done).performClick();
        idle(500);
        assertEquals(reversed, clip(0).getPath());
        assertEquals(reversed, ((WSApplication) main.getApplication()).getDataList().get(0).getPath());
    }

    @Test
    public void tooLittleFreeSpaceEndsTheReversalWithTheNoSpaceMessageLeavingTheOriginal() throws Exception {
        openEditor();
        openReverse();
        List<String> before = projectFiles();
        // 1000 blocks of 4 KiB: less than the 30 MiB that reversing needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Tapped after the free space is shrunk, so the reversal stops with the no-space message.
        main.findViewById(R.id.iv_reverse).performClick();
        waitFor("the no-space message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.storage_no_space).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertReady();
        assertEquals(video.getPath(), clip(0).getPath());
        // No file was left behind in the project folder.
        assertEquals(before, projectFiles());
    }

    @Test
    public void cancellingBeforeTheReversalEndsLeavesTheOriginal() throws Exception {
        openEditor();
        openReverse();
        main.findViewById(R.id.iv_reverse).performClick();
        // The reversal is cancelled 100 ms after it starts.
        idle(100);
        main.findViewById(R.id.tv_reverse).performClick();
        assertReady();
        // A late result would arrive within 1.5 s; none may replace the clip or show a toast.
        idle(1500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(video.getPath(), clip(0).getPath());
        // Track 0 still holds exactly the two clips.
        assertEquals(2, NLEClipManager.getInstance().getClips(0).size());
    }

    @Test
    public void aPhotoClipShowsTheErrorHintInsteadOfTheControls() throws Exception {
        openEditor();
        RecyclerView strip = main.findViewById(R.id.main_clip_recycler);
        // Selects the photo on the strip before the panel opens.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor("the photo's selection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSelectedIndex() == 1;
            }
        });
        openReverse();
        // On a photo the panel shows only the error hint.
        assertEquals(View.VISIBLE, visibility(R.id.tv_reverse_picture_err));
        assertEquals(View.GONE, visibility(R.id.iv_reverse));
        assertEquals(View.GONE, visibility(R.id.tv_reverse));
    }

    @Test
    public void aStoredReversedCopyReplacesTheClipWithTheSameTrimWithoutDecoding() throws Exception {
        openEditor();
        // A copy of the source placed in the project folder serves as the stored reversed file.
        File reversed = new File(main.getProjectPath(), "clip-reversed.mp4");
        Files.copy(video.toPath(), reversed.toPath());
        video(reversed, 4000, 640, 360);
        // Maps the source to that copy for this project, so the reversal can take the copy without
        // decoding.
        ReverseMapping mapping = new ReverseMapping(null, main.getProjectPath(), video.getPath(), reversed.getPath());
        new ReverseMappingRepository().save(mapping);
        // The clip plays 0.5 s to 3 s of the video.
        clip(0).trim(500000, 3000000);

        openReverse();
        // The swap happens at once from the stored mapping, so 200 ms of idling is enough.
        main.findViewById(R.id.iv_reverse).performClick();
        idle(200);
        assertEquals(reversed.getPath(), clip(0).getPath());
        // Mirrored in the reversed file: 1 s to 3.5 s, the same 2.5 s.
        assertEquals(1000000L, clip(0).getStartTime());
        assertEquals(3500000L, clip(0).getEndTime());
        // The photo now starts at 2500000, the trimmed clip's length.
        assertEquals(2500000L, clip(1).getPosition());
        assertReady();
        assertNull(ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.done).performClick();
        idle(500);
        assertEquals(reversed.getPath(), clip(0).getPath());
        assertEquals(reversed.getPath(), ((WSApplication) main.getApplication()).getDataList().get(0).getPath());
    }
}
