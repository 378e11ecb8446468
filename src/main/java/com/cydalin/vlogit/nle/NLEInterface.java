/*
 * Exposes the native editing engine to Java as a flat set of static methods. Every method except
 * init is native and is bound to the nle-lib library that the static initializer loads. The class
 * declares no fields, so clip, timeline and setting state live outside it. Clips come back as
 * NLEClip objects from createClip, addClip, getClip, getClips and the other lookups, and callers
 * pass them back into the per-clip getters and setters. Shown callers include NLEProject, which
 * uses loadProject, saveProject, getDuration and getClipCount(0).
 */
package com.cydalin.vlogit.nle;

import com.cydalin.fmglib.multimedia.MediaFrame;

import java.util.ArrayList;

/**
 * Silences unused-member warnings for every member of the class at once, rather than method by
 * method.
 */
@SuppressWarnings("unused")
public class NLEInterface {

    static {
        // Runs once, when the class is first initialized, and the name maps to the platform file
        // name (libnle-lib.so on Android). If loading fails, UnsatisfiedLinkError escapes the
        // initializer, and every later use of the class throws NoClassDefFoundError instead of
        // retrying the load.
        System.loadLibrary("nle-lib");
    }

    /**
     * Any static call initializes the class, so calling this empty method early fixes where the
     * library loads and where a load failure surfaces, instead of leaving that to the first native
     * call. Later calls do nothing more, because static initialization runs only once.
     */
    public static void init() {
        // 调用此方法以触发类加载，从而加载本地库
    }

    public static native int render();

    public static native void renderToRecorder(int start, int end, int durationMs);

    public static native NLEClip createClip(String param, int type);

    /**
     * For mode, NLEType defines INSERT_CLIP_BEFORE (0) and INSERT_CLIP_AFTER (1), and their own
     * comments describe how the selected clip moves when a new clip is inserted.
     */
    public static native boolean insertClip(NLEClip child, NLEClip parent, int mode);

    public static native boolean addClip(NLEClip clip);

    /**
     * Overloads addClip: this form builds a clip from a String and an int and returns the new
     * NLEClip, while the form above takes an existing NLEClip and reports only a boolean.
     */
    public static native NLEClip addClip(String param, int type);

    public static native boolean removeClip(NLEClip clip);

    public static native void removeAllClip();

    public static native void removeAllClipByTrackType(int type);

    public static native void swapClip(NLEClip clip1, NLEClip clip2);

    public static native void trimClip(NLEClip clip, long start, long end);

    public static native void importTrimClip(NLEClip clip, long start, long end);

    //转场ID获取转场源结构

    public static native NLEClip setClipTransitionId(NLEClip clip, String id);

    /**
     * Paired with setClipTransitionId above, and NLEType's TRANSITION_ID_ constants are the named
     * String ids declared on the Java side.
     */
    public static native String getClipTransitionId(NLEClip clip);

    /**
     * Looks a clip up by its position in the track. The overload below looks it up by its tag
     * instead.
     */
    public static native NLEClip getClip(int track_index, int clip_index);

    public static native NLEClip getClip(int track_index, String path);

    public static native ArrayList<NLEClip> getClips(int track_index);

    /**
     * NLEProject.save passes 0 here and writes the returned count into its marker file name.
     */
    public static native int getClipCount(int track_index);

    public static native ArrayList<NLEClip> getClipsByTime(int track_index, long time);

    public static native ArrayList<NLEClip> getClipsByLevel(int track_index, int level);

    //获取指定剪辑的转场剪辑
    public static native NLEClip getClipTransition(NLEClip clip);

    public static native int getClipTransitionCount(NLEClip clip);

    public static native long seek(int type_index, long time, boolean render);

    /**
     * Results come back through the MediaFrame the caller passes in, with the boolean as the only
     * status. getSample and forward select by type_index, while the audio methods around them
     * select by NLEClip.
     */
    public static native boolean getSample(int type_index, MediaFrame frame);

    public static native long audioSeek(NLEClip clip, long time, boolean isRescan);

    public static native boolean audioForward(NLEClip clip);

    public static native long audioGetDuration(NLEClip clip);

    public static native long audioGetOffset(NLEClip clip);

    /**
     * 读取NLE中的音频数据
     * @param clip 剪辑结构指针
     * @param frame 音频数据帧
     * @return true-音频解码成功，false-音频解码失败
     */
    public static native boolean audioGetSample(NLEClip clip, MediaFrame frame);

    public static native boolean forward(int type_index);

    /**
     * miss_files is an output list supplied by the caller. NLEProject.load clears its own list
     * before this call, so whatever the list holds afterwards was added during this load.
     */
    public static native boolean loadProject(String xmlfile, ArrayList<String> miss_files);

    /**
     * NLEProject.save creates its .OtherInfo marker file before calling this, and returns this
     * call's boolean as its own result.
     */
    public static native boolean saveProject(String xmlfile);

    public static native NLEClip getCurrentEditClip();

    public static native void setCurrentEditClip(NLEClip clip);

    public static native void setViewportWidthAndHeight(int width, int height);

    public static native void changeViewportWidthAndHeight(int width, int height);

    /**
     * NLEProject.save embeds this value in the marker file name, so any change to what it returns
     * changes those names.
     */
    public static native long getDuration();

    public static native long getOffset(int type_index);

    /**
     * Takes no clip, so like the other setters from here to setMaxTextHeight it changes state
     * shared by every caller. NLEType declares NLE_MODE_ constants 0 to 3, named for preview,
     * edit, filter and export.
     */
    public static native void setNLEMode(int mode);

    public static native int getNLEMode();

    public static native void setTransitionDuration(long duration);

    public static native long getTransitionDuration();

    public static native void setTransitionApplyAll(boolean applied);

    public static native boolean isTransitionApplyAll();

    public static native void setFilterApplyAll(boolean applied);

    public static native boolean isFilterApplyAll();

    public static native void setImageDuration(long duration);

    public static native long getImageDuration();

    public static native void setImageMotion(boolean motion);

    public static native boolean isImageMotion();

    public static native void setRenderWidth(int width);

    public static native int getRenderWidth();

    public static native void setRenderHeight(int height);

    public static native int getRenderHeight();

    public static native void setMaxTextWidth(int width);

    public static native int getMaxTextWidth();

    public static native void setMaxTextHeight(int height);

    public static native int getMaxTextHeight();

    /**
     * 设置背景类型
     * @param mode 背景类型, 取值如下:<br>
     * 0: 背景设置为模糊效果<br>
     * 1: 背景设置为黑色<br>
     */
    public static native void setBackgroundMode(int mode);

    /**
     * The values documented on setBackgroundMode match NLEType.BACKGROUND_MODE_BLUR (0) and
     * BACKGROUND_MODE_BLACK (1).
     */
    public static native int getBackgroundMode();

    /**
     * The per-clip methods from here to setClipAngle take the clip as their first argument. This
     * class keeps no copy of what they set, so each getter reads back whatever the native side
     * holds for that clip.
     */
    public static native long getClipDuration(NLEClip clip);

    public static native long getClipVideoDuration(NLEClip clip);

    public static native long getClipAudioDuration(NLEClip clip);

    public static native long getClipStartTime(NLEClip clip);

    public static native void setClipStartTime(NLEClip clip, long time);

    public static native long getClipEndTime(NLEClip clip);

    public static native void setClipEndTime(NLEClip clip, long time);

    public static native long getClipPosition(NLEClip clip);

    public static native void setClipPosition(NLEClip clip, long time);

    public static native long getClipImportStartTime(NLEClip clip);

    public static native long getClipImportEndTime(NLEClip clip);

    public static native long getClipStartAnimOffset(NLEClip clip);

    public static native void setClipStartAnimOffset(NLEClip clip, long duration);

    public static native long getClipSourceDuration(NLEClip clip);

    public static native long getClipMaxDuration(NLEClip clip);

    public static native float getClipSpeed(NLEClip clip);

    public static native void setClipSpeed(NLEClip clip, float speed);

    public static native int getClipVolume(NLEClip clip);

    public static native void setClipVolume(NLEClip clip, int volume);

    public static native int getClipWidth(NLEClip clip);

    public static native int getClipHeight(NLEClip clip);

    public static native int getClipBitmapWidth(NLEClip clip);

    public static native int getClipBitmapHeight(NLEClip clip);

    public static native int getClipBitmapOffsetX(NLEClip clip);

    public static native int getClipBitmapOffsetY(NLEClip clip);

    public static native void setClipFadeIn(NLEClip clip, boolean isFadeIn);

    public static native boolean isClipFadeIn(NLEClip clip);

    public static native void setClipFadeOut(NLEClip clip, boolean isFadeOut);

    public static native boolean isClipFadeOut(NLEClip clip);

    public static native float getClipX(NLEClip clip);

    public static native void setClipX(NLEClip clip, float x);

    public static native float getClipY(NLEClip clip);

    public static native void setClipY(NLEClip clip, float y);

    public static native void resetClipScaleXY(NLEClip clip);

    public static native void setClipScale(NLEClip clip, float scale);

    public static native float getClipScale(NLEClip clip);

    /**
     * The Ken Burns values come as start and end sets (normal X, normal Y and scale), with
     * resetClipKenBurns between them. Each setter has a matching getter.
     */
    public static native boolean isClipKenBurns(NLEClip clip);

    public static native void setClipKenBurns(NLEClip clip, boolean kenBurns);

    public static native void setClipStartNormalX(NLEClip clip, float x);

    public static native float getClipStartNormalX(NLEClip clip);

    public static native void setClipStartNormalY(NLEClip clip, float y);

    public static native float getClipStartNormalY(NLEClip clip);

    public static native void resetClipKenBurns(NLEClip clip);

    public static native void setClipStartScale(NLEClip clip, float scale);

    public static native float getClipStartScale(NLEClip clip);

    public static native void setClipEndNormalX(NLEClip clip, float x);

    public static native float getClipEndNormalX(NLEClip clip);

    public static native void setClipEndNormalY(NLEClip clip, float y);

    public static native float getClipEndNormalY(NLEClip clip);

    public static native void setClipEndScale(NLEClip clip, float scale);

    public static native float getClipEndScale(NLEClip clip);

    /**
     * A transition can be set by int type here or by String id through setClipTransitionId. How
     * the two settings interact is decided natively, not in this class.
     */
    public static native void setClipTransitionType(NLEClip clip, int type);

    public static native int getClipTransitionType(NLEClip clip);

    public static native void setClipLevel(NLEClip clip, int level);

    public static native int getClipLevel(NLEClip clip);

    public static native int getClipType(NLEClip clip);

    public static native String getClipPath(NLEClip clip);

    public static native void setReleaseCodec(boolean enabled);

    public static native void releaseMediacodecClipsExceptIt(NLEClip clip);

    public static native String getClipEffectId(NLEClip clip);

    public static native void setClipEffectId(NLEClip clip, String id);

    public static native int getClipEffectCount(NLEClip clip);

    public static native int getClipEffectType(NLEClip clip);

    public static native void setClipEffectType(NLEClip clip, int type);

    public static native void setClipEffectFile(NLEClip clip, String file);

    public static native String getClipEffectFile(NLEClip clip);

    public static native void setClipLookupTable(NLEClip clip, String file);

    public static native String getClipLookupTable(NLEClip clip);

    public static native void setClipLookupTableIntensity(NLEClip clip, float intensity);

    public static native float getClipLookupTableIntensity(NLEClip clip);

    public static native void setClipBrightness(NLEClip clip, float brightness);

    public static native float getClipBrightness(NLEClip clip);

    public static native void setClipContrast(NLEClip clip, float contrast);

    public static native float getClipContrast(NLEClip clip);

    public static native void setClipSaturation(NLEClip clip, float saturation);

    public static native float getClipSaturation(NLEClip clip);

    public static native void setClipVignette(NLEClip clip, float vignette);

    public static native float getClipVignette(NLEClip clip);

    public static native void setClipTemprature(NLEClip clip, float temprature);

    public static native float getClipTemprature(NLEClip clip);

    public static native void setClipSharpness(NLEClip clip, float sharpness);

    public static native float getClipSharpness(NLEClip clip);

    public static native void setClipVisible(NLEClip clip, boolean visible);

    public static native boolean isClipVisible(NLEClip clip);

    public static native String getClipStyle(NLEClip clip);

    /**
     * Takes a style and a lut String together, while getClipStyle returns a single String. The
     * lookup table also has its own setClipLookupTable and getClipLookupTable pair.
     */
    public static native void setClipStyle(NLEClip clip, String style, String lut);

    public static native String getClipText(NLEClip clip);

    public static native void setClipText(NLEClip clip, String text);

    public static native void setClipTextColor(NLEClip clip, int textColor);

    public static native int getClipTextColor(NLEClip clip);

    public static native void setClipTextBackgroundColor(NLEClip clip, int backgroundColor);

    public static native int getClipTextBackgroundColor(NLEClip clip);

    public static native void setClipTextBorderColor(NLEClip clip, int borderColor);

    public static native int getClipTextBorderColor(NLEClip clip);

    public static native void setClipTextBorderWidth(NLEClip clip, float borderWidth);

    public static native float getClipTextBorderWidth(NLEClip clip);

    public static native void setClipTextShadowColor(NLEClip clip, int color);

    public static native int getClipTextShadowColor(NLEClip clip);

    public static native void setClipTextShadowDx(NLEClip clip, float dx);

    public static native float getClipTextShadowDx(NLEClip clip);

    public static native void setClipTextShadowDy(NLEClip clip, float dy);

    public static native float getClipTextShadowDy(NLEClip clip);

    public static native void setClipTextShadowRadius(NLEClip clip, float radius);

    public static native float getClipTextShadowRadius(NLEClip clip);

    public static native void setClipTextSize(NLEClip clip, int size);

    public static native int getClipTextSize(NLEClip clip);

    public static native int getClipTextWidth(NLEClip clip);

    public static native int getClipTextHeight(NLEClip clip);

    public static native void setClipTextTypeface(NLEClip clip, String typeface);

    public static native String getClipTextTypeface(NLEClip clip);

    /**
     * NLEType declares TEXT_ALIGN_CENTER (0), TEXT_ALIGN_LEFT (1) and TEXT_ALIGN_RIGHT (2) as
     * named align ints.
     */
    public static native void setClipTextAlign(NLEClip clip, int align);

    public static native int getClipTextAlign(NLEClip clip);

    public static native String getClipTag(NLEClip clip);

    public static native void setClipTag(NLEClip clip, String tag);

    /**
     * Angle is an int, unlike the float position and scale values above.
     */
    public static native int getClipAngle(NLEClip clip);

    public static native void setClipAngle(NLEClip clip, int angle);
}
