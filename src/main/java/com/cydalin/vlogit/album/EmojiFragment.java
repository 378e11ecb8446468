/*
 * Shows emoji categories as a tabbed pager, with one category icon per tab. Each outer page holds
 * its own nested IndicatorViewPager, whose adapter lays out that category's emojis in rowCount
 * rows. onCreateView builds the outer pager and fills it with the default categories through
 * setEmojis. setEmojis needs indicatorPager, so it can only be called after onCreateView. The
 * click listener is handed to each nested adapter when its page is bound, so it must be set before
 * binding to reach that page.
 */
package com.cydalin.vlogit.album;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.Emoji;
import com.cydalin.vlogit.data.EmojiCategory;
import com.cydalin.vlogit.editor.ItemListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiFragment extends Fragment {

    private RtlViewPager pager;

    private IndicatorViewPager indicatorPager;

    private ScrollIndicatorView indicator;

    private EmojiPagerAdapter adapter;

    private List<EmojiCategory> emojis;
    private ItemListener clickListener;
    /**
     * Rows per nested emoji page. It is read when a page is bound, so a change affects only pages
     * bound afterwards.
     */
    private int rowCount = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_emoji, container, false);

        pager = (RtlViewPager) view.findViewById(R.id.emoji_pager);
        indicator = (ScrollIndicatorView) view.findViewById(R.id.emoji_indicator);
        indicatorPager = new IndicatorViewPager(indicator, pager);

        setEmojis(EmojiCategory.getDefaultCategories());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nested adapters that are already bound keep the listener they were given; only pages
        // bound after this get null.
        clickListener = null;
    }

    /**
     * Rejects zero and negative values with IllegalArgumentException, leaving the current count
     * unchanged.
     */
    public void setRowCount(int rowCount) {
        if (rowCount > 0) {
            this.rowCount = rowCount;
        } else {
            throw new IllegalArgumentException("invalid rowCount=" + rowCount);
        }
    }

    public void setEmojis(List<EmojiCategory> emojis) {
        this.emojis = emojis;
        // A fresh adapter is created for each new list, so the pager rebuilds its tabs and pages
        // from the new categories.
        this.adapter = new EmojiPagerAdapter();
        indicatorPager.setAdapter(adapter);
        // The tab click handler returns false for every tab and does nothing else.
        indicatorPager.setOnIndicatorItemClickListener(new Indicator.OnIndicatorItemClickListener() {
            @Override
            public boolean onItemClick(View clickItemView, int position) {
                return false;
            }
        });
    }

    public void setClickListener(ItemListener listener) {
        this.clickListener = listener;
    }

    /**
     * Stored in the page view's tag, so a recycled page view reuses its nested pager and indicator
     * lookups.
     */
    private static class PageViewHolder {

        private RtlViewPager pager;

        private ScrollIndicatorView indicator;

    }

    private class EmojiPagerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {

        @Override
        public int getCount() {
            return emojis.size();
        }

        @Override
        public View getViewForTab(int i, View view, ViewGroup viewGroup) {
            // A recycled tab view is reused; only its icon is replaced with the icon of category
            // i.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_title_indicator, viewGroup, false);
            }
            ImageView iconView = (ImageView) view.findViewById(R.id.indicator);
            EmojiCategory category = emojis.get(i);
            iconView.setImageResource(category.getIconRes());

            return view;
        }

        @Override
        public View getViewForPage(int i, View view, ViewGroup viewGroup) {
            FragmentActivity activity = getActivity();
            PageViewHolder holder;
            if (view == null) {
                holder = new PageViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.fragment_view_pager, viewGroup, false);
                holder.pager = (RtlViewPager) view.findViewById(R.id.view_pager);
                holder.indicator = (ScrollIndicatorView) view.findViewById(R.id.scroll_indicator);
                view.setTag(holder);
            } else {
                holder = (PageViewHolder) view.getTag();
            }

            bindPage(holder, i);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: always refresh pages
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * On every bind, this copies the category's emoji array into a new list and builds a new
         * nested pager and adapter. Both carry the current rowCount and clickListener.
         */
        private void bindPage(PageViewHolder holder, int i) {
            EmojiCategory category = emojis.get(i);
            List<Emoji> emojiList = new ArrayList<>();
            emojiList.addAll(Arrays.asList(category.getEmojis()));
            IndicatorViewPager pager = new IndicatorViewPager(holder.indicator, holder.pager);
            com.cydalin.vlogit.adapter.EmojiPagerAdapter adapter = new com.cydalin.vlogit.adapter.EmojiPagerAdapter(getActivity(), emojiList, rowCount);
            pager.setAdapter(adapter);
            adapter.setItemClickListener(clickListener);
        }


    }
}
