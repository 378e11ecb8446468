/*
 * Reports a task's stage (start, ongoing, finish or failure) with progress and percent values.
 */
package com.cydalin.vlogit.editor;

public interface ProgressCallback {

    enum ProgressType {
        TYPE_START, TYPE_DOING, TYPE_FINISH, TYPE_FAIL
    }

    boolean onProgress(ProgressType progressType, long progress, long percent);
}
