/*
 * Shows a list of setting option strings in a RecyclerView and reports card taps to an
 * ItemListener together with the row position. The mode field chooses which stored preference
 * decides the check image. Mode 3 compares the row text with the "background" preference (default
 * "Blur"). Mode 2 turns the "video_resolution" preference into a display label and compares that
 * label with the row text. Any other mode leaves the image as it is.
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
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.util.PreferenceStore;

import java.util.List;

public class SettingAdapter extends BaseListAdapter<String> {

    private ItemListener itemClickListener;
    /**
     * Picks how onBindViewHolder marks the current choice: 3 for background, 2 for resolution, any
     * other value for no marking.
     */
    private int mode;

    public SettingAdapter(Context context, List<String> data, int mode) {
        super(context, data);
        this.mode = mode;
    }

    public void setItemClickListener(ItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingViewHolder settingViewHolder = (SettingViewHolder) holder;

        String name = items.get(position);
        settingViewHolder.bindName(name);
        // The listener is captured at bind time, so setting a new listener affects only rows bound
        // after that.
        settingViewHolder.setClickListener(itemClickListener, position);
        if (mode == 3) {
            String background = PreferenceStore.getString("background", "Blur");
            if (background.equals(name)) {
                settingViewHolder.setImageVisible(true);
            } else {
                settingViewHolder.setImageVisible(false);
            }
        } else if (mode == 2){
            String resolution = PreferenceStore.getString("video_resolution", "1280X720");
            String showResolution;
            // Each stored value maps to one exact label, including the trailing space, so the list
            // strings must match these labels character for character. For example "960X540"
            // becomes "Medium (960*540) ", and any unrecognized value falls through to the FULL HD
            // label.
            if(resolution.equals("1280X720")){
                showResolution = "HD (1280*720) ";
            }
            else if(resolution.equals("640X360")){
                showResolution = "Low (640*360) ";
            }
            else if(resolution.equals("960X540")){
                showResolution = "Medium (960*540) ";
            }
            else{
                showResolution = "FULL HD (1920*1080) ";
            }

            if (showResolution.equals(name)) {
                settingViewHolder.setImageVisible(true);
            } else {
                settingViewHolder.setImageVisible(false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_setting_edit_item, parent, false);
        return new SettingViewHolder(itemView);
    }

    @Override
    public void clear() {
        // Clearing the field stops only future binds; click handlers already attached keep the
        // listener they captured.
        super.clear();
        itemClickListener = null;
    }

    public static class SettingViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout cardLayout;
        private TextView nameText;
        private ImageView imageView;

        public SettingViewHolder(View itemView) {
            super(itemView);

            cardLayout = (FrameLayout) itemView.findViewById(R.id.setting_edit_card);
            nameText = (TextView) itemView.findViewById(R.id.setting_edit_card_name);

            imageView = (ImageView)itemView.findViewById(R.id.setting_edit_card_image);
        }

        /**
         * Replaces any earlier click handler on the card, so rebinding a recycled holder reports
         * only the new position.
         */
        public void setClickListener(final ItemListener listener, final int position) {
            cardLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }

        public void bindName(String name) {
            // The stored values "Black" and "Blur" are shown as localized strings, while any other
            // name is shown as it is.
            if ("Black".equals(name)) {
                nameText.setText(R.string.background_blank);
            } else if ("Blur".equals(name)) {
                nameText.setText(R.string.background_blur);
            } else {
                nameText.setText(name);
            }
        }

        public void setImageVisible(boolean isVisible){
            if(isVisible){
                imageView.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the image's space, so row text does not shift when the mark
                // moves.
                imageView.setVisibility(View.INVISIBLE);

            }
        }
    }
}
