package com.cydalin.vlogit.player;

/**
 * What the control bar and PlayerManager drive on a player. Times are in milliseconds.
 */
public interface PlayerControl {

    /**
     * Starts from the beginning, preparing the player when needed.
     */
    void start();

    void pause();

    /**
     * Continues after pause().
     */
    void resume();

    void release();

    boolean isPlaying();

    boolean isPaused();

    int getCurrentPosition();

    int getDuration();

    void seekTo(int position);

    boolean isFullScreen();

    /**
     * Returns true only when the player was full screen and has been switched back.
     */
    boolean exitFullScreen();
}
