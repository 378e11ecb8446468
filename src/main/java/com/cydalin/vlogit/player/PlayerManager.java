/*
 * Holds the one PlayerControl that currently owns playback in a lazily created singleton, so
 * starting a new player can release the previous one and app-wide pause or full-screen exit reach
 * whichever player is current.
 */
package com.cydalin.vlogit.player;

public class  PlayerManager {
    private PlayerControl player;

    private static PlayerManager instance;

    public static PlayerManager getInstance() {
        if (instance == null) {
            synchronized (PlayerManager.class) {
                if (instance == null) {
                    instance = new PlayerManager();
                }
            }
        }

        return instance;
    }

    private PlayerManager() {
    }

    public void setPlayer(PlayerControl player) {
        this.player = player;
    }

    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the reference makes a second release a no-op.
            player = null;
        }
    }

    public boolean exitFullScreenIfNeeded() {
        if (player != null && player.isFullScreen()) {
            player.exitFullScreen();
            return true;
        } else {
            return false;
        }
    }
}
