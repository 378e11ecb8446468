/*
 * Keeps reversed copies of source clips in a cache directory and tracks one reverse job at a time.
 * register gives each name a CacheEntry, using the stored mapping when one exists and otherwise a
 * new timestamped file in cacheDir. startReverse runs a ReverseJob that writes to a temporary
 * file. On success finishEntry saves a mapping if needed and renames the temporary file onto the
 * entry's file; an error or cancelReverse deletes the temporary file. Names must be registered
 * first, since every other public method does nothing, or returns null or false, for an unknown
 * name.
 */
package com.cydalin.business.reverse.cache;

import app.media.error.SeekException;

import com.cydalin.business.reverse.ReverseJob;
import com.cydalin.business.reverse.ReverseTask;
import com.cydalin.business.reverse.mapping.ReverseMapping;
import com.cydalin.business.reverse.mapping.ReverseMappingRepository;
import com.cydalin.vlogit.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PageCache {

    /**
     * Suffix pattern appended to generated names, giving a timestamp down to milliseconds.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("-yyyyMMdd_HHmmssSSS", Locale.US);
    private final ReverseMappingRepository store;
    private final Map<String, CacheEntry> entries;
    private final String cacheDir;

    /**
     * Only the most recently started job is kept; startReverse replaces it and cancelReverse
     * clears it.
     */
    private ReverseJob activeReverse;

    public PageCache(String cacheDir, int bufferSize) {
        // bufferSize only sets the map's initial capacity.
        entries = new HashMap<>(bufferSize);
        store = new ReverseMappingRepository();
        this.cacheDir = cacheDir;
    }

    private void finishEntry(String name) {
        CacheEntry entry = entries.get(name);
        // Nothing happens for an unknown name or for an entry no longer in progress, such as one
        // already cleared by cancelReverse or by an error.
        if (entry == null || !entry.isInProgress()) {
            return ;
        }
        // A mapping is saved only for entries without one, recording cacheDir, the source name and
        // the final file path.
        if (entry.mapping == null) {
            ReverseMapping mapping = new ReverseMapping();
            mapping.projectPath = cacheDir;
            mapping.originalPath = name;
            mapping.reversePath = entry.getFilePath();
            store.save(mapping);
            entry.mapping = mapping;
        }
        // The temporary output is renamed onto the final file only after the mapping is stored.
        moveToTarget(entry);
        entry.inProgress = false;
    }

    private static String generateFileName(String url) {
        String prefix;
        try {
            // With no separator, lastIndexOf gives -1 and the whole string is kept.
            int i = url.lastIndexOf(File.separatorChar);
            if (url.endsWith(".mp4")) {
                prefix = url.substring(i + 1, url.length() - 4);
            } else {
                prefix = url.substring(i + 1);
            }
            // Example: /data/clip.mp4 gives the prefix clip; prefixes longer than 26 characters
            // are cut to 26.
            if (prefix.length() > 26) {
                prefix = prefix.substring(0, 26);
            }
        } catch (Exception e) {
            // Any failure, for example a null url, falls back to the prefix r.
            prefix = "r";
        }
        return prefix + TIME_FORMAT.format(new Date()) + ".mp4";
    }

    public void cancelReverse(String name) {
        CacheEntry entry = entries.get(name);
        if (entry == null) {
            return;
        }
        // The tracked job is cancelled and forgotten, then the entry's temporary file is deleted
        // and its in-progress flag cleared.
        if (activeReverse != null) {
            activeReverse.cancel();
            activeReverse = null;
        }
        discardTemp(entry);
    }

    public String getPath(String originalPath) {
        CacheEntry entry = entries.get(originalPath);
        if (entry == null) {
            return null;
        }
        return entry.file.getAbsolutePath();
    }

    public boolean isReady(String name) {
        CacheEntry entry = entries.get(name);
        if (entry == null) {
            return false;
        }
        // Ready needs both a stored mapping and the file on disk; hasRecord checks the mapping
        // alone.
        return entry.mapping != null && entry.file.exists();
    }

    public boolean hasRecord(String name) {
        CacheEntry entry = entries.get(name);
        if (entry == null) {
            return false;
        }
        return entry.mapping != null;
    }

    public boolean isInProgress(String name) {
        CacheEntry entry = entries.get(name);
        if (entry == null) {
            return false;
        }
        return entry.isInProgress();
    }

    public void markInProgress(String name) {
        CacheEntry entry = entries.get(name);
        if (entry == null) {
            return;
        }
        entry.inProgress = true;
    }

    private void moveToTarget(CacheEntry entry) {
        File to = new File(entry.tempPath);
        to.renameTo(entry.file);
    }

    public void register(String name) {
        // Registering a name again keeps its current entry.
        if (entries.containsKey(name)) {
            return;
        }
        ReverseMapping mapping = store.findMapping(cacheDir, name);
        File file;
        if (mapping == null) {
            file = new File(cacheDir, generateFileName(name));
        } else if (name.equals(mapping.originalPath)) {
            file = new File(mapping.reversePath);
        } else {
            file = new File(mapping.originalPath);
        }
        CacheEntry entry = new CacheEntry(file);
        entry.mapping = mapping;
        entries.put(name, entry);
    }

    private void setTempPath(CacheEntry entry) {
        // The temporary file sits in cacheDir, named t- followed by the final file's name.
        entry.tempPath = cacheDir + File.separator + "t-" + entry.file.getName();
    }

    public void startReverse(final String name, final ReverseTask.ReverseListener listener) throws SeekException, IOException {
        final CacheEntry entry = entries.get(name);
        if (entry == null) {
            return;
        }
        setTempPath(entry);
        try {
            // If the job cannot be created, the temporary file is removed and the exception is
            // passed on.
            activeReverse = new ReverseJob(name, 0, -1, entry.tempPath, 0);
        } catch (IOException | SeekException e) {
            discardTemp(entry);
            throw e;
        }
        // The wrapper updates the cache before forwarding: finish commits the temporary file and
        // error deletes it.
        activeReverse.setListener(new ReverseTask.ReverseListener() {
            @Override
            public void onProgress(ReverseTask task, int progress) {
                listener.onProgress(task, progress);
            }

            @Override
            public void onFinish(ReverseTask task) {
                finishEntry(name);
                listener.onFinish(task);
            }

            @Override
            public void onError(ReverseTask task, Exception e) {
                discardTemp(entry);
                listener.onError(task, e);
            }
        });
        activeReverse.start();
        // The entry is marked in progress only after start returns.
        entry.inProgress = true;
    }

    private void discardTemp(CacheEntry entry) {
        // Shared by error handling and cancellation.
        FileUtils.deleteFile(entry.tempPath);
        entry.inProgress = false;
    }
}
