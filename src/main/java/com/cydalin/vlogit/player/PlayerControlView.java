/*
 * Draws a bottom control bar with a play/pause button, position and duration labels and a seek
 * bar, and drives a player held through setVSPlayer. The player pushes state codes into
 * updatePlayState. Code 3 starts a handler loop that rereads position and duration every 300
 * milliseconds, and codes 4 and 5 stop it. Taps toggle pause, resume or start, and releasing the
 * seek bar seeks to the matching fraction of the duration.
 */
package com.cydalin.vlogit.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.util.FormatUtils;

import java.lang.ref.WeakReference;

public class PlayerControlView extends RelativeLayout
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Handler.Callback {

    private Context context;

    private ImageView playButton;

    private TextView positionText;

    private TextView durationText;

    private SeekBar progressBar;

    /**
     * Built on the creating thread's looper with this class as callback, so the what == 1 refresh
     * messages arrive in handleMessage.
     */
    private Handler handler;

    /**
     * Weak so the bar does not keep the player alive; each use dereferences it and skips the work
     * when it is unset or cleared.
     */
    private WeakReference<PlayerControl> playerRef;

    public PlayerControlView(Context context) {
        super(context);

        this.context = context;
        this.handler = new Handler(this);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        playButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
    }

    private void initViews() {
        // With attachToRoot true the inflater returns this view itself, so the lookups below
        // search the inflated children.
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_player_control, this, true);
        playButton = (ImageView)rootView.findViewById(R.id.play);
        positionText = (TextView)rootView.findViewById(R.id.position);
        positionText.setTextColor(ContextCompat.getColor(context, R.color.layoutTextBgClick));
        durationText = (TextView)rootView.findViewById(R.id.duration);
        durationText.setTextColor(ContextCompat.getColor(context, R.color.layoutTextBgClick));
        progressBar = (SeekBar)rootView.findViewById(R.id.progress);
    }

    public void updatePlayState(int mode, int state) {
        PlayerControl player = null;
        if (playerRef != null) {
            player = playerRef.get();
        }

        // The codes follow VSPlayerView's playState: 3 playing, 4 paused, 5 stopped; any other
        // value leaves the bar unchanged.
        switch (state) {
            case 3:
                handler.sendEmptyMessage(1);
                playButton.setImageResource(R.drawable.pause);
                break;
            case 4:
                handler.removeMessages(1);
                playButton.setImageResource(R.drawable.play);
                break;
            case 5:
                playButton.setImageResource(R.drawable.play);
                handler.removeMessages(1);
                // On completion the player is rewound to 0 and the labels show 0 and the full
                // length; the seek bar is zeroed even when no player is set.
                if (player != null) {
                    player.seekTo(0);
                    positionText.setText(FormatUtils.formatDuration(0L));
                    durationText.setText(FormatUtils.formatDuration(player.getDuration()));
                }
                progressBar.setProgress(0);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (1 == msg.what) {
            PlayerControl player = null;
            if (playerRef != null) {
                player = playerRef.get();
            }

            // When the player is gone nothing is reposted, which ends the refresh loop.
            if (player != null) {
                // Dropping any queued refresh before posting the next keeps one pending message,
                // so repeated code-3 updates never stack loops.
                handler.removeMessages(1);
                int position = player.getCurrentPosition();
                int duration = player.getDuration();
                positionText.setText(FormatUtils.formatDuration(position));
                durationText.setText(FormatUtils.formatDuration(duration));

                // Progress is in thousandths of the duration: position 30000 of 120000 gives 0.25
                // * 1000 = 250.
                int progress = Math.round((float) position / duration * 1000);
                progressBar.setProgress(progress);
                handler.sendEmptyMessageDelayed(1, 300);
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        PlayerControl player = null;
        if (playerRef != null) {
            player = playerRef.get();
        }

        if (player != null) {
            // Playing pauses, paused resumes, and any other state starts from scratch.
            if (player.isPlaying()) {
                player.pause();
            } else if (player.isPaused()) {
                player.resume();
            } else {
                player.start();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        PlayerControl player = null;
        if (playerRef != null) {
            player = playerRef.get();
        }

        if (player != null) {
            // Inverse of the refresh mapping: progress 250 with duration 120000 seeks to 120000 *
            // 250 / 1000 = 30000.
            int position = (int) ((float) player.getDuration() * seekBar.getProgress() / 1000.0F);
            player.seekTo(position);
        }
    }

    public void setVSPlayer(PlayerControl player) {
        this.playerRef = new WeakReference<>(player);
    }

    public void reset() {
        progressBar.setProgress(0);
        // Passing null removes every pending message and callback, stopping the refresh loop.
        handler.removeCallbacksAndMessages(null);
    }
}
