/*
 * Runs one upload at a time on a background thread through a lazily created shared instance. start
 * builds a FacebookSource, keeps it and the new thread, and passes the caller's ProgressListener
 * to uploadVideo. stop cancels the source's pending requests, waits briefly for the thread and
 * clears both. The running flag follows start and stop calls only.
 */
package com.cydalin.vlogit.service;

import android.content.Context;

import com.cydalin.vlogit.http.FacebookSource;

public class DownloadManager {
    private static DownloadManager instance = null;
    private boolean running = false;

    private Thread thread;
    private FacebookSource downloader;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void stop() {
        if (downloader != null) {
            downloader.cancelPendingRequests();
            downloader = null;
        }

        if (thread != null) {
            try {
                // Waits at most 1000 ms; the thread reference is dropped after that whether or not
                // it has ended.
                thread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }

        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void start(final Context ctx, final String url,
                      final String path, final ProgressListener listener) {
        // The thread uses this local, so it keeps working on the source created here even after
        // stop clears the downloader field.
        final FacebookSource source = new FacebookSource(ctx);
        downloader = source;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                source.uploadVideo(url, path, listener);
            }
        });
        thread.start();
    }
}
