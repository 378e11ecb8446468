/*
 * Turns copy progress into percent updates for the save-to-album cell, posting through the
 * activity's handler so the views change on its thread; on finish it clears the exporting flag,
 * has the new file scanned into the media store and posts MSG_SAVE_FINISH.
 */
package com.cydalin.vlogit.activity;

import android.os.Message;

import com.cydalin.vlogit.editor.ProgressCallback;
import com.cydalin.vlogit.util.StorageUtils;

class ExportProgressListener implements ProgressCallback {
    final ExportTask exportTask;
    final String outputPath;
    int progressPercent;
    int nextReportPercent;

    ExportProgressListener(ExportTask exportTask, String outputPath) {
        this.exportTask = exportTask;
        this.outputPath = outputPath;
        progressPercent = 0;
        nextReportPercent = 0;
    }

    @Override
    public boolean onProgress(ProgressType type, long totalSize, long doneSize) {
        if (type == ProgressType.TYPE_DOING) {
            // Zero or negative sizes give 0 rather than dividing; 500 of 2000 bytes gives 25.
            progressPercent = (totalSize <= 0 || doneSize <= 0) ?
                    0 : (int) (doneSize * 100 / totalSize);

            // Posts one message per percent step: after posting 25, nextReportPercent is 26, so
            // calls still at 25 post nothing.
            if (progressPercent >= nextReportPercent) {
                nextReportPercent = progressPercent + 1;
                Message message = exportTask.activity.handler.obtainMessage(ShareActivity.MSG_SAVE_PROGRESS);
                message.arg1 = progressPercent;
                message.obj = exportTask.view;
                exportTask.activity.handler.sendMessage(message);
            }
        } else if (type == ProgressType.TYPE_FINISH) {
            exportTask.activity.exporting = false;
            StorageUtils.scanMediaFile(exportTask.activity, outputPath);
            Message message = exportTask.activity.handler.obtainMessage(ShareActivity.MSG_SAVE_FINISH);
            message.arg1 = 100;
            message.obj = exportTask.view;
            exportTask.activity.handler.sendMessage(message);
        }
        return true;
    }
}
