package com.cydalin.fmglib;

import com.cydalin.fmglib.multimedia.player.PlaybackController;

/**
 * Player events, delivered by PlaybackHandler on the looper of the thread that made the
 * PlaybackController.
 */
public interface PlaybackCallback {

    /**
     * After play (exact false) and after the render surface changed (exact true).
     */
    void onPlayerSeeked(PlaybackController player, boolean exact);

    /**
     * After a seek has been carried out on the audio stream.
     */
    void onPlayerUpdate(PlaybackController player, boolean toFF);

    /**
     * Position of the audio stream as a share of the total duration.
     */
    void onPlaybackProgress(PlaybackController player, float percent);

    /**
     * Both streams reached their end.
     */
    void onPlaybackCompleted(PlaybackController player);

    /**
     * The player was destroyed and is no longer running.
     */
    void onPlaybackPaused(PlaybackController player);

    /**
     * The renderer finished its first frame on a new surface.
     */
    void onPlaybackStarted(PlaybackController player);
}
