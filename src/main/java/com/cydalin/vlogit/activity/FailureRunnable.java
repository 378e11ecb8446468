/*
 * Runs on the UI thread after a sticker download throws: it shows the item's flag and a
 * network-error toast over the activity.
 */
package com.cydalin.vlogit.activity;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.view.FloatingToast;

class FailureRunnable implements Runnable {

    final GifDownloadThread thread;

    FailureRunnable(GifDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        this.thread.holder.setFlagVisible(true);

        FloatingToast.makeTextFromResource(this.thread.activity, R.string.common_net_error, 2000).show();
    }
}
