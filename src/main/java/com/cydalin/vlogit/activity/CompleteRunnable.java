/*
 * Marks a download as finished on the UI thread by setting the item holder's progress to 100 and
 * hiding its overlay layer.
 */
package com.cydalin.vlogit.activity;

class CompleteRunnable implements Runnable {

    final DownloadListener listener;

    CompleteRunnable(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.thread.holder.setProgress(100);
        this.listener.thread.holder.setLayerVisible(false);
    }
}
