/*
 * Static helpers over the editor's clip model, working through the NLEClipManager singleton. They
 * read media rotation, test overlap and nearness on the timeline, place and clamp clips in frame
 * coordinates, order, group and compact clips by level, copy clip settings, trim overlay tracks to
 * the timeline end, and add imported media. x and y are fractions of the render frame from 0 to 1
 * giving the clip's centre. Helpers that drop clips from a caller's list also remove them from the
 * manager, so the two stay in step.
 */
package com.cydalin.vlogit.util;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.nle.NLECallerImpl;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

public class ClipUtils {

    private ClipUtils() {
    }

    /**
     * EXIF is read for types 3 and 7, container rotation for 1 and 8, other types get 0; the angle
     * is negated except for 7 and 8. Example: EXIF Orientation 6 gives -90 for a type-3 file and
     * 90 for a type-7 file.
     */
    public static int getMediaRotation(String path, int type) {
        int angle = 0;

        if (type == 3 || type == 7) {
            angle = BitmapUtils.readExifRotation(path);
        } else if (type == 1 || type == 8) {
            angle = com.cydalin.vlogit.media.MediaUtils.getRotation(path);
        }

        if (angle != 0 && type != 8 && type != 7) {
            angle = -angle;
        }

        return angle;
    }

    public static boolean clipsOverlap(NLEClip a, NLEClip b) {
        if (a.getLevel() != b.getLevel()) {
            return false;
        }

        // Half-open intervals on the same level: a clip ending at 10 and another starting at 10 do
        // not overlap.
        return a.getPosition() < b.getPosition() + b.getDuration()
                && b.getPosition() < a.getPosition() + a.getDuration();
    }

    /**
     * 将指定clip的位置用一个随机数姿势。
     *
     * @param clip The target clip
     */
    public static void randomizePosition(NLEClip clip) {
        Random random = new Random();
        random.setSeed(System.nanoTime());

        // x and y start uniform in [0, 1) and are mapped so the whole clip stays inside the frame
        // around its centre.
        float x = random.nextFloat();
        float y = random.nextFloat();

        int videoW = NLEConfig.getRenderWidth();
        int videoH = NLEConfig.getRenderHeight();
        int stickerW = clip.getWidth();
        int stickerH = clip.getHeight();

        if (videoH >= stickerH) {
            // Example: videoH 720, stickerH 120: y 0 gives 60/720 ≈ 0.083 (top edge at 0), y 0.5
            // gives (60 + 300)/720 = 0.5. A clip larger than the frame keeps the raw random value.
            y = (stickerH / 2f + y * (videoH - stickerH)) / videoH;
        }
        if (videoW >= stickerW) {
            x = (stickerW / 2f + x * (videoW - stickerW)) / videoW;
        }

        clip.setX(x);
        clip.setY(y);
    }

    //
    // Sort routines
    //

    public static void removeInvisibleClips(ArrayList<NLEClip> clips) {
        NLEClipManager cm = NLEClipManager.getInstance();
        for (Iterator<NLEClip> i = clips.iterator(); i.hasNext();) {
            NLEClip clip = i.next();
            // Invisible clips are removed from the manager and, through the iterator, from the
            // list.
            if (!clip.isVisible()) {
                cm.removeClip(clip);
                i.remove();
            }
        }
    }

    public static void sortByLevel(ArrayList<NLEClip> clips) {
        Collections.sort(clips, new Comparator<NLEClip>() {
            @Override
            public int compare(NLEClip a, NLEClip b) {
                int la = a.getLevel();
                int lb = b.getLevel();
                // Ascending by level; Collections.sort is stable, so clips on one level keep their
                // list order.
                return la - lb;
            }
        });
    }

    /**
     * The same level order as sortByLevel. Captions all stay on one level, so their track order is
     * kept, which the title panel relies on when it restores snapshots by index.
     */
    public static void sortClips(ArrayList<NLEClip> clips) {
        sortByLevel(clips);
    }

    public static ArrayList<ArrayList<NLEClip>> groupByLevel(ArrayList<NLEClip> clips) {
        // Obtain max level value
        int levels = 0;
        for (NLEClip clip : clips) {
            int level = clip.getLevel();
            if (clip.isVisible() && level > levels) {
                levels = level;
            }
        }
        levels = levels + 1;

        // Create and initialize lists
        ArrayList<ArrayList<NLEClip>> out = new ArrayList<ArrayList<NLEClip>>(levels);
        for (int i = 0; i < levels; i++) {
            out.add(i, new ArrayList<NLEClip>(levels));
        }

        // Prepare data
        for (NLEClip clip : clips) {
            if (clip.isVisible()) {
                // Invisible clips are skipped and their levels don't widen the result.
                out.get(clip.getLevel()).add(clip);
            }
        }

        return out;
    }

    //
    // Clip operations
    //

    public static Size getDefaultResolution() {
        // Stored as "<width>X<height>", e.g. "1920X1080" gives Size(1920, 1080); a value without
        // 'X' or with non-numeric parts throws.
        String rs = PreferenceStore.getString("video_resolution", "1280X720");
        String[] vals = rs.split("X");
        return new Size(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]));
    }

    public static NLEClip duplicateClip(NLEClip clip) {
        NLEClipManager cm = NLEClipManager.getInstance();
        NLEClip newClip = null;
        if (clip != null && clip.getPath() != null) {
            // The copy is built from the same path and type, inserted right after the source, then
            // given its settings; a null clip or path gives null.
            newClip = cm.createClip(clip.getPath(), clip.getType());
            cm.insertClip(newClip, clip, NLEType.INSERT_CLIP_AFTER);
            copyClip(clip, newClip);
        }

        return newClip;
    }

    public static void copyClip(NLEClip srcClip, NLEClip destClip) {
        copyClipWithTrim(srcClip, destClip, true);
    }

    public static void copyClipWithTrim(NLEClip srcClip, NLEClip destClip, boolean trim) {
        destClip.setLevel(srcClip.getLevel());

        // With trim false the destination keeps its own import range and start/end trim; every
        // other listed setting is still copied.
        if (trim) {
            // Trim start
            long importStart = srcClip.getImportStartTime();
            long importEnd = srcClip.getImportEndTime();
            destClip.importTrim(importStart, importEnd);

            // Trim start/end according to the start/end of the media file
            long start = srcClip.getStartTime();
            long end = srcClip.getEndTime();
            destClip.trim(start, end);
        }

        // Set Ken Burn type
        destClip.setKenBurns(srcClip.isKenBurns());

        // Set Ken Burn position and scale
        destClip.setStartNormalX(srcClip.getStartNormalX());
        destClip.setStartNormalY(srcClip.getStartNormalY());
        destClip.setStartScale(srcClip.getStartScale());

        destClip.setX(srcClip.getX());
        destClip.setY(srcClip.getY());
        destClip.setScale(srcClip.getScale());

        destClip.setEndScale(srcClip.getEndScale());
        destClip.setEndNormalX(srcClip.getEndNormalX());
        destClip.setEndNormalY(srcClip.getEndNormalY());

        // Set speed, volume and rotation angle
        destClip.setSpeed(srcClip.getSpeed());
        destClip.setVolume(srcClip.getVolume());
        destClip.setAngle(srcClip.getAngle());

        // Color enhance
        destClip.setBrightness(srcClip.getBrightness());
        destClip.setContrast(srcClip.getContrast());
        destClip.setSaturation(srcClip.getSaturation());
        destClip.setSharpness(srcClip.getSharpness());
        destClip.setTemprature(srcClip.getTemprature());
        destClip.setVignette(srcClip.getVignette());

        // Clip effect
        destClip.setEffectType(srcClip.getEffectType());
        destClip.setEffectId(srcClip.getEffectId());
        destClip.setLookupTable(srcClip.getLookupTable());
        destClip.setLookupTableIntensity(srcClip.getLookupTableIntensity());
    }

    /**
     * Renumbers visible clips' levels to 0..k-1 keeping their order and reports whether anything
     * changed; invisible clips count as -1 and keep their level. Example: levels {2, 5, 5} map 2
     * to 0 and 5 to 1, so the clips become {0, 1, 1} and true is returned.
     */
    public static boolean normalizeLevels(ArrayList<NLEClip> clips) {
        int size = clips.size();
        if (size == 0) {
            return false;
        }

        // Obtain and sort the used levels
        int[] levels = new int[size];

        for (int i = 0; i < size; i++) {
            NLEClip clip = clips.get(i);
            levels[i] = clip.isVisible() ? clip.getLevel() : -1;
        }

        Arrays.sort(levels);

        SparseIntArray mapping = new SparseIntArray(size);
        int nextLevel = 0;

        for (int i = 0; i < size; i++) {
            int level = levels[i];
            if (level < 0) {
                continue;
            }
            // Mapped values are never negative, so -1 marks a level seen for the first time.
            if (mapping.get(level, -1) < 0) {
                mapping.put(level, nextLevel);
                nextLevel++;
            }
        }

        // Already normalized?
        if (levels[size - 1] == nextLevel - 1) {
            return false;
        }

        Iterator<NLEClip> it = clips.iterator();
        while (it.hasNext()) {
            NLEClip clip = it.next();
            if (clip.isVisible()) clip.setLevel(mapping.get(clip.getLevel()));
        }

        return true;
    }

    public static synchronized void trimToTimeline(ArrayList<NLEClip> clips) {
        // Trim to end
        final long end = RenderManager.getInstance().getCallback().getDuration();
        NLEClipManager cm = NLEClipManager.getInstance();
        for (Iterator<NLEClip> it = clips.iterator(); it.hasNext();) {
            NLEClip clip = it.next();
            long trimStart = clip.getStartTime();
            long duration = clip.getDuration();
            long position = clip.getPosition();
            // If all above the end or the audio is too short, remove it.
            if (!clip.isVisible() || (position + 100000L) > end) {
                cm.removeClip(clip);
                it.remove();
                // Otherwise, trim the clip
            } else {
                if (position < end && (position + duration) >= end) {
                    // A clip crossing the end keeps its start trim and is shortened to end -
                    // position; e.g. position 8,000,000, end 10,000,000 and trimStart 500,000
                    // gives trim(500,000, 2,500,000).
                    clip.trim(trimStart, trimStart + (end - position));
                }
            }
        }
    }

    /**
     * Gathers track types 2 to 5 into one list and trims them together; both synchronized methods
     * share the class lock.
     */
    public static synchronized void trimAllToTimeline() {
        ArrayList<NLEClip> trackClips = new ArrayList<NLEClip>();

        NLEClipManager cm = NLEClipManager.getInstance();
        trackClips.addAll(cm.getClips(2));
        trackClips.addAll(cm.getClips(3));
        trackClips.addAll(cm.getClips(4));
        trackClips.addAll(cm.getClips(5));

        trimToTimeline(trackClips);
    }

    public static void clampPosition(NLEClip clip) {
        float x = clip.getX();
        float y = clip.getY();

        float x2 = GeometryUtils.clamp(x, 0f, 1f);
        float y2 = GeometryUtils.clamp(y, 0f, 1f);

        // Setters run only when clamping changed a coordinate.
        if (x != x2) clip.setX(x2);
        if (y != y2) clip.setY(y2);
    }

    /**
     * Called after a caption's text or alignment changed. Its size follows the new text, so its
     * centre is brought back inside the frame.
     */
    public static void updateCaption(NLECaptionClip clip) {
        clampPosition(clip);
    }

    //
    // Media related routines
    //

    public static NLEClip addMediaClip(Context context, MediaClip src, NLEClip anchor, int direction) {
        NLEClipManager cm = NLEClipManager.getInstance();

        String path = src.getPath();
        int type = src.getTrackType();

        NLEClip newClip;
        // With an anchor the clip is created, then placed relative to it in the given direction;
        // without one the manager adds it itself.
        if (anchor != null) {
            newClip = cm.createClip(path, type);
            cm.insertClip(newClip, anchor, direction);
        } else {
            newClip = cm.addClip(path, type);
        }
        if (newClip == null) {
            String message = "Failed to add video clip. path=" + path;
            return null;
        }

        long trimStart = src.getImportStart();
        long trimEnd = src.getImportEnd();

        src.setLabel(newClip.getTag());

        newClip.importTrim(trimStart, trimEnd);

        // For a source with a waveform path, a type-6 caption is also added with the localized
        // default title, reordered for RTL display, styled from the source name and waveform path,
        // and shifted by the new clip's position.
        if (src.getWaveformPath() != null) {
            String label = context.getResources().getString(R.string.default_title);
            NLECaptionClip caption = (NLECaptionClip) cm.addClip("", 6);
            label = BidiUtils.reorderBidiText(context, label);
            caption.setStyle(src.getSourceName(), src.getWaveformPath());
            caption.setText(label);
            caption.setPosition(caption.getPosition() + newClip.getPosition());
        }

        return newClip;
    }

    public static int maxLevel(ArrayList<NLEClip> clips) {
        // Returns -1 for an empty list; unlike groupByLevel it also counts invisible clips.
        int max = -1;

        for (int i = 0, n = clips.size(); i < n; i++) {
            NLEClip clip = clips.get(i);
            int level = clip.getLevel();
            if (level > max) max = level;
        }

        return max;
    }

    /**
     * Search the video clip at given time, and return the video file path and its effect time.
     *
     * @param time  Ideal time to search.
     * @return Video path and its video time.
     */
    public static Pair<String, Long> findClipAt(long time) {
        NLEClipManager cm = NLEClipManager.getInstance();
        // The first clip in manager order whose closed interval [position, position + duration]
        // holds time wins, so at a shared boundary the earlier clip in the list is returned.
        for (NLEClip clip : cm.getClips(0)) {
            long start = clip.getPosition();
            long end = start + clip.getDuration();
            long trim = clip.getImportStartTime() + clip.getStartTime();
            if (start <= time && time <= end) {
                int type = clip.getType();
                // Type 3, a type getMediaRotation reads EXIF for, returns -1 instead of a media
                // time.
                if (type == 3) {
                    return new Pair<String, Long>(clip.getPath(), -1L);
                }
                // Import start plus start trim plus elapsed time times speed; e.g. position
                // 1,000,000, time 3,000,000, speed 2 and trims 500,000 and 0 give 4,500,000.
                long t = trim + (long) ((time - start) * clip.getSpeed());
                return new Pair<String, Long>(clip.getPath(), t);
            }
        }
        // A time outside every track-0 clip throws rather than returning null.
        throw new IllegalArgumentException("timeUs=" + time);
    }

    public static void fitClipToScreen(NLEClip clip, int viewportWidth, int viewportHeight) {
        // Only the longer side is limited to half the viewport; a square clip, or one already
        // within the limit, keeps its current scale.
        float maxWidth = viewportWidth * 0.5f;
        float maxHeight = viewportHeight * 0.5f;

        int width = clip.getWidth();
        int height = clip.getHeight();

        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("not a video/image clip");
        }

        // Swap width with height for rotated clips
        int angle = clip.getAngle();
        // Any angle other than 0 and 180 counts as a quarter turn. Example: 1920x1080 at 90 in a
        // 1280x720 viewport swaps to 1080x1920; 1920 exceeds 360, so the scale becomes 360/1920 =
        // 0.1875.
        if (angle != 0 && angle != 180) {
            int t = width;
            width = height;
            height = t;
        }

        if (width > height && width > maxWidth) {
            clip.setScale(maxWidth / width);
        } else if (height > width && height > maxHeight) {
            clip.setScale(maxHeight / height);
        }
    }

    public static boolean isClipNearTime(long startTime, NLEClip clip) {
        if (!clip.isVisible()) {
            return false;
        }

        // The window is padded by 80000 on each side, with the start floored at 0 and capped at
        // the total duration; e.g. position 1,000,000 and duration 500,000 give [920,000,
        // 1,580,000).
        long clipStart = clip.getPosition();
        long clipEnd = clipStart + clip.getDuration();
        clipStart -= 80000L;
        if (clipStart < 0) {
            clipStart = 0;
        }
        clipEnd += 80000L;

        long duration = NLECallerImpl.getInstance().getDuration();
        if (clipStart > duration) {
            clipStart = NLECallerImpl.getInstance().getDuration();
        }

        return clipStart <= startTime && startTime < clipEnd;
    }

}
