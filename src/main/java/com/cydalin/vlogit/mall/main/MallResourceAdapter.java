/*
 * Backs the mall's RecyclerView. Each row shows a rounded thumbnail loaded with Glide from the
 * resource's label, the name with an icon for its type, and a CompoundProgressBar. The bar's idle
 * text and click action come from the resource's load state. Row taps go to
 * ResourceItemListener.onItemClicked, and bar taps go to onActionClicked with a status code chosen
 * in bind. Progress updates use a partial rebind with an Integer payload, which moves the bar and
 * clears its click listener until the next full bind.
 */
package com.cydalin.vlogit.mall.main;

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
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.PermissionState;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.view.CompoundProgressBar;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;

import java.util.ArrayList;
import java.util.List;

class MallResourceAdapter extends RecyclerView.Adapter {

    /**
     * setItems keeps the caller's list by reference rather than copying it, so later changes to
     * that list appear after the next notify call.
     */
    private List<ClipResource> items = new ArrayList<>();

    private final Context              context;
    private final ResourceItemListener listener;

    MallResourceAdapter(Context context, ResourceItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_item_mall, parent, false);
        return new ResourceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ResourceViewHolder) {
            final ClipResource resource = items.get(position);
            ((ResourceViewHolder) holder).bind(resource);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Without payloads this does a full rebind. Otherwise only the newest (last) payload is applied.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (holder instanceof ResourceViewHolder) {
            final ClipResource resource = items.get(position);
            ((ResourceViewHolder) holder).bindPayload(resource, payloads.get(payloads.size() - 1));
        }
    }

    public void setItems(List<ClipResource> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void refreshItem(ClipResource resource) {
        // Looked up with equals. A resource that is not in the list is ignored, and the same holds
        // in updateProgress.
        int index = items.indexOf(resource);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void updateProgress(ClipResource resource, int progress) {
        int index = items.indexOf(resource);
        if (index >= 0) {
            // The Integer payload reaches bindPayload, so only the bar's progress changes instead
            // of a full rebind.
            notifyItemChanged(index, Integer.valueOf(progress));
        }
    }

    private int iconForType(ResourceType type) {
        // FilterResource and StickerResource get their own icons. Every other type falls back to
        // the text icon.
        switch (type) {
        case FilterResource:
            return R.drawable.white_filter_n;
        case StickerResource:
            return R.drawable.white_sticker_n;
        default:
            return R.drawable.white_text_n;
        }
    }

    private class ResourceViewHolder extends RecyclerView.ViewHolder {

        private final ImageView           iconView;
        private final TextView            nameView;
        private       CompoundProgressBar progressBar;

        ResourceViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_mall_item_pic);
            nameView = itemView.findViewById(R.id.tv_mall_item_name);
            progressBar = itemView.findViewById(R.id.pb_mall_dl_progress);
        }

        void bind(ClipResource resource) {
            // Assigned exactly once in each branch below, so it is effectively final and the bar's
            // click listener can capture it. It becomes the actionId passed to onActionClicked.
            int status;
            GlideRequestBuilder<Drawable> requestBuilder = GlideApp.getGlideRequests(context).load(resource.getLabel());
            requestBuilder.applyOverrideSize(iconView.getMeasuredWidth(), iconView.getMeasuredHeight());
            // Crops to fill first, then rounds the corners with a 20 pixel radius.
            requestBuilder.applyTransforms(new Transformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(20)});
            requestBuilder.into(iconView);
            nameView.setText(resource.getName());
            nameView.setCompoundDrawablesWithIntrinsicBounds(
                    iconForType(resource.type), 0, 0, 0);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(resource);
                }
            });

            // The checks run in order and the first match wins, so a state accepted by several
            // checks takes the earliest branch.
            int loadState = resource.getLoadState();
            if (ClipResource.isRemovedCode(loadState)) {
                progressBar.setTextInIdleState(context.getString(R.string.global_login));
                progressBar.resetProgress();
                status = 0;
            } else if (ClipResource.isCancelCode(loadState)) {
                // The price text comes from the thumbnail field, where MallPresenterImpl stores
                // the billing price. Without one, the generic buy label shows.
                String price = resource.getThumbnail();
                if (price == null || price.isEmpty()) {
                    price = context.getString(R.string.global_buy);
                }
                progressBar.setTextInIdleState(price);
                progressBar.resetProgress();
                status = 2;
            } else if (ClipResource.isRetryCode(loadState)) {
                progressBar.setTextInIdleState(context.getString(R.string.global_action_update));
                progressBar.resetProgress();
                status = 1;
            } else if (ClipResource.isErrorCode(loadState)) {
                // PermissionState.Pay shows the purchased label, and any other permission shows
                // the free label.
                if (PermissionState.Pay.equals(resource.getPermission())) {
                    progressBar.setTextInIdleState(context.getString(R.string.global_purchased));
                } else {
                    progressBar.setTextInIdleState(context.getString(R.string.global_free));
                }
                progressBar.resetProgress();
                status = 1;
            } else {
                // A state that passes neither check leaves the bar as an earlier bind left it. In
                // every case of this branch the action code is -1.
                if (ClipResource.isInRange(loadState)) {
                    progressBar.setProgress(resource.getLoadState());
                } else if (ClipResource.isStaticFilter(loadState)) {
                    progressBar.setProgress(resource.getLoadState());
                }
                status = -1;
            }
            progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionClicked(resource, status);
                }
            });
        }

        void bindPayload(ClipResource resource, Object payload) {
            if (payload instanceof Integer) {
                // Clearing the click listener ignores taps on the bar during a download until the
                // next full bind sets it again. Payloads that are not Integer change nothing.
                progressBar.setProgress(((Integer) payload).intValue());
                progressBar.setOnClickListener(null);
            }
        }
    }

    /**
     * actionId carries the status chosen in bind: 0, 1, 2 or -1.
     */
    interface ResourceItemListener {
        void onItemClicked(ClipResource resource);
        void onActionClicked(ClipResource resource, int actionId);
    }
}
