/*
 * Groups media clips under one cover path and key.
 */
package com.cydalin.vlogit.data;

import java.util.ArrayList;

public class ClipGroup {
    public final ArrayList<MediaClip> clips;
    public final String coverPath;
    public final String key;

    public ClipGroup(String coverPath, String key, ArrayList<MediaClip> clips) {
        this.coverPath = coverPath;
        this.key = key;
        // Null or empty input is replaced by a fresh list; a non-empty list is stored as given,
        // not copied.
        if (clips == null || clips.isEmpty()) {
            this.clips = new ArrayList();
        }else {
            this.clips = clips;
        }
    }
}
