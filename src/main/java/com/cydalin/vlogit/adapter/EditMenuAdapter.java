/*
 * Shows a row of menu items built from TextSpan objects, each with a label, an icon, and a "new"
 * flag. getText is used as the label, getStartIndex as the icon resource and getEndIndex as the
 * argument to MainMenuPresenter.isFeatureAvailable. Item width is computed once in the constructor
 * so that a fractional number of columns spans the screen. Clicking an item forwards to the
 * listener, hides its flag, and records a PreferenceStore key built from EffectTypes.categories at
 * that position so later binds keep the flag hidden.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.analytics.EffectTypes;
import com.cydalin.vlogit.data.TextSpan;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.editor.MainMenuPresenter;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.PreferenceStore;

import java.util.List;

public class EditMenuAdapter extends BaseListAdapter<TextSpan> {
    private ItemListener itemClickListener;
    private int          itemWidth;

    public EditMenuAdapter(Context context, List<TextSpan> items) {
        super(context, items);

        // Width is the screen minus 5dp on each side. The integer division runs before the 0.5 is
        // subtracted, e.g. width 1060px with 48dp = 144px gives 7 - 0.5 = 6.5 columns and an item
        // width of 163px.
        int width = DeviceUtils.getScreenWidth(context) - DeviceUtils.dpToPx(context, 5) * 2;
        float columnCount = width / DeviceUtils.dpToPx(context, 48) - 0.5f;
        itemWidth = (int) (width / columnCount);
    }

    public void setItemClickListener(ItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        EditMenuViewHolder viewHolder = (EditMenuViewHolder) holder;
        if (items != null) {
            TextSpan span = items.get(position);
            if (itemClickListener != null) {
                // The click handler is bound only when a listener is set and captures this bind's
                // position.
                viewHolder.bindClickListener(itemClickListener, position);
            }
            viewHolder.setLabel(span.getText());
            viewHolder.setIconResource(span.getStartIndex());
            // The flag shows only if the feature is available and this position's category key is
            // still false in PreferenceStore; positions index EffectTypes.categories, so items
            // must line up with that array.
            viewHolder.setNewFlagVisible(MainMenuPresenter.isFeatureAvailable(17, span.getEndIndex()) &&
                                         !PreferenceStore.getBoolean("feature_" + EffectTypes.categories[position], false));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent gives RecyclerView.LayoutParams, whose width is then fixed to
        // the precomputed itemWidth.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_main_edit_item, parent, false);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        lp.width = itemWidth;
        view.setLayoutParams(lp);

        return new EditMenuViewHolder(view);
    }

    @Override
    public void clear() {
        // Clearing also drops the click listener along with the base list.
        super.clear();
        itemClickListener = null;
    }

    public static class EditMenuViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout cardView;
        private ImageView      iconView;
        private TextView       labelView;
        private ImageView          newFlagView;

        public EditMenuViewHolder(View itemView) {
            super(itemView);
            cardView = (RelativeLayout) itemView.findViewById(R.id.card_main_edit);
            iconView = (ImageView) itemView.findViewById(R.id.edit_image);
            labelView = (TextView) itemView.findViewById(R.id.edit_text);
            newFlagView = (ImageView) itemView.findViewById(R.id.flag_new);
        }

        /**
         * A click forwards to the listener, then hides the flag at once; the preference write
         * keeps it hidden on later binds when the feature check for this position passes.
         */
        public void bindClickListener(final ItemListener l, final int position) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (l != null) {
                        l.onItemClick(v, position);
                    }

                    setNewFlagVisible(false);
                    if (MainMenuPresenter.isFeatureAvailable(17, position)) {
                        PreferenceStore.setBoolean("feature_" + EffectTypes.categories[position], true);
                    }
                }
            });
        }

        public void setLabel(String text) {
            labelView.setText(text);
        }

        public void setIconResource(int resId) {
            iconView.setImageResource(resId);
        }

        public void setNewFlagVisible(boolean visible) {
            newFlagView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
