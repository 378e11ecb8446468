/*
 * Tests PlaybackController playing a timeline of two image clips from start to end under
 * Robolectric. RenderService and the clip manager singletons are initialised first, then two PNG
 * clips are added and trimmed. play registers a callback that records each progress value and
 * counts completions. The test thread then drives the main looper in small real-time steps, so
 * callbacks posted there run while the player's own threads move forward, until a completion
 * arrives or a minute passes. Afterwards it checks the totals, that exactly one completion
 * arrived, and that progress never fell and ended at 1.
 */
package com.cydalin.fmglib;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderService;
import com.cydalin.vlogit.nle.NLECallerImpl;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void addImage(String name, long duration) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The trim sets each clip's length, so two clips of 1000000 add up to the 2000000 total
        // asserted at the end.
        NLEClipManager.getInstance().addClip(file.getPath(), NLEType.CLIP_TYPE_IMAGE).trim(0, duration);
    }

    @Test
    public void playsTheTimelineFromStartToEndReportingProgressAndCompletion() throws Exception {
        RenderService.init(RuntimeEnvironment.getApplication(), NLECallerImpl.getInstance());
        NLEClipManager.getInstance().InitClipManager();
        addImage("a.png", 1000000);
        addImage("b.png", 1000000);
        final List<Float> progress = new ArrayList<>();
        // A one-element array lets the anonymous callback increment a count that the test reads,
        // since a captured local must be effectively final.
        final int[] completed = new int[1];

        // As MediaView and its play button do: play registers the callback, the frame loops start
        // from the sought position.
        PlaybackController player = new PlaybackController();
        player.play(new PlaybackCallback() {
            @Override
            public void onPlayerSeeked(PlaybackController player, boolean exact) {
            }

            @Override
            public void onPlayerUpdate(PlaybackController player, boolean toFF) {
            }

            @Override
            public void onPlaybackProgress(PlaybackController player, float percent) {
                progress.add(percent);
            }

            @Override
            public void onPlaybackCompleted(PlaybackController player) {
                completed[0]++;
            }

            @Override
            public void onPlaybackPaused(PlaybackController player) {
            }

            @Override
            public void onPlaybackStarted(PlaybackController player) {
            }
        });
        player.seekTo(0, true);
        player.pausePlayback();
        // Checked before any looper idling, so the controller is already running after this play,
        // seek and pause sequence.
        assertTrue(player.isRunning());

        // Tasks posted to the main looper run only when the test idles it, so progress and
        // completion callbacks are delivered from the loop below.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 60000;
        // The sleep gives the player threads real time to work, and idleFor advances Robolectric's
        // clock and runs whatever the main looper has due; either one alone would stall playback.
        while (completed[0] == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            main.idleFor(10, TimeUnit.MILLISECONDS);
        }
        // A last pause and idle let any late progress report or second completion arrive, so the
        // count of exactly one below means something.
        Thread.sleep(100);
        main.idle();

        // On failure the message shows how many progress reports arrived and where the audio and
        // video clocks stopped.
        assertEquals("completions; progress reports " + progress.size() + ", audio at " + player.getAudioTime()
                + ", video at " + player.getVideoTime(), 1, completed[0]);
        assertFalse(player.isRunning());
        assertEquals(2000000, player.getTotalDuration());
        assertEquals(2000000, player.getAudioTime());
        assertEquals(2000000, player.getVideoTime());
        assertFalse(progress.isEmpty());
        // Each progress value must be no smaller than the one before it.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i));
        }
        // The last report must be exactly 1, since the delta is zero.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        // destroy comes before release, so the controller's resources are freed only after
        // playback is torn down.
        player.destroy();
        player.release();
    }
}
