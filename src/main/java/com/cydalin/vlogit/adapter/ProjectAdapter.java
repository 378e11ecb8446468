/*
 * Adapts a list of NLEProject entries to a RecyclerView and always keeps one extra placeholder
 * entry at the end, which is drawn with a separate empty layout. Project rows show a cover image
 * loaded through Glide, the project's duration, date, clip count and size, and play, edit, share
 * and delete buttons. Button taps reach OnProjectActionListener as integer action codes together
 * with the row position. Only one row plays inline at a time: playerView, currentHolder and
 * playingPosition record the active row, so starting another row first pauses or releases the
 * previous player and resets its flag and overlay.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.GlideRequestBuilder;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLEProject;
import com.cydalin.vlogit.player.VSPlayerView;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProjectAdapter extends BaseListAdapter<NLEProject> {
    private VSPlayerView playerView;
    /**
     * Appended to items by the constructor and by setProjects, so the list always ends with this
     * entry; isAnyPlaying stops its loop one index early to skip it.
     */
    private NLEProject placeholderProject;
    private Context retainedContext;
    /**
     * Holder and adapter position of the row that most recently started playback, both set
     * together in onClick; playingPosition stays -1 until some row starts playing.
     */
    private ProjectViewHolder currentHolder;
    private int playingPosition = -1;
    private OnProjectActionListener listener;


    /**
     * Action codes are also sent for play on unexported projects, which report 1 (edit) instead of
     * 0.
     */
    public interface OnProjectActionListener {
        //action: 0   play  1 edit  2  share 3 delete
        void onProjectAction(int action, int position);

    }

    public ProjectAdapter(Context context, List<NLEProject> data, OnProjectActionListener listener) {
        super(context, data);
        retainedContext = context;
        placeholderProject = new NLEProject();
        // Adds the placeholder after the initial data so the last row uses the empty layout from
        // the start.
        items.add(placeholderProject);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        NLEProject project = items.get(position);
        // Entries with an empty path get view type 1, the placeholder layout; all others get type
        // 0.
        if ("".equals(project.getPath())) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // In landscape, binding returns at once, so a recycled row keeps whatever it showed from
        // its last bind.
        if (retainedContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        // Placeholder rows are PlaceholderViewHolder instances and need no binding.
        if (holder instanceof ProjectViewHolder) {
            ProjectViewHolder projectViewHolder = (ProjectViewHolder) holder;

            NLEProject project = items.get(position);
            projectViewHolder.bindProject(project);
            projectViewHolder.setPosition(position);
            // Holders are recycled, so the video/overlay visibility is restored from the project's
            // own playing flag on every bind.
            projectViewHolder.setPlayingState(project.isPlaying());

            String coverPath = project.getCoverPath();

            GlideRequestBuilder<Drawable> requestBuilder = GlideApp.with(retainedContext.getApplicationContext()).load(coverPath);

            requestBuilder.centerCropBuilder();
            requestBuilder.applyOverrideSize(640, 360);
            // Disk and memory caching are both turned off, and the signature is the cover file's
            // last-modified time, so a cover rewritten at the same path is loaded again instead of
            // being served from a cached copy.
            requestBuilder.applyDiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
            requestBuilder.applySkipMemoryCache(true);
            File file = new File(coverPath);
            requestBuilder.applySignature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(file.lastModified())));
            requestBuilder.into(projectViewHolder.getBackgroundView());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_project_item, parent, false);
            // The row width is the shorter screen side, so the card fits in either orientation.
            // The height is 16:9 with integer math: a 1080x1920 screen gives width 1080, and
            // 1080*9/16 = 9720/16 = 607.
            int width = DeviceUtils.getScreenWidth(retainedContext);
            int height = DeviceUtils.getScreenHeight(retainedContext);
            width = width > height ? height : width;

            height = width * 9/16;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.width = width;
            params.height = height;
            itemView.setLayoutParams(params);

            return new ProjectViewHolder(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_project_item_null, parent, false);
        return new PlaceholderViewHolder(itemView);
    }

    public VSPlayerView getPlayerView() {
        return playerView;
    }

    public boolean isAnyPlaying(){
        // The bound size()-1 skips the trailing placeholder; on an empty list the loop does not
        // run and the result is false.
        for(int i=0; i< items.size()-1; i++){
            NLEProject project = items.get(i);
            if(project.isPlaying()){
                return true;
            }
        }
        return false;
    }
    /**
     * Replaces the backing list with the given one and then adds the placeholder into that same
     * list, so the caller's list grows by one element.
     */
    public void setProjects(List<NLEProject> projects) {
        items = projects;
        items.add(placeholderProject);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();
        // With the listener cleared, onClick returns early and button taps have no effect.
        listener = null;
    }

    private class ProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView backgroundImage;
        private View editLayout;
        private TextView durationText;
        private TextView timeText;
        private TextView clipCountText;
        private TextView sizeText;
        private VSPlayerView videoView;

        private ImageView playImage;
        private ImageView editImage;
        private ImageView shareImage;
        private ImageView deleteImage;
        private int position;

        public ProjectViewHolder(View itemView) {
            super(itemView);

            durationText = (TextView) itemView.findViewById(R.id.project_duration_text);
            timeText = (TextView) itemView.findViewById(R.id.project_time_text);

            editLayout = itemView.findViewById(R.id.edit_layout);
            videoView = (VSPlayerView) itemView.findViewById(R.id.project_video);
            clipCountText = (TextView) itemView.findViewById(R.id.project_clip_count_text);
            sizeText = (TextView) itemView.findViewById(R.id.project_size_text);

            playImage = (ImageView) itemView.findViewById(R.id.project_play_image);
            editImage = (ImageView) itemView.findViewById(R.id.project_edit_image);
            shareImage = (ImageView) itemView.findViewById(R.id.project_share_image);
            deleteImage = (ImageView) itemView.findViewById(R.id.project_delete_image);

            backgroundImage = (ImageView) itemView.findViewById(R.id.project_background);
        }

        @Override
        public void onClick(View v) {
            if (listener == null) return;

            switch (v.getId()) {
                case R.id.project_play_image:
                    NLEProject project = items.get(position);
                    // A project that is not exported shows an edit icon on the play button (see
                    // bindProject), and tapping it reports action 1 instead of playing.
                    if(!project.isExport()){

                        listener.onProjectAction(1, position);
                        break;
                    }
                    // If another row is playing, a different player is released while the same
                    // player is only paused. Then that row's project flag and overlay are reset
                    // through currentHolder, which was set together with playingPosition.
                    if(playerView != null && playerView.isPlaying() && playingPosition != -1){
                        if(playerView != videoView){
                            playerView.release();
                        }else{
                            playerView.pause();
                        }
                        items.get(playingPosition).setPlaying(false);
                        currentHolder.setPlayingState(false);
                    }

                    project.setPlaying(true);
                    currentHolder = this;
                    playerView = videoView;
                    playingPosition = position;
                    // The video is the file Project.mp4 inside the project's directory path.
                    String videoPath = project.getPath() + File.separator + "Project.mp4";
                    playVideo(videoPath);
                    listener.onProjectAction(0, position);
                    break;
                case R.id.project_edit_image:
                    listener.onProjectAction(1, position);
                    break;
                case R.id.project_share_image:
                    listener.onProjectAction(2, position);
                    break;
                case R.id.project_delete_image:
                    listener.onProjectAction(3, position);
                    break;
            }
        }

        public void bindProject(NLEProject project) {
            BidiFormatter bidiFormatter = BidiFormatter.getInstance();
            Resources resources = retainedContext.getResources();
            // The duration is stored in microseconds; unicodeWrap keeps the formatted time in the
            // right order when it is inserted into right-to-left text.
            String timeString = FormatUtils.formatDurationFromMicros(project.getDuration());
            durationText.setText(String.format(resources.getString(R.string.project_duration), bidiFormatter.unicodeWrap(timeString)));

            // Month/day/year pattern in the configuration's locale; getTime() is passed to Date,
            // so it is read as milliseconds since the epoch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", resources.getConfiguration().locale);
            String date = dateFormat.format(new Date(project.getTime()));
            timeText.setText(date);

            clipCountText.setText(String.format(retainedContext.getResources().getString(R.string.project_clip_count), project.getClipCount()));
            sizeText.setText(FormatUtils.formatFileSize(project.getSize()));
            // Unexported projects hide share and edit and turn the play button into an edit
            // button; exported projects show all three.
            if(!project.isExport()){
                playImage.setImageResource(R.drawable.edit);
                shareImage.setVisibility(View.INVISIBLE);
                editImage.setVisibility(View.INVISIBLE);
            }else{
                playImage.setImageResource(R.drawable.play);
                shareImage.setVisibility(View.VISIBLE);
                editImage.setVisibility(View.VISIBLE);
            }
            playImage.setVisibility(View.VISIBLE);
        }

        /**
         * Called on every bind, so the click handlers always read the position from the latest
         * bind of this holder.
         */
        public void setPosition(int position) {
            this.position = position;

            playImage.setOnClickListener(this);
            editImage.setOnClickListener(this);
            shareImage.setOnClickListener(this);
            deleteImage.setOnClickListener(this);
        }

        
        public void setPlayingState(boolean isPlaying) {
            if (isPlaying) {
                editLayout.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.INVISIBLE);
                editLayout.setVisibility(View.VISIBLE);
            }
        }

        public void playVideo(String videoPath) {
            // The overlay is hidden immediately only when the player is paused or stopped;
            // otherwise it is hidden once onPrepared fires.
            if (videoView.isPaused() || videoView.isStopped()) {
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
                    // Uses the holder's current position field, so if the holder has been rebound
                    // to another row, that row's flag is cleared.
                    items.get(position).setPlaying(false);
                    setPlayingState(false);
                }
            });

            // Tapping the playing video pauses it and brings back the overlay with the action
            // buttons.
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    items.get(position).setPlaying(false);
                    setPlayingState(false);
                    videoView.pause();
                }
            });
        }

        public ImageView getBackgroundView() {
            return backgroundImage;
        }

    }
    private class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
