/*
 * Checks three MediaClip rules: an import range resets the play range to start at 0 with the
 * imported length, each source type maps to its own track number, and a clone is a separate object
 * that starts hidden but keeps the duration.
 */
package com.cydalin.vlogit.data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class MediaClipTest {
    @Test
    public void importRangeResetsThePlayRangeFromZero() {
        MediaClip clip = new MediaClip();
        clip.setRange(100, 200);
        // The import from 2000 to 5000 gives a duration of 5000 - 2000 = 3000 and replaces the
        // 100..200 range set just before, so the start goes back to 0.
        clip.setImportRange(2000, 5000);
        assertEquals(0, clip.getStart());
        assertEquals(3000, clip.getDuration());
        assertEquals(2000, clip.getImportStart());
    }

    @Test
    public void sourceTypeChoosesTheTrack() {
        MediaClip clip = new MediaClip();
        // The mapping is not in order: source 0 gives track 1, source 1 gives track 3, and source
        // 2 gives track 2.
        clip.setSourceType(0);
        assertEquals(1, clip.getTrackType());
        clip.setSourceType(1);
        assertEquals(3, clip.getTrackType());
        clip.setSourceType(2);
        assertEquals(2, clip.getTrackType());
    }

    @Test
    public void aCloneIsHiddenAndLeavesTheOriginal() {
        MediaClip clip = new MediaClip();
        clip.setVisible(true);
        clip.setRange(0, 10);
        MediaClip copy = clip.clone();
        assertNotSame(clip, copy);
        assertFalse(copy.isVisible());
        assertTrue(clip.isVisible());
        assertEquals(10, copy.getDuration());
    }
}
