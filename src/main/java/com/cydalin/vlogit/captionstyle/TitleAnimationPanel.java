/*
 * Animation picker page that builds a fixed list of a "none" entry plus fifteen caption effects,
 * each a TextStyle with display name, effect id, preview drawable and enabled flag. Choosing an
 * entry asks MainActivity's player to prepare. Once preparation succeeds, the callback writes the
 * effect to the clip and then posts a UI update that refreshes the adapter, notifies the listener
 * and selects the tapped item. setCaptionClip marks the entry matching the clip's effect id and
 * opens its page.
 */
package com.cydalin.vlogit.captionstyle;

import android.content.Context;

import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;

import java.util.ArrayList;

public class TitleAnimationPanel extends PagedPanel {

    //设置字幕动画列表监听
    public interface OnAnimationItemClickListener {
        public void onAnimationItemClick(NLECaptionClip captionClip);
    }

    OnAnimationItemClickListener animationListener;
    /**
     * Effect id of the clip last set; loadStyleItems marks the matching entry italic.
     */
    private String currentEffectId;

    public TitleAnimationPanel(Context context) {
        super(context);
    }

    @Override
    protected void loadStyleItems() {
        // Entry 0 is the localized "none" label and the rest are effect ids stored on the clip.
        // This array, pic_ids and iconVisibles are read by the same index, so all three must stay
        // aligned.
        String[] effectIds = new String[] {
                context.getString(R.string.none_animation),
                "CaptionNeon",
                "CaptionJump",
                "CaptionFall",
                "CaptionBlink",
                "CaptionShake",
                "CaptionFlash",
                "CaptionTyper",
                "CaptionDissolve",
                "CaptionFade",
                "CaptionGlitch",
                "CaptionRandom",
                "CaptionScaling",
                "CaptionSlide",
                "CaptionStarwar",
                "CaptionZoom",
        };
        int[] pic_ids = new int[] {
                R.drawable.none_bg,
                R.drawable.a_neon,
                R.drawable.a_jump,
                R.drawable.a_fall,
                R.drawable.a_blink,
                R.drawable.a_shake,
                R.drawable.a_flash,
                R.drawable.a_typer,
                R.drawable.a_dissolve,
                R.drawable.a_fade,
                R.drawable.a_glitch,
                R.drawable.a_random,
                R.drawable.a_scaling,
                R.drawable.a_slide,
                R.drawable.a_starwar,
                R.drawable.a_zoom
        };

        // Only Neon, Jump, Fall, Blink and Shake read a preference, which defaults to true.
        // AnimationApplyCallback sets the flag and the preference to false the first time one of
        // them is applied.
        boolean[] iconVisibles = new boolean[]{
                false,
                PreferenceStore.getBoolean("Neon", true),
                PreferenceStore.getBoolean("Jump", true),
                PreferenceStore.getBoolean("Fall", true),
                PreferenceStore.getBoolean("Blink", true),
                PreferenceStore.getBoolean("Shake", true),
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
        };
        TextStyle style;
        // Only these two arrays are compared; iconVisibles is indexed the same way and must match
        // as well.
        if (effectIds.length != pic_ids.length) {
            throw new RuntimeException("title pic length inconsistent");
        }

        styleItems = new ArrayList<>();

        for (int i = 0; i < pic_ids.length; i++) {
            style = new TextStyle();
            style.setEnabled(iconVisibles[i]);
            style.setKind(4);
            if (i != 0) {
                // "CaptionNeon" is shown as "Neon"; the full id stays in the subtitle for matching
                // and for setEffectId.
                style.setName(effectIds[i].substring("Caption".length()));        //名字去掉前缀 Caption
                style.setSubtitle(effectIds[i]);
            } else {
                style.setName(effectIds[i]);
                // The empty subtitle lets the "none" entry match a clip whose effect id is empty.
                style.setSubtitle("");
            }

            if ("CaptionGlitch".equals(effectIds[i])) {                         //特殊特效，需要特殊处理
                // Glitch is the only entry given a label: the path of noise.png in the caption
                // resource directory, later passed to setEffectFile.
                style.setLabel(StorageUtils.getNamedDirectory("Resource", "caption") + "noise.png");
            }
            // The size field carries the preview drawable id.
            style.setSize(pic_ids[i]);
            if (currentEffectId != null && currentEffectId.equals(style.getSubtitle())) {
                style.setItalic(true);
            }

            styleItems.add(style);
        }
    }

    public void refreshSelection() {
        if (captionClip == null) {
            return;
        }

        currentEffectId = captionClip.getEffectId();

        if (styleItems != null) {
            int index = 0;
            for (int i = 0; i < styleItems.size(); i++) {
                TextStyle style = styleItems.get(i);

                // Exact id match; if several entries match, the last one decides the page.
                if (currentEffectId.equals(style.getSubtitle())) {
                    style.setItalic(true);
                    index = i;
                } else {
                    style.setItalic(false);
                }
            }

            // The adapter gets the effect name without its "Caption" prefix and the clip's variant
            // count, or null and 0 when no caption effect is set.
            if (currentEffectId.contains("Caption")) {
                adapter.setSelectedEffect(currentEffectId.substring("Caption".length()), captionClip.getEffectCount());
            } else {
                adapter.setSelectedEffect(null, 0);
            }

            // Integer division turns the item index into a page: item 10 with a page size of 8
            // opens page 1.
            index = index / adapter.getPageSize();
            adapter.setCurrentPage(index);
        }
    }

    @Override
    public void setCaptionClip(NLECaptionClip clip) {
        this.captionClip = clip;
        refreshSelection();
    }

    public void setOnTitleAnimationItemClickListener(OnAnimationItemClickListener listener) {
        animationListener = listener;
    }

    /**
     * Carries the tapped entry, its position and its page across the asynchronous prepare call.
     */
    class AnimationApplyCallback implements PlaybackController.StateListener {
        final TitleAnimationPanel panel;
        final TextStyle style;
        final MainActivity activity;
        final int position;
        final int page;

        AnimationApplyCallback(TitleAnimationPanel panel, TextStyle style, MainActivity activity, int position, int page) {
            this.panel = panel;
            this.style = style;
            this.activity = activity;
            this.position = position;
            this.page = page;
        }

        @Override
        public void onStateChanged(boolean success, boolean prepared) {

            // The clip changes only when preparation both succeeded and reports prepared, and only
            // after the render manager's awaitSignal returns.
            if (success && prepared) {
                RenderManager.getInstance().awaitSignal();

                // Choosing "none" clears both the effect id and the effect file.
                if (context.getString(R.string.none_animation).equals(style.getName())) {
                    captionClip.setEffectId("");
                    captionClip.setEffectFile("");
                } else {

                    if ("Neon".equals(style.getName())) {
                        style.setEnabled(false);
                        PreferenceStore.setBoolean("Neon", false);
                    } else if ("Jump".equals(style.getName())) {
                        style.setEnabled(false);
                        PreferenceStore.setBoolean("Jump", false);
                    } else if ("Fall".equals(style.getName())) {
                        style.setEnabled(false);
                        PreferenceStore.setBoolean("Fall", false);
                    } else if ("Blink".equals(style.getName())) {
                        style.setEnabled(false);
                        PreferenceStore.setBoolean("Blink", false);
                    } else if ("Shake".equals(style.getName())) {
                        style.setEnabled(false);
                        PreferenceStore.setBoolean("Shake", false);
                    }
                    captionClip.setEffectId(style.getSubtitle());

                    if (style.getLabel() != null) {
                        // Only Glitch carries a label, so other effects leave the clip's effect
                        // file as it was.
                        captionClip.setEffectFile(style.getLabel());
                    }

                    if (captionClip.getEffectCount() > 0) {
                        // Each application steps to the next variant and wraps around: type 2 with
                        // 3 variants becomes 0. A count of 0 skips the step, which keeps the
                        // modulo from dividing by zero.
                        int effectType = (captionClip.getEffectType() + 1) % captionClip.getEffectCount();
                        captionClip.setEffectType(effectType);
                    }
                }

                // Adapter and listener work is posted to the activity's UI thread.
                activity.runOnUiThread(new ApplyUiUpdate(this));
            }
        }

        class ApplyUiUpdate implements Runnable { //update

            final AnimationApplyCallback owner;

            ApplyUiUpdate(AnimationApplyCallback owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                // Reads the id back from the clip, so the adapter shows what was stored, including
                // the empty id after "none".
                String effectId = captionClip.getEffectId();

                if (effectId.contains("Caption")) {
                    adapter.setSelectedEffect(effectId.substring("Caption".length()), captionClip.getEffectCount());
                } else {
                    adapter.setSelectedEffect(null, 0);
                }

                if (animationListener != null) {
                    animationListener.onAnimationItemClick(captionClip);
                }

                adapter.selectItem(position, page);
            }
        }
    }

    @Override
    protected void onStyleItemSelected(int position, int page, TextStyle style) {

        // The cast requires the panel to be hosted by MainActivity; the clip is changed only
        // later, from the prepare callback.
        MainActivity activity = (MainActivity) context;

        activity.getMediaPlayer().prepare(new AnimationApplyCallback(this, style, activity, position, page));
    }

}
