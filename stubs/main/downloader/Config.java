/*
 * Stand-in for downloader.Config of the (renamed, unknown) downloader library that
 * DownloadManagerImpl uses; not served by any registry: one download task (source URL, target
 * directory and file name, listener), built by Downloader.newTask() and run by start().
 */
package downloader;

import java.io.File;

public class Config {
    final Downloader downloader;
    final String url;
    final String dir;
    final String fileName;
    final Utils listener;

    private Config(Builder builder) {
        this.downloader = builder.downloader;
        this.url = builder.url;
        this.dir = builder.dir;
        this.fileName = builder.fileName;
        this.listener = builder.listener;
    }

    File targetFile() {
        return new File(dir, fileName);
    }

    /**
     * Queues the task on its downloader. A task for the same URL and target that is still running
     * takes this listener too instead of downloading twice.
     */
    public void start() {
        downloader.enqueue(this);
    }

    public static class Builder {
        private final Downloader downloader;
        private String url;
        private String dir;
        private String fileName;
        private Utils listener;

        Builder(Downloader downloader) {
            this.downloader = downloader;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder dir(String dir) {
            this.dir = dir;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder listener(Utils listener) {
            this.listener = listener;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
