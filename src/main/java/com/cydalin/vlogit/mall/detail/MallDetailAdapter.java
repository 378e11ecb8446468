/*
 * Fills the detail RecyclerView with a resource's preview images. The activity hands over the list
 * through setItems. Each row loads its preview url with Glide, fitted and with rounded corners,
 * into the row's background image. Rows show their titles only when there is more than one
 * preview.
 */
package com.cydalin.vlogit.mall.detail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.cydalin.business.clipresource.api.ResourcePreview;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;

import java.util.ArrayList;
import java.util.List;

public class MallDetailAdapter extends RecyclerView.Adapter {
    /**
     * Starts empty so getItemCount is zero before any setItems call.
     */
    private List<ResourcePreview> items = new ArrayList<>();
    private Context context;

    public MallDetailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailViewHolder viewHolder = (DetailViewHolder) holder;
        viewHolder.bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_mall_detail_item, parent, false);
        return new DetailViewHolder(itemView);
    }

    /**
     * A null list is ignored and the previous items stay shown. A non-null list is stored by
     * reference, not copied.
     */
    public void setItems(List<ResourcePreview> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    private class DetailViewHolder extends RecyclerView.ViewHolder {
        private ImageView background;
        private TextView title;

        DetailViewHolder(View itemView) {
            super(itemView);
            background = (ImageView) itemView.findViewById(R.id.detail_background);
            title = (TextView) itemView.findViewById(R.id.detail_title);

        }

        void bindTitle(String titleText){
            // Reads the adapter's whole list: a lone preview hides its title. INVISIBLE keeps the
            // space, and clearing the text stops a recycled row from keeping an old title.
            if(items.size() > 1){
                title.setText(titleText);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.INVISIBLE);
                title.setText("");
            }
        }

        void bind(ResourcePreview preview){
            String url = preview.url;
            bindTitle(preview.title);
            // Using the application context ties the Glide request to the app's lifetime rather
            // than to the screen's.
            GlideRequestBuilder<Drawable> requestBuilder = GlideApp.with(context.getApplicationContext()).load(url);
            requestBuilder.fitCenterBuilder();
            // Transformations apply in array order, so the image is fitted first and then given
            // corners of radius 20 pixels.
            requestBuilder.applyTransforms(new Transformation[]{new com.bumptech.glide.load.resource.bitmap.FitCenter(), new RoundedCorners(20)});
            requestBuilder.into(background);

        }
    }
}
