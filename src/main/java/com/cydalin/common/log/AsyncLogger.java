/*
 * Separates producing log records from writing them: each level method wraps the message with its
 * level index and puts it on an unbounded queue, and one background WriterThread takes records in
 * order, formats them and passes each string to the subclass's write. Subclasses supply open,
 * write and close, and these run only on that thread: open before the first record and close after
 * the loop ends. start must be called for anything to be written; records queued before that wait
 * in the queue.
 */
package com.cydalin.common.log;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志数据的生成和日志的输出是异步的，
 * 使用单独的线程来负责日志的输出工作
 */
public abstract class AsyncLogger implements Logger{
    private WriterThread writer;
    private final BlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);

    private static class LogRecord {
        private int level;
        private String tag;
        private String message;

        public LogRecord(int level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }

        @Override
        public String toString() {
            // Formatting happens when the writer thread takes the record, so the timestamp is the
            // write time and LogManager's config must already be set.
            return LogManager.getConfig().format(level, tag, message);
        }
    }

    /**
     * write one formatted log record
     * @param record log data
     */
    protected abstract void write(String record);
    /**
     * open the log output stream
     */
    protected abstract void open();
    /**
     * close the log output stream
     */
    protected abstract void close();
    /**
     * Joining the old thread first normally lets its close finish before the new thread calls
     * open, so two workers do not hold the output at once.
     */
    private void restartWorker(){
        if(writer != null){
            WriterThread old = writer;
            stop();
            try {
                old.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        writer = new WriterThread();
        writer.start();
    }
    // level 为 LogConfig.LEVEL_NAMES 的下标：0=V, 1=D, 2=I, 3=W, 4=E
    @Override
    public void info(String tag, String msg) {
        enqueue(2, tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        enqueue(4, tag, msg);
    }

    public void start(){
        restartWorker();
    }

    @Override
    public void verbose(String tag, String msg) {
        enqueue(0, tag, msg);
    }

    public void stop(){
        if(writer != null){
            writer.running = false;
            writer.interrupt();
        }
        writer = null;
    }
    private void enqueue(int level, String tag, String message) {
        try {
            LogRecord log = new LogRecord(level, tag, message);
            queue.add(log);
        } catch (Exception e) {
            Log.e("SpLogger", e + " when add");
        }
    }

    @Override
    public void warn(String tag, String msg) {
        enqueue(3, tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        enqueue(1, tag, msg);
    }
    @Override
    public void flush() {
        //日志由写线程异步输出
    }

    private class WriterThread extends Thread {
        public volatile boolean running = true;

        @Override
        public void run() {
            AsyncLogger.this.open();

            while (running) {
                try {
                    LogRecord record = queue.take();
                    AsyncLogger.this.write(record.toString());
                } catch (Exception e) {
                    // An exception from take or write drops the current record and the loop goes
                    // on; only an interrupt after stop has cleared running ends it.
                    if (running) continue;

                    break;
                }
            }//loop to read and output logs

            // Records still queued at shutdown are discarded, not written.
            queue.clear();

            AsyncLogger.this.close();
        }
    }

}
