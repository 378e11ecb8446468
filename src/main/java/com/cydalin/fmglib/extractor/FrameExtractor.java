package com.cydalin.fmglib.extractor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.cydalin.fmglib.log.FmgLog;

import java.io.IOException;

/**
 * Takes single frames out of a video file. A frame comes as the video stores it, not yet turned by
 * the video's rotation (getRotation), and scaled to the output size when one is set.
 */
public class FrameExtractor {

    private MediaMetadataRetriever retriever = null;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int rotation = 0;

    public FrameExtractor() {
    }

    /**
     * Opens path, in place of any file opened before. An empty path or a file that can't be opened
     * leaves the extractor without a source.
     */
    public void setDataSource(String path) {
        release();
        rotation = 0;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            FmgLog.error("FMGExtractor", "setDataSource : " + e.toString());
            release();
            return;
        }
        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        rotation = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /**
     * 0 or less keeps the frame's own size.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * The frame at timeUs (microseconds), or null without a source or when none can be decoded.
     */
    public Bitmap getFrameAt(long timeUs) {
        if (retriever == null) {
            return null;
        }
        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame == null) {
            return null;
        }
        // The retriever hands the frame out already turned by the rotation; it is turned back, so
        // that the caller applies getRotation once.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-rotation);
            Bitmap stored = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
            if (stored != frame) {
                frame.recycle();
            }
            frame = stored;
        }
        if (outputWidth > 0 && outputHeight > 0
                && (frame.getWidth() != outputWidth || frame.getHeight() != outputHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(frame, outputWidth, outputHeight, true);
            if (scaled != frame) {
                frame.recycle();
            }
            frame = scaled;
        }
        return frame;
    }

    /**
     * Rotation of the video in degrees (0, 90, 180 or 270), as stored in the file.
     */
    public int getRotation() {
        return rotation;
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                FmgLog.error("FMGExtractor", "release : " + e.toString());
            }
            retriever = null;
        }
    }
}
