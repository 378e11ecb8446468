/*
 * Declares the callbacks through which progress, completion and failure are reported for each
 * source URL.
 */
package app.download.api;

public interface DownloadManager {

    interface Listener {
        void onProgress(String srcUri, int progress);

        void onComplete(String srcUri, String dstPath);

        void onError(String srcUri, Exception e);
    }
}
