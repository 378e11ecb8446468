/*
 * RecyclerView adapter for the horizontal row of group names, one TextView per name, with one
 * selected index. Each bind marks the label as selected when its position equals that index, and
 * attaches a click handler that reports the position to the ItemListener. selectTab checks the
 * index, stores it and rebinds every row, so the old highlight clears and the new one appears.
 */
package com.cydalin.vlogit.effect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.editor.ItemListener;

import java.util.List;

public class EffectTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> tabs;
    /**
     * Starts at 0, so the first tab is highlighted before any selection is made.
     */
    private int selected = 0;
    private ItemListener listener;

    public EffectTabAdapter(Context context, List<String> names) {
        this.tabs = names;
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TabViewHolder.
        TabViewHolder viewHolder = (TabViewHolder) holder;
        String text = tabs.get(position);
        viewHolder.setLabel(text);
        viewHolder.setSelectedState(selected == position);
        // The click handler is rebound on every bind, so a recycled row reports its current
        // position.
        viewHolder.bindClick(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.layout_effect_fragment_tab, parent, false);
        return new TabViewHolder(root);
    }

    public void setOnItemClickListener(ItemListener listener) {
        this.listener = listener;
    }

    public void selectTab(int tabIndex) {
        // Indices below 0 or at or past the tab count, for example -1 or tabs.size(), leave the
        // selection unchanged.
        if (tabIndex >= tabs.size() || tabIndex < 0) {
            return;
        }

        selected = tabIndex;
        // A full refresh, so both the old and the new tab redraw.
        notifyDataSetChanged();
    }

    private class TabViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        public TabViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.ef_text);
        }

        public void setLabel(String text) {
            label.setText(text);
        }

        public void setSelectedState(boolean selected) {
            label.setSelected(selected);
        }

        public void bindClick(final int position) {
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Until setOnItemClickListener is called, taps are ignored.
                    if (null != listener) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
