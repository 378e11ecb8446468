/*
 * Writes formatted records into rolling .log files in the configured log directory, running on the
 * AsyncLogger writer thread. open creates the directory. Each write first checks that a stream is
 * open on a file that still exists; if not, createLogFile picks a file and openStream opens it for
 * appending. After every record the stream is flushed and the file length checked, and at 5 MiB
 * the stream is closed so the next write rolls to a new file named by timestamp. stream and
 * currentFile are shared state that closeStream resets together.
 */
package com.cydalin.common.log;

import com.cydalin.common.permissions.StreamCloser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 日志写入到文件
 */
public final class FileLogger extends AsyncLogger {
    private static final int K = 1024;
    private static final int LOG_BUF_SIZE = K;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; a file at or above this size is not reused.
     */
    public static final long DEFAULT_LOG_FILE_SIZE = 5 * 1024 * 1024;
    static final int DEFAULT_LOG_FILE_NUMBER = 50;

    private BufferedOutputStream stream;


    private FileLogger() {
    }

    @Override
    public String toString() {
        return "FileLogger";
    }

    private AtomicReference<File> currentFile = new AtomicReference<>();
    /**
     * Lists existing logs, deletes the oldest when there are more than 50, then reuses the newest
     * unless it has reached the size limit. Example: with 51 files and the newest at 3 MiB, the
     * oldest is removed and writing continues in the newest. At most one file is removed per call.
     */
    private File createLogFile(){
        String dir = LogManager.getConfig().getLogDir();
        File[] logs = listLogFiles(dir);

        File recent = pickFile(logs, true);
        if(logs != null && logs.length > DEFAULT_LOG_FILE_NUMBER && recent != null){
            try {
                recent.delete();
            }catch (Exception e){
                System.out.print("delete the oldest log["+recent+"] err="+e);
            }
        }

        recent = pickFile(logs, false);
        if(recent == null || recent.length() >= DEFAULT_LOG_FILE_SIZE){
            recent = new File(dir, newFileName());
        }
        currentFile.set(recent);
        return recent;
    }

    private void ensureLogDir(){
        String dir = LogManager.getConfig().getLogDir();
        File logDir = new File(dir);
        if(logDir.exists()) return;
        logDir.mkdirs();

    }
    private String newFileName(){
        return LogConfig.DATE_FORMAT.format(new Date()) + ".log";
    }

    private static class FileLoggerHolder{
        private static final FileLogger INSTANCE = new FileLogger();
    }

    public static FileLogger getInstance(){
        return FileLoggerHolder.INSTANCE;
    }

    private void loadLimits(){
        LogManager.getConfig().getMaxFileSize();
        LogManager.getConfig().getMaxFileCount();
    }
    /**
     * Returns true when no stream is open or the current file no longer exists; for a deleted file
     * the stream is closed first, so a fresh file gets chosen.
     */
    private boolean needsRotation(){
        if(stream == null || currentFile.get() == null) return true;

        if(!currentFile.get().exists()){
            closeStream(); // will clean the previous stream
            return true;
        }

        return false;
    }

    @Override
    protected void write(String record) {
        if(record == null) return;
        if(needsRotation()) openStream(createLogFile());

        writeTo(record, currentFile.get());
    }

    @Override
    protected void open() {
        loadLimits();
        ensureLogDir();
    }

    @Override
    protected void close() {
        closeStream();
    }

    void closeStream() {
        if (stream != null) {
            StreamCloser.closeQuietly(stream);
            stream = null;

            currentFile.set(null);
        }
    }

    /**
     * 获取日志目录中的日志文件列表
     * @param logDir the log directory
     * @return the log files, or null if there are none
     */
    private static File[] listLogFiles(String logDir) {
        File[] files = new File(logDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName();
                return name.endsWith(".log") && !name.startsWith("error");
            }
        });

        // A missing or empty directory both give null, which pickFile and createLogFile treat as
        // having no files.
        return files == null || files.length == 0 ? null : files;
    }

    /**
     *
     * @param files      log files
     * @param pickOldest if true then pick the oldest one; otherwise pick the newest
     */
    private static File pickFile(File[] files, boolean pickOldest) {
        if (files == null || files.length == 0) return null;

        int numOfFiles = files.length;
        File file = files[0];
        for (int i = 1; i < numOfFiles; i++) {
            //按文件名(时间戳)的字典序比较，越新的文件越大
            if (file.compareTo(files[i]) < 0 && !pickOldest) {
                file = files[i];
                String cur = "cur newest = " + file;
            } else if (file.compareTo(files[i]) > 0 && pickOldest) {
                file = files[i];
                String cur = "cur oldest = " + file;
            }
        }

        return file;
    }

    private void openStream(File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            stream = new BufferedOutputStream(fos, LOG_BUF_SIZE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void writeTo(final String record, File file) {
        try {
            byte[] data = record.getBytes("utf-8");
            stream.write(data);
            stream.flush();

            // The length is checked after the write, so a file can pass the limit by up to one
            // record before it rotates.
            if (file.length() >= DEFAULT_LOG_FILE_SIZE) {
                //close it so that the next write creates a new file
                closeStream();
            }
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (IOException e) {
            // Clearing the stream after an I/O error makes needsRotation return true, so the next
            // record reopens a file.
            StreamCloser.closeQuietly(stream);
            stream = null;
        }
    }
}
