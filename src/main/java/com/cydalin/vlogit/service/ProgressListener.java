/*
 * Callbacks reporting a transfer's total size, bytes sent so far, and its success or failure.
 */
package com.cydalin.vlogit.service;

public interface ProgressListener {
    public abstract void onSuccess();

    public abstract void onFailure();

    public abstract void onProgress(long sentBytes);

    public abstract void onStart(long totalBytes);
}
