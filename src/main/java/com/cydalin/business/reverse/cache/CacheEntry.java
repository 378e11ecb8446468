/*
 * Holds PageCache's state for one name: the final file, its stored mapping if any, an in-progress
 * flag and the temporary output path.
 */
package com.cydalin.business.reverse.cache;

import com.cydalin.business.reverse.mapping.ReverseMapping;

import java.io.File;

class CacheEntry {

    final File file;
    ReverseMapping mapping;
    boolean inProgress = false;
    String tempPath;

    public CacheEntry(File file) {
        this.file = file;
    }

    String getFilePath() {
        return file.getAbsolutePath();
    }

    boolean isInProgress() {
        return inProgress;
    }
}
