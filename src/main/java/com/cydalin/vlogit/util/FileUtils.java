package com.cydalin.vlogit.util;

import android.os.Environment;
import android.os.StatFs;

import com.cydalin.vlogit.editor.ProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File operations of the app screens. Deleting and unzipping go through
 * {@link com.cydalin.common.file.FileUtils}.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it. False when the path is missing or
     * something could not be deleted.
     */
    public static boolean deleteFile(String path) {
        return com.cydalin.common.file.FileUtils.deleteFileOrDirectory(path);
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        com.cydalin.common.file.FileUtils.deleteFileOrDirectory(file);
    }

    /**
     * Size in bytes of a file, or of everything in a directory; 0 for a missing path.
     */
    public static long getFileSize(String path) {
        return getFileSize(new File(path));
    }

    private static long getFileSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Free bytes on the external storage.
     */
    public static long getAvailableStorageSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    /**
     * Copies a file, or a directory with everything in it, to dst. Existing files are overwritten.
     */
    public static void copyRecursively(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("Cannot create " + dst);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursively(child, new File(dst, child.getName()));
                }
            }
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            com.cydalin.common.file.FileUtils.closeSilently(in);
            com.cydalin.common.file.FileUtils.closeSilently(out);
        }
    }

    /**
     * Copies one file and reports TYPE_START, TYPE_DOING (total bytes, bytes done) after each
     * chunk, then TYPE_FINISH, or TYPE_FAIL on an error. The copy stops, and the partial file is
     * removed, when the callback returns false. An existing dst is kept when overwrite is false.
     *
     * @return true when the file was copied.
     */
    public static boolean copyFile(String srcPath, String dstPath, boolean overwrite, ProgressCallback callback) {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (dst.exists() && !overwrite) {
            return false;
        }
        long total = src.length();
        long done = 0;
        if (callback != null) {
            callback.onProgress(ProgressCallback.ProgressType.TYPE_START, total, done);
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[64 * 1024];
            int count;
            boolean proceed = true;
            while (proceed && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (callback != null) {
                    proceed = callback.onProgress(ProgressCallback.ProgressType.TYPE_DOING, total, done);
                }
            }
            out.flush();
            copied = proceed;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            com.cydalin.common.file.FileUtils.closeSilently(in);
            com.cydalin.common.file.FileUtils.closeSilently(out);
        }
        if (!copied && out != null) {
            dst.delete();
        }
        if (callback != null) {
            callback.onProgress(copied ? ProgressCallback.ProgressType.TYPE_FINISH
                    : ProgressCallback.ProgressType.TYPE_FAIL, total, done);
        }
        return copied;
    }

    /**
     * File name without directory and extension, e.g. "/a/b/song.mp3" gives "song".
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Extracts the zip into the directory, which is created when missing.
     */
    public static void unzip(File zip, String dir) throws IOException {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        com.cydalin.common.file.FileUtils.unzip(zip, dirFile);
    }

    /**
     * Current local time as a file name part, e.g. "20240131_142501".
     */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
