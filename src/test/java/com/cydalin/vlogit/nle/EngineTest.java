/*
 * Tests the NLE clip manager singleton: clips go onto the track of their type and are found by
 * index or tag, track 0 is relaid after edits, and projects save and load, including clips whose
 * file is gone. A MusicPlayer test plays a silent WAV to its end and checks its progress reports.
 * setUp lowers jaudiotagger logging and calls InitClipManager, so each test starts with empty
 * tracks. Helpers write a 64×48 PNG and a silent WAV into a temporary folder, and assertTimeline
 * checks that track 0's clips run end to end with the caller's duration equal to their sum.
 */
package com.cydalin.vlogit.nle;

import android.app.Application;
import android.graphics.Bitmap;

import com.cydalin.fmglib.render.RenderService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs under the plain Application, so the manifest's application class is not created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineTest {
    /** Kept so the level stays set: the engine stand-in reads audio lengths with jaudiotagger. */
    private static final Logger TAG_READER_LOG = Logger.getLogger("org.jaudiotagger");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A process singleton shared by every test; setUp empties it.
     */
    private final NLEClipManager manager = NLEClipManager.getInstance();

    @Before
    public void setUp() {
        TAG_READER_LOG.setLevel(Level.WARNING);
        // Empties the tracks the previous test filled.
        manager.InitClipManager();
    }

    private String image(String name) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64×48 bitmap saved as PNG; PNG ignores the quality value.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Silence as 16-bit mono 44.1 kHz WAV. */
    private String wav(String name, int millis) throws IOException {
        // Bytes of samples: 44100 per second, 2 bytes each, scaled by millis; 400 ms gives 88200 ×
        // 400 / 1000 = 35280 bytes.
        int size = 44100 * 2 * millis / 1000;
        // A 44-byte header followed by samples the buffer leaves at zero, which is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data size, then a 16-byte fmt chunk: PCM (1), one channel,
        // 44100 Hz, 88200 bytes per second, 2-byte blocks, 16 bits, then the data chunk with its
        // size.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(44100 * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    /** Track 0 holds exactly these clips, laid end to end, and the timeline ends with the last. */
    private void assertTimeline(NLEClip... clips) {
        // Compares the whole track in order, so a clip missing, extra or moved fails.
        assertEquals(Arrays.asList(clips), manager.getClips(NLEType.TRACK_TYPE_VIDEO));
        long position = 0;
        for (NLEClip clip : clips) {
            // Each clip starts where the one before it ended, the first at 0.
            assertEquals(position, clip.getPosition());
            position += clip.getDuration();
        }
        // The caller's duration is the sum of the durations on track 0.
        assertEquals(position, NLECallerImpl.getInstance().getDuration());
    }

    @Test
    public void savedProjectLoadsIntoEmptyManagerWithItsTimeline() throws Exception {
        // Only this test gives RenderService the application and the caller, before building the
        // project it saves.
        RenderService.init(RuntimeEnvironment.getApplication(), NLECallerImpl.getInstance());
        String first = image("first.png");
        String second = image("second.png");
        manager.addClip(first, NLEType.CLIP_TYPE_IMAGE);
        // The second image is trimmed to 0 through 2000000, so it lasts 2000000.
        manager.addClip(second, NLEType.CLIP_TYPE_IMAGE).trim(0, 2000000);
        // A caption clip takes an empty path.
        NLECaptionClip caption = (NLECaptionClip) manager.addClip("", NLEType.CLIP_TYPE_CAPTION);
        caption.setText("Day one");
        long firstDuration = manager.getClip(0, 0).getDuration();
        String dir = tmp.newFolder("project").getPath();
        assertTrue(new NLEProject().save(dir));
        // Saving writes a file named by the video track's total duration, then -2, then
        // PROJECT_OTHER_INFO; a first clip lasting 3000000 would give a name starting 5000000-2.
        assertTrue(new File(dir, (firstDuration + 2000000) + "-2" + NLEProject.PROJECT_OTHER_INFO).isFile());

        // Empties the manager, so whatever follows the load must come from the saved folder.
        manager.InitClipManager();
        assertTrue(manager.getClips(NLEType.TRACK_TYPE_VIDEO).isEmpty());
        NLEProject project = new NLEProject();
        assertTrue(project.load(dir));

        assertTrue(project.getMissFiles().isEmpty());
        ArrayList<NLEClip> clips = manager.getClips(NLEType.TRACK_TYPE_VIDEO);
        assertEquals(2, clips.size());
        assertEquals(first, clips.get(0).getPath());
        assertEquals(second, clips.get(1).getPath());
        assertEquals(firstDuration, clips.get(0).getDuration());
        assertEquals(2000000, clips.get(1).getDuration());
        assertTimeline(clips.get(0), clips.get(1));
        // The caption comes back on the caption track with its text.
        NLEClip loadedCaption = manager.getClip(NLEType.TRACK_TYPE_CAPTION, 0);
        assertTrue(loadedCaption instanceof NLECaptionClip);
        assertEquals("Day one", ((NLECaptionClip) loadedCaption).getText());
    }

    @Test
    public void musicPlayerPlaysAudioClipToItsEnd() throws Exception {
        // createClip makes a clip without putting it on a track.
        NLEClip clip = manager.createClip(wav("song.wav", 400), NLEType.CLIP_TYPE_AUDIO);
        // Reports may arrive on another thread while the test reads the list.
        final List<Long> progress = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        MusicPlayer player = new MusicPlayer();
        player.setDataSource(clip);
        player.prepare(new MusicPlayer.IMusicListener() {
            @Override
            public void onFinish(MusicPlayer player) {
                finished.countDown();
            }

            @Override
            public void onProgress(MusicPlayer player, long current, long total) {
                assertEquals(400000, total);
                progress.add(current);
            }
        });
        // 400 ms of audio reads as 400000.
        assertEquals(400000, player.getDuration());

        player.play();
        // Waits up to 20 s for onFinish.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertFalse(player.isPlaying());
        // One report per 50 ms chunk, from the start to the last chunk of the clip.
        assertEquals(Arrays.asList(0L, 50000L, 100000L, 150000L, 200000L, 250000L, 300000L, 350000L), progress);
        player.release();
    }

    @Test
    public void clipsGoOnTheTrackOfTheirTypeAndAreFoundByTag() throws Exception {
        String png = image("a.png");
        NLEClip image = manager.addClip(png, NLEType.CLIP_TYPE_IMAGE);
        NLEClip audio = manager.addClip(wav("a.wav", 100), NLEType.CLIP_TYPE_AUDIO);
        NLEClip pip = manager.addClip(png, NLEType.CLIP_TYPE_PIP_IMAGE);
        NLEClip caption = manager.addClip("", NLEType.CLIP_TYPE_CAPTION);
        NLEClip emoji = manager.addClip("", NLEType.CLIP_TYPE_ELEMENT_EMOJI);
        // A path to a missing file gives null and adds nothing, so the video track stays at one
        // clip.
        assertNull(manager.addClip(new File(tmp.getRoot(), "gone.png").getPath(), NLEType.CLIP_TYPE_IMAGE));
        assertSame(image, manager.getClip(NLEType.TRACK_TYPE_VIDEO, 0));
        assertSame(audio, manager.getClip(NLEType.TRACK_TYPE_AUDIO, 0));
        assertSame(pip, manager.getClip(NLEType.TRACK_TYPE_PIP, 0));
        assertSame(caption, manager.getClip(NLEType.TRACK_TYPE_CAPTION, 0));
        assertSame(emoji, manager.getClip(NLEType.TRACK_TYPE_ELEMENT, 0));
        assertTrue(caption instanceof NLECaptionClip);
        assertTrue(emoji instanceof NLEEmojiClip);
        // The PIP clip made from the same PNG went to the PIP track, not the video track.
        assertEquals(1, manager.getClips(NLEType.TRACK_TYPE_VIDEO).size());

        caption.setTag("title-1");
        assertSame(caption, manager.getClip(NLEType.TRACK_TYPE_CAPTION, "title-1"));
        assertNull(manager.getClip(NLEType.TRACK_TYPE_ELEMENT, "title-1"));
        // The image's own default tag finds it.
        assertSame(image, manager.getClip(NLEType.TRACK_TYPE_VIDEO, image.getTag()));
        assertNull(manager.getClip(NLEType.TRACK_TYPE_VIDEO, ""));

        ArrayList<NLEClip> clips = manager.getClips(NLEType.TRACK_TYPE_CAPTION);
        // Each call returns a new list, so clearing this one leaves the track's clips untouched.
        assertNotSame(clips, manager.getClips(NLEType.TRACK_TYPE_CAPTION));
        clips.clear();
        assertEquals(Collections.singletonList(caption), manager.getClips(NLEType.TRACK_TYPE_CAPTION));

        assertTrue(manager.removeClip(caption));
        assertNull(manager.getClip(NLEType.TRACK_TYPE_CAPTION, "title-1"));
        // null cannot be removed and gives false.
        assertFalse(manager.removeClip(null));
    }

    @Test
    public void track0IsReLaidAfterInsertRemoveSwapTrimAndSpeed() throws Exception {
        NLEClip a = manager.addClip(image("a.png"), NLEType.CLIP_TYPE_IMAGE);
        NLEClip b = manager.addClip(image("b.png"), NLEType.CLIP_TYPE_IMAGE);
        NLEClip c = manager.addClip(image("c.png"), NLEType.CLIP_TYPE_IMAGE);
        NLEClip d = manager.createClip(image("d.png"), NLEType.CLIP_TYPE_IMAGE);
        NLEClip e = manager.createClip(image("e.png"), NLEType.CLIP_TYPE_IMAGE);
        // Only the three added clips are on track 0; d and e are not yet placed.
        assertTimeline(a, b, c);

        // Insertion goes before or after the given neighbour, and the clips after it move along.
        assertTrue(manager.insertClip(d, b, NLEType.INSERT_CLIP_BEFORE));
        assertTrue(manager.insertClip(e, c, NLEType.INSERT_CLIP_AFTER));
        assertTimeline(a, d, b, c, e);
        assertTrue(manager.removeClip(a));
        assertTimeline(d, b, c, e);
        // d and c swap places while b and e keep theirs.
        manager.swapClip(d, c);
        assertTimeline(c, b, d, e);

        long full = c.getDuration();
        // Trimming 1000000 to 3000000 makes b last 2000000 and moves the clips after it.
        b.trim(1000000, 3000000);
        assertEquals(2000000, b.getDuration());
        assertTimeline(c, b, d, e);
        // Speed 2 halves c's duration, and the clips after it move up.
        c.setSpeed(2.0f);
        assertEquals(full / 2, c.getDuration());
        assertTimeline(c, b, d, e);
    }

    @Test
    public void loadLeavesOutAndListsClipsWhoseFileIsGone() throws Exception {
        String lost = image("lost.png");
        String kept = image("kept.png");
        manager.addClip(lost, NLEType.CLIP_TYPE_IMAGE);
        manager.addClip(kept, NLEType.CLIP_TYPE_IMAGE);
        NLEProject project = new NLEProject();
        // load() without a folder then reads the folder this same instance saved to.
        assertTrue(project.save(tmp.newFolder("project").getPath()));
        assertTrue(new File(lost).delete());

        manager.InitClipManager();
        // Load reports false when a file is missing, yet still loads the clips whose files remain.
        assertFalse(project.load());
        assertEquals(Collections.singletonList(lost), project.getMissFiles());
        NLEClip only = manager.getClip(NLEType.TRACK_TYPE_VIDEO, 0);
        assertEquals(kept, only.getPath());
        assertTimeline(only);

        // A second load lists the file once, not twice.
        assertFalse(project.load());
        assertEquals(Collections.singletonList(lost), project.getMissFiles());
        // A new instance that never saved has no folder and fails to load.
        assertFalse(new NLEProject().load());
    }
}
