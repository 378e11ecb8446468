/*
 * Holds only compile-time constants. The int groups cover clip types, track types, media types,
 * editor modes, insert positions, text alignment and background modes. The String groups hold ids
 * for caption styles and effects, transitions, picture-in-picture effects and filters. Being
 * static final primitives and Strings, they are inlined into callers at compile time, so changing
 * a value means recompiling every user. The three annotations check no values, so nothing stops a
 * caller mixing groups. Some values repeat, such as "Glitchy" for both CAPTION_STYLE_GLITCHY and
 * FILTER_ID_GLITCHY.
 */
package com.cydalin.vlogit.nle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 存储NLE中需要使用的常量
 */
public class NLEType {

    /**
     * Clip type numbers start at -1 for unknown and skip 0 and 9. As a result, the emoji and gif
     * element types sit at 10 and 11, apart from CLIP_TYPE_ELEMENT (5).
     */
    public static final int CLIP_TYPE_UNKNOWN = -1;
    public static final int CLIP_TYPE_VIDEO = 1;
    public static final int CLIP_TYPE_AUDIO = 2;
    public static final int CLIP_TYPE_IMAGE = 3;
    public static final int CLIP_TYPE_OVERLAY = 4;
    public static final int CLIP_TYPE_ELEMENT = 5;
    public static final int CLIP_TYPE_CAPTION = 6;
    public static final int CLIP_TYPE_PIP_IMAGE = 7;
    public static final int CLIP_TYPE_PIP_VIDEO = 8;
    public static final int CLIP_TYPE_ELEMENT_EMOJI = 10;
    public static final int CLIP_TYPE_ELEMENT_GIF = 11;

    /**
     * A marker only: SOURCE retention discards it at compile time, and the empty body lists no
     * allowed values, so annotating a parameter with it validates nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClipType {
        // clip type
    }

    /**
     * Track numbers differ from clip numbers for the same medium. Video is track 0 but clip 1, and
     * audio is track 5 but clip 2, so the two groups cannot be swapped for each other.
     */
    public static final int TRACK_TYPE_VIDEO = 0;
    public static final int TRACK_TYPE_OVERLAY = 1;
    public static final int TRACK_TYPE_ELEMENT = 2;
    public static final int TRACK_TYPE_CAPTION = 3;
    public static final int TRACK_TYPE_PIP = 4;
    public static final int TRACK_TYPE_AUDIO = 5;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {
        // track type
    }

    /**
     * These reuse 0 and 1, the same ints as TRACK_TYPE_VIDEO and TRACK_TYPE_OVERLAY, so a media
     * type passed where a track type is expected compiles without complaint.
     */
    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
        // media type
    }

    /** NLE的模式为预览模式 */
    public static final int NLE_MODE_PREVIEW = 0;

    /** NLE的模式为编辑模式 */
    public static final int NLE_MODE_EDIT = 1;

    /** NLE的模式为滤镜预览模式 */
    public static final int NLE_MODE_FILTER = 2;

    /** NLE的模式为视频导出模式 */
    public static final int NLE_MODE_EXPORT = 3;

    /** 插入到前面<br>所选中的clip在插入新clip时，移动到新clip之前 */
    public static final int INSERT_CLIP_BEFORE = 0;

    /** 插入到后面<br>所选中的clip在插入新clip时， 新clip跟所选中的clip交换位置 */
    public static final int INSERT_CLIP_AFTER = 1;

    /** 云叠加能量 */
    public static final String CAPTION_STYLE_BLUE_HAZE = "BlueHaze";

    /** 流行金属 */
    public static final String CAPTION_STYLE_COLOR_SLIDE = "ColorSlide";

    /** 极酷电音 */
    public static final String CAPTION_STYLE_EDM = "EDM";

    /** 故障风格 */
    public static final String CAPTION_STYLE_GLITCHY = "Glitchy";

    /** 运动拂影 */
    public static final String CAPTION_STYLE_INK2 = "Ink2";

    /** 酷秋复古 */
    public static final String CAPTION_STYLE_ART_DECO = "ArtDeco";

    /** 剪贴画 */
    public static final String CAPTION_STYLE_SCRAP_BOOK = "Scrapbook";

    /** 商店标志 */
    public static final String CAPTION_STYLE_SHOP_SIGN = "ShopSign";

    /** 星星徽章 */
    public static final String CAPTION_STYLE_STAR_BADGE = "StarBadge";

    /** 持续飞入 */
    public static final String CAPTION_EFFECT_FALL = "CaptionFall";

    /** 渐隐渐现 */
    public static final String CAPTION_EFFECT_FADE = "CaptionFade";

    /** 突然跳入 */
    public static final String CAPTION_EFFECT_JUMP = "CaptionJump";

    /** 滑动入场 */
    public static final String CAPTION_EFFECT_SLIDE = "CaptionSlide";

    /** 缩放入场 */
    public static final String CAPTION_EFFECT_ZOOM = "CaptionZoom";

    /** 随机入场 */
    public static final String CAPTION_EFFECT_RANDOM = "CaptionRandom";

    /** 消散入场 */
    public static final String CAPTION_EFFECT_DISSOLVE = "CaptionDissolve";

    /** 缩放闪现 */
    public static final String CAPTION_EFFECT_SCALING = "CaptionScaling";

    /** 左右抖动 */
    public static final String CAPTION_EFFECT_SHAKE = "CaptionShake";

    /** 打字效果 */
    public static final String CAPTION_EFFECT_TYPER = "CaptionTyper";

    /** 故障效果 */
    public static final String CAPTION_EFFECT_GLITCH = "CaptionGlitch";

    /** 霓虹效果 */
    public static final String CAPTION_EFFECT_NEON = "CaptionNeon";

    /** 星战效果 */
    public static final String CAPTION_EFFECT_STARWAR = "CaptionStarwar";

    /**字幕闪现 */
    public static final String CAPTION_EFFECT_FLASH = "CaptionFlash";

    /**任意闪现 */
    public static final String CAPTION_EFFECT_FLASH_ALL = "CaptionBlink";

    /** 转场：渐变叠化 */
    public static final String TRANSITION_ID_DISSOLVE = "TransDissolve";

    /** 转场：分割切换 */
    public static final String TRANSITION_ID_SPLIT = "TransSplit";

    /** 转场：弹簧缩放 */
    public static final String TRANSITION_ID_BOUNCE = "TransBounce";

    /** 转场：无缝推拉 */
    public static final String TRANSITION_ID_PUSH = "TransPush";

    /** 转场：推拉轴向 */
    public static final String TRANSITION_ID_BARN_DOOR = "TransBarnDoor";

    /** 转场：马赛克移动 */
    public static final String TRANSITION_ID_MOSAIC = "TransMosaic";

    /** 转场：梯形滑动 */
    public static final String TRANSITION_ID_BAND_SLIDE = "TransBandSlide";

    /** 转场：扇形滑动 */
    public static final String TRANSITION_ID_RADAR = "TransRadar";

    /** 转场：锯齿滑动 */
    public static final String TRANSITION_ID_SAW_TOOTH = "TransSawTooth";

    /** 转场：翻转切换 */
    public static final String TRANSITION_ID_SHUTTER = "TransShutter";

    /** 转场：瀑布切换 */
    public static final String TRANSITION_ID_CASCADE = "TransCascade";

    /** 转场：快门百叶窗 */
    public static final String TRANSITION_ID_BOX_EASE = "TransBoxEase";

    /** 转场：缩小放大切换 */
    public static final String TRANSITION_ID_ZOOM = "TransZoom";

    /** 转场：撕纸变形切换 */
    public static final String TRANSITION_ID_DISTORT = "TransDistort";

    /** 转场：黑白渐变淡入 */
    public static final String TRANSITION_ID_BLACK_WHITE = "TransBlackWhite";

    /** 转场：鱼眼旋转变形 */
    public static final String TRANSITION_ID_FISH_EYE = "TransFishEye";

    /** 转场：分割滑动切换 */
    public static final String TRANSITION_ID_WIPE = "TransWipe";

    /**
     * 画中画效果：旋转入场
     */
    public static final String PIP_EFFECT_ROTATE_IN = "PipRotateIn";

    /**
     * 画中画效果：聚焦+抖动
     */
    public static final String PIP_EFFECT_SLIDE_IN = "PipSlideIn";

    /**
     * 画中画效果：聚焦渐现
     */
    public static final String PIP_EFFECT_CONVERGE_IN = "PipConvergeIn";

    /**
     * 画中画效果：渐隐渐现
     */
    public static final String PIP_EFFECT_FADE_IN_OUT = "PipFadeInOut";

    /**
     * 画中画效果：缩放进入
     */
    public static final String PIP_EFFECT_SCALE_IN = "PipScaleIn";

    /**
     * 二维滤镜效果：故障
     */
    public static final String FILTER_ID_GLITCHY = "Glitchy";

    /**
     * 二维滤镜效果：恐怖风
     */
    public static final String FILTER_ID_SCARYTV = "ScaryTV";

    /**
     * 二维滤镜效果：波纹折射
     */
    public static final String FILTER_ID_MIRROR = "Mirror";

    /** 无效的float数据*/
    public static final float INVALID_FLOAT_VALUE = 1.2334456E7f;

    /**
     * Center is 0 here, not left, so an int field left at its default of 0 equals
     * TEXT_ALIGN_CENTER.
     */
    public static final int TEXT_ALIGN_CENTER = 0;
    public static final int TEXT_ALIGN_LEFT = 1;
    public static final int TEXT_ALIGN_RIGHT = 2;

    /** 模糊背景模式 */
    public static final int BACKGROUND_MODE_BLUR = 0;
    /** 黑色背景模式 */
    public static final int BACKGROUND_MODE_BLACK = 1;
}
