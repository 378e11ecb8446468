/*
 * Shows a list of file paths as 16:9 cards, each as wide as the screen minus 40dp, with a
 * thumbnail of frame 0 loaded through Glide. Paths ending in "Project.mp4" get an inline player
 * and a play button, while other paths hide both. Tapping play starts the player directly when it
 * is paused or stopped. Otherwise the tap sets autoPlayPending and rebinds every row, and the next
 * bind of position 0 plays the first item. playerView records the player of the most recently
 * tapped card for outside callers.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.player.VSPlayerView;
import com.cydalin.vlogit.util.DeviceUtils;

import java.io.File;
import java.util.List;

public class ShareAdapter extends BaseListAdapter<String> {
    private VSPlayerView playerView;
    private int itemWidth;
    /**
     * Set by a play tap on a player that is neither paused nor stopped, and cleared by the next
     * bind of position 0, which then starts playback.
     */
    private boolean autoPlayPending = false;

    public ShareAdapter(Context context, List<String> data) {
        super(context, data);

        // Screen width less 40dp, the same card width that onCreateViewHolder uses.
        itemWidth = DeviceUtils.getScreenWidth(context) - DeviceUtils.dpToPx(context, 40);
        int itemHeight = itemWidth * 9/16;
    }

    public VSPlayerView getPlayerView() {
        return playerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ShareViewHolder) {
            ShareViewHolder shareViewHolder = (ShareViewHolder) holder;

            String imagePath = items.get(position);
            shareViewHolder.setPosition(position);

            // Video rows show the play button unless the recorded player is playing; in that case
            // the row's visibility is left as it was.
            if(imagePath.endsWith("Project.mp4")){

                if(playerView == null ||!playerView.isPlaying()) {
                    shareViewHolder.setPlayVisible(true);
                }
            }else{
                shareViewHolder.setPlayVisible(false);
            }
            GlideRequestBuilder<Drawable> requestBuilder = GlideApp.with(context.getApplicationContext())
                    .load(imagePath);

            requestBuilder.centerCropBuilder();
            requestBuilder.applyOverrideSize(640, 360);
            requestBuilder.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            // Frame time 0 makes Glide draw the first frame of a video path as the thumbnail.
            requestBuilder.applyFrameTime(0L);
            requestBuilder.applySkipMemoryCache(true);
            File file = new File(imagePath);
            // The file's last-modified time is used as the signature, so with caching off a
            // rewritten file at the same path still produces a new image.
            requestBuilder.applySignature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(file.lastModified())));
            requestBuilder.into(shareViewHolder.getBackgroundView());
            // Only the bind of position 0 uses the pending flag, and it always plays items.get(0),
            // whichever row was tapped.
            if(position == 0 && autoPlayPending){
                autoPlayPending = false;
                shareViewHolder.playVideo(items.get(0));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_share_item, parent, false);
        int width = DeviceUtils.getScreenWidth(context);
        width -= DeviceUtils.dpToPx(context, 40);
        // Integer math truncates: a 1000 px width gives 1000*9/16 = 9000/16 = 562.
        int height = width * 9/16;

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        params.width = width;
        params.height = height;
        itemView.setLayoutParams(params);
        return new ShareViewHolder(itemView);
    }

    private class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView backgroundImage;
        private View editLayout;
        private VSPlayerView videoView;
        private ImageView playImage;
        private int position;

        public ShareViewHolder(View itemView) {
            super(itemView);
            editLayout = itemView.findViewById(R.id.edit_layout);
            videoView = (VSPlayerView) itemView.findViewById(R.id.project_video);
            playImage = (ImageView)itemView.findViewById(R.id.project_play_image);
            backgroundImage = (ImageView)itemView.findViewById(R.id.project_background);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.project_play_image:
                    String videoPath = items.get(position);
                    // A paused or stopped player is started in place; any other state defers
                    // playback to the next bind of position 0 through the full rebind.
                    if(videoView.isPaused() || videoView.isStopped() ) {
                        playVideo(videoPath);
                    }else {
                        autoPlayPending = true;
                        notifyDataSetChanged();
                    }
                    // Recorded in both branches, so getPlayerView returns this card's player even
                    // when playback was deferred.
                    playerView = videoView;
                    break;
            }
        }

        public void setPosition(int position) {
            this.position = position;
            // Attached again on every bind so the stored position matches the row now shown.
            playImage.setOnClickListener(this);
        }

        /**
         * GONE rather than INVISIBLE, so image-only rows leave no space for the player or the
         * button.
         */
        public void setPlayVisible(boolean isVisible){
            if(isVisible){
                videoView.setVisibility(View.VISIBLE);
                playImage.setVisibility(View.VISIBLE);
            }else{
                videoView.setVisibility(View.GONE);
                playImage.setVisibility(View.GONE);
            }
        }

        /**
         * true hides the overlay and shows the video; false does the reverse.
         */
        public void setEditVisible(boolean isVisible){
            if(isVisible){
                editLayout.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
            }else{
                videoView.setVisibility(View.INVISIBLE);
                editLayout.setVisibility(View.VISIBLE);
            }
        }

        public void playVideo(String videoPath){
            if(videoView.isPaused() || videoView.isStopped() ) {
                editLayout.setVisibility(View.INVISIBLE);
            }
            videoView.setVisibility(View.VISIBLE);
            videoView.setMediaUrl(videoPath);
            videoView.setOnPreparedListener(new VSPlayerView.VSPlayerPreparedListener() {
                @Override
                public void onPrepared(VSPlayerView vsPlayerView) {
                    editLayout.setVisibility(View.INVISIBLE);
                }
            });

            videoView.setOnCompletionListener(new VSPlayerView.VSPlayerCompletionListener() {
                @Override
                public void onCompleted(VSPlayerView vsPlayerView) {
                    // When playback ends, the overlay comes back over the player.
                    setEditVisible(false);

                }
            });

            // Tapping the video brings back the overlay and pauses playback.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEditVisible(false);
                    videoView.pause();

                }
            });

        }

        public ImageView getBackgroundView() {
            return backgroundImage;
        }

    }
}
