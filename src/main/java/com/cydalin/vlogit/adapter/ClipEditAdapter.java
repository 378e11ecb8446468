/*
 * Lists TextSpan items, with each row showing the span's text and an image. The image resource id
 * is taken from the span's start index. Rows use the inflated layout's own size, and a click
 * reports the bound position to the ItemListener.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.data.TextSpan;
import com.cydalin.vlogit.editor.ItemListener;

import java.util.List;

public class ClipEditAdapter extends BaseListAdapter<TextSpan> {

    private ItemListener listener;

    public ClipEditAdapter(Context context, List<TextSpan> items) {
        super(context, items);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Throws after clear(), which leaves items null.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ClipEditViewHolder viewHolder = (ClipEditViewHolder) holder;
        TextSpan item = items.get(position);

        if (listener != null) {
            viewHolder.setClickListeners(listener, position);
        }

        viewHolder.setText(item.getText());
        // The start index is passed straight through as a drawable resource id.
        viewHolder.setImageResource(item.getStartIndex());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_clip_edit_item, parent, false);

        return new ClipEditViewHolder(view);
    }

    /**
     * Holds the card, image and text views of one row.
     */
    private static class ClipEditViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout card;
        private TextView text;
        private ImageView image;

        public ClipEditViewHolder(View itemView) {

            super(itemView);

            card = (FrameLayout) itemView.findViewById(R.id.card_clip_edit);
            image = (ImageView) itemView.findViewById(R.id.clip_edit_image);
            text = (TextView) itemView.findViewById(R.id.clip_edit_text);
        }

        /**
         * Only plain clicks are wired; long presses are not forwarded.
         */
        public void setClickListeners(final ItemListener listener, final int position) {

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

        }

        public void setText(String value) {
            text.setText(value);
        }

        public void setImageResource(int resId) {
            image.setImageResource(resId);
        }
    }
}
