/*
 * Pairs an editor clip with its absolute source path, a flag for whether its reversed copy is
 * swapped in, and the version of its latest reverse task.
 */
package com.cydalin.vlogit.reverse;

import com.cydalin.vlogit.data.MediaClip;

import java.io.File;

/** 倒放所需的片段实体。 */
class ClipEntry {
    final MediaClip clip;
    final String path;
    boolean reversed = false;
    int version;

    ClipEntry(MediaClip clip) {
        this.clip = clip;
        path = new File(clip.getPath()).getAbsolutePath();
        reversed = false;
    }
}
