/*
 * Downloads one sticker GIF into a temporary file on a background thread, handing the transfer's
 * callbacks to a DownloadListener. The activity, URL, both files, the item view and its holder are
 * kept as fields, which the listener and the posted runnables read back.
 */
package com.cydalin.vlogit.activity;

import android.view.View;

import com.cydalin.common.file.FileUtils;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.album.StickerFragment;

import java.io.File;
import java.io.IOException;

class GifDownloadThread extends Thread {

    final GiphyActivity activity;

    final String url;

    final File tempFile;

    final View view;

    final AlbumMediaAdapter.MediaViewHolder holder;

    final File targetFile;

    GifDownloadThread(GiphyActivity activity, String url, File tempFile, View view, AlbumMediaAdapter.MediaViewHolder holder, File targetFile) {
        this.activity = activity;
        this.url = url;
        this.tempFile = tempFile;
        this.view = view;
        this.holder = holder;
        this.targetFile = targetFile;
    }

    @Override
    public void run() {
        try {
            StickerFragment.downloadFile(this.url, this.tempFile, new DownloadListener(this));

        } catch (IOException e) {
            // The partial temp file must go, because onStickerSelected ignores taps while a
            // sticker's .tmp file exists, so a leftover would block any retry.
            FileUtils.deleteFileOrDirectory(this.tempFile);

            this.activity.runOnUiThread(new FailureRunnable(this));
        }
    }
}
