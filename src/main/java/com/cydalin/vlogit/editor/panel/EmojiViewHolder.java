/*
 * Holds the views of one emoji list item, showing an emoji string as the icon's text, reporting
 * clicks on the item layout to an ItemListener and marking selection on the icon view.
 */
package com.cydalin.vlogit.editor.panel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.editor.ItemListener;

public class EmojiViewHolder extends RecyclerView.ViewHolder {
    private TextView iconView;
    private View emojiLayout;

    public EmojiViewHolder(View view) {
        super(view);
        iconView = (TextView) view.findViewById(R.id.icon);
        emojiLayout = view.findViewById(R.id.emoji_layout);
    }

    /**
     * Each call replaces the previous click listener, so a click reports the position passed at
     * the latest bind.
     */
    public void bindClickListener(final ItemListener listener, final int pos) {
        emojiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, pos);
            }
        });
    }

    public void setIcon(String emoji) {
        iconView.setText(emoji);
    }

    public String getIcon() {
        // Reads back whatever text the icon view currently shows.
        return iconView.getText().toString();
    }

    public void setSelected(boolean isSelected) {
        iconView.setSelected(isSelected);
    }
}
