/*
 * Passes the download callbacks of one GifDownloadThread on to the grid item. onStart moves the
 * temp file onto the target and posts completion to the image view. onProgress posts each fraction
 * to the item view, and onEnd deletes the temp file.
 */
package com.cydalin.vlogit.activity;

import com.cydalin.common.file.FileUtils;
import com.cydalin.vlogit.media.ProgressCallback;

class DownloadListener implements ProgressCallback {

    final GifDownloadThread thread;

    DownloadListener(GifDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void onStart() {
        // renameTo returns false on failure, and in that case no completion is posted.
        if (this.thread.tempFile.renameTo(this.thread.targetFile)) {
            this.thread.holder.getImage().post(new CompleteRunnable(this));
        }
    }

    @Override
    public void onProgress(float percent) {
        this.thread.view.post(new ProgressRunnable(this, percent));
    }

    @Override
    public void onEnd() {
        FileUtils.deleteFileOrDirectory(this.thread.tempFile);
    }
}
