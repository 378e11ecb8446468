/*
 * Adds stickers from picker tabs and lets the user arrange existing ones on a timeline list,
 * working through the shared clip manager and the media player. Each pick goes through
 * addStickerDeferred, which waits for the player to report reset and end of stream and then calls
 * addOrReplaceClip. That call creates a new clip when selectedClip is null, or otherwise swaps or
 * retexts the selected one. stickerClips is the element-track list fetched in loadData; it is
 * shared with the highlight controller and ClipAdapter2, so adds and removes here show in both.
 * Both exits end in restoreClips on the element track, with release passing false and confirm
 * passing true, and confirm in picker mode moves to the list first when stickers exist.
 */
package com.cydalin.vlogit.editor.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Movie;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.clip.resmgr.ClipResourceManager;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.shizhefei.view.viewpager.SViewPager;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.business.clipresource.bean.ResourceProfile;
import com.cydalin.fmglib.multimedia.player.PlaybackController;
import com.cydalin.fmglib.render.RenderManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.GiphyActivity;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.adapter.ClipAdapter2;
import com.cydalin.vlogit.adapter.EffectPagerAdapter;
import com.cydalin.vlogit.album.EmojiFragment;
import com.cydalin.vlogit.album.GifFragment;
import com.cydalin.vlogit.album.StickerFragment;
import com.cydalin.vlogit.album.StickerFragment2;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.editor.HighlightController;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.effect.EffectFragment;
import com.cydalin.vlogit.mall.main.MallActivity;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.nle.NLEClipManager;
import com.cydalin.vlogit.nle.NLEEmojiClip;
import com.cydalin.vlogit.nle.NLEType;
import com.cydalin.vlogit.util.ClipUtils;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Sticker editor with two modes. Mode 0 is the four-tab picker (effect, emoji, GIF, online) and mode 1 is
 * the timeline list of existing stickers. selectedClip is read from player callbacks as well as
 * the UI thread, which is why state changes run under this panel's lock.
 */
public class StickerPanel extends BasePanel implements View.OnClickListener {
    private static final String TAG = StickerPanel.class.getSimpleName();

    private int[] tabIcons; // 选项卡图标
    private ArrayList<Fragment> fragments; // 选项卡里的贴纸页集合

    private IndicatorViewPager indicatorViewPager;
    private ScrollIndicatorView indicatorView;
    private SViewPager viewPager; // 选项卡视图
    private IndicatorViewPager.IndicatorPagerAdapter pagerAdapter; // 选项卡分页适配器

    private HighlightController timelineController;
    private ClipAdapter2 clipAdapter; // 时间轴界面贴纸列表适配器

    /**
     * Type code of selectedView as passed to highlightItem; setItemHighlight draws 1 and 2 as
     * effect-style cells and 3 as emoji cells.
     */
    private int selectedType;
    /**
     * The picker cell currently drawn as selected. highlightItem(null, …) unselects it but keeps
     * the reference.
     */
    private View selectedView;
    /**
     * Set once the panel is closing in list mode, so that list taps which arrive late do nothing.
     */
    private boolean ignoreSelection = false;
    private boolean panelVisible = false;

    private RecyclerView clipList; // 时间轴贴纸列表
    private ImageView addButton; // 添加贴纸按钮
    private int mode; // 当前模式:0是点击添加贴纸界面，1是时间轴贴纸列表

    /**
     * null means the next pick creates a new clip; non-null means the next pick replaces this
     * clip, or changes only its text when both old and new are emoji.
     */
    private volatile NLEClip selectedClip; // 当前选中的贴纸
    private ArrayList<NLEClip> stickerClips; // 全部贴纸

    public StickerPanel(MainActivity activity, MediaClip project, RelativeLayout container) {
        super(activity, project, container, R.layout.fragment_sticker);
    }

    /**
     * Detaches every listener this panel set and releases the highlight controller, nulling it.
     * Callbacks that run after this call check timelineController for null and bail.
     */
    private void releaseCallbacks() {
        for (Fragment f : fragments) {
            if (f instanceof StickerFragment2) {
                ((StickerFragment2) f).setListener(null);
            } else if (f instanceof EmojiFragment) {
                ((EmojiFragment) f).setClickListener(null);
            }
        }
        clipAdapter.setItemClickListener(null);
        clipAdapter.setClipActionListener(null);
        if (timelineController != null) {
            timelineController.release();
            timelineController = null;
        }
    }

    /**
     * Returns the first GifFragment in fragments, or null; initFragments adds exactly one, so
     * after loadData the result is gifPage.
     */
    private GifFragment findGifFragment() {
        GifFragment result = null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof GifFragment) {
                result = (GifFragment) fragment;
                break;
            }
        }
        return result;
    }

    /**
     * Tab order here (effect, emoji, GIF, online) must match tabIcons, because getViewForTab picks
     * the icon by the same position.
     */
    private void initFragments() {
        tabIcons = new int[]{R.drawable.sticker_video, R.drawable.main_sticker_selector, R.drawable.sticker_gif, R.drawable.white_sticker_n};

        // 第一张选项卡：视频特效
        final EffectFragment effectPage = new EffectFragment();
        effectPage.setResourceType(ResourceType.StickerResource);
        effectPage.setItemListener(new EffectPagerAdapter.OnEffectClickListener() {

            @Override
            public void onEffectClick(View view, int tab, int page, TextStyle item) {
                // Every tab listener first clears the GIF grid's selection and then moves the
                // highlight, so only one picked cell across all tabs looks selected.
                clearGifSelection();
                highlightItem(view, 1);
                Activity ctx = activity;
                if (ctx == null) {
                    return;
                }

                // The "more" entry has no subtitle and carries the localized "more" name; it opens
                // the mall instead of adding a sticker.
                if (item.getSubtitle() == null && ctx.getString(R.string.more).equals(item.getName())) {
                    MallActivity.start(ctx, ResourceType.StickerResource);
                    return;
                }

                ClipResource clipResource = item.getResource();
                if (clipResource != null) {
                    // Only the first profile item whose name matches gets its use count bumped,
                    // and the resource is saved right after.
                    for (ResourceProfile.Item value : clipResource.getProfile().items) {
                        if (value.name.equals(item.getName())) {
                            value.usedCount++;
                            ClipResourceManager.getInstance().updateResource(clipResource);
                            break;
                        }
                    }
                }

                if (item.isEnabled()) {
                    item.setEnabled(false);
                    effectPage.selectPage(page);
                }

                // 添加贴纸
                String filePath = item.getSubtitle();
                addStickerDeferred(filePath, NLEType.CLIP_TYPE_ELEMENT);
            }
        });

        // 第二张选项卡：表情贴纸
        final EmojiFragment emojiPage = new EmojiFragment();
        emojiPage.setClickListener(new ItemListener() {

            @Override
            public void onItemClick(View view, int position) {
                clearGifSelection();
                highlightItem(view, 3);
                EmojiViewHolder holder = new EmojiViewHolder(view);
                // The index is -1 when no clip is selected, which clears the list selection.
                clipAdapter.setSelectedIndex(stickerClips.indexOf(selectedClip));
                // 添加表情
                String emojiText = holder.getIcon();
                addStickerDeferred(emojiText, NLEType.CLIP_TYPE_ELEMENT_EMOJI);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        // 第三张选项卡：GIF
        final GifFragment gifPage = GifFragment.newInstance(3);
        gifPage.setListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                clearGifSelection();
                highlightItem(view, 2);

                // Cell 0 of the GIF grid is the search entry. It drops the clip currently being
                // placed from the manager and the list, clears selection, and opens GiphyActivity
                // for result with request code 6.
                if (position == 0) {
                    NLEClipManager manager = NLEClipManager.getInstance();
                    manager.removeClip(selectedClip);
                    stickerClips.remove(selectedClip);

                    clearSelection();

                    FragmentActivity act = activity;
                    if (act == null) {
                        return;
                    }
                    Intent intent = new Intent(act, GiphyActivity.class);
                    act.startActivityForResult(intent, 6);
                    return;
                }

                // Any other GIF cell supplies its subtitle as a file path, which is added as a GIF
                // clip.
                String sticker = gifPage.getSticker(position).getSubtitle();
                addStickerDeferred(sticker, NLEType.CLIP_TYPE_ELEMENT_GIF);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // 第四张选项卡：在线贴纸，未登录时显示锁
        final StickerFragment onlinePage = new StickerFragment();
        onlinePage.setListener(new ItemListener() {
            @Override
            public void onItemClick(final View view, int position) {
                clearGifSelection();
                highlightItem(view, 1);

                // An online sticker is used from Web/sticker/<name>.flv. A missing one is first
                // downloaded to a ".tmp" file beside it (resetStickers clears those), then added.
                TextStyle sticker = onlinePage.getSticker(position);
                final String path = StorageUtils.getNamedDirectory("Web", "sticker") + sticker.getName() + ".flv";
                if (new File(path).exists()) {
                    addStickerDeferred(path, NLEType.CLIP_TYPE_ELEMENT);
                    return;
                }
                final String url = sticker.getSubtitle();
                // The download runs off the UI thread. It writes to the .tmp file and renames only
                // on success, so a partial download never passes the exists() check above. On
                // IOException the temp file is deleted and nothing is added; if the rename fails,
                // nothing is added either.
                new Thread() {
                    @Override
                    public void run() {
                        File tempFile = new File(path + ".tmp");
                        try {
                            StickerFragment.downloadFile(url, tempFile, null);
                        } catch (IOException e) {
                            tempFile.delete();
                            return;
                        }
                        if (tempFile.renameTo(new File(path))) {
                            // Posted back to the UI thread through the clicked cell's view.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    addStickerDeferred(path, NLEType.CLIP_TYPE_ELEMENT);
                                }
                            });
                        }
                    }
                }.start();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        // 填充选项卡
        fragments = new ArrayList<>();
        fragments.add(effectPage);
        fragments.add(emojiPage);
        fragments.add(gifPage);
        fragments.add(onlinePage);
        // A limit equal to the tab count keeps all four pages alive, so their listeners and
        // selection state survive tab switches.
        viewPager.setOffscreenPageLimit(fragments.size());

        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);
        // 传一个分页适配器
        pagerAdapter = new PanelPagerAdapter(activity.getSupportFragmentManager());
        indicatorViewPager.setAdapter(pagerAdapter);
    }

    /**
     * Ends the session: restoreClips with false, playback restarted, then BasePanel.release (not
     * this class's override). release calls it either directly or after the player has prepared.
     */
    private synchronized void finishEditing() {
        restoreClips(NLEType.TRACK_TYPE_ELEMENT, false);

        if (activity != null) {
            activity.startPlayback();
        }

        super.release();
    }

    /**
     * Resets selection in the transformer, the list and selectedClip together, so the next pick
     * adds a new clip rather than replacing one.
     */
    private void clearSelection() {
        if (timelineController != null) {
            timelineController.getTransformer().setSelectedClip(null);
        }
        clipAdapter.setSelectedIndex(-1);
        selectedClip = null;
    }

    private void clearGifSelection() {
        GifFragment gifFragment = findGifFragment();
        if (gifFragment.initPager()) {
            gifFragment.clearSelection();
        }
    }

    /**
     * Clears the effect tab's selection, if an effect tab exists.
     */
    public void refreshEffects() {
        EffectFragment effectPage = null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof EffectFragment) {
                effectPage = (EffectFragment) fragment;
                break;
            }
        }
        if (effectPage != null) {
            effectPage.resetSelection();
        }
    }

    @Override
    protected void findViews() {
        super.findViews();

        // 添加贴纸按钮
        addButton = (ImageView) container.findViewById(R.id.add);
        // ViewPager，实现滑动切换fragment
        viewPager = (SViewPager) findViewById(R.id.sticker_view_pager);
        viewPager.setCanScroll(true);
        // 指示器，即选项卡
        indicatorView = (ScrollIndicatorView) findViewById(R.id.sticker_indicator);
        // 贴纸列表
        clipList = (RecyclerView) container.findViewById(R.id.sticker_clip);

        // Created here so loadData can start it with stickerClips.
        timelineController = new HighlightController(activity, activity.getMediaView());
    }

    @Override
    protected void loadData() {
        super.loadData();
        setTitle(R.string.sticker);
        initFragments();

        // 所有的贴纸
        stickerClips = NLEClipManager.getInstance().getClips(NLEType.TRACK_TYPE_ELEMENT);
        // 调整成时间轴的长度
        ClipUtils.trimToTimeline(stickerClips);
        // 根据Level排序
        ClipUtils.sortByLevel(stickerClips);
        // The backup is taken after trimming and level sorting; restoreClips on the element track
        // later works from it.
        backupClips(stickerClips);

        timelineController.start(new HighlightController.TransformListener() {
            @Override
            public void onTransformEnd() {
                // After a drag, resize or rotate: drop the selection, refresh the list, and
                // renumber levels.
                clearSelection();
                clipAdapter.notifyDataSetChanged();
                ClipUtils.normalizeLevels(stickerClips);
                if (mode == 0) {
                    // 贴纸回退到未选中状态
                    highlightItem(null, 0);
                }

                final MainActivity mainActivity = activity;
                // Once the player is prepared, and only if no stickers remain, the panel closes
                // itself. Setting mode to 1 first forces confirm into its else-branch
                // (restoreClips true, super.confirm) instead of switching to list mode.
                mainActivity.getMediaView().getMediaPlayer().prepare(new PlaybackController.StateListener() {
                    @Override
                    public void onStateChanged(boolean reset, boolean eos) {
                        synchronized (StickerPanel.this) {
                            if (reset && eos) {
                                RenderManager.getInstance().awaitSignal();
                                if (!stickerClips.isEmpty()) {
                                    return;
                                }
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mode = 1;
                                        confirm();
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onMoveEnd(float x, float y, boolean moved) {
                // 移动贴纸结束时选中当前移动完的贴纸
                ClipTransformController trans = timelineController.getTransformer();
                // A move that ends where no clip is found leaves the selection unchanged.
                if (trans == null || trans.findClipAt(x, y) == null) {
                    return;
                }
                selectedClip = trans.getSelectedClip();
                // The list selection follows the transformer's selection, and the player seeks to
                // that clip.
                clipAdapter.setSelectedIndex(trans.indexOfSelected());
                if (selectedClip != null) {
                    seekToClip(selectedClip, true);
                }
            }

            @Override
            public void onMove(float dx, float dy) {

            }

            @Override
            public void onResize(float dx, float dy) {

            }

            @Override
            public void onRotate(float dx, float dy) {

            }
        }, stickerClips);

        clipAdapter = new ClipAdapter2(activity, stickerClips);
        // List items with no duration of their own are drawn against the whole project length.
        clipAdapter.setDefaultDuration(activity.getMediaPlayer().getTotalDuration());
        clipList.setAdapter(clipAdapter);

        // 如果一个贴纸都没有则，为点击添加贴纸界面
        setMode(stickerClips.isEmpty() ? 0 : 1);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        addButton.setOnClickListener(this);

        clipAdapter.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // After release or confirm in list mode, taps are dropped because the controller
                // may already be released.
                if (ignoreSelection) {
                    return;
                }
                NLEClip clip = stickerClips.get(position);
                clipAdapter.setSelectedIndex(position);
                seekToClip(clip, true);
                timelineController.getTransformer().setSelectedClip(clip);
                timelineController.getHighlight().setHighlightVisible(true);
                selectedClip = clip;
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        clipAdapter.setClipActionListener(new ClipAdapter2.ClipActionListener() {
            @Override
            public void onClipSelected(int index) {
                // Unlike the item click, this path guards against a released controller and calls
                // showHighlight, but does not seek.
                selectedClip = stickerClips.get(index);
                HighlightController controller = StickerPanel.this.timelineController;
                if (controller == null) return;
                controller.getTransformer().setSelectedClip(selectedClip);
                controller.showHighlight();
            }

            @Override
            public void onClipDragEnd(int index) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.add: {
                // 点击添加贴纸按钮，切换为点击添加贴纸界面
                clearSelection();
                highlightItem(null, 0);
                setMode(0);
                break;
            }
            default: {
                super.onClick(view);
                break;
            }
        }
    }

    /**
     * 切换贴纸界面ViewPager和贴纸RecyclerView
     */
    private void setMode(int newMode) {
        mode = newMode;

        HighlightController controller = timelineController;
        controller.getTransformer().setAutoSelect(newMode == 1);
        if (newMode == 1) {
            clearSelection();
        } else if (newMode == 0) {
            activity.getMediaView().pausePlayback();
        }
        // 0是ViewPager
        activity.getMediaView().getController().setVisibility(newMode == 0 ? View.INVISIBLE : View.VISIBLE);
        viewPager.setVisibility(newMode == 0 ? View.VISIBLE : View.GONE);
        indicatorView.setVisibility(newMode == 0 ? View.VISIBLE : View.GONE);
        // 1是List
        clipList.setVisibility(newMode == 1 ? View.VISIBLE : View.GONE);
        addButton.setVisibility(newMode == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the GIF grid, then selects the entry for this path and scrolls only when findIndex
     * returns a non-negative position; null just clears the GIF selection.
     */
    public void selectSticker(String sticker) {
        GifFragment gifFragment = findGifFragment();
        gifFragment.resetStickers();
        if (sticker != null) {
            int position = gifFragment.findIndex(sticker);
            gifFragment.selectItem(position, true);
            if (position >= 0) {
                gifFragment.scrollToPage(position);
            }
        } else {
            gifFragment.clearSelection();
        }
    }

    /**
     * In mode 0 with a sticker still being placed, it waits for the player to prepare and then, on
     * the UI thread, removes that clip from stickerClips and hides it before finishing. In mode 1
     * it finishes after prepare. With nothing selected in mode 0 it finishes at once. Callbacks
     * are detached first, so late transformer or list events are ignored.
     */
    @Override
    public synchronized void release() {
        releaseCallbacks();
        PlaybackController controller = getMediaPlayer();

        if (mode == 0) {
            if (selectedClip != null && controller != null) {
                controller.prepare(new PlaybackController.StateListener() {
                    @Override
                    public void onStateChanged(boolean reset, boolean eos) {
                        synchronized (StickerPanel.this) {
                            if (reset && eos) {
                                RenderManager.getInstance().awaitSignal();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (StickerPanel.this) {
                                            stickerClips.remove(selectedClip);
                                            selectedClip.setVisible(false);
                                            clipAdapter.notifyDataSetChanged();
                                            finishEditing();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            } else {
                finishEditing();
            }
        } else if (mode == 1 && controller != null) {
            controller.prepare(new PlaybackController.StateListener() {
                @Override
                public void onStateChanged(boolean reset, boolean eos) {
                    if (reset && eos) {
                        RenderManager.getInstance().awaitSignal();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishEditing();
                            }
                        });
                    }
                }
            });
        }

        if (mode == 1) {
            ignoreSelection = true;
        }
    }

    /**
     * Example: the first sticker is added in picker mode and confirm is pressed, so the panel
     * switches to the list instead of closing; pressing confirm in list mode then keeps the
     * changes through restoreClips(…, true) and closes.
     */
    @Override
    protected synchronized void confirm() {
        clearGifSelection();
        if (mode == 0 && !stickerClips.isEmpty()) {
            if (selectedClip != null) {
                activity.getMediaView().pausePlayback();
            }
            setMode(1);
        } else {
            restoreClips(NLEType.TRACK_TYPE_ELEMENT, true);

            if (activity != null) {
                activity.startPlayback();
            }
            releaseCallbacks();
            super.confirm();
            if (mode == 1) {
                ignoreSelection = true;
            }
        }
    }

    public boolean isPanelVisible() {
        return panelVisible;
    }

    // 根据类型设置选项的选中状态：1、2是特效/GIF，3是表情
    private static void setItemHighlight(View view, int selectedType, boolean selected) {
        if (selectedType == 1 || selectedType == 2) {
            new EffectViewHolder(view).setSelectedState(selected);
        } else if (selectedType == 3) {
            EmojiViewHolder holder = new EmojiViewHolder(view);
            holder.setSelected(selected);
        }
    }

    public void setPanelVisible(boolean panelVisible) {
        this.panelVisible = panelVisible;
    }

    /**
     * Unselects the previous cell using its own stored type. A null view only unselects, and keeps
     * the old type and view.
     */
    private void highlightItem(View view, int selectedType) {
        if (this.selectedView != null) {
            setItemHighlight(selectedView, this.selectedType, false);
        }
        if (view != null) {
            setItemHighlight(view, selectedType, true);
            selectedView = view;
            this.selectedType = selectedType;
        }
    }

    /**
     * Runs on player position updates and reads selectedClip once into a local so a concurrent
     * clear cannot null it mid-check.
     */
    @Override
    public void onPositionChanged(long position, int type) {
        NLEClip clip = selectedClip;
        if (clip == null) {
            return;
        }
        // 贴纸结束时间
        long clipEnd = clip.getPosition() + clip.getDuration();
        // In list mode, the highlight is cleared when the position leaves [start, start +
        // duration], but only for update types 1 or 2.
        if (mode == 1) {
            // 播放位置在贴纸时间范围外时
            if ((position > clipEnd || position < clip.getPosition())
                    && (type == 1 || type == 2)) {
                // 清除高亮框
                clearSelection();
            }
        } else if (mode == 0 && position > clipEnd) {
            // In picker mode, playback loops back once it passes the sticker. Example with start
            // 2,000,000, maxDuration 3,000,000 and total 10,000,000: min(5,000,000, 7,000,000) =
            // 5,000,000.
            PlaybackController controller = activity.getMediaPlayer();
            long seekTime = Math.min(clip.getPosition() + maxDuration, controller.getTotalDuration() - maxDuration);
            controller.seekTo(seekTime, true);
            controller.requestUpdate();
        }
    }

    // 类型5、11为文件贴纸（11为GIF），10为表情
    private NLEClip createClip(String stickerName, int stickerType) {
        NLEClip clip = null;

        // File-based types require the file to exist; otherwise, and for any other type, the
        // result is null.
        if (stickerType == NLEType.CLIP_TYPE_ELEMENT || stickerType == NLEType.CLIP_TYPE_ELEMENT_GIF) {
            File file = new File(stickerName);
            if (file.exists()) {
                clip = NLEClipManager.getInstance().addClip(stickerName, stickerType);

                // GIF用android.graphics.Movie获取时长，至少3s
                if (stickerType == NLEType.CLIP_TYPE_ELEMENT_GIF) {
                    Movie movie = Movie.decodeFile(stickerName);
                    if (movie != null) {
                        int durationMs = movie.duration();

                        String msg = "addSticker GIF: path=" + stickerName + ", durationMs=" + durationMs;

                        // Movie reports milliseconds and clips are trimmed in microseconds, so the
                        // value is multiplied by 1000 with a 3,000,000 floor. Example: a 1200 ms
                        // GIF gives 3,000,000, and a 4500 ms GIF gives 4,500,000. If decoding
                        // fails, the clip is left untrimmed.
                        clip.trim(0, Math.max(durationMs * 1000, 3000000L));
                    }
                }
            }
        } else if (stickerType == NLEType.CLIP_TYPE_ELEMENT_EMOJI) {
            clip = NLEClipManager.getInstance().addClip("", stickerType);
            // 表情3s
            clip.trim(0, 3000000L);
            ((NLEEmojiClip) clip).setText(stickerName);
        }

        if (clip != null) {
            View highlight = null;
            HighlightController h = timelineController;
            if (h != null) {
                highlight = h.getHighlight();
            }
            // The clip is scaled to the highlight view's size only when the controller still
            // exists; otherwise it keeps the manager's default size.
            if (highlight != null) {
                ClipUtils.fitClipToScreen(clip, highlight.getWidth(), highlight.getHeight());
            }
        }

        return clip;
    }

    /**
     * Runs under the panel lock, and re-enters it safely when called from addStickerDeferred's
     * callback. Nothing happens without a player.
     */
    public synchronized void addOrReplaceClip(String stickerName, int stickerType) {
        PlaybackController controller = null;
        if (activity != null) {
            controller = activity.getMediaPlayer();
        }
        if (controller == null) {
            return;
        }

        long position = 0;

        boolean textOnly = false;

        if (selectedClip == null) {
            selectedClip = createClip(stickerName, stickerType);
            if (selectedClip == null) {
                return;
            }
            // A new clip starts at the current audio time.
            position = controller.getAudioTime();
        } else {
            int oldType = selectedClip.getType();
            // Emoji replacing emoji only swaps the text, keeping the same clip, position, level
            // and list entry.
            textOnly = oldType == NLEType.CLIP_TYPE_ELEMENT_EMOJI && stickerType == NLEType.CLIP_TYPE_ELEMENT_EMOJI;
            if (textOnly) {
                ((NLEEmojiClip) selectedClip).setText(stickerName);
            } else {
                // On a swap, position, rotation and placement carry over; scale carries over only
                // when the type is unchanged, since sizes differ between sticker kinds.
                float x = selectedClip.getX();
                float y = selectedClip.getY();
                float scale = selectedClip.getScale();
                int angle = selectedClip.getAngle();
                position = selectedClip.getPosition();

                NLEClipManager.getInstance().removeClip(selectedClip);
                stickerClips.remove(selectedClip);

                selectedClip = createClip(stickerName, stickerType);
                // If the new clip cannot be created, the old one has already been removed, so the
                // selection ends up empty.
                if (selectedClip == null) {
                    return;
                }
                selectedClip.setX(x);
                selectedClip.setY(y);
                if (oldType == stickerType) {
                    selectedClip.setScale(scale);
                }
                selectedClip.setAngle(angle);
            }
        }

        if (!textOnly) {
            selectedClip.setPosition(position);
            // The level is the adapter's count before the append, putting the sticker above the
            // others; for example, 3 items give level 3.
            selectedClip.setLevel(clipAdapter.getItemCount());
            stickerClips.add(selectedClip);
        }

        // File stickers seek to the clip start and pause so their frame is drawn; emoji only
        // request a redraw.
        if (stickerType == NLEType.CLIP_TYPE_ELEMENT || stickerType == NLEType.CLIP_TYPE_ELEMENT_GIF) {
            controller.seekTo(position, true);
            controller.pausePlayback();
        } else {
            controller.requestUpdate();
        }

        if (!(stickerType == NLEType.CLIP_TYPE_ELEMENT || stickerType == NLEType.CLIP_TYPE_ELEMENT_GIF)) {
            final long startTime = Math.min(controller.getAudioTime(), controller.getVideoTime());
            activity.getHandler().sendMessageDelayed(
                    activity.getHandler().obtainMessage(201, startTime), 200);
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                synchronized (StickerPanel.this) {
                    // The panel may have been released between posting and running;
                    // releaseCallbacks nulls the controller, and this check stops the update.
                    if (timelineController == null) {
                        return;
                    }
                    timelineController.getTransformer().setSelectedClip(selectedClip);
                    timelineController.getHighlight().setHighlightVisible(true);
                    clipAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * The add is deferred until the player reports reset and end of stream and the renderer
     * signals, then runs under the panel lock. Without a player the pick is dropped.
     */
    public void addStickerDeferred(String stickerName, int stickerType) {
        PlaybackController controller = null;
        if (activity != null) {
            controller = activity.getMediaPlayer();
        }
        if (controller == null) {
            return;
        }

        controller.prepare(new PlaybackController.StateListener() {
            @Override
            public void onStateChanged(boolean reset, boolean eos) {
                synchronized (StickerPanel.this) {
                    if (reset && eos) {
                        RenderManager.getInstance().awaitSignal();
                        addOrReplaceClip(stickerName, stickerType);
                    }
                }
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean becameVisible) {
        // Showing the panel again clears any leftover selection, so the next pick adds a sticker.
        if (becameVisible) {
            clearSelection();
        }
    }

    public void setStickersLocked(boolean locked) {
        for (Fragment fragment : fragments) {
            // Only StickerFragment pages are affected; unlocking also reloads their stickers.
            if (!(fragment instanceof StickerFragment)) {
                continue;
            }
            StickerFragment sticker = (StickerFragment) fragment;
            sticker.setLockVisible(locked);
            if (!locked) {
                sticker.resetStickers();
            }
        }
    }

    private class PanelPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

        public PanelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so the pages are rebuilt.
            return FragmentPagerAdapter.POSITION_NONE;
        }

        // 加载图标
        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // The tab view is inflated once and reused through convertView; only its icon is set
            // for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.layout_title_indicator, container, false);
            }
            // 添加选项卡图标
            ((ImageView) convertView.findViewById(R.id.indicator)).setImageResource(tabIcons[position]);
            return convertView;
        }

    }

}
