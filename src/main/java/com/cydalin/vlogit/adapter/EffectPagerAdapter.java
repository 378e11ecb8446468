/*
 * Splits a list of TextStyle effects into pages of rows times columnCount items, each page a
 * RecyclerView grid driven by an EffectGridAdapter over a subList of that page's items. A grid
 * click reaches OnEffectClickListener with the position inside the page, the page number, and the
 * style. Selection is held in the TextStyle objects (italic for selected, enabled for the new
 * flag) and in selectedKey and selectedLevel, which the grid reads while binding. selectItem
 * updates the styles and setCurrentPage rebinds the page grids and switches the pager. After
 * release, getViewForPage returns null and setCurrentPage does nothing.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.editor.panel.EffectViewHolder;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;

import java.util.List;

public class EffectPagerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {
    private Context context;
    private List<TextStyle> effects;
    private ViewPager viewPager;
    private String selectedKey;
    private int selectedLevel;
    private int pageSize;
    private int columnCount;
    private OnEffectClickListener effectClickListener;

    public EffectPagerAdapter(Context context, ViewPager viewPager, List<TextStyle> effects, int rows) {
        this.context = context;
        this.effects = effects;
        // Columns come from the screen width less stage padding; pageSize must be non-zero for
        // getCount.
        columnCount = computeColumnCount(context);
        pageSize = rows * columnCount;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        if (effects == null) {
            return 0;
        }
        // Ceiling division, e.g. 23 effects with pageSize 10 give 2 + 1 = 3 pages.
        int remainder = (effects.size() % pageSize) > 0 ? 1 : 0;
        return effects.size() / pageSize + remainder;
    }

    @Override
    public View getViewForPage(final int position, View convertView, ViewGroup container) {
        if (context == null) {
            return null;
        }
        // A recycled page keeps its layout manager and spacing decoration, so only the adapter is
        // replaced and decorations do not pile up.
        if (convertView == null) {
            RecyclerView recyclerView = new RecyclerView(context);
            convertView = recyclerView;
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                    ViewGroup.LayoutParams.MATCH_PARENT));
            GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount);
            recyclerView.addItemDecoration(new GridSpacingDecoration(columnCount, DeviceUtils.dpToPx(context, 10), true));
            recyclerView.setLayoutManager(layoutManager);
        }
        // The page covers indices from position*pageSize to the next page start, or to the list
        // end on the last page, e.g. 23 effects on page 2 give 20 to 23.
        final EffectGridAdapter adapter = new EffectGridAdapter(context,
                                                          (effects.size() > pageSize * (position + 1) ?
                                                           effects.subList(position * pageSize, pageSize * (position + 1)) :
                                                           effects.subList(position * pageSize, effects.size())), position);
        adapter.setItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View view, final int positionInPage) {
                if (effectClickListener != null) {
                    // positionInPage plus page*pageSize gives the absolute index, the same sum
                    // selectItem uses.
                    effectClickListener.onEffectClick(view, positionInPage, adapter.getPage(), adapter.getStyle(positionInPage));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        ((RecyclerView) convertView).setAdapter(adapter);

        return convertView;
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_indicator, container, false);
        }
        return convertView;
    }

    public static int computeColumnCount(Context context) {
        // E.g. a 1080px screen, 40px padding and 200px items give 1040/200 = 5.2, truncated to 5
        // columns.
        float stagePadding = context.getResources().getDimension(R.dimen.stage_padding);
        float itemWidth = context.getResources().getDimension(R.dimen.effect_item_width);
        return (int) ((DeviceUtils.getScreenWidth(context) - stagePadding) / itemWidth);
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setSelectedEffect(String selectedKey, int selectedLevel) {
        this.selectedKey = selectedKey;
        this.selectedLevel = selectedLevel;
    }

    public void setEffectClickListener(OnEffectClickListener effectClickListener) {
        this.effectClickListener = effectClickListener;
    }

    /**
     * The absolute index is position + page * pageSize, e.g. item 2 on page 1 with pageSize
     * 10 is index 12. Italic marks the selection, and disabling hides that item's new flag. Other
     * items lose only italic.
     */
    public void selectItem(int position, int page) {
        for (int i = 0; i < effects.size(); i++) {
            if (i == position + page * pageSize) {
                effects.get(i).setItalic(true);
                effects.get(i).setEnabled(false);
            } else {
                effects.get(i).setItalic(false);
            }
        }
        setCurrentPage(page);
    }

    public void setCurrentPage(int page) {
        if (viewPager == null) {
            return;
        }
        // Each child page's grid adapter is notified so the italic and enabled changes rebind
        // before the pager moves to the requested page.
        for (int i = 0; i < getCount(); i++) {
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(i);
            if (recyclerView != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        viewPager.setCurrentItem(page);
    }

    public void release() {
        context = null;
        viewPager = null;
    }

    /**
     * An inner, non-static class so binding can read selectedKey and selectedLevel from the pager
     * adapter.
     */
    private class EffectGridAdapter extends BaseListAdapter<TextStyle> {
        private ItemListener itemClickListener;
        private int          page;

        public EffectGridAdapter(Context context, List items, int page) {
            super(context, items);
            this.page = page;
        }

        public void setItemClickListener(ItemListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public int getPage() {
            return page;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            EffectViewHolder textHolder = (EffectViewHolder) holder;
            TextStyle style = items.get(position);

            // The overlay is reset on every bind because holders are recycled; it shows only for
            // kinds 3, 4 and 5 whose name matches selectedKey when selectedLevel is above 1.
            textHolder.setOverlayVisible(false);
            if (style.getKind() == 1) { // Text style
                textHolder.showTextEffect(style.getTypeface());
            } else {
                if (style.getKind() == 3 ||
                    style.getKind() == 4 ||
                    style.getKind() == 5) {
                    if (selectedKey != null &&
                        selectedKey.equals(style.getName()) &&
                        selectedLevel > 1) {
                        textHolder.setOverlayVisible(true);
                    }
                }

                // A style with a path loads that image; otherwise showImageResource gets the
                // style's size and the position in the page.
                if (style.getPath() != null) {
                    textHolder.loadImage(style.getPath());
                } else {
                    textHolder.showImageResource(style.getSize(), position);
                }
            }

            textHolder.setName(style.getName());
            // isItalic drives the selected look and isEnabled the new flag, the two values
            // selectItem sets.
            textHolder.setSelectedState(style.isItalic());
            textHolder.setNewFlagVisible(style.isEnabled());
            if (itemClickListener != null) {
                textHolder.bindClick(itemClickListener, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_effect_item, parent, false);
            return new EffectViewHolder(view);
        }

        public TextStyle getStyle(int position) {
            return items.get(position);
        }
    }

    public interface OnEffectClickListener {
        void onEffectClick(View view, int position, int page, TextStyle style);
    }
}
