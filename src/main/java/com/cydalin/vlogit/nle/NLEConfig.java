package com.cydalin.vlogit.nle;

/**
 * Engine settings, kept by the engine for the whole process.
 */
public class NLEConfig {

    private NLEConfig() {
    }

    /**
     * NLEType.NLE_MODE_PREVIEW (0), EDIT (1, one clip, see setCurrentEditClip), FILTER (2) or
     * EXPORT (3).
     */
    public static void setNLEMode(int mode) {
        NLEInterface.setNLEMode(mode);
    }

    public static int getNLEMode() {
        return NLEInterface.getNLEMode();
    }

    /**
     * The clip that edit mode works on.
     */
    public static void setCurrentEditClip(NLEClip clip) {
        NLEInterface.setCurrentEditClip(clip);
    }

    /**
     * Output size in pixels; never 0.
     */
    public static void setRenderWidth(int width) {
        NLEInterface.setRenderWidth(width);
    }

    public static int getRenderWidth() {
        return NLEInterface.getRenderWidth();
    }

    public static void setRenderHeight(int height) {
        NLEInterface.setRenderHeight(height);
    }

    public static int getRenderHeight() {
        return NLEInterface.getRenderHeight();
    }

    /**
     * Length of each transition in microseconds.
     */
    public static void setTransitionDuration(long duration) {
        NLEInterface.setTransitionDuration(duration);
    }

    public static void setTransitionApplyAll(boolean applied) {
        NLEInterface.setTransitionApplyAll(applied);
    }

    public static boolean isTransitionApplyAll() {
        return NLEInterface.isTransitionApplyAll();
    }

    public static void setFilterApplyAll(boolean applied) {
        NLEInterface.setFilterApplyAll(applied);
    }

    public static boolean isFilterApplyAll() {
        return NLEInterface.isFilterApplyAll();
    }

    /**
     * Length given to a new photo clip, in microseconds.
     */
    public static void setImageDuration(long duration) {
        NLEInterface.setImageDuration(duration);
    }

    public static long getImageDuration() {
        return NLEInterface.getImageDuration();
    }

    /**
     * Whether new photo clips pan and zoom (Ken Burns).
     */
    public static void setImageMotion(boolean motion) {
        NLEInterface.setImageMotion(motion);
    }

    /**
     * NLEType.BACKGROUND_MODE_BLUR (0) or BACKGROUND_MODE_BLACK (1), behind clips that do not fill
     * the frame.
     */
    public static void setBackgroundMode(int mode) {
        NLEInterface.setBackgroundMode(mode);
    }
}
