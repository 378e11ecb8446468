/*
 * Runs the horizontal edit menu and the single edit panel it opens. The constructor pairs nine
 * icons with nine labels as TextSpan items, and attach shows them in a horizontal list that routes
 * taps back here. A tap locks portrait orientation, marks the activity as exporting, clears clip
 * highlights, builds the panel for that position in the container and slides it in. The panel
 * reports back through onFinished, which slides the container out, restores the activity's state,
 * saves the project and disposes the panel. currentEditor holds one panel at a time and receives
 * playback positions.
 */
package com.cydalin.vlogit.editor;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.adapter.EditMenuAdapter;
import com.cydalin.vlogit.analytics.EffectTypes;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.TextSpan;
import com.cydalin.vlogit.editor.panel.AdjustmentPanel;
import com.cydalin.vlogit.editor.panel.AudioTrackFragment;
import com.cydalin.vlogit.editor.panel.BasePanel;
import com.cydalin.vlogit.editor.panel.FilterPanel;
import com.cydalin.vlogit.editor.panel.PipPanel;
import com.cydalin.vlogit.editor.panel.SpeedPanel;
import com.cydalin.vlogit.editor.panel.StickerPanel;
import com.cydalin.vlogit.editor.panel.TitlePanel;
import com.cydalin.vlogit.editor.panel.TransitionPanel;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.reverse.ReverseFragment;
import com.cydalin.vlogit.ui.GalleryLayoutManager;
import com.cydalin.vlogit.view.FloatingToast;

import java.util.ArrayList;
import java.util.List;

public class MainMenuPresenter implements ItemListener, GalleryLayoutManager.OnItemSelectedListener, BasePanel.OnFinishListener {

    private MainActivity activity;

    private RelativeLayout container;

    /**
     * The open panel, or null. It is replaced on each menu tap and set to null by onFinished or
     * release.
     */
    private BasePanel currentEditor;

    private List<TextSpan> menuItems;

    private EditMenuAdapter menuAdapter;

    public MainMenuPresenter(MainActivity context, RelativeLayout container) {
        this.container = container;
        activity = context;

        // Icons and texts are matched by index, so both arrays must keep the same order and
        // length. The menu position later picks the panel in onItemClick.
        int[] icons = {
                R.drawable.main_text_selector,
                R.drawable.main_sticker_selector,
                R.drawable.main_audio_selector,
                R.drawable.main_pip_selector,
                R.drawable.main_trans_selector,
                R.drawable.main_reverse_selector,
                R.drawable.main_speed_selector,
                R.drawable.main_filter_selector,
                R.drawable.main_adjustment_selector

        };
        Resources resources = context.getResources();
        String[] texts = new String[]{
                resources.getString(R.string.text),
                resources.getString(R.string.sticker),
                resources.getString(R.string.audio),
                resources.getString(R.string.pip),
                resources.getString(R.string.transition),
                resources.getString(R.string.reverse),
                resources.getString(R.string.speed),
                resources.getString(R.string.filter),
                resources.getString(R.string.adjustment)
        };


        menuItems = new ArrayList<>();

        // Each TextSpan reuses its index fields: the start holds the icon resource id and the end
        // holds the menu position.
        for (int i = 0; i < icons.length; i++) {
            TextSpan textSpan = new TextSpan();
            textSpan.setText(texts[i]);
            textSpan.setStartIndex(icons[i]);
            textSpan.setEndIndex(i);
            menuItems.add(textSpan);
        }
    }

    /**
     * True only when a panel is open and its hasContent() returns true.
     */
    public boolean hasActiveEditor() {
        return currentEditor != null && currentEditor.hasContent();
    }

    /**
     * Each of these panel types reloads its own content; any other panel reloads its selected clip.
     */
    public void reloadEditor() {
        if (currentEditor instanceof AudioTrackFragment) {
            ((AudioTrackFragment) currentEditor).reloadTracks(false);
        } else if (currentEditor instanceof FilterPanel) {
            ((FilterPanel) currentEditor).loadEffects();
        } else if (currentEditor instanceof StickerPanel) {
            ((StickerPanel) currentEditor).refreshEffects();
        } else if (currentEditor != null) {
            currentEditor.loadSelectedClip();
        }
    }

    public void refreshEditor() {
        // Only a reverse panel reacts, by cancelling its running task.
        if (currentEditor instanceof ReverseFragment) {
            ((ReverseFragment) currentEditor).cancelRunningTask();
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, View itemView, int position) {

    }

    @Override
    public void onItemClick(View view, final int position) {
        // Returns before any state changes in logo mode, or when the activity's selected clip has
        // no NLE clip in the video track.
        NLEClip nleClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, activity.getSelectedClip().getLabel());
        if (activity.getMediaView().isLogoMode() || nleClip == null) {
            return;
        }
        // onFinished undoes these changes; the transition case undoes them directly when it
        // refuses to open.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.setExporting(true);
        activity.getClipListController().deselectAll();
        container.removeAllViews();

        // position also indexes EffectTypes.categories, so that array has to follow the menu
        // order.
        FlurryAnalytics.logEvent("Main Edit", EffectTypes.categories[position]);
        switch (position) {
            case 0: {
                currentEditor = new TitlePanel(activity, null, container);
                break;
            }
            case 1: {
                currentEditor = new StickerPanel(activity, null, container);
                break;
            }
            case 2: {
                currentEditor = new AudioTrackFragment(activity, null, container);
                break;
            }
            case 3: {
                currentEditor = new PipPanel(activity, null, container);
                break;
            }
            case 4: {
                int size = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO).size();
                // Transitions need at least two video clips. With fewer, a notice is shown, the
                // exporting flag and sensor orientation are restored, and no panel opens.
                if (size < 2) {
                    FloatingToast.makeTextFromResource(activity, R.string.main_transition_notice, 2000).show();
                    activity.setExporting(false);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    return;
                } else {

                    currentEditor = new TransitionPanel(activity, null, container);
                }
                break;

            }
            case 5: {
                currentEditor = new ReverseFragment(activity, null, container);
                // setTimelineVisible gets false as its second flag for reverse and speed, and true
                // for filter and adjustment.
                activity.setTimelineVisible(true, false);
                break;
            }
            case 6: {
                currentEditor = new SpeedPanel(activity, null, container);
                activity.setTimelineVisible(true, false);
                break;
            }
            case 7: {
                currentEditor = new FilterPanel(activity, null, container);
                activity.setTimelineVisible(true,true);
                break;
            }
            case 8: {
                currentEditor = new AdjustmentPanel(activity, null, container);
                activity.setTimelineVisible(true,true);
                break;
            }
            default:
                // Only positions 0 to 8 exist, one per menu item; any other position throws.
                throw new RuntimeException("unhandled case");
        }

        // The panel is initialized before the container is shown and animated in. The clip strip
        // is hidden only when the enter animation ends.
        currentEditor.initialize();
        container.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_enter);
        container.startAnimation(animation);

        activity.animateLayout(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.setClipRecyclerVisible(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Registering as the finish listener lets the panel close itself through onFinished.
        currentEditor.setListener(this);

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * The adapter receives the menuItems list built in the constructor, and taps on it come back
     * to onItemClick.
     */
    public void attach(RecyclerView menuRecyclerView) {
        menuAdapter = new EditMenuAdapter(activity, menuItems);
        menuRecyclerView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        menuRecyclerView.setAdapter(menuAdapter);
        menuAdapter.setItemClickListener(this);
    }

    public BasePanel getCurrentEditor() {
        return currentEditor;
    }

    public void release() {
        activity = null;
        container = null;
        if (menuAdapter != null) {
            menuAdapter.clear();
            menuAdapter = null;
        }
        if (menuItems != null) {
            menuItems.clear();
            menuItems = null;
        }
        if (currentEditor != null) {
            currentEditor.dispose();
            currentEditor = null;
        }
    }

    /**
     * Forwards the playback position and seek type to the open panel, if there is one.
     */
    public void onPlaybackProgress(long position, int seekType) {
        if (currentEditor != null) {
            currentEditor.onPositionChanged(position, seekType);
        }
    }

    /**
     * Checks preSlideShow against the range for WorkId: 1 needs 12 or more, 5 needs exactly 11,
     * and 8 needs 8 to 10. Any other WorkId gives false. For example, (10, 8) is true and (10, 5)
     * is false.
     */
    public static boolean isFeatureAvailable(int preSlideShow, int WorkId) {
        boolean enable = false;
        switch (WorkId) {
            case 1:
                enable = 12 <= preSlideShow;
                break;
            case 5:
                enable = 11 <= preSlideShow && preSlideShow < 12;
                break;
            case 8:
                enable = 8 <= preSlideShow && preSlideShow < 11;
                break;

        }
        return enable;
    }

    @Override
    public void onFinished(BasePanel basePanel) {
        // An audio panel whose editor is not showing ends the call early, so nothing closes.
        // Sticker panels restore the media controller's visibility, and the four timeline panels
        // hide the timeline again.
        if (currentEditor instanceof AudioTrackFragment) {
            if (!((AudioTrackFragment) currentEditor).isEditorShowing()) {
                return;
            }
        }  else if (currentEditor instanceof StickerPanel) {
            activity.getMediaView().getController().setVisibility(View.VISIBLE);
        } else if (currentEditor instanceof  FilterPanel || currentEditor instanceof ReverseFragment || currentEditor instanceof SpeedPanel || currentEditor instanceof AdjustmentPanel) {
            activity.setTimelineVisible(false,false);
        }
        activity.animateLayout(false);
        // Skipped after release, which sets the container to null. The panel below is still
        // disposed.
        if (container != null) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.clip_edit_anim_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs only after the exit animation ends, by which time the panel has already
                    // been disposed.
                    activity.getTopBarLayout().setVisibility(View.VISIBLE);
                    activity.setClipRecyclerVisible(true);
                    activity.setExporting(false);
                    container.setVisibility(View.GONE);

                    container.removeAllViews();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    activity.saveProject();
                }


                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            container.startAnimation(animation);
        }
        if (currentEditor != null) {
            currentEditor.dispose();
            currentEditor = null;
        }
    }
}
