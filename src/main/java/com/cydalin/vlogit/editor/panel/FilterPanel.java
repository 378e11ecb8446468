/*
 * Lets the user choose a colour filter or effect for the selected video clip, optionally copy that
 * choice to every video clip, and set the lookup-table intensity with a seek bar. loadData saves
 * the filter state of all video clips and then asks EffectRepository for filter groups. The load
 * callback posts message 1 to a main-looper Handler, and handleMessage then builds the flat item
 * list, the pager, the tab strip and their listeners, and marks the current choice through
 * refreshState. Tab clicks and page changes keep tabs and pages aligned by adding up group sizes
 * in order. release writes the saved states back to the clips, while confirm logs each clip's
 * filter before handing over to the base panel.
 */
package com.cydalin.vlogit.editor.panel;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.business.clipresource.bean.ResourceProfile;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.adapter.EffectPagerAdapter;
import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.effect.EffectRepository;
import com.cydalin.vlogit.effect.EffectTabAdapter;
import com.cydalin.vlogit.effect.group.EffectGroup;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEConfig;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.ui.MediaView;
import com.cydalin.vlogit.util.FormatUtils;
import app.clip.resmgr.ClipResourceManager;

import java.util.ArrayList;
import java.util.List;

public class FilterPanel extends BasePanel implements View.OnClickListener, Handler.Callback {

    /**
     * Holds the effect that was clicked most recently.
     */
    private TextStyle filterItem;

    private ScrollIndicatorView filterIndicator;
    private NLEClip mNLEClip;
    private TextView filterPro;
    private SeekBar filterProgress;

    private RtlViewPager filterViewPager;
    private RelativeLayout filterLayout;
    private SwitchCompat filterCheck;
    /**
     * Seek bar value, which is the clip intensity scaled to the range 0 to 100.
     */
    private int progressValue;
    private IndicatorViewPager indicatorViewPager;

    /**
     * All group items joined in group order; an index into this list is the global item position
     * used for pages and tabs.
     */
    private List<TextStyle> items;
    private List<EffectGroup> group;
    private EffectPagerAdapter pagerAdapter;

    private RecyclerView tabRecycler;
    private EffectTabAdapter tabAdapter;
    private List<String> tabNames;

    /**
     * Mirrors the apply-all setting stored in NLEConfig. While it is true, an effect click is
     * copied to every clip on the video track.
     */
    private boolean mIsAll = false;

    /**
     * One entry per video clip, in track order, filled by loadData.
     */
    private List<SavedFilterState> savedStates;

    /**
     * Bound to the main looper, so message 1 is handled on the UI thread whichever thread the
     * loader calls back on.
     */
    private Handler handler;

    public FilterPanel(MainActivity context, MediaClip clip, RelativeLayout container) {
        super(context, clip, container, R.layout.layout_main_filter);

        handler = new Handler(context.getMainLooper(), this);
    }

    /**
     * Copy of the four filter fields of one NLEClip, taken so that release can put them back.
     */
    static class SavedFilterState {
        public String lookupTable;
        public String effectId;
        public int effectType;
        public float intensity;
    }

    /**
     * Only message 1 is handled, and it needs group to be set by loadEffects first. The method
     * always returns false, and it does nothing at all when the activity is gone.
     */
    @Override
    public boolean handleMessage(Message msg) {
        final MainActivity c = activity;
        if (c == null) return false;

        switch (msg.what) {
            case 1:
                // The lists are rebuilt from scratch each time, so a repeated load replaces the
                // old items rather than adding to them.
                items = new ArrayList<>();
                tabNames = new ArrayList<>();
                for (EffectGroup effectGroup : group) {
                    items.addAll(effectGroup.getItems());
                    tabNames.add(effectGroup.getName());
                }
                indicatorViewPager = new IndicatorViewPager(filterIndicator, filterViewPager);
                pagerAdapter = new EffectPagerAdapter(c, filterViewPager, items, 1);
                indicatorViewPager.setAdapter(pagerAdapter);

                tabAdapter = new EffectTabAdapter(c, tabNames);
                LinearLayoutManager manager = new LinearLayoutManager(c, LinearLayoutManager.HORIZONTAL, false);
                tabRecycler.setLayoutManager(manager);
                tabRecycler.setAdapter(tabAdapter);
                tabAdapter.setOnItemClickListener(new ItemListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Adds up the sizes of every group before the clicked tab to get the index
                        // of that tab's first item. For example, with group sizes 4, 6 and 5, a
                        // click on tab 2 gives count 10, and with page size 8 that is page 1.
                        int count = 0;
                        for (int i = 0; i < group.size(); i++) {
                            if (position > i) {
                                count += group.get(i).getItems().size();
                            }
                        }
                        pagerAdapter.setCurrentPage((count) / pagerAdapter.getPageSize());
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                });

                // This must come after pagerAdapter and tabAdapter are assigned, because
                // refreshState uses both through setSelectedEffect, setCurrentPage and
                // scrollToTab.
                refreshState();
                pagerAdapter.setEffectClickListener(new EffectPagerAdapter.OnEffectClickListener() {

                    @Override
                    public void onEffectClick(View view, int position, int page, TextStyle effect) {
                        // Makes the video visible so the change can be previewed, unless a mask is
                        // currently shown over it.
                        if (c.getMediaView() != null && !c.getMediaView().isMaskShown()) {
                            c.getMediaView().setVideoVisible(true);
                        }

                        // The selected clip is looked up again on every click because the
                        // selection can change while the panel is open.
                        project = c.getSelectedClip();
                        mNLEClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO,
                                project.getLabel());
                        if (mNLEClip == null) {
                            throw new RuntimeException("get current clip content is null");
                        }
                        filterItem = effect;
                        String effectItemPath = effect.getSubtitle();

                        // The "more" entry has no subtitle. It opens the mall instead of applying a
                        // filter.
                        if (effectItemPath == null
                                && activity.getString(R.string.more).equals(effect.getName())) {
                            MallActivity.start(c, ResourceType.FilterResource);
                            return;
                        }

                        // A path containing ".png.fog" is applied as a lookup table and anything
                        // else as an effect id. The other field is cleared so only one kind is
                        // active at a time.
                        if (effectItemPath.contains(".png.fog")) {
                            mNLEClip.setLookupTable(effectItemPath);
                            mNLEClip.setEffectId("");
                        } else {
                            mNLEClip.setEffectId(effectItemPath);
                            mNLEClip.setLookupTable("");
                        }

                        // filter
                        if (mNLEClip.getEffectCount() > 0) {
                            // Each click advances the effect type by one and wraps around at the
                            // count. For example, type 2 with count 3 becomes 0, and type 0
                            // becomes 1.
                            int type = mNLEClip.getEffectType();
                            int count = mNLEClip.getEffectCount();
                            type = (type + 1) % count;
                            mNLEClip.setEffectType(type);
                        }

                        // Counts the use: the first profile item whose name equals the effect name
                        // has its usedCount raised and the resource is saved through
                        // ClipResourceManager. Other items are not touched.
                        ClipResource clipResource = effect.getResource();
                        if (clipResource != null) {
                            ResourceProfile profile = clipResource.getProfile();
                            for (ResourceProfile.Item item : profile.items) {
                                if (item.name.equals(effect.getName())) {
                                    item.usedCount++;
                                    ClipResourceManager.getInstance().updateResource(clipResource);
                                    break;
                                }
                            }
                        }

                        effect.setEnabled(false);
                        if (effectItemPath.contains(".png.fog")) {
                            // The intensity row is shown only for lookup tables, because the seek
                            // bar sets lookup-table intensity. With apply-all on, every video clip
                            // gets the same path and the current clip's effect type, including the
                            // current clip itself.
                            filterLayout.setVisibility(View.VISIBLE);
                            if (mIsAll) {
                                ArrayList<NLEClip> nleClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
                                for (int i = 0; i < nleClips.size(); i++) {
                                    nleClips.get(i).setLookupTable(effectItemPath);
                                    nleClips.get(i).setEffectId("");
                                    nleClips.get(i).setEffectType(mNLEClip.getEffectType());
                                }
                            }
                        } else {
                            filterLayout.setVisibility(View.INVISIBLE);
                            if (mIsAll) {
                                ArrayList<NLEClip> nleClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
                                for (int i = 0; i < nleClips.size(); i++) {
                                    nleClips.get(i).setEffectId(effectItemPath);
                                    nleClips.get(i).setLookupTable("");
                                    nleClips.get(i).setEffectType(mNLEClip.getEffectType());
                                }
                            }
                        }

                        // Moves the highlight to the new effect and restarts playback so the
                        // result is previewed at once.
                        pagerAdapter.setSelectedEffect(effect.getName(), mNLEClip.getEffectCount());
                        c.startPlayback();
                        pagerAdapter.selectItem(position, page);
                    }
                });

                filterViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        String msg = "position===>" + position;
                        // Uses the first item of the selected page. For example, with page size
                        // 8, page 0 gives itemPos 0; with group sizes 4 and 6 the running totals
                        // are 4 and 10, so tab 0 is selected.
                        int itemPos = position * pagerAdapter.getPageSize();
                        scrollToTab(itemPos);
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
                break;

            default:
                break;
        }
        return false;
    }

    @Override
    public void release() {
        if (activity != null) {
            ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
            for (int i = 0; i < clips.size(); ++i) {
                // savedStates is indexed by position, so this relies on track 0 still having the
                // same clips in the same order as when loadData saved them.
                clips.get(i).setLookupTable(savedStates.get(i).lookupTable);
                clips.get(i).setEffectId(savedStates.get(i).effectId);
                clips.get(i).setLookupTableIntensity(savedStates.get(i).intensity);
                clips.get(i).setEffectType(savedStates.get(i).effectType);
            }

            activity.startPlayback();
        }
        savedStates.clear();
        super.release();
    }

    @Override
    protected void confirm() {
        // Logs one "Filter" event for each video clip that has a lookup table, using the file name
        // between the last "/" and ".png.fog". For example, "/res/warm.png.fog" logs "warm". A
        // clip with only an effect id logs "none", and a clip with neither logs nothing.
        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        for (int i = 0; i < clips.size(); ++i) {
            NLEClip clip = clips.get(i);
            String filter = clip.getLookupTable();
            if (!"".equals(filter)) {
                filter = filter.substring(filter.lastIndexOf("/") + 1,
                        filter.lastIndexOf(".png.fog"));
                FlurryAnalytics.logEvent("Filter", filter);
            } else {
                String effect = clip.getEffectId();
                if (!"".equals(effect)) {
                    FlurryAnalytics.logEvent("Filter", "none");
                }
            }
        }
        super.confirm();
    }

    public void refreshState() {
        // Resolves the selected clip and flags each item with setItalic(true) when its subtitle
        // matches the clip's lookup table or effect id. The comparison uses the lookup table when
        // it contains ".png.fog" and the effect id otherwise. If nothing matches, selected stays
        // 0, so the first item is reported as selected and the filter row visibility is left
        // unchanged.
        project = activity.getSelectedClip();
        mNLEClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, project.getLabel());
        if (mNLEClip == null) {
            throw new RuntimeException("get current clip content is null");
        }

        // the last matching item is the selected one
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            TextStyle e = items.get(i);
            if (mNLEClip.getLookupTable().contains(".png.fog")) {
                if (mNLEClip.getLookupTable().equals(e.getSubtitle())) {
                    e.setItalic(true);
                    filterLayout.setVisibility(View.VISIBLE);
                    selected = i;
                } else {
                    e.setItalic(false);
                }
            } else {
                if (mNLEClip.getEffectId().equals(e.getSubtitle())) {
                    e.setItalic(true);
                    filterLayout.setVisibility(View.INVISIBLE);
                    selected = i;
                } else {
                    e.setItalic(false);
                }
            }
        }

        // Intensity runs from 0 to 1 and the seek bar from 0 to 100; for example, 0.75 becomes 75.
        filterProgress.setProgress((int) (mNLEClip.getLookupTableIntensity() * 100));

        // For example, selected item 11 with page size 8 opens page 1, and scrollToTab(11) selects
        // the tab whose group holds item 11.
        final int page = selected / pagerAdapter.getPageSize();
        pagerAdapter.setSelectedEffect(items.get(selected).getName(), mNLEClip.getEffectCount());
        pagerAdapter.setCurrentPage(page);

        scrollToTab(selected);
    }

    /**
     * Loading runs through EffectRepository. On success the groups are stored and message 1 moves
     * the remaining setup to the UI thread. onError does nothing, so in that case no pager or tabs
     * are built.
     */
    public void loadEffects() {
        EffectRepository.getInstance().loadFilters(activity, new EffectRepository.LoadCallback() {

            @Override
            public void onLoaded(List<EffectGroup> groups) {
                group = groups;
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onError(String msg) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mall_image:
                MallActivity.start(activity, ResourceType.FilterResource);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Selects the first group whose running item total is greater than itemPos. For example, with
     * sizes 4 and 6, itemPos 5 gives totals 4 and then 10, so tab 1 is selected. If itemPos is
     * past the last item, no tab changes.
     */
    private void scrollToTab(int itemPos) {
        int count = 0;
        for (int i = 0; i < group.size(); i++) {
            count += group.get(i).getItems().size();
            if (count > itemPos) {
                tabAdapter.selectTab(i);
                break;
            }
        }
    }

    /**
     * Lookup-table intensity of the selected clip when the panel opened.
     */
    private float intensity;

    @Override
    protected void loadData() {
        super.loadData();

        setTitle(R.string.filter);
        mIsAll = NLEConfig.isFilterApplyAll();
        filterCheck.setChecked(mIsAll);

        activity.startPlayback();

        // backup states
        project = activity.getSelectedClip();
        mNLEClip = NLEClipManager.getInstance().getClip(NLEType.TRACK_TYPE_VIDEO, project.getLabel());
        if (mNLEClip == null) {
            throw new RuntimeException("get current clip content is null");
        }

        savedStates = new ArrayList<>();
        ArrayList<NLEClip> clips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_VIDEO);
        for (NLEClip clip : clips) {
            SavedFilterState state = new SavedFilterState();
            state.lookupTable = clip.getLookupTable();
            state.effectId = clip.getEffectId();
            state.intensity = clip.getLookupTableIntensity();
            state.effectType = clip.getEffectType();
            savedStates.add(state);
        }

        loadEffects();

        intensity = mNLEClip.getLookupTableIntensity();
        // For example, an intensity of 0.5 sets the seek bar to 50 and the label to the formatted
        // percentage.
        progressValue = (int) (intensity * 100);
        filterPro.setText(FormatUtils.formatPercent(intensity));
        filterProgress.setProgress(progressValue);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        filterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the choice for later clicks only; clips that already have a filter are
                // not changed here.
                mIsAll = isChecked;
                NLEConfig.setFilterApplyAll(mIsAll);
            }
        });

        filterProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Maps progress to intensity; for example, 42 becomes 0.42. Only the current clip
                // changes, even when apply-all is on, and playback restarts to show the new
                // strength.
                float value = (float) progress / 100;
                filterPro.setText(FormatUtils.formatPercent(value));
                mNLEClip.setLookupTableIntensity(value);
                activity.startPlayback();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shows the video when dragging starts so the change is visible, unless a mask is
                // shown; a missing activity is skipped.
                MainActivity context = activity;
                MediaView mediaView = context != null ? context.getMediaView() : null;
                if (mediaView != null && !mediaView.isMaskShown()) {
                    mediaView.setVideoVisible(true);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.mall_image).setOnClickListener(this);
    }

    @Override
    protected void findViews() {
        super.findViews();

        filterPro = (TextView) findViewById(R.id.strength);
        filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
        filterViewPager = (RtlViewPager) findViewById(R.id.filter_view_pager);
        filterIndicator = (ScrollIndicatorView) findViewById(R.id.filter_indicator);
        filterProgress = (SeekBar) findViewById(R.id.filter_progress);
        filterCheck = (SwitchCompat) findViewById(R.id.filter_check);
        tabRecycler = (RecyclerView) findViewById(R.id.tab_recycler);
    }

    @Override
    public void dispose() {
        filterCheck.setOnCheckedChangeListener(null);
        filterProgress.setOnSeekBarChangeListener(null);
        if (pagerAdapter != null) {
            pagerAdapter.setEffectClickListener(null);
            pagerAdapter.release();
        }
        super.dispose();
    }
}
