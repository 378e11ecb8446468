/*
 * Runs on the worker thread that ShareActivity.startExportThread starts, copying the selected file
 * to the path buildOutputPath gives while an ExportProgressListener reports back to the activity.
 */
package com.cydalin.vlogit.activity;

import android.view.View;

import com.cydalin.vlogit.util.FileUtils;

class ExportTask implements Runnable {
    final ShareActivity activity;
    final View view;

    ExportTask(ShareActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        String outputPath = activity.buildOutputPath();
        ExportProgressListener listener = new ExportProgressListener(this, outputPath);
        FileUtils.copyFile(activity.selectedPath, outputPath, true, listener);
    }
}
