/*
 * Stand-in for downloader.Utils, the task listener of the (renamed, unknown) downloader library
 * that DownloadManagerImpl uses; not served by any registry. A task calls it on its worker thread.
 */
package downloader;

public abstract class Utils {

    /**
     * Bytes written so far out of the file's length. Called only while the length is known.
     */
    public abstract void onProgress(long progress, long max);

    /**
     * The whole file is at its destination.
     */
    public abstract void onComplete();

    /**
     * The task ended without the file; its partial data is kept for the next start of the same
     * task.
     */
    public abstract void onError(Exception e);
}
