/*
 * Downloads a URL to a local file and verifies it against an expected MD5, using a downloader that
 * keeps its state in DownloadDb. download first checks any existing file: a matching file
 * completes at once, while a missing or mismatched one starts a task. Task callbacks go through
 * the notify methods to every registered listener. release shuts down the downloader and closes
 * the database.
 */
package app.download;

import app.download.api.DownloadException;
import app.download.api.DownloadManager;

import com.cydalin.business.download.db.DownloadDb;
import com.cydalin.vlogit.util.AppUtils;

import downloader.Config;
import downloader.Downloader;
import downloader.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManagerImpl implements DownloadManager {

    /**
     * Copy-on-write allows addListener while a notify loop is iterating.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DownloadDb downloadDb;
    /**
     * volatile makes the downloader that release clears or initDownloader builds visible across
     * threads.
     */
    private volatile Downloader downloader;

    public DownloadManagerImpl() {
        downloadDb = new DownloadDb();
        initDownloader();
    }

    /**
     * synchronized so concurrent first calls build and start only one downloader.
     */
    private synchronized void initDownloader() {
        if(downloader == null) {
            Downloader.DownloadBuilder builder = new Downloader.DownloadBuilder();
            builder.database(downloadDb);
            downloader = builder.build();
            downloader.start();
        }
    }

    public void download(final String url, final String dstPath, final String md5) throws DownloadException {
        initDownloader();
        final File dstFile = new File(dstPath);
        // An existing file with the right MD5 reports completion right away with no progress
        // events. Invalid arguments throw DownloadException before any task is created.
        if(!shouldDownload(url, dstFile, md5)) {
            notifyComplete(url, dstPath);
            return;
        }

        String log = "startDownload===>" + url + "==dstPath===>" + dstPath;
        Config.Builder configBuilder = downloader.newTask();
        configBuilder.url(url);
        // dstPath is split into its parent directory and file name for the task.
        configBuilder.dir(dstFile.getParent());
        configBuilder.fileName(dstFile.getName());
        configBuilder.listener(new Utils() {
            @Override
            public void onProgress(long progress, long max) {
                // Converts to a percentage, for example 512 of 2048 bytes gives 0.25 * 100 = 25.
                notifyProgress((int) ((progress * 1.0f / max) * 100), url);
            }

            @Override
            public void onComplete() {
                // The finished file is hashed again. On a mismatch it is deleted so the next call
                // downloads it afresh.
                if (md5.equals(AppUtils.md5File(dstFile))) {
                    notifyComplete(url, dstPath);
                } else {
                    dstFile.delete();
                    notifyError(url, new DownloadException("md5 check failed"));
                }
            }

            @Override
            public void onError(Exception e) {
                notifyError(url, new DownloadException("Download err", e));
            }
        });
        Config downloadConfig = configBuilder.build();
        downloadConfig.start();
    }

    /**
     * Returns false only when the file exists and already matches md5. A mismatched file is
     * deleted before returning true.
     */
    private boolean shouldDownload(String url, File dstFile, String md5) throws DownloadException {
        if(url == null || dstFile == null || md5 == null || md5.isEmpty()) {
            throw new DownloadException("Invalid parameter");
        }

        if(!dstFile.exists()) {
            return true;
        }

        if(md5.equals(AppUtils.md5File(dstFile))) {
            return false;
        }

        dstFile.delete();
        return true;
    }

    private void notifyProgress(int progress, String srcUri) {
        for(Listener listener : listeners) {
            listener.onProgress(srcUri, progress);
        }
    }

    private void notifyComplete(String url, String dstPath) {
        for(Listener listener : listeners) {
            listener.onComplete(url, dstPath);
        }
    }

    private void notifyError(String srcUri, DownloadException e) {
        for (Listener listener : listeners) {
            listener.onError(srcUri, e);
        }
    }

    public void release() {
        if(downloader != null) {
            downloader.shutdown();
        }
        downloader = null;
        downloadDb.close();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
