/*
 * Stand-in for the native editing engine "nle-lib" (libnle-lib.so), which is not available here.
 * It is a Robolectric shadow of com.cydalin.vlogit.nle.NLEInterface: its static initialiser and
 * every native method. It keeps the engine state in memory (clips per track with their
 * properties, the config values, the play cursors) and writes/reads it to the project file. It
 * renders nothing: video samples carry no texture and audio samples are silence.
 */
package com.cydalin.vlogit.shadows;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.nle.NLECaptionUtils;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEEmojiClip;
import com.cydalin.vlogit.nle.NLEInterface;
import com.cydalin.vlogit.nle.NLEType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(value = NLEInterface.class, isInAndroidSdk = false)
public class ShadowNLEInterface {

    private static final int TRACK_COUNT = 6;
    /** One video frame at 25 fps. */
    private static final long VIDEO_FRAME_DURATION = 40000L;
    /** One audio chunk: 8820 bytes of 44.1 kHz 16-bit stereo. */
    private static final long AUDIO_FRAME_DURATION = 50000L;
    private static final int CAPTION_TEXT_SIZE = 60;
    private static final int EMOJI_TEXT_SIZE = 120;
    private static final int PROJECT_VERSION = 1;

    /** Guards all the state below; natives are called from the UI, player and render threads. */
    private static final Object LOCK = new Object();

    private static Config sConfig = new Config();
    private static List<List<ClipState>> sTracks = newTracks();
    /** Every clip by id: those on tracks, created ones not yet inserted, and removed ones. */
    private static Map<Long, ClipState> sClips = new HashMap<>();
    private static long sNextId = 1;
    private static NLEClip sCurrentEditClip;
    private static final long[] sOffsets = new long[2];
    /** A seek leaves the stream on the sought frame: the next forward reads it, not the one after. */
    private static final boolean[] sPending = new boolean[]{true, true};
    private static boolean sReleaseCodec;
    private static int sViewportWidth;
    private static int sViewportHeight;

    /**
     * Engine settings. The project file keeps them together with the clips.
     */
    static class Config {
        int mode = NLEType.NLE_MODE_PREVIEW;
        long transitionDuration = 1000000L;
        boolean transitionApplyAll = false;
        boolean filterApplyAll = false;
        long imageDuration = 5000000L;
        boolean imageMotion = false;
        int renderWidth = 1280;
        int renderHeight = 720;
        int maxTextWidth = 0;
        int maxTextHeight = 0;
        int backgroundMode = NLEType.BACKGROUND_MODE_BLUR;
    }

    /**
     * One clip. Times are in microseconds; start and end are relative to importStart.
     */
    static class ClipState {
        transient long id;
        transient NLEClip handle;
        /** -1 while the clip is on no track. */
        transient int track = -1;
        /** Cursor of the clip's own audio preview, relative to the trimmed start. */
        transient long audioOffset;
        transient boolean audioPending = true;

        int type;
        String path = "";
        String tag = "";
        long importStart;
        long importEnd;
        long sourceDuration;
        long videoDuration;
        long audioDuration;
        long start;
        long end;
        float speed = 1.0f;
        long position;
        long startAnimOffset;
        int level;
        boolean visible = true;
        int width;
        int height;
        float x = 0.5f;
        float y = 0.5f;
        float scale = 1.0f;
        int angle;
        boolean kenBurns;
        float startNormalX = 0.5f;
        float startNormalY = 0.5f;
        float startScale = 1.0f;
        float endNormalX = 0.5f;
        float endNormalY = 0.5f;
        float endScale = 1.0f;
        int volume = 100;
        boolean fadeIn;
        boolean fadeOut;
        float brightness = NLEType.INVALID_FLOAT_VALUE;
        float contrast = NLEType.INVALID_FLOAT_VALUE;
        float saturation = NLEType.INVALID_FLOAT_VALUE;
        float temprature = NLEType.INVALID_FLOAT_VALUE;
        float sharpness = NLEType.INVALID_FLOAT_VALUE;
        float vignette = NLEType.INVALID_FLOAT_VALUE;
        String lookupTable = "";
        float lookupTableIntensity = 1.0f;
        String effectId = "";
        int effectType;
        String effectFile = "";
        String transitionId = "";
        int transitionType;
        String style = "";
        String styleFile = "";
        String text = "";
        int textAlign = NLEType.TEXT_ALIGN_CENTER;
        String textTypeface = "";
        int textSize;
        int textColor = 0xFFFFFFFF;
        int textBackgroundColor;
        int textBorderColor;
        float textBorderWidth;
        int textShadowColor;
        float textShadowDx;
        float textShadowDy;
        float textShadowRadius;

        long duration() {
            return (long) ((end - start) / speed);
        }

        boolean isText() {
            return type == NLEType.CLIP_TYPE_CAPTION || type == NLEType.CLIP_TYPE_ELEMENT_EMOJI;
        }
    }

    /**
     * What the project file holds.
     */
    static class ProjectData {
        int version;
        Config config;
        List<List<ClipState>> tracks;
    }

    /**
     * Loading nle-lib is skipped: this class stands in for it.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            sConfig = new Config();
            sTracks = newTracks();
            sClips = new HashMap<>();
            sNextId = 1;
            sCurrentEditClip = null;
            Arrays.fill(sOffsets, 0);
            Arrays.fill(sPending, true);
            sReleaseCodec = false;
            sViewportWidth = 0;
            sViewportHeight = 0;
        }
    }

    private static List<List<ClipState>> newTracks() {
        List<List<ClipState>> tracks = new ArrayList<>(TRACK_COUNT);
        for (int i = 0; i < TRACK_COUNT; i++) {
            tracks.add(new ArrayList<ClipState>());
        }
        return tracks;
    }

    /**
     * The track a clip type goes on, -1 for an unknown type.
     */
    static int trackOf(int type) {
        switch (type) {
            case NLEType.CLIP_TYPE_VIDEO:
            case NLEType.CLIP_TYPE_IMAGE:
                return NLEType.TRACK_TYPE_VIDEO;
            case NLEType.CLIP_TYPE_OVERLAY:
                return NLEType.TRACK_TYPE_OVERLAY;
            case NLEType.CLIP_TYPE_ELEMENT:
            case NLEType.CLIP_TYPE_ELEMENT_EMOJI:
            case NLEType.CLIP_TYPE_ELEMENT_GIF:
                return NLEType.TRACK_TYPE_ELEMENT;
            case NLEType.CLIP_TYPE_CAPTION:
                return NLEType.TRACK_TYPE_CAPTION;
            case NLEType.CLIP_TYPE_PIP_IMAGE:
            case NLEType.CLIP_TYPE_PIP_VIDEO:
                return NLEType.TRACK_TYPE_PIP;
            case NLEType.CLIP_TYPE_AUDIO:
                return NLEType.TRACK_TYPE_AUDIO;
            default:
                return -1;
        }
    }

    private static boolean isVideoType(int type) {
        return type == NLEType.CLIP_TYPE_VIDEO || type == NLEType.CLIP_TYPE_PIP_VIDEO;
    }

    private static boolean hasFile(int type) {
        return type != NLEType.CLIP_TYPE_CAPTION && type != NLEType.CLIP_TYPE_ELEMENT_EMOJI;
    }

    //
    // Clips: creation, tracks and lookup
    //

    /**
     * Builds a clip of the type from its file: size and length are read from the media where
     * possible. Null for an unknown type or a media file that does not exist.
     */
    private static ClipState probeClip(String path, int type) {
        if (trackOf(type) < 0) {
            return null;
        }
        if (path == null) {
            path = "";
        }
        if (hasFile(type) && !new File(path).isFile()) {
            return null;
        }
        ClipState state = new ClipState();
        state.type = type;
        state.path = path;
        state.tag = UUID.randomUUID().toString();
        long duration = -1;
        int width = 0;
        int height = 0;
        if (isVideoType(type) || type == NLEType.CLIP_TYPE_AUDIO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                width = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (RuntimeException e) {
                duration = -1;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            if (duration <= 0 && type == NLEType.CLIP_TYPE_AUDIO) {
                try {
                    duration = (long) (AudioFileIO.read(new File(path)).getAudioHeader().getPreciseTrackLength() * 1000000.0);
                } catch (Exception e) {
                    duration = -1;
                }
            }
        } else if (hasFile(type)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        synchronized (LOCK) {
            if (duration <= 0) {
                duration = sConfig.imageDuration;
            }
            if (width <= 0 || height <= 0) {
                width = sConfig.renderWidth;
                height = sConfig.renderHeight;
            }
            state.width = width;
            state.height = height;
            state.sourceDuration = duration;
            state.videoDuration = isVideoType(type) ? duration : 0;
            state.audioDuration = isVideoType(type) || type == NLEType.CLIP_TYPE_AUDIO ? duration : 0;
            state.importStart = 0;
            state.importEnd = duration;
            state.start = 0;
            state.end = duration;
            if (type == NLEType.CLIP_TYPE_IMAGE) {
                state.kenBurns = sConfig.imageMotion;
            }
            if (type == NLEType.CLIP_TYPE_CAPTION) {
                state.textSize = CAPTION_TEXT_SIZE;
            } else if (type == NLEType.CLIP_TYPE_ELEMENT_EMOJI) {
                state.textSize = EMOJI_TEXT_SIZE;
            }
        }
        return state;
    }

    private static long parseLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Gives the clip its id and its Java object, as the engine does through JNI: captions are
     * NLECaptionClip, emoji NLEEmojiClip, the rest NLEClip. Called with LOCK held.
     */
    private static NLEClip register(ClipState state) {
        Class<? extends NLEClip> cls;
        if (state.type == NLEType.CLIP_TYPE_CAPTION) {
            cls = NLECaptionClip.class;
        } else if (state.type == NLEType.CLIP_TYPE_ELEMENT_EMOJI) {
            cls = NLEEmojiClip.class;
        } else {
            cls = NLEClip.class;
        }
        NLEClip clip;
        try {
            Constructor<? extends NLEClip> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            clip = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
        state.id = sNextId++;
        state.handle = clip;
        clip.mClipId = state.id;
        sClips.put(state.id, state);
        return clip;
    }

    /**
     * The state of a clip object; a clip the engine does not know gets a throw-away default, as
     * the callers never pass one.
     */
    private static ClipState state(NLEClip clip) {
        ClipState state = clip == null ? null : sClips.get(clip.mClipId);
        return state != null ? state : new ClipState();
    }

    /** Lays the clips of track 0 end to end. Called with LOCK held. */
    private static void relayout() {
        long position = 0;
        for (ClipState state : sTracks.get(0)) {
            state.position = position;
            position += state.duration();
        }
    }

    private static void changed(ClipState state) {
        if (state.track == 0) {
            relayout();
        }
    }

    private static long timelineDuration() {
        long duration = 0;
        for (ClipState state : sTracks.get(0)) {
            duration += state.duration();
        }
        return duration;
    }

    private static void putOnTrack(ClipState state, int index) {
        int track = trackOf(state.type);
        List<ClipState> list = sTracks.get(track);
        if (index < 0 || index > list.size()) {
            index = list.size();
        }
        list.add(index, state);
        state.track = track;
        if (track == 0) {
            relayout();
        }
    }

    private static void takeOffTrack(ClipState state) {
        int track = state.track;
        if (track >= 0) {
            sTracks.get(track).remove(state);
            state.track = -1;
            if (track == 0) {
                relayout();
            }
        }
    }

    private static ArrayList<NLEClip> handles(List<ClipState> states) {
        ArrayList<NLEClip> clips = new ArrayList<>(states.size());
        for (ClipState state : states) {
            clips.add(state.handle);
        }
        return clips;
    }

    @Implementation
    protected static NLEClip createClip(String param, int type) {
        ClipState state = probeClip(param, type);
        if (state == null) {
            return null;
        }
        synchronized (LOCK) {
            return register(state);
        }
    }

    @Implementation
    protected static NLEClip addClip(String param, int type) {
        ClipState state = probeClip(param, type);
        if (state == null) {
            return null;
        }
        synchronized (LOCK) {
            NLEClip clip = register(state);
            putOnTrack(state, -1);
            return clip;
        }
    }

    @Implementation
    protected static boolean addClip(NLEClip clip) {
        synchronized (LOCK) {
            ClipState state = clip == null ? null : sClips.get(clip.mClipId);
            if (state == null || state.track >= 0) {
                return false;
            }
            putOnTrack(state, -1);
            return true;
        }
    }

    /**
     * mode NLEType.INSERT_CLIP_BEFORE (0) puts child before parent, INSERT_CLIP_AFTER (1) after
     * it. Without a parent the child is appended.
     */
    @Implementation
    protected static boolean insertClip(NLEClip child, NLEClip parent, int mode) {
        synchronized (LOCK) {
            ClipState state = child == null ? null : sClips.get(child.mClipId);
            if (state == null) {
                return false;
            }
            if (parent == null) {
                takeOffTrack(state);
                putOnTrack(state, -1);
                return true;
            }
            ClipState anchor = sClips.get(parent.mClipId);
            if (anchor == null || anchor == state || anchor.track != trackOf(state.type)) {
                return false;
            }
            takeOffTrack(state);
            int index = sTracks.get(anchor.track).indexOf(anchor);
            putOnTrack(state, mode == NLEType.INSERT_CLIP_AFTER ? index + 1 : index);
            return true;
        }
    }

    @Implementation
    protected static boolean removeClip(NLEClip clip) {
        synchronized (LOCK) {
            ClipState state = clip == null ? null : sClips.get(clip.mClipId);
            if (state == null || state.track < 0) {
                return false;
            }
            takeOffTrack(state);
            if (sCurrentEditClip == clip) {
                sCurrentEditClip = null;
            }
            return true;
        }
    }

    @Implementation
    protected static void removeAllClip() {
        synchronized (LOCK) {
            sTracks = newTracks();
            sClips = new HashMap<>();
            sCurrentEditClip = null;
            Arrays.fill(sOffsets, 0);
            Arrays.fill(sPending, true);
        }
    }

    @Implementation
    protected static void removeAllClipByTrackType(int type) {
        synchronized (LOCK) {
            if (type < 0 || type >= TRACK_COUNT) {
                return;
            }
            for (ClipState state : new ArrayList<>(sTracks.get(type))) {
                takeOffTrack(state);
            }
        }
    }

    @Implementation
    protected static void swapClip(NLEClip clip1, NLEClip clip2) {
        synchronized (LOCK) {
            ClipState a = clip1 == null ? null : sClips.get(clip1.mClipId);
            ClipState b = clip2 == null ? null : sClips.get(clip2.mClipId);
            if (a == null || b == null || a.track < 0 || a.track != b.track) {
                return;
            }
            List<ClipState> list = sTracks.get(a.track);
            int i = list.indexOf(a);
            int j = list.indexOf(b);
            list.set(i, b);
            list.set(j, a);
            changed(a);
        }
    }

    @Implementation
    protected static void trimClip(NLEClip clip, long start, long end) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.start = start;
            state.end = end;
            changed(state);
        }
    }

    /**
     * The used part of the source becomes start..end and the trim is reset to all of it.
     */
    @Implementation
    protected static void importTrimClip(NLEClip clip, long start, long end) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.importStart = start;
            state.importEnd = end;
            state.start = 0;
            state.end = end - start;
            changed(state);
        }
    }

    @Implementation
    protected static NLEClip getClip(int track_index, int clip_index) {
        synchronized (LOCK) {
            if (track_index < 0 || track_index >= TRACK_COUNT) {
                return null;
            }
            List<ClipState> list = sTracks.get(track_index);
            if (clip_index < 0 || clip_index >= list.size()) {
                return null;
            }
            return list.get(clip_index).handle;
        }
    }

    /**
     * Looks the clip up by its tag.
     */
    @Implementation
    protected static NLEClip getClip(int track_index, String path) {
        synchronized (LOCK) {
            if (track_index < 0 || track_index >= TRACK_COUNT || TextUtils.isEmpty(path)) {
                return null;
            }
            for (ClipState state : sTracks.get(track_index)) {
                if (path.equals(state.tag)) {
                    return state.handle;
                }
            }
            return null;
        }
    }

    /**
     * A new list each call, holding the same clip objects in track order.
     */
    @Implementation
    protected static ArrayList<NLEClip> getClips(int track_index) {
        synchronized (LOCK) {
            if (track_index < 0 || track_index >= TRACK_COUNT) {
                return new ArrayList<>();
            }
            return handles(sTracks.get(track_index));
        }
    }

    @Implementation
    protected static int getClipCount(int track_index) {
        synchronized (LOCK) {
            if (track_index < 0 || track_index >= TRACK_COUNT) {
                return 0;
            }
            return sTracks.get(track_index).size();
        }
    }

    @Implementation
    protected static ArrayList<NLEClip> getClipsByTime(int track_index, long time) {
        synchronized (LOCK) {
            ArrayList<NLEClip> clips = new ArrayList<>();
            if (track_index < 0 || track_index >= TRACK_COUNT) {
                return clips;
            }
            for (ClipState state : sTracks.get(track_index)) {
                if (state.position <= time && time < state.position + state.duration()) {
                    clips.add(state.handle);
                }
            }
            return clips;
        }
    }

    @Implementation
    protected static ArrayList<NLEClip> getClipsByLevel(int track_index, int level) {
        synchronized (LOCK) {
            ArrayList<NLEClip> clips = new ArrayList<>();
            if (track_index < 0 || track_index >= TRACK_COUNT) {
                return clips;
            }
            for (ClipState state : sTracks.get(track_index)) {
                if (state.level == level) {
                    clips.add(state.handle);
                }
            }
            return clips;
        }
    }

    //
    // Transitions: kept on the later of the two clips
    //

    /**
     * Sets the transition into the clip; null and "" remove it. Returns the clip that holds the
     * transition, null when there is none.
     */
    @Implementation
    protected static NLEClip setClipTransitionId(NLEClip clip, String id) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.transitionId = id == null ? "" : id;
            if (state.transitionId.isEmpty()) {
                state.transitionType = 0;
                return null;
            }
            return clip;
        }
    }

    @Implementation
    protected static String getClipTransitionId(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).transitionId;
        }
    }

    @Implementation
    protected static NLEClip getClipTransition(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).transitionId.isEmpty() ? null : clip;
        }
    }

    /**
     * Number of variants of the transition; the stand-in has one per transition.
     */
    @Implementation
    protected static int getClipTransitionCount(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).transitionId.isEmpty() ? 0 : 1;
        }
    }

    @Implementation
    protected static void setClipTransitionType(NLEClip clip, int type) {
        synchronized (LOCK) {
            state(clip).transitionType = type;
        }
    }

    @Implementation
    protected static int getClipTransitionType(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).transitionType;
        }
    }

    //
    // Timeline playback: stream 0 video, 1 audio; offsets are timeline times
    //

    @Implementation
    protected static int render() {
        return 0;
    }

    @Implementation
    protected static void renderToRecorder(int start, int end, int durationMs) {
    }

    @Implementation
    protected static void setViewportWidthAndHeight(int width, int height) {
        synchronized (LOCK) {
            sViewportWidth = width;
            sViewportHeight = height;
        }
    }

    @Implementation
    protected static void changeViewportWidthAndHeight(int width, int height) {
        synchronized (LOCK) {
            sViewportWidth = width;
            sViewportHeight = height;
        }
    }

    @Implementation
    protected static long getDuration() {
        synchronized (LOCK) {
            return timelineDuration();
        }
    }

    /**
     * Puts the stream on time, kept within the timeline, and returns it.
     */
    @Implementation
    protected static long seek(int type_index, long time, boolean render) {
        synchronized (LOCK) {
            int stream = type_index == NLEType.MEDIA_TYPE_AUDIO ? 1 : 0;
            long target = Math.max(0, Math.min(time, timelineDuration()));
            sOffsets[stream] = target;
            sPending[stream] = true;
            return target;
        }
    }

    /**
     * Reads the next frame: the sought one right after a seek, else the one a frame duration
     * later. The last step lands on the end of the timeline, so the player sees its offset reach
     * the duration; false once it is there.
     */
    @Implementation
    protected static boolean forward(int type_index) {
        synchronized (LOCK) {
            int stream = type_index == NLEType.MEDIA_TYPE_AUDIO ? 1 : 0;
            long duration = timelineDuration();
            if (sPending[stream]) {
                sPending[stream] = false;
                return sOffsets[stream] < duration;
            }
            if (sOffsets[stream] >= duration) {
                return false;
            }
            long next = sOffsets[stream] + (stream == 1 ? AUDIO_FRAME_DURATION : VIDEO_FRAME_DURATION);
            sOffsets[stream] = Math.min(next, duration);
            return true;
        }
    }

    @Implementation
    protected static long getOffset(int type_index) {
        synchronized (LOCK) {
            return sOffsets[type_index == NLEType.MEDIA_TYPE_AUDIO ? 1 : 0];
        }
    }

    @Implementation
    protected static boolean getSample(int type_index, MediaFrame frame) {
        synchronized (LOCK) {
            int stream = type_index == NLEType.MEDIA_TYPE_AUDIO ? 1 : 0;
            long offset = sOffsets[stream];
            if (stream == 1) {
                fillSilence(frame, offset);
            } else {
                fillVideo(frame, offset);
            }
            return offset < timelineDuration();
        }
    }

    private static void fillSilence(MediaFrame frame, long pts) {
        if (frame.mChunk == null || frame.mChunk.length < MediaFrame.AUDIO_BUFFER_SIZE) {
            frame.mChunk = new byte[MediaFrame.AUDIO_BUFFER_SIZE];
        }
        Arrays.fill(frame.mChunk, (byte) 0);
        frame.mChunkSize = MediaFrame.AUDIO_BUFFER_SIZE;
        frame.mPts = pts;
        frame.mDts = pts;
        frame.mDuration = AUDIO_FRAME_DURATION;
        frame.mSampleRate = 44100;
        frame.mChannels = 2;
        frame.mBitPerSample = 16;
    }

    private static void fillVideo(MediaFrame frame, long pts) {
        frame.mPts = pts;
        frame.mDts = pts;
        frame.mDuration = VIDEO_FRAME_DURATION;
        frame.mWidth = sConfig.renderWidth;
        frame.mHeight = sConfig.renderHeight;
        frame.mTextureId = -1;
        frame.mFrameRate = 1000000f / VIDEO_FRAME_DURATION;
    }

    //
    // Audio preview of one clip: times relative to the trimmed start of the clip
    //

    @Implementation
    protected static long audioSeek(NLEClip clip, long time, boolean isRescan) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.audioOffset = Math.max(0, Math.min(time, state.duration()));
            state.audioPending = true;
            return state.audioOffset;
        }
    }

    @Implementation
    protected static boolean audioForward(NLEClip clip) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            long duration = state.duration();
            if (state.audioPending) {
                state.audioPending = false;
                return state.audioOffset < duration;
            }
            long next = state.audioOffset + AUDIO_FRAME_DURATION;
            if (next >= duration) {
                return false;
            }
            state.audioOffset = next;
            return true;
        }
    }

    @Implementation
    protected static long audioGetDuration(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).duration();
        }
    }

    @Implementation
    protected static long audioGetOffset(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).audioOffset;
        }
    }

    @Implementation
    protected static boolean audioGetSample(NLEClip clip, MediaFrame frame) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            fillSilence(frame, state.audioOffset);
            return state.audioOffset < state.duration();
        }
    }

    //
    // Project file
    //

    private static Gson gson() {
        return new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Reads the project: the config and the clips of every track, in order. Clips whose file no
     * longer exists are left out and their paths go to miss_files; the load then reports false.
     */
    @Implementation
    protected static boolean loadProject(String xmlfile, ArrayList<String> miss_files) {
        ProjectData data;
        try (Reader reader = new InputStreamReader(new FileInputStream(xmlfile), StandardCharsets.UTF_8)) {
            data = gson().fromJson(reader, ProjectData.class);
        } catch (Exception e) {
            return false;
        }
        if (data == null || data.tracks == null) {
            return false;
        }
        boolean complete = true;
        List<ClipState> textClips = new ArrayList<>();
        synchronized (LOCK) {
            if (data.config != null) {
                data.config.mode = sConfig.mode;
                data.config.renderWidth = sConfig.renderWidth;
                data.config.renderHeight = sConfig.renderHeight;
                sConfig = data.config;
            }
            sTracks = newTracks();
            sClips = new HashMap<>();
            sCurrentEditClip = null;
            Arrays.fill(sOffsets, 0);
            Arrays.fill(sPending, true);
            for (List<ClipState> track : data.tracks) {
                if (track == null) {
                    continue;
                }
                for (ClipState state : track) {
                    if (state == null || trackOf(state.type) < 0) {
                        continue;
                    }
                    if (hasFile(state.type) && !new File(state.path).isFile()) {
                        if (miss_files != null && !miss_files.contains(state.path)) {
                            miss_files.add(state.path);
                        }
                        complete = false;
                        continue;
                    }
                    state.audioPending = true;
                    register(state);
                    putOnTrack(state, -1);
                    if (state.isText()) {
                        textClips.add(state);
                    }
                }
            }
            relayout();
        }
        // The fonts of the captions are loaded for NLECaptionUtils, as setTextTypeface does.
        for (ClipState state : textClips) {
            String typeface = state.textTypeface;
            if (!TextUtils.isEmpty(typeface) && !NLECaptionClip.Typefaces.containsKey(typeface)
                    && new File(typeface).isFile()) {
                NLECaptionClip.Typefaces.put(typeface, Typeface.createFromFile(typeface));
            }
        }
        return complete;
    }

    /**
     * Writes the config and the clips of every track, in order, as JSON.
     */
    @Implementation
    protected static boolean saveProject(String xmlfile) {
        ProjectData data = new ProjectData();
        String json;
        synchronized (LOCK) {
            data.version = PROJECT_VERSION;
            data.config = sConfig;
            data.tracks = sTracks;
            json = gson().toJson(data);
        }
        File file = new File(xmlfile);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //
    // Config
    //

    @Implementation
    protected static NLEClip getCurrentEditClip() {
        synchronized (LOCK) {
            return sCurrentEditClip;
        }
    }

    @Implementation
    protected static void setCurrentEditClip(NLEClip clip) {
        synchronized (LOCK) {
            sCurrentEditClip = clip;
        }
    }

    @Implementation
    protected static void setNLEMode(int mode) {
        synchronized (LOCK) {
            sConfig.mode = mode;
        }
    }

    @Implementation
    protected static int getNLEMode() {
        synchronized (LOCK) {
            return sConfig.mode;
        }
    }

    @Implementation
    protected static void setTransitionDuration(long duration) {
        synchronized (LOCK) {
            sConfig.transitionDuration = duration;
        }
    }

    @Implementation
    protected static long getTransitionDuration() {
        synchronized (LOCK) {
            return sConfig.transitionDuration;
        }
    }

    @Implementation
    protected static void setTransitionApplyAll(boolean applied) {
        synchronized (LOCK) {
            sConfig.transitionApplyAll = applied;
        }
    }

    @Implementation
    protected static boolean isTransitionApplyAll() {
        synchronized (LOCK) {
            return sConfig.transitionApplyAll;
        }
    }

    @Implementation
    protected static void setFilterApplyAll(boolean applied) {
        synchronized (LOCK) {
            sConfig.filterApplyAll = applied;
        }
    }

    @Implementation
    protected static boolean isFilterApplyAll() {
        synchronized (LOCK) {
            return sConfig.filterApplyAll;
        }
    }

    @Implementation
    protected static void setImageDuration(long duration) {
        synchronized (LOCK) {
            sConfig.imageDuration = duration;
        }
    }

    @Implementation
    protected static long getImageDuration() {
        synchronized (LOCK) {
            return sConfig.imageDuration;
        }
    }

    @Implementation
    protected static void setImageMotion(boolean motion) {
        synchronized (LOCK) {
            sConfig.imageMotion = motion;
        }
    }

    @Implementation
    protected static boolean isImageMotion() {
        synchronized (LOCK) {
            return sConfig.imageMotion;
        }
    }

    @Implementation
    protected static void setRenderWidth(int width) {
        synchronized (LOCK) {
            sConfig.renderWidth = width;
        }
    }

    @Implementation
    protected static int getRenderWidth() {
        synchronized (LOCK) {
            return sConfig.renderWidth;
        }
    }

    @Implementation
    protected static void setRenderHeight(int height) {
        synchronized (LOCK) {
            sConfig.renderHeight = height;
        }
    }

    @Implementation
    protected static int getRenderHeight() {
        synchronized (LOCK) {
            return sConfig.renderHeight;
        }
    }

    @Implementation
    protected static void setMaxTextWidth(int width) {
        synchronized (LOCK) {
            sConfig.maxTextWidth = width;
        }
    }

    @Implementation
    protected static int getMaxTextWidth() {
        synchronized (LOCK) {
            return sConfig.maxTextWidth;
        }
    }

    @Implementation
    protected static void setMaxTextHeight(int height) {
        synchronized (LOCK) {
            sConfig.maxTextHeight = height;
        }
    }

    @Implementation
    protected static int getMaxTextHeight() {
        synchronized (LOCK) {
            return sConfig.maxTextHeight;
        }
    }

    @Implementation
    protected static void setBackgroundMode(int mode) {
        synchronized (LOCK) {
            sConfig.backgroundMode = mode;
        }
    }

    @Implementation
    protected static int getBackgroundMode() {
        synchronized (LOCK) {
            return sConfig.backgroundMode;
        }
    }

    @Implementation
    protected static void setReleaseCodec(boolean enabled) {
        synchronized (LOCK) {
            sReleaseCodec = enabled;
        }
    }

    /**
     * No decoders are held, so there is nothing to release.
     */
    @Implementation
    protected static void releaseMediacodecClipsExceptIt(NLEClip clip) {
    }

    //
    // Clip properties
    //

    @Implementation
    protected static long getClipDuration(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).duration();
        }
    }

    @Implementation
    protected static long getClipVideoDuration(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).videoDuration;
        }
    }

    @Implementation
    protected static long getClipAudioDuration(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).audioDuration;
        }
    }

    @Implementation
    protected static long getClipStartTime(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).start;
        }
    }

    @Implementation
    protected static void setClipStartTime(NLEClip clip, long time) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.start = time;
            changed(state);
        }
    }

    @Implementation
    protected static long getClipEndTime(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).end;
        }
    }

    @Implementation
    protected static void setClipEndTime(NLEClip clip, long time) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.end = time;
            changed(state);
        }
    }

    @Implementation
    protected static long getClipPosition(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).position;
        }
    }

    /**
     * Clips of track 0 keep the position of their place in the track.
     */
    @Implementation
    protected static void setClipPosition(NLEClip clip, long time) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.position = time;
            changed(state);
        }
    }

    @Implementation
    protected static long getClipImportStartTime(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).importStart;
        }
    }

    @Implementation
    protected static long getClipImportEndTime(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).importEnd;
        }
    }

    @Implementation
    protected static long getClipStartAnimOffset(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).startAnimOffset;
        }
    }

    @Implementation
    protected static void setClipStartAnimOffset(NLEClip clip, long duration) {
        synchronized (LOCK) {
            state(clip).startAnimOffset = duration;
        }
    }

    @Implementation
    protected static long getClipSourceDuration(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).sourceDuration;
        }
    }

    /**
     * The length of a caption's style template; -1 without a style. The stand-in does not read
     * templates, so a styled caption reports 0 (no length of its own).
     */
    @Implementation
    protected static long getClipMaxDuration(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).style.isEmpty() ? -1 : 0;
        }
    }

    @Implementation
    protected static float getClipSpeed(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).speed;
        }
    }

    @Implementation
    protected static void setClipSpeed(NLEClip clip, float speed) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.speed = speed;
            changed(state);
        }
    }

    @Implementation
    protected static int getClipVolume(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).volume;
        }
    }

    @Implementation
    protected static void setClipVolume(NLEClip clip, int volume) {
        synchronized (LOCK) {
            state(clip).volume = volume;
        }
    }

    /**
     * Media size for media clips; for captions without a style and emoji the laid out text size
     * times the clip scale, for styled captions the text size.
     */
    @Implementation
    protected static int getClipWidth(NLEClip clip) {
        return clipSize(clip, 0);
    }

    @Implementation
    protected static int getClipHeight(NLEClip clip) {
        return clipSize(clip, 1);
    }

    private static int clipSize(NLEClip clip, int axis) {
        ClipState state;
        boolean withScale;
        float scale;
        synchronized (LOCK) {
            state = state(clip);
            if (!state.isText()) {
                return axis == 0 ? state.width : state.height;
            }
            withScale = state.type == NLEType.CLIP_TYPE_ELEMENT_EMOJI || state.style.isEmpty();
            scale = state.scale;
        }
        int[] size = measureText(clip, state);
        int value = size[axis];
        if (withScale) {
            value = Math.round(value * scale);
        }
        return Math.max(1, value);
    }

    /**
     * Lays the text out with the clip's paint, through NLECaptionUtils.measureTextSize as the
     * engine does: width of the widest line and height of all lines. {0, 0} for no text. Called
     * without LOCK, since the measuring calls back into the engine.
     */
    private static int[] measureText(NLEClip clip, ClipState state) {
        String text;
        int type;
        synchronized (LOCK) {
            text = state.text;
            type = state.type;
        }
        if (clip == null || TextUtils.isEmpty(text)) {
            return new int[]{0, 0};
        }
        int[] metrics = NLECaptionUtils.measureTextSize(clip.mClipId, type, text);
        if (metrics == null) {
            return new int[]{0, 0};
        }
        int width = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int lines = 1;
        for (int i = 0; i + 2 < metrics.length; i += 3) {
            int charWidth = metrics[i];
            if (charWidth < 0) {
                // the low half of a surrogate pair, measured with its high half
                continue;
            }
            if (text.charAt(i / 3) == '\n') {
                width = Math.max(width, lineWidth);
                lineWidth = 0;
                lines++;
                continue;
            }
            lineWidth += charWidth;
            lineHeight = Math.max(lineHeight, metrics[i + 1]);
        }
        width = Math.max(width, lineWidth);
        return new int[]{width, lines * lineHeight};
    }

    /** Room around the text for its border and shadow. */
    private static int padding(ClipState state) {
        float shadow = state.textShadowColor != 0
                ? state.textShadowRadius + Math.max(Math.abs(state.textShadowDx), Math.abs(state.textShadowDy)) : 0;
        return (int) Math.ceil(state.textBorderWidth + shadow);
    }

    @Implementation
    protected static int getClipBitmapWidth(NLEClip clip) {
        return bitmapSize(clip, 0);
    }

    @Implementation
    protected static int getClipBitmapHeight(NLEClip clip) {
        return bitmapSize(clip, 1);
    }

    private static int bitmapSize(NLEClip clip, int axis) {
        ClipState state;
        synchronized (LOCK) {
            state = state(clip);
            if (!state.isText()) {
                return 0;
            }
        }
        int size = measureText(clip, state)[axis];
        if (size == 0) {
            return 0;
        }
        synchronized (LOCK) {
            return size + 2 * padding(state);
        }
    }

    @Implementation
    protected static int getClipBitmapOffsetX(NLEClip clip) {
        synchronized (LOCK) {
            return padding(state(clip));
        }
    }

    @Implementation
    protected static int getClipBitmapOffsetY(NLEClip clip) {
        synchronized (LOCK) {
            return padding(state(clip));
        }
    }

    @Implementation
    protected static void setClipFadeIn(NLEClip clip, boolean isFadeIn) {
        synchronized (LOCK) {
            state(clip).fadeIn = isFadeIn;
        }
    }

    @Implementation
    protected static boolean isClipFadeIn(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).fadeIn;
        }
    }

    @Implementation
    protected static void setClipFadeOut(NLEClip clip, boolean isFadeOut) {
        synchronized (LOCK) {
            state(clip).fadeOut = isFadeOut;
        }
    }

    @Implementation
    protected static boolean isClipFadeOut(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).fadeOut;
        }
    }

    @Implementation
    protected static float getClipX(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).x;
        }
    }

    @Implementation
    protected static void setClipX(NLEClip clip, float x) {
        synchronized (LOCK) {
            state(clip).x = x;
        }
    }

    @Implementation
    protected static float getClipY(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).y;
        }
    }

    @Implementation
    protected static void setClipY(NLEClip clip, float y) {
        synchronized (LOCK) {
            state(clip).y = y;
        }
    }

    @Implementation
    protected static void resetClipScaleXY(NLEClip clip) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.x = 0.5f;
            state.y = 0.5f;
            state.scale = 1.0f;
        }
    }

    @Implementation
    protected static void setClipScale(NLEClip clip, float scale) {
        synchronized (LOCK) {
            state(clip).scale = scale;
        }
    }

    @Implementation
    protected static float getClipScale(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).scale;
        }
    }

    @Implementation
    protected static boolean isClipKenBurns(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).kenBurns;
        }
    }

    @Implementation
    protected static void setClipKenBurns(NLEClip clip, boolean kenBurns) {
        synchronized (LOCK) {
            state(clip).kenBurns = kenBurns;
        }
    }

    @Implementation
    protected static void setClipStartNormalX(NLEClip clip, float x) {
        synchronized (LOCK) {
            state(clip).startNormalX = x;
        }
    }

    @Implementation
    protected static float getClipStartNormalX(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).startNormalX;
        }
    }

    @Implementation
    protected static void setClipStartNormalY(NLEClip clip, float y) {
        synchronized (LOCK) {
            state(clip).startNormalY = y;
        }
    }

    @Implementation
    protected static float getClipStartNormalY(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).startNormalY;
        }
    }

    @Implementation
    protected static void resetClipKenBurns(NLEClip clip) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.startNormalX = 0.5f;
            state.startNormalY = 0.5f;
            state.startScale = 1.0f;
            state.endNormalX = 0.5f;
            state.endNormalY = 0.5f;
            state.endScale = 1.0f;
        }
    }

    @Implementation
    protected static void setClipStartScale(NLEClip clip, float scale) {
        synchronized (LOCK) {
            state(clip).startScale = scale;
        }
    }

    @Implementation
    protected static float getClipStartScale(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).startScale;
        }
    }

    @Implementation
    protected static void setClipEndNormalX(NLEClip clip, float x) {
        synchronized (LOCK) {
            state(clip).endNormalX = x;
        }
    }

    @Implementation
    protected static float getClipEndNormalX(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).endNormalX;
        }
    }

    @Implementation
    protected static void setClipEndNormalY(NLEClip clip, float y) {
        synchronized (LOCK) {
            state(clip).endNormalY = y;
        }
    }

    @Implementation
    protected static float getClipEndNormalY(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).endNormalY;
        }
    }

    @Implementation
    protected static void setClipEndScale(NLEClip clip, float scale) {
        synchronized (LOCK) {
            state(clip).endScale = scale;
        }
    }

    @Implementation
    protected static float getClipEndScale(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).endScale;
        }
    }

    @Implementation
    protected static void setClipLevel(NLEClip clip, int level) {
        synchronized (LOCK) {
            state(clip).level = level;
        }
    }

    @Implementation
    protected static int getClipLevel(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).level;
        }
    }

    @Implementation
    protected static int getClipType(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).type;
        }
    }

    @Implementation
    protected static String getClipPath(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).path;
        }
    }

    @Implementation
    protected static String getClipEffectId(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).effectId;
        }
    }

    @Implementation
    protected static void setClipEffectId(NLEClip clip, String id) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.effectId = id == null ? "" : id;
            if (state.effectId.isEmpty()) {
                state.effectType = 0;
            }
        }
    }

    /**
     * Number of variants of the effect; the stand-in has one per effect.
     */
    @Implementation
    protected static int getClipEffectCount(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).effectId.isEmpty() ? 0 : 1;
        }
    }

    @Implementation
    protected static int getClipEffectType(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).effectType;
        }
    }

    @Implementation
    protected static void setClipEffectType(NLEClip clip, int type) {
        synchronized (LOCK) {
            state(clip).effectType = type;
        }
    }

    @Implementation
    protected static void setClipEffectFile(NLEClip clip, String file) {
        synchronized (LOCK) {
            state(clip).effectFile = file == null ? "" : file;
        }
    }

    @Implementation
    protected static String getClipEffectFile(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).effectFile;
        }
    }

    @Implementation
    protected static void setClipLookupTable(NLEClip clip, String file) {
        synchronized (LOCK) {
            state(clip).lookupTable = file == null ? "" : file;
        }
    }

    @Implementation
    protected static String getClipLookupTable(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).lookupTable;
        }
    }

    @Implementation
    protected static void setClipLookupTableIntensity(NLEClip clip, float intensity) {
        synchronized (LOCK) {
            state(clip).lookupTableIntensity = intensity;
        }
    }

    @Implementation
    protected static float getClipLookupTableIntensity(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).lookupTableIntensity;
        }
    }

    @Implementation
    protected static void setClipBrightness(NLEClip clip, float brightness) {
        synchronized (LOCK) {
            state(clip).brightness = brightness;
        }
    }

    @Implementation
    protected static float getClipBrightness(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).brightness;
        }
    }

    @Implementation
    protected static void setClipContrast(NLEClip clip, float contrast) {
        synchronized (LOCK) {
            state(clip).contrast = contrast;
        }
    }

    @Implementation
    protected static float getClipContrast(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).contrast;
        }
    }

    @Implementation
    protected static void setClipSaturation(NLEClip clip, float saturation) {
        synchronized (LOCK) {
            state(clip).saturation = saturation;
        }
    }

    @Implementation
    protected static float getClipSaturation(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).saturation;
        }
    }

    @Implementation
    protected static void setClipVignette(NLEClip clip, float vignette) {
        synchronized (LOCK) {
            state(clip).vignette = vignette;
        }
    }

    @Implementation
    protected static float getClipVignette(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).vignette;
        }
    }

    @Implementation
    protected static void setClipTemprature(NLEClip clip, float temprature) {
        synchronized (LOCK) {
            state(clip).temprature = temprature;
        }
    }

    @Implementation
    protected static float getClipTemprature(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).temprature;
        }
    }

    @Implementation
    protected static void setClipSharpness(NLEClip clip, float sharpness) {
        synchronized (LOCK) {
            state(clip).sharpness = sharpness;
        }
    }

    @Implementation
    protected static float getClipSharpness(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).sharpness;
        }
    }

    @Implementation
    protected static void setClipVisible(NLEClip clip, boolean visible) {
        synchronized (LOCK) {
            state(clip).visible = visible;
        }
    }

    @Implementation
    protected static boolean isClipVisible(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).visible;
        }
    }

    @Implementation
    protected static String getClipStyle(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).style;
        }
    }

    @Implementation
    protected static void setClipStyle(NLEClip clip, String style, String lut) {
        synchronized (LOCK) {
            ClipState state = state(clip);
            state.style = style == null ? "" : style;
            state.styleFile = lut == null ? "" : lut;
        }
    }

    @Implementation
    protected static String getClipText(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).text;
        }
    }

    @Implementation
    protected static void setClipText(NLEClip clip, String text) {
        synchronized (LOCK) {
            state(clip).text = text == null ? "" : text;
        }
    }

    @Implementation
    protected static void setClipTextColor(NLEClip clip, int textColor) {
        synchronized (LOCK) {
            state(clip).textColor = textColor;
        }
    }

    @Implementation
    protected static int getClipTextColor(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textColor;
        }
    }

    @Implementation
    protected static void setClipTextBackgroundColor(NLEClip clip, int backgroundColor) {
        synchronized (LOCK) {
            state(clip).textBackgroundColor = backgroundColor;
        }
    }

    @Implementation
    protected static int getClipTextBackgroundColor(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textBackgroundColor;
        }
    }

    @Implementation
    protected static void setClipTextBorderColor(NLEClip clip, int borderColor) {
        synchronized (LOCK) {
            state(clip).textBorderColor = borderColor;
        }
    }

    @Implementation
    protected static int getClipTextBorderColor(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textBorderColor;
        }
    }

    @Implementation
    protected static void setClipTextBorderWidth(NLEClip clip, float borderWidth) {
        synchronized (LOCK) {
            state(clip).textBorderWidth = borderWidth;
        }
    }

    @Implementation
    protected static float getClipTextBorderWidth(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textBorderWidth;
        }
    }

    @Implementation
    protected static void setClipTextShadowColor(NLEClip clip, int color) {
        synchronized (LOCK) {
            state(clip).textShadowColor = color;
        }
    }

    @Implementation
    protected static int getClipTextShadowColor(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textShadowColor;
        }
    }

    @Implementation
    protected static void setClipTextShadowDx(NLEClip clip, float dx) {
        synchronized (LOCK) {
            state(clip).textShadowDx = dx;
        }
    }

    @Implementation
    protected static float getClipTextShadowDx(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textShadowDx;
        }
    }

    @Implementation
    protected static void setClipTextShadowDy(NLEClip clip, float dy) {
        synchronized (LOCK) {
            state(clip).textShadowDy = dy;
        }
    }

    @Implementation
    protected static float getClipTextShadowDy(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textShadowDy;
        }
    }

    @Implementation
    protected static void setClipTextShadowRadius(NLEClip clip, float radius) {
        synchronized (LOCK) {
            state(clip).textShadowRadius = radius;
        }
    }

    @Implementation
    protected static float getClipTextShadowRadius(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textShadowRadius;
        }
    }

    @Implementation
    protected static void setClipTextSize(NLEClip clip, int size) {
        synchronized (LOCK) {
            state(clip).textSize = size;
        }
    }

    @Implementation
    protected static int getClipTextSize(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textSize;
        }
    }

    @Implementation
    protected static int getClipTextWidth(NLEClip clip) {
        ClipState state;
        synchronized (LOCK) {
            state = state(clip);
        }
        return measureText(clip, state)[0];
    }

    @Implementation
    protected static int getClipTextHeight(NLEClip clip) {
        ClipState state;
        synchronized (LOCK) {
            state = state(clip);
        }
        return measureText(clip, state)[1];
    }

    @Implementation
    protected static void setClipTextTypeface(NLEClip clip, String typeface) {
        synchronized (LOCK) {
            state(clip).textTypeface = typeface == null ? "" : typeface;
        }
    }

    @Implementation
    protected static String getClipTextTypeface(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textTypeface;
        }
    }

    @Implementation
    protected static void setClipTextAlign(NLEClip clip, int align) {
        synchronized (LOCK) {
            state(clip).textAlign = align;
        }
    }

    @Implementation
    protected static int getClipTextAlign(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).textAlign;
        }
    }

    @Implementation
    protected static String getClipTag(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).tag;
        }
    }

    @Implementation
    protected static void setClipTag(NLEClip clip, String tag) {
        synchronized (LOCK) {
            state(clip).tag = tag == null ? "" : tag;
        }
    }

    @Implementation
    protected static int getClipAngle(NLEClip clip) {
        synchronized (LOCK) {
            return state(clip).angle;
        }
    }

    @Implementation
    protected static void setClipAngle(NLEClip clip, int angle) {
        synchronized (LOCK) {
            state(clip).angle = angle;
        }
    }
}
