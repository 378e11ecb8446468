package com.cydalin.vlogit.media;

/**
 * Receives start, progress and end notifications from a running task.
 */
public interface ProgressCallback {
    void onStart();

    /**
     * report current progress.
     *
     * @param progress current progress.
     */
    void onProgress(float progress);

    void onEnd();
}
