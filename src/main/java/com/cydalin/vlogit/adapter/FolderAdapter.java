/*
 * Lists album folders (ClipGroup) as rows with a Glide-loaded cover, the last path segment of the
 * folder key as its name, and a plural count of its clips. A click reports the bound ClipGroup to
 * the FolderSelectListener. The list passed in is copied at construction, so later changes to the
 * caller's list do not show here. mediaType picks the placeholder image and is read at bind time.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.album.FolderListFragment.FolderSelectListener;
import com.cydalin.vlogit.data.ClipGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    /**
     * Own copy of the folders; a null list at construction leaves it empty.
     */
    private final List<ClipGroup> folders = new ArrayList<>();
    private final FolderSelectListener folderClickListener;
    private int mediaType;

    public FolderAdapter(List<ClipGroup> folders, FolderSelectListener folderClickListener) {
        if (folders != null) {
            this.folders.addAll(folders);
        }
        this.folderClickListener = folderClickListener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public FolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_folder_item, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderAdapter.FolderViewHolder holder, int position) {
        final ClipGroup folder = folders.get(position);
        Context context = holder.iconView.getContext();
        // folder.coverPath is loaded as the cover image, and folder.key is the folder path.
        GlideRequestBuilder<Drawable> builder = GlideApp.getGlideRequests(context).load(folder.coverPath);
        builder.centerCropBuilder();
        // Decodes at 256x256 with center crop and no disk cache, so each bind decodes the cover
        // again from its source.
        builder.applyOverrideSize(256, 256);
        builder.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);

        // mediaType 1 uses the video placeholder; any other value uses the photo placeholder.
        builder.applyPlaceholderRes(mediaType == 1 ? R.drawable.video_bg : R.drawable.photo_bg);

        builder.into(holder.iconView);

        // E.g. key "/sdcard/DCIM/Camera" gives "Camera"; a key without a separator gives
        // lastIndexOf -1, so the whole key is used.
        String name = folder.key.substring(folder.key.lastIndexOf(File.separator) + 1);
        holder.folderNameView.setText(name);
        int worksCount = folder.clips.size();
        // getQuantityString chooses the plural form for the count and formats the count into it.
        holder.worksCountView.setText(context.getResources().getQuantityString(R.plurals.moments, worksCount, worksCount));

        String info = "iconPath=" + folder.coverPath + ", folderName=" + name + ", worksCount=" + folder.clips.size();
        // The click handler captures this bind's ClipGroup and is set on the row root.
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (folderClickListener != null) {
                    folderClickListener.onFolderSelected(folder);
                }
            }
        });
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView folderNameView;
        public final TextView worksCountView;

        private final View rootView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            folderNameView = (TextView) itemView.findViewById(R.id.folder_name);
            worksCountView = (TextView) itemView.findViewById(R.id.works_count);
        }

        public View getRootView() {
            return rootView;
        }
    }
}
