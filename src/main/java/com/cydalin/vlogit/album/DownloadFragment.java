/*
 * Downloads clip files over HTTP, one DownloadThread per URL, and reports progress to the list
 * through the handler field inherited from the base fragment. Running threads are kept in
 * downloadThreads keyed by URL, and every access to that map holds lock, because worker threads
 * remove their own entry when they finish or fail. A thread streams into a "temp" file beside the
 * target path, renames it into place and checks it against the clip's MD5. It then unpacks .zip
 * archives and fills in the clip's path, import range or duration. Progress lives in the clip's
 * index field: 100 means done and -1 means failed.
 */
package com.cydalin.vlogit.album;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.cydalin.vlogit.data.AudioClip;
import com.cydalin.vlogit.data.BaseClip;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class DownloadFragment extends BaseLazyListFragment {
    /**
     * Keyed by the clip URL, which is also set as the row view's tag; created in onCreateViewLazy
     * and emptied in onDestroy, always under lock.
     */
    protected Map<String, DownloadThread> downloadThreads;

    /**
     * Only read here: isIdle reports true while it is zero.
     */
    protected int pendingCount = 0;

    protected final Object lock = new Object();

    /**
     * Posts message 259 carrying the row view, its list position and a percentage, delayed by 100
     * ms. Nothing is sent when the handler field is null. The method is synchronized on the
     * fragment, so concurrent download threads post one at a time.
     */
    public synchronized void sendProgress(View view, int position, int progress) {
        Handler handler = this.handler;
        if (handler != null) {
            Message message = handler.obtainMessage(259);
            message.obj = view;
            message.arg1 = position;
            message.arg2 = progress;
            handler.sendMessageDelayed(message, 100L);
        }
    }

    public boolean isIdle() {
        return pendingCount == 0;
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        synchronized (lock) {
            // The map must exist before any DownloadThread finishes, because run() removes its
            // entry from it.
            downloadThreads = new HashMap<>();
        }
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            // Cancelling each thread stops its read loop and deletes its temp file; clearing
            // afterwards drops the thread references before the fragment is destroyed.
            if (downloadThreads != null && downloadThreads.size() > 0) {
                for (DownloadThread thread : downloadThreads.values()) {
                    thread.cancel();
                }
                downloadThreads.clear();
            }
        }
        super.onDestroy();
    }

    public abstract void reload();

    /**
     * Downloads one clip's URL to path, writing into path + "temp" first and renaming it to path
     * only after the stream has been read.
     */
    protected class DownloadThread extends Thread {
        private BaseClip item;
        private View view;
        private int position;
        private String path;
        private String url;
        private File tempFile;
        /**
         * Cleared by cancel(). The read loop tests it after each read, so a chunk read after
         * cancellation is not written.
         */
        private boolean running = true;

        public DownloadThread(View view, int position, BaseClip item, String path) {
            this.item = item;
            this.view = view;
            this.position = position;
            this.path = path;
            // For example, path ".../clip.mp4" gives the temp file ".../clip.mp4temp".
            tempFile = new File(path + "temp");
            url = item.getPath();
            view.setTag(url);
        }

        /**
         * onDestroy calls this under lock. Because the view is dropped here, any later progress
         * message carries a null view.
         */
        public void cancel() {
            running = false;
            tempFile.delete();
            view = null;
        }

        @Override
        public void run() {
            // A clip whose path is null is skipped entirely, with no progress message.
            if (url != null) {
                InputStream in;
                FileOutputStream out = null;
                int downloaded = 0;
                long contentLength;
                Response response = null;
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder request = new Request.Builder();
                    // Asking for the identity encoding keeps OkHttp from transparently gzipping
                    // the response, so contentLength matches the bytes read and the percentage can
                    // reach 100.
                    request.header("Accept-Encoding", "identity");
                    request.url(url);
                    response = client.newCall(request.build()).execute();
                    if (response != null && response.isSuccessful()) {
                        in = response.body().byteStream();
                        contentLength = response.body().contentLength();
                        out = new FileOutputStream(tempFile);
                        byte[] b = new byte[1024];
                        int i = 0;
                        int progress = 0;
                        while ((i = in.read(b)) != -1 && running) {
                            out.write(b, 0, i);
                            downloaded += i;
                            // Example: 512000 of 1024000 bytes gives 50. When the length is
                            // unknown (0 or -1), percent stays equal to progress, so nothing is
                            // posted until the final report.
                            int percent = contentLength > 0 ? (int) (downloaded * 100L / contentLength) : progress;
                            if (percent != progress) {
                                item.setIndex(percent);
                                // Progress is capped at 99 while streaming; only the finally block
                                // reports the terminal 100 or -1.
                                sendProgress(view, position, item.getIndex() < 100 ? item.getIndex() : 99);
                                progress = percent;
                            }
                        }
                        out.flush();
                    } else {
                        throw new IOException("Download failed");
                    }

                    // The entry is removed before the rename and the checksum check, so the URL is
                    // free again even if those steps fail.
                    synchronized (lock) {
                        if (downloadThreads.containsKey(url)) {
                            downloadThreads.remove(url);
                        }
                    }

                    File downloaded_file = new File(path);
                    boolean rename = tempFile.renameTo(downloaded_file);
                    if (rename) {
                        // the checksum of the downloaded file must match the expected one
                        String md5 = item instanceof MediaClip ? ((MediaClip) item).getMd5() : item.getTitle();
                        if (md5 != null && !md5.equalsIgnoreCase(AppUtils.md5File(downloaded_file))) {
                            downloaded_file.delete();
                            item.setIndex(-1);
                            synchronized (lock) {
                                if (downloadThreads.containsKey(url)) {
                                    downloadThreads.remove(url);
                                }
                            }
                        } else {
                            if (path.endsWith(".zip")) {
                                FileUtils.unzip(downloaded_file, downloaded_file.getParent() + File.separator);
                                item.setIndex(100);
                                // Example: URL ".../packs/intro.zip" yields name "intro", so the
                                // clip's path becomes the unzipped "intro.mp4" in the same
                                // directory.
                                String name = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                                path = downloaded_file.getParent() + File.separator + name + ".mp4";
                                item.setPath(path);
                                if (item instanceof MediaClip) {
                                    MediaClip mediaClip = (MediaClip) item;
                                    // Clips whose path contains the "opener" directory also point
                                    // their waveform at name + ".xml" from the same archive.
                                    if (mediaClip.getPath().contains(File.separator + "opener")) {
                                        mediaClip.setWaveformPath(downloaded_file.getParent() + File.separator + name + ".xml");
                                    }
                                }
                            } else {
                                item.setPath(path);
                                item.setIndex(100);
                            }

                            if (item instanceof MediaClip) {
                                MediaClip mediaClip = (MediaClip) item;
                                // Source type 0 reads the real duration from the file and
                                // multiplies it by 1000 for the import range; a duration of 0 or
                                // less leaves the range unchanged. Any other type gets the
                                // "photo_duration" preference, 5000000 by default.
                                if (mediaClip.getSourceType() == 0) {
                                    long duration = MediaUtils.getDuration(path);
                                    if (duration > 0) {
                                        mediaClip.setImportRange(0, duration * 1000);
                                        mediaClip.onTimeChanged(System.currentTimeMillis());
                                    }
                                } else {
                                    mediaClip.setImportRange(0, PreferenceStore.getInt("photo_duration", 5000000));
                                    mediaClip.onTimeChanged(System.currentTimeMillis());
                                }
                            } else if (item instanceof AudioClip) {
                                ((AudioClip) item).setDuration(MediaUtils.getDuration(item.getPath()));
                            }
                        }
                    } else {
                        item.setIndex(-1);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    tempFile.delete();
                    item.setIndex(-1);
                    synchronized (lock) {
                        if (downloadThreads.containsKey(url)) {
                            downloadThreads.remove(url);
                        }
                    }
                } finally {
                    // Reports the final index: 100 on success, -1 after a failed rename, a checksum
                    // mismatch or an IOException.
                    sendProgress(view, position, item.getIndex());
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (response != null) {
                        response.close();
                    }
                    // Dropping the view reference releases the row once the download is over.
                    view = null;
                }
            }
        }
    }

}
