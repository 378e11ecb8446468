/*
 * Static helpers for files: unzipping an archive into a directory, reading or writing whole files
 * as text, checking existence, creating directories and deleting files or directory trees. Readers
 * and writers close their streams in finally, so failure paths do not leave files open. Deletion
 * works depth first: deleteFileOrDirectory picks deleteFile for regular files and deleteDirectory
 * otherwise, and deleteDirectory removes each child through the path-based overloads before
 * removing the directory itself. Public methods report failure as false or null, except unzip,
 * which throws IOException.
 */
package com.cydalin.common.file;

import android.text.TextUtils;

import com.cydalin.common.permissions.StreamCloser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件实用工具类
 */
public class FileUtils {

    /**
     * 解压缩ZIP
     *
     * @param zip 压缩文件
     * @param dir 目录
     * @throws IOException
     */
    public static void unzip(File zip, File dir) throws IOException {
        // Starts as null so the finally block can close whatever was actually opened.
        ZipInputStream inZip = null;
        try {
            inZip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            ZipEntry zipEntry = null;
            String szName = "";
            // 解压目标必须位于 dir 内
            String dirPath = dir.getCanonicalPath() + File.separator;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                File file = new File(dir, szName);
                // The trailing separator on dirPath makes the prefix test exact. With dir
                // /data/out, an entry resolving to /data/out2/x fails the test. An entry named
                // ../x resolves to /data/x and is rejected with IOException.
                if (!file.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("Zip entry outside target directory: " + szName);
                }
                // Parent directories are created first because an archive may list a file before
                // its directory entry, or without one.
                File parent = new File(file.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                if (zipEntry.isDirectory()) {
                    file.mkdir();
                } else {
                    // Reads only the current entry and leaves the zip stream open for the next
                    // getNextEntry.
                    copyStreamToFile(inZip, file);
                }
            }
        } finally {
            StreamCloser.closeQuietly(inZip);
        }
    }

    /**
     * 读取文件中的内容，以String形式返回
     *
     * @param file    文件
     * @param charset 文件编码
     * @return 文件内容
     */
    public static String readString(File file, String charset) {
        if (!FileUtils.exists(file)) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // size  为字串的长度 ，这里一次性读完
            int size = in.available();
            // Files over 1 MiB (1048576 bytes) give null, as do a missing file and any exception
            // while reading.
            if (size > 1024 * 1024) {
                System.out.println("File size > 1M not supported!");
                return null;
            }
            byte[] buffer = new byte[size];
            in.read(buffer);
            return new String(buffer, charset);
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            closeSilently(in);
        }
        return null;
    }

    /**
     * 读取UTF8  文件的特殊方法
     *
     * @param file 文件
     * @return 读取结果
     */
    public static String readUtf8(File file) {
        return readString(file,"UTF-8");
    }

    /**
     * 判断文件是否存在
     *
     * @param file 文件
     * @return 文件是否存在
     */
    public static boolean exists(File file) {
        if (null == file) {
            return false;
        }
        return file.exists();
    }

    /**
     * 创建目录 path 创建的目录名
     *
     * @return 是否创建成功，如果此目录存在，就不创建了，直接返回true
     */
    public static boolean createDirectory(String path) {
        // Returns true for any existing path, even a regular file. mkdirs also creates missing
        // parents.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        return file.mkdirs();
    }

    /**
     * 删除目录或文件
     *
     * @param path 文件或目录路径
     * @return 是否删除成功
     */
    public static boolean deleteFileOrDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            return deleteFileOrDirectory(new File(path));
        }

        return false;
    }

    /**
     * 删除目录或文件
     *
     * @param file 文件或目录路径
     * @return 是否删除成功
     */
    public static boolean deleteFileOrDirectory(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        if (file.isFile()) {
            return deleteFile(file);
        }

        return deleteDirectory(file);
    }

    /***
     * 写入字符串到一个指定的文件
     */
    public static boolean writeString(File file, String str) {
        if(file == null || str == null) {
            return false;
        }

        FileOutputStream os = null;

        try {
            // Opens the file without append, so any existing content is replaced by the UTF-8
            // bytes of str.
            os = new FileOutputStream(file);
            os.write(str.getBytes("utf-8"));
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StreamCloser.closeQuietly(os);
        }
        return false;
    }

    /***
     * 删除一个文件
     */
    public static boolean deleteFile(File file) {

        // Returns false for null, a missing path or a directory.
        if (file != null && file.isFile() && file.exists()) {
            return file.delete();
        }

        return false;
    }

    private static boolean deleteFile(String fileAbsPath) {
        if (TextUtils.isEmpty(fileAbsPath)) {
            return false;
        }

        File file = new File(fileAbsPath);
        return deleteFile(file);
    }

    /***
     * 删除一个文件夹，循环删除所有的子文件及文件夹
     */
    public static boolean deleteDirectory(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }

        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        File dirFile = new File(dir);
        return deleteDirectory(dirFile);
    }

    /***
     * 删除文件夹，循环删除所有的子文件及文件夹 如果有的文件没有删除权限则不能删除
     */
    public static boolean deleteDirectory(File dir) {
        // Stops at the first child that cannot be deleted and returns false: what was already
        // removed stays deleted and the rest stays in place. An empty directory goes straight to
        // dir.delete(), and a null listFiles result also gives false.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return false;

        boolean flag = true;
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } else {
                // 删除子目录
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return false;
        }

        // 删除当前目录
        return dir.delete();
    }

    private static void copyStreamToFile(ZipInputStream zip, File file) throws IOException {
        BufferedOutputStream out = null;
        try {
            // Copies in 4096-byte chunks until read returns -1 at the end of the current entry.
            // Only the output stream is closed here.
            out = new BufferedOutputStream(new FileOutputStream(file), 4096);
            byte[] buffer = new byte[4096];
            int bytes = -1;
            while ((bytes = zip.read(buffer, 0, 4096)) != -1) {
                out.write(buffer, 0, bytes);
            }
            out.flush();
        } finally {
            StreamCloser.closeQuietly(out);
        }
    }

    /**
     * 关闭流，忽略关闭时的异常
     */
    public static void closeSilently(Closeable closeable) {
        // Accepts null, and any IOException from close is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

}
