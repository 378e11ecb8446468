/*
 * Lets the user edit the transition into each video clip after the first. loadData builds a
 * horizontal strip in which clips alternate with separator items, snapshots every clip's
 * transition id and type, and builds a paged grid of 18 transition choices. The selected separator
 * follows the playback time through onPositionChanged, except for one callback after a seek that
 * this panel starts itself. Tapping a separator or a grid entry first prepares the player and
 * waits for the render signal before any clip state changes, and separator taps reach selectItem
 * through mHandler. release writes the snapshot back onto the clips, while confirm logs each
 * clip's transition.
 */
package com.cydalin.vlogit.editor.panel;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.adapter.EffectPagerAdapter;
import com.cydalin.vlogit.adapter.TransitionAdapter;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.SpacingItemDecoration;
import com.cydalin.vlogit.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class TransitionPanel extends BasePanel implements View.OnClickListener, TransitionAdapter.OnTransitionSelectedListener, Handler.Callback {

    private RecyclerView clipRecycler;
    private SwitchCompat applyAllSwitch;
    private RtlViewPager transitionPager;
    private ScrollIndicatorView transitionIndicator;
    private TransitionAdapter clipAdapter;

    /**
     * Interleaved list built in loadData: clip, separator, clip, ..., clip. For N clips this holds
     * 2N-1 items, with separators at odd indices 1, 3, ..., 2N-3. The separator at i belongs to
     * the clip at i+1.
     */
    private List<MediaClip> clipItems;
    /**
     * Built by setupTransitionList: entry 0 is the none choice with no subtitle set, and every
     * other entry's subtitle is the transition id that refreshSelection compares with
     * NLEClip.getTransitionId.
     */
    private List<TextStyle> transitionItems;
    /**
     * Copies of the id (in path) and type (in type) of NLE clips 1..N-1, taken when the panel
     * opens. Entry k belongs to clip k+1.
     */
    private List<MediaClip> transitionInfos;
    /**
     * The NLE clip after the selected separator, whose incoming transition is being edited; the
     * grid click handler changes this clip.
     */
    private NLEClip currentClip;

    /**
     * Mirrors the switch and NLEConfig; when true, a grid choice is copied to every clip from
     * index 1 and to every separator.
     */
    private boolean applyToAll = false;
    /**
     * Separator index into clipItems, set by updateSelectionForPosition during loadData; -1 only
     * before that.
     */
    private int selectedIndex = -1;

    private LinearLayoutManager layoutManager;
    private EffectPagerAdapter transitionAdapter;

    /**
     * When false, the next onPositionChanged is consumed and the flag reset, so a seek started by
     * this panel does not move the selection to whatever clip covers the new time.
     */
    private boolean followPlayback = true;
    /**
     * Created in loadData; carries what-1 messages whose arg1 is a separator index.
     */
    private Handler mHandler;
    /**
     * Construct transition panel
     *
     * @param activity main activity
     */
    public TransitionPanel(MainActivity activity, MediaClip clip, RelativeLayout parent) {
        super(activity, clip, parent, R.layout.layout_main_transition);
    }

    private void selectItem(int position) {
        // Highlight and selectedIndex must be updated before refreshSelection, which reads
        // selectedIndex to find the clip.
        updateHighlight(position);
        selectedIndex = position;
        refreshSelection();
    }

    private void refreshSelection() {
        // A separator's clip is the item after it, found in the NLE track by label.
        currentClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipItems.get(selectedIndex + 1).getLabel());

        // Get selected transition position
        String id = currentClip.getTransitionId();
        // Stays 0, the none entry's page, when no subtitle matches; on several matches the last
        // one wins.
        int index = 0;
        for (int i = 0; i < transitionItems.size(); i++) {
            TextStyle item = transitionItems.get(i);
            if (item.getSubtitle().equals(id)) {
                item.setEnabled(true);
                index = i;
            } else {
                item.setEnabled(false);
            }
        }

        int count = transitionAdapter.getPageSize();
        // Page holding the matched entry; with a page size of 8, for example, index 10 gives page
        // 1.
        int page = index / count;

        transitionAdapter.setSelectedEffect(currentClip.getTransitionId(), currentClip.getTransitionCount());
        transitionAdapter.setCurrentPage(page);
    }

    private void setupTransitionList() {
        // titles[i] and pics[i] describe the same entry, and entry 0 is the localized none choice.
        String[] titles = new String[] {activity.getString(R.string.none_transition), "TransBlackWhite", "TransMosaic", "TransFishEye", "TransBoxEase", "TransBarnDoor",
                "TransBounce", "TransDistort", "TransSawTooth", "TransPush", "TransBandSlide", "TransCascade",
                "TransDissolve", "TransWipe", "TransSplit", "TransShutter", "TransZoom", "TransRadar"};
        int[] pics = new int[]{R.drawable.none_bg, R.drawable.t_black_white, R.drawable.t_mosaic,
                R.drawable.t_fisheye, R.drawable.t_boxease, R.drawable.t_barndoor,
                R.drawable.t_bounce, R.drawable.t_distort, R.drawable.t_sawtooth,
                R.drawable.t_push, R.drawable.t_bandslide, R.drawable.t_cascade,
                R.drawable.t_dissolve, R.drawable.t_wipe, R.drawable.t_split,
                R.drawable.t_shutter, R.drawable.t_zoom, R.drawable.t_radar};

        // Guards that pairing, so a mismatch fails as soon as the panel loads.
        if (titles.length != pics.length) {
            throw new RuntimeException("title pic length inconsistent");
        }

        transitionItems = new ArrayList<>();

        for (int i = 0; i < pics.length; i++) {
            TextStyle item = new TextStyle();
            item.setKind(3);
            item.setName(titles[i]);
            // Entry 0 gets no subtitle, so it has no transition id to match.
            if (i != 0) {
                item.setSubtitle(titles[i]);
            }

            // The size field holds the entry's drawable resource id.
            item.setSize(pics[i]);
            transitionItems.add(item);
        }

        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(transitionIndicator, transitionPager);
        transitionAdapter = new EffectPagerAdapter(activity, transitionPager, transitionItems, 1);
        indicatorViewPager.setAdapter(transitionAdapter);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only message 1, sent by onTransitionSelected, is handled; removing queued copies leaves
        // just this latest selection.
        if (message.what == 1) {
            mHandler.removeMessages(1);

            // arg1 is a separator index, so its clip is at arg1 + 1.
            currentClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, clipItems.get(message.arg1 + 1).getLabel());
            selectItem(message.arg1);

            // The seek in updatePlayback(false) would otherwise reselect by time; updatePlayback
            // then stops playback at the clip start and requests a redraw.
            followPlayback = false;
            updatePlayback(false);
        }

        return true;
    }

    @Override
    public void release() {
        // Stops playback and shows the paused icon before clip state is rewritten.
        if (activity != null && activity.getMediaPlayer() != null) {
            activity.getMediaPlayer().setRunning(false);
            activity.getMediaView().getController().setPlayImageResource(false);

            // Once the player is prepared, writes the snapshot taken in loadData back onto clips
            // 1..N-1.
            activity.getMediaPlayer().prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean running, boolean prepareState) {
                    if (running && prepareState) {
                        RenderManager.getInstance().awaitSignal();
                        List<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
                        // Clip 0 has no incoming transition, so clips start at index 1 and
                        // transitionInfos is read one index lower.
                        for (int i = 1; i < clips.size(); i++) {
                            NLEClip clip = clips.get(i);

                            clip.setTransitionId(transitionInfos.get(i - 1).getPath());
                            clip.setTransitionType(transitionInfos.get(i - 1).getType());
                        }
                    }
                }
            });
        }

        super.release();
    }

    @Override
    protected void confirm() {

        List<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        // One event per transition from clip 1 on; an empty id is logged as none.
        for (int i = 1; i < clips.size(); i++) {
            NLEClip clip = clips.get(i);

            if ("".equals(clip.getTransitionId())) {
                FlurryAnalytics.logEvent("Transition", "none");
            } else {
                FlurryAnalytics.logEvent("Transition", clip.getTransitionId());
            }
        }

        super.confirm();
    }

    private void updateHighlight(int position) {
        // Visits the separators from the last (size-2) down to 1; for 3 clips the list has 5 items
        // and indices 3 and 1 are visited, and only the one equal to position is shown.
        for (int i = clipItems.size() - 2; i > 0; i -= 2) {
            if (position == i) {
                clipItems.get(i).setVisible(true);

                position = i;
            } else {
                clipItems.get(i).setVisible(false);
            }
        }

        clipAdapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        super.loadData();

        // Handler is bound to the thread running loadData, so handleMessage runs there too.
        mHandler = new Handler(this);
        setTitle(R.string.transition);

        clipItems = new ArrayList<>();
        transitionInfos = new ArrayList<>();

        List<MediaClip> items = activity.getClipList();
        List<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        // Needs a non-null clip list as long as the NLE video track, because separators are paired
        // with NLE clips by index; otherwise loading throws.
        if (items != null && (items == null || (items.size() == clips.size()))) {
            int length = items.size();
            for (int i = 0; i < length; i++) {
                clipItems.add(items.get(i));

                // No separator follows the last clip, which gives 2N-1 items.
                if (i < (length - 1)) {
                    MediaClip separator = new MediaClip();
                    // Separators are marked by source type 5 and carry the next clip's transition
                    // id in their path.
                    separator.setSourceType(5);

                    NLEClip clip = clips.get(i + 1);
                    separator.setPath(clip.getTransitionId());
                    clipItems.add(separator);

                    MediaClip info = new MediaClip();
                    info.setType(clip.getTransitionType());
                    info.setPath(clip.getTransitionId());
                    // Records the clip's start and end; release reads only path and type back.
                    info.setRange(clip.getPosition(), clip.getPosition() + clip.getDuration());
                    transitionInfos.add(info);
                }
            }
        } else {
            throw new RuntimeException("list length is inconsistent");
        }

        clipAdapter = new TransitionAdapter(activity, clipItems);
        clipAdapter.setListener(this);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        clipRecycler.setLayoutManager(layoutManager);
        clipRecycler.addItemDecoration(new SpacingItemDecoration(DeviceUtils.dpToPx(activity, 4)));
        clipRecycler.setAdapter(clipAdapter);

        // Must run before syncToPosition, because refreshSelection uses transitionAdapter.
        setupTransitionList();
        // Selects the separator for the current playback time.
        syncToPosition(activity.getMediaPlayer().getVideoTime());

        applyToAll = NLEConfig.isTransitionApplyAll();
        applyAllSwitch.setChecked(applyToAll);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // transitionAdapter is created by setupTransitionList in loadData, so this must run after
        // loadData.
        transitionAdapter.setEffectClickListener(new EffectPagerAdapter.OnEffectClickListener() {

            @Override
            public void onEffectClick(View view, int position, int page, final TextStyle style) {
                // The chosen entry's subtitle becomes the clip's transition id.
                final String transitionId = style.getSubtitle();
                // The seek at the end of this handler must not move the selection.
                followPlayback = false;

                final MainActivity mainActivity = activity;
                if (mainActivity == null) {
                    return;
                }

                mainActivity.getMediaPlayer().prepare(new PlaybackController.StateListener() {
                    @Override
                    public void onStateChanged(boolean running, boolean prepareState) {
                        // Clip state changes only once the player reports running and prepared and
                        // the renderer has signalled.
                        if (running && prepareState) {
                            RenderManager.getInstance().awaitSignal();

                            currentClip.setTransitionId(transitionId);
                            // Keeps the selected separator's path equal to the clip's new id.
                            clipItems.get(selectedIndex).setPath(currentClip.getTransitionId());

                            // Each click advances the transition type and wraps at the count, e.g.
                            // type 2 with count 3 becomes 0; with a count of 0 the type is left
                            // unchanged, avoiding a modulo by zero.
                            if (currentClip.getTransitionCount() > 0) {
                                int transitionType = (currentClip.getTransitionType() + 1) % currentClip.getTransitionCount();
                                currentClip.setTransitionType(transitionType);
                            }

                            // List and view updates are posted to the UI thread.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Copies the selected clip's id and type to every clip from
                                    // index 1, and its id to every separator.
                                    if (applyToAll) {
                                        List<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
                                        for (int i = 1; i < clips.size(); i++) {
                                            clips.get(i).setTransitionId(transitionId);
                                            clips.get(i).setTransitionType(currentClip.getTransitionType());
                                        }

                                        for (int i = 1; i < clipItems.size(); i+= 2) {
                                            clipItems.get(i).setPath(currentClip.getTransitionId());
                                        }
                                    }

                                    // Reapplies the highlight and the grid selection for the same
                                    // separator.
                                    selectItem(selectedIndex);
                                    mainActivity.getMediaView().getController().setPlayImageResource(true);

                                    // Seeks to the clip start and pauses there, so the new
                                    // transition can be previewed.
                                    mainActivity.getMediaPlayer().seekTo(currentClip.getPosition(), true);
                                    mainActivity.getMediaPlayer().pausePlayback();
                                }
                            });
                        }
                    }
                });
            }
        });

        applyAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                applyToAll = isChecked;
                // The choice is persisted and is read back in loadData.
                NLEConfig.setTransitionApplyAll(applyToAll);
            }
        });
    }

    @Override
    protected void findViews() {
        super.findViews();

        clipRecycler = (RecyclerView)findViewById(R.id.transition_recycler);
        transitionPager = (RtlViewPager)findViewById(R.id.transition_view_pager);
        transitionIndicator = (ScrollIndicatorView)findViewById(R.id.transition_indicator);
        applyAllSwitch = (SwitchCompat)findViewById(R.id.transition_check);
    }

    private void updatePlayback(boolean pause) {
        if (activity != null && activity.getMediaPlayer() != null) {
            // Every call seeks to the start of currentClip; pause chooses between pausing there
            // and stopping with a redraw request.
            activity.getMediaPlayer().seekTo(currentClip.getPosition(), true);

            if (pause) {
                activity.getMediaPlayer().pausePlayback();
            } else {
                activity.getMediaPlayer().stopPlayback();
                activity.getMediaPlayer().requestUpdate();
            }
            activity.getMediaView().getController().setPlayImageResource(pause);
        }
    }

    @Override
    public void onPositionChanged(long position, int seekType) {
        // Re-syncs only while following playback; otherwise consumes this one callback and resumes
        // following.
        if (followPlayback) {
            syncToPosition(activity.getMediaPlayer().getVideoTime());
        } else {
            followPlayback = true;
        }
    }

    private void syncToPosition(long time) {
        if (updateSelectionForPosition(time))
            refreshSelection();
    }

    private boolean updateSelectionForPosition(long position) {
        boolean found = false;
        // Separator 1 is the default when no clip covers the position.
        int selected = 1;

        // Scans from the last separator back and tests the clip after each; the first hit wins, so
        // a shared boundary goes to the later clip, e.g. clips at 5000..9000 and 9000..12000 with
        // position 9000 select the separator before the second.
        for (int i = clipItems.size() - 2; i > 0; i -= 2) {
            MediaClip item = clipItems.get(i + 1);
            NLEClip clip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, item.getLabel());
            if (clip != null) {
                if (clip.getPosition() <= position && position <= (clip.getPosition() + clip.getDuration())) {
                    if (!found) {
                        clipItems.get(i).setVisible(true);
                        selected = i;
                        found = true;
                    } else {
                        clipItems.get(i).setVisible(false);
                    }
                } else {
                    clipItems.get(i).setVisible(false);
                }
            } else {
                clipItems.get(i).setVisible(false);
            }
        }

        // A position inside the first clip, which has no separator, falls back to separator 1.
        if (!found) {
            clipItems.get(1).setVisible(true);
            selected = 1;
        }

        // Only a changed selection refreshes the list, scrolls and returns true, so syncToPosition
        // calls refreshSelection only then.
        if (selectedIndex != selected) {
            selectedIndex = selected;
            clipAdapter.notifyDataSetChanged();
            // Separator 1 scrolls to the first clip; any other separator scrolls to the clip after
            // it.
            if (selected == 1) {
                clipRecycler.scrollToPosition(selected - 1);
            } else {
                clipRecycler.scrollToPosition(selected + 1);
            }

            return true;
        }

        return false;
    }

    @Override
    public void dispose() {
        if (transitionAdapter != null) {
            // The listener is detached before the adapter is released.
            transitionAdapter.setEffectClickListener(null);
            transitionAdapter.release();
        }

        if (mHandler != null) {
            // Drops queued selections so handleMessage cannot run after dispose.
            mHandler.removeCallbacksAndMessages(null);
        }

        super.dispose();
    }

    @Override
    public void onTransitionSelected(final int position) {
        MainActivity mainActivity = activity;
        PlaybackController controller = null;
        if (mainActivity != null) {
            controller = mainActivity.getMediaPlayer();
        }

        // Does nothing when there is no activity or no player.
        if (controller == null) {
            return;
        }

        final PlaybackController player = controller;
        controller.prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean running, boolean prepareState) {
                if (running && prepareState) {
                    RenderManager.getInstance().awaitSignal();
                    // Waits for the render signal and clears the player's queues before the
                    // selection is applied.
                    player.clearQueues();

                    // The position is sent through mHandler, so selectItem runs on the thread that
                    // created the handler in loadData.
                    Message message = mHandler.obtainMessage(1);
                    message.arg1 = position;
                    // Removes any earlier pending selection, so only the latest position is
                    // delivered.
                    mHandler.removeMessages(1);
                    mHandler.sendMessage(message);
                }
            }
        });
    }
}
