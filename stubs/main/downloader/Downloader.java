/*
 * Stand-in for downloader.Downloader of the (renamed, unknown) downloader library that
 * DownloadManagerImpl uses; not served by any registry. A plain HTTP downloader (HttpURLConnection)
 * on a small thread pool: each task writes to "<target>.tmp", reports progress and completion or
 * an error through its Utils listener, and moves the file to its target when it is whole. The task
 * is kept in the DownloadDb it is given, as a DownloadRequest with one FileBlockRequest that records
 * the bytes written, so a task that failed or was shut down resumes (HTTP Range) where it stopped
 * the next time the same URL and target are started. Failed transfers are retried up to the
 * request's maxRetryTimes; an HTTP error answer is not retried.
 */
package downloader;

import com.cydalin.business.download.db.DownloadDb;
import com.cydalin.business.download.db.DownloadRequest;
import com.cydalin.business.download.db.FileBlockRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Downloader {
    private static final int THREADS = 3;
    private static final int MAX_RETRY_TIMES = 3;
    private static final int TIMEOUT_MS = 15000;
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * The written byte count is saved to the block at least this often.
     */
    private static final long SAVE_INTERVAL_BYTES = 256 * 1024;

    private final DownloadDb database;
    private final Map<String, Task> running = new HashMap<>();
    private ExecutorService executor;

    private Downloader(DownloadBuilder builder) {
        this.database = builder.database;
    }

    public synchronized void start() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "downloader-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    /**
     * Stops every task, running or queued; each ends with onError and keeps its partial file.
     */
    public void shutdown() {
        List<Runnable> notStarted = new ArrayList<>();
        synchronized (this) {
            for (Task task : running.values()) {
                task.cancelled = true;
            }
            if (executor != null) {
                notStarted = executor.shutdownNow();
            }
        }
        for (Runnable task : notStarted) {
            // A cancelled task ends at once, reporting to its listeners.
            task.run();
        }
    }

    public Config.Builder newTask() {
        return new Config.Builder(this);
    }

    void enqueue(Config config) {
        long key = taskKey(config);
        String id = String.valueOf(key);
        synchronized (this) {
            Task task = running.get(id);
            if (task != null) {
                task.listeners.add(config.listener);
                return;
            }
            if (executor != null && !executor.isShutdown()) {
                task = new Task(id, key, config);
                running.put(id, task);
                executor.execute(task);
                return;
            }
        }
        config.listener.onError(new IllegalStateException("The downloader is not started"));
    }

    /**
     * A positive number naming the pair (URL, target file): the request id is its decimal form and
     * the blocks refer to it as rawReqId.
     */
    private static long taskKey(Config config) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((config.url + "\n" + config.targetFile().getAbsolutePath())
                    .getBytes(StandardCharsets.UTF_8));
            long key = 0;
            for (int i = 0; i < 8; i++) {
                key = (key << 8) | (digest[i] & 0xff);
            }
            return key & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An HTTP answer other than the file.
     */
    private static class HttpStatusException extends IOException {
        HttpStatusException(String url, int code) {
            super("HTTP " + code + " for " + url);
        }
    }

    private class Task implements Runnable {
        final String id;
        final long key;
        final Config config;
        final List<Utils> listeners = new ArrayList<>();
        volatile boolean cancelled;
        private int lastPercent = -1;

        Task(String id, long key, Config config) {
            this.id = id;
            this.key = key;
            this.config = config;
            listeners.add(config.listener);
        }

        @Override
        public void run() {
            Exception error = null;
            try {
                download();
            } catch (Exception e) {
                error = e;
            }
            List<Utils> targets;
            synchronized (Downloader.this) {
                running.remove(id);
                targets = new ArrayList<>(listeners);
            }
            for (Utils listener : targets) {
                if (error == null) {
                    listener.onComplete();
                } else {
                    listener.onError(error);
                }
            }
        }

        private void download() throws IOException {
            if (cancelled) {
                throw new InterruptedIOException("Download of " + config.url + " was stopped");
            }
            File target = config.targetFile();
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            DownloadRequest request = database != null ? database.queryRequest(id) : null;
            if (request == null) {
                request = new DownloadRequest(id, config.url, target.getParent(), target.getName(), 0,
                        MAX_RETRY_TIMES, target.getPath() + ".tmp", 0, 0);
                saveRequest(request);
            }
            File tmp = new File(request.getTmpFile());
            FileBlockRequest block = null;
            if (database != null) {
                List<FileBlockRequest> blocks = database.queryBlocks(key);
                if (blocks != null && !blocks.isEmpty()) {
                    block = blocks.get(0);
                }
            }
            if (block == null) {
                block = new FileBlockRequest(id + "-0", key, config.url, 0, 0, -1, 0, System.currentTimeMillis());
            }
            long written = tmp.exists() ? Math.min(block.getDownloadedBytes(), tmp.length()) : 0;

            int failures = 0;
            while (true) {
                try {
                    transfer(request, block, tmp, written);
                    break;
                } catch (HttpStatusException e) {
                    throw e;
                } catch (IOException e) {
                    if (cancelled || ++failures > request.getMaxRetryTimes()) {
                        throw e;
                    }
                    written = Math.min(block.getDownloadedBytes(), tmp.length());
                }
            }

            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("Cannot move " + tmp + " to " + target);
            }
            if (database != null) {
                database.deleteBlocks(key);
                database.deleteRequest(id);
            }
        }

        /**
         * Fetches the file from byte {@code written} on, appending to tmp.
         */
        private void transfer(DownloadRequest request, FileBlockRequest block, File tmp, long written)
                throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (written > 0) {
                    connection.setRequestProperty("Range", "bytes=" + written + "-");
                }
                int code = connection.getResponseCode();
                long total;
                boolean append;
                if (code == HttpURLConnection.HTTP_PARTIAL && written > 0) {
                    append = true;
                    total = totalFromContentRange(connection.getHeaderField("Content-Range"));
                    if (total < 0 && connection.getContentLengthLong() >= 0) {
                        total = written + connection.getContentLengthLong();
                    }
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    written = 0;
                    total = connection.getContentLengthLong();
                } else if (code == 416 && written > 0 && written == request.getTotalLength()) {
                    // The partial file is already whole.
                    return;
                } else {
                    throw new HttpStatusException(config.url, code);
                }

                request.setTotalLength(Math.max(total, 0));
                request.setBlockSize(Math.max(total, 0));
                saveRequest(request);
                block.setEnd(total - 1);
                saveBlock(block, written);

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tmp, append);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long lastSaved = written;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled || Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Download of " + config.url + " was stopped");
                        }
                        out.write(buffer, 0, n);
                        written += n;
                        if (written - lastSaved >= SAVE_INTERVAL_BYTES) {
                            out.flush();
                            saveBlock(block, written);
                            lastSaved = written;
                        }
                        reportProgress(written, total);
                    }
                    out.flush();
                } finally {
                    saveBlock(block, Math.min(written, tmp.length()));
                    out.close();
                    in.close();
                }
                if (total >= 0 && written != total) {
                    throw new IOException("Got " + written + " of " + total + " bytes from " + config.url);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "bytes 100-199/200" gives 200; -1 when the length is not given.
         */
        private long totalFromContentRange(String contentRange) {
            if (contentRange == null) {
                return -1;
            }
            int slash = contentRange.lastIndexOf('/');
            if (slash < 0) {
                return -1;
            }
            try {
                return Long.parseLong(contentRange.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * Reports only while the length is known, and only when the whole percent changes.
         */
        private void reportProgress(long written, long total) {
            if (total <= 0) {
                return;
            }
            int percent = (int) (written * 100 / total);
            if (percent == lastPercent) {
                return;
            }
            lastPercent = percent;
            List<Utils> targets;
            synchronized (Downloader.this) {
                targets = new ArrayList<>(listeners);
            }
            for (Utils listener : targets) {
                listener.onProgress(written, total);
            }
        }

        private void saveRequest(DownloadRequest request) {
            if (database != null) {
                database.saveRequest(request);
            }
        }

        private void saveBlock(FileBlockRequest block, long written) {
            block.setDownloadedBytes(written);
            block.setUpdatedTime(System.currentTimeMillis());
            if (database != null) {
                database.saveBlock(block);
            }
        }
    }

    public static class DownloadBuilder {
        private DownloadDb database;

        public DownloadBuilder database(DownloadDb database) {
            this.database = database;
            return this;
        }

        public Downloader build() {
            return new Downloader(this);
        }
    }
}
