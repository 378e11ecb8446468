package com.cydalin.vlogit.nle;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Clip list of the current project, over the engine's clip natives. The engine puts each clip on
 * the track of its type (1 video and 3 image on 0, 4 overlay on 1, 5 sticker, 10 emoji and 11 GIF
 * on 2, 6 caption on 3, 7 and 8 picture-in-picture on 4, 2 audio on 5) and lays the clips of track
 * 0 end to end. The same clip objects are handed out on every call, so they can be compared with
 * == and found in lists. The player, render and UI threads all use it; the engine guards its own
 * state.
 */
public class NLEClipManager {
    private static volatile NLEClipManager sInstance;

    private NLEClipManager() {
    }

    public static NLEClipManager getInstance() {
        if (sInstance == null) {
            synchronized (NLEClipManager.class) {
                if (sInstance == null) {
                    sInstance = new NLEClipManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts an empty project: every clip of every track is dropped.
     */
    public void InitClipManager() {
        NLEInterface.removeAllClip();
    }

    /**
     * Drops every clip, when the editor closes.
     */
    public void removeAllClip() {
        NLEInterface.removeAllClip();
    }

    /**
     * Creates a clip of the given type and appends it to the track of that type.
     *
     * @param path media file, "" for captions and emoji
     * @return the new clip (an NLECaptionClip for type 6, an NLEEmojiClip for type 10), or null
     */
    public NLEClip addClip(String path, int clipType) {
        return NLEInterface.addClip(path, clipType);
    }

    /**
     * Creates a clip that is in no track yet; insertClip puts it on track 0.
     */
    public NLEClip createClip(String path, int clipType) {
        return NLEInterface.createClip(path, clipType);
    }

    /**
     * Puts child on track 0 next to anchor: NLEType.INSERT_CLIP_BEFORE (0) before it,
     * INSERT_CLIP_AFTER (1) after it.
     */
    public boolean insertClip(NLEClip child, NLEClip anchor, int mode) {
        return NLEInterface.insertClip(child, anchor, mode);
    }

    /**
     * Removes the clip from its track. A null clip is ignored.
     */
    public boolean removeClip(NLEClip clip) {
        if (clip == null) {
            return false;
        }
        return NLEInterface.removeClip(clip);
    }

    /**
     * Swaps two clips of track 0.
     */
    public void swapClip(NLEClip clip1, NLEClip clip2) {
        NLEInterface.swapClip(clip1, clip2);
    }

    /**
     * @return the clip at index on the track, or null
     */
    public NLEClip getClip(int track, int index) {
        return NLEInterface.getClip(track, index);
    }

    /**
     * @return the clip of the track with this tag, or null
     */
    public NLEClip getClip(int track, String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        return NLEInterface.getClip(track, tag);
    }

    /**
     * @return a new list holding the clips of the track in order; callers may change the list
     */
    public ArrayList<NLEClip> getClips(int track) {
        ArrayList<NLEClip> clips = NLEInterface.getClips(track);
        return clips != null ? new ArrayList<>(clips) : new ArrayList<NLEClip>();
    }
}
