/*
 * Posted to the item view for each progress callback. It hides the flag that FailureRunnable shows
 * and converts the 0-1 fraction to a percentage capped at 99, so 0.996 rounds to 100 but shows 99.
 */
package com.cydalin.vlogit.activity;

class ProgressRunnable implements Runnable {

    final DownloadListener listener;

    final float progress;

    ProgressRunnable(DownloadListener listener, float progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        this.listener.thread.holder.setFlagVisible(false);
        this.listener.thread.holder.setProgress(Math.min(99, Math.round(progress * 100)));
    }
}
