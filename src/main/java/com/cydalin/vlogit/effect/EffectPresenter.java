/*
 * Loads the effect groups for one resource type and hands them to an EffectView on the main
 * thread. onStart picks the repository loader by the type label, "filter", "sticker" or "style"; a
 * null or other label loads nothing. onLoaded keeps the groups, flattens their names and items,
 * and posts a message that handleMessage turns into showTabs followed by showEffects. The kept
 * groups back tabForPosition and countItemsBefore, which map between flat item counts and tab
 * indices, so both need onLoaded to have run first. onStop removes messages that are still
 * pending.
 */
package com.cydalin.vlogit.effect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydalin.common.lifecycle.StateListener;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.effect.group.EffectGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 效果管理P层
 */
public class EffectPresenter implements Handler.Callback, StateListener, EffectRepository.LoadCallback {

    private final EffectView view;
    private List<String> names;
    private List<TextStyle> effects;
    private Handler handler;
    private Context context;
    private String resourceType;
    private List<EffectGroup> tabs;

    public EffectPresenter(Context context, EffectView view, String resourceType) {
        this.view = view;
        this.context = context;
        // Bound to the main looper, so the view calls run on the UI thread whichever thread
        // delivers the repository callback.
        handler = new Handler(context.getMainLooper(), this);
        this.resourceType = resourceType;
    }

    @Override
    public void onStart() {
        if (null == resourceType) {
            return;
        }
        if (resourceType.equals("filter")) {
            EffectRepository.getInstance().loadFilters(context, this);
        } else if (resourceType.equals("sticker")){
            EffectRepository.getInstance().loadStickers(context, this);
        } else if (resourceType.equals("style")) {
            EffectRepository.getInstance().loadStyles(context, this);
        }
    }

    @Override
    public void onStop() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 通过索引定位效果所在的标签索引
     */
    public int tabForPosition(int position) {
        // Walks running totals of group sizes. With groups of 19, 8 and 5 items, position 20
        // passes 19 and stops at 27, giving tab 1. Position 0 gives tab 0.
        int index = 0;
        int currentMaxSize = 0;

        for (int i = 0; i < tabs.size(); i++) {
            currentMaxSize += tabs.get(i).getItems().size();
            if (currentMaxSize >= position) {
                index = i;
                break;
            }
        }

        // A position beyond the total leaves the loop with index 0 and a sum below the position,
        // for example 40 against 32, so the last tab is returned instead.
        if (currentMaxSize < position && index == 0) {
            index = tabs.size() - 1;
        }

        return index;
    }

    /**
     * 统计前面标签的效果数量
     */
    public int countItemsBefore(int pos) {
        int countItems = 0;
        // Sums the sizes of groups whose index is below pos. With groups of 19, 8 and 5 items, pos
        // 2 gives 27, and pos 0 gives 0.
        for (int i = 0; i < tabs.size(); i++) {
            if(pos>i) {
                List<TextStyle> items = tabs.get(i).getItems();
                countItems += items.size();
            }
        }

        return countItems;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 0x80 is the code posted by onLoaded. Tabs are shown before effects, because showEffects'
        // page listener uses the tab adapter.
        if (msg.what == 0x80) {
            view.showTabs(names);
            view.showEffects(effects);
        }

        return false;
    }

    @Override
    public void onLoaded(List<EffectGroup> tabs) {
        this.tabs = tabs;
        // New lists on every load, so a repeated onStart replaces the previous data instead of
        // appending to it.
        effects = new ArrayList<>();
        names = new ArrayList<>();
        for (EffectGroup tab: tabs) {
            names.add(tab.getName());
            effects.addAll(tab.getItems());
        }
        handler.sendEmptyMessage(0x80);
    }

    @Override
    public void onError(String error) {
        // A failed fetch is shown as an empty load, so the view gets no tabs and no effects.
        onLoaded(new ArrayList<EffectGroup>());
    }
}
