/*
 * Splits a list of Emoji into pages of rows times columnCount, each page a RecyclerView grid that
 * cannot scroll vertically, backed by an EmojiGridAdapter over that page's subList. The single
 * itemClickListener is handed to each page's grid when the page is built, so it has to be set
 * before pages are created. Click positions reported by the grid are positions within the page.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.Emoji;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.editor.panel.EmojiViewHolder;
import com.cydalin.vlogit.util.DeviceUtils;

import java.util.List;

public class EmojiPagerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {
    private Context                   context;
    private final int                 pageSize;
    public final int                  columnCount;
    /**
     * One LayoutParams instance is shared by every page view this adapter builds.
     */
    private final ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                  ViewGroup.LayoutParams.MATCH_PARENT);
    private List<Emoji>               emojis;

    private ItemListener              itemClickListener;

    public EmojiPagerAdapter(Context context, List<Emoji> emojis, int rows) {
        this.context = context;
        this.emojis = emojis;
        int padding = DeviceUtils.dpToPx(context, 10);
        // E.g. a 1080px screen with 10dp = 30px and 40dp = 120px gives 1050/120 = 8 columns.
        columnCount = (DeviceUtils.getScreenWidth(context) - padding) / DeviceUtils.dpToPx(context, 40);
        pageSize = rows * columnCount;
    }

    public void setItemClickListener(ItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        // Ceiling division, e.g. 17 emojis with pageSize 8 give 24/8 = 3 pages.
        return (emojis.size() + pageSize - 1) / pageSize;
    }

    @Override
    public View getViewForPage(final int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = new RecyclerView(context);
            convertView.setLayoutParams(itemLayoutParams);
            // Vertical scrolling is turned off, so a page shows only the rows that fit its height.
            GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            ((RecyclerView) convertView).setLayoutManager(layoutManager);
        }
        // E.g. pageSize 8 and 17 emojis make page 2 cover 16 to 17, a single emoji.
        int start = position * pageSize;
        int end = Math.min(start + pageSize, emojis.size());
        EmojiGridAdapter adapter = new EmojiGridAdapter(context, emojis.subList(start, end), position);
        // The listener reference is copied at build time, so a later setItemClickListener does not
        // reach pages already built.
        adapter.setItemClickListener(itemClickListener);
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

    private static class EmojiGridAdapter extends BaseListAdapter<Emoji> {
        private ItemListener itemClickListener;

        public EmojiGridAdapter(Context context, List<Emoji> items, int page) {
            super(context, items);
        }

        public void setItemClickListener(ItemListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getItemCount() {
           return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EmojiViewHolder viewHolder = (EmojiViewHolder) holder;
            Emoji emoji = items.get(position);
            // The emoji's text is what setIcon receives.
            viewHolder.setIcon(emoji.getText());

            if (itemClickListener != null) {
                // The reported position is within this page, not within the full emoji list.
                viewHolder.bindClickListener(itemClickListener, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_item, parent, false);
            return new EmojiViewHolder(view);
        }
    }
}
