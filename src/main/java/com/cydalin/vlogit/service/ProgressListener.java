package com.cydalin.vlogit.service;

/**
 * DownloadManager.start passes this to FacebookSource.uploadVideo on its worker thread.
 */
public interface ProgressListener {
    public abstract void onStart();

    public abstract void onFinish();

    public abstract void onError(long errorCode);

    public abstract void onProgress(long progress);
}
