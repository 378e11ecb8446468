/*
 * Records microphone audio with MediaRecorder into an AAC-in-MPEG-4 file, by default a .m4a named
 * by timestamp under the Sound storage directory. startRecording configures and starts the
 * recorder and moves state from 0 to 1. If prepare or start fails, state becomes -1 and the error
 * flag is set. Recording ends either when stopRecording is called or when MediaRecorder reports
 * that the maximum duration was reached. Both paths record the elapsed time and notify the
 * StopListener, which is cleared after its first notification.
 */
package com.cydalin.vlogit.media;

import android.media.MediaRecorder;
import android.util.Log;

import com.cydalin.vlogit.util.FileUtils;
import com.cydalin.vlogit.util.FormatUtils;
import com.cydalin.vlogit.util.GeometryUtils;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;

public class AudioRecorder {

    private static final String TAG = "a";
    private MediaRecorder recorder;
    /*
     * -1: error, 0: idle, 1: recording, 2: finished
     */
    private int state;
    private String outputPath;
    private long startTimeNs;
    /**
     * Set from getElapsedUs when recording stops or when the maximum duration is reached.
     */
    private long elapsedTimeUs;
    /*
     * true: 录音过程中发生error
     */
    private boolean error = false;
    private StopListener stopListener;
    private long maxDurationUs;

    private volatile boolean stopped = false;

    /**
     * Constructor
     * @param duration maximum recording duration
     */
    public AudioRecorder(long duration) {
        state = 0;
        if (duration <= 0) {
            throw new IllegalArgumentException("duration must be positive");
        }
        maxDurationUs = duration;
    }

    /**
     * 从录音开始到现在消耗的时间.
     */
    private long getElapsedUs()
    {
        long us = System.nanoTime() - startTimeNs;
        return FormatUtils.millisToSeconds(us);
    }

    /**
     * 得到录音文件生成路径
     */
    public static String createOutputPath() {
        String timeName = FileUtils.getCurrentTimestamp();
        StringBuilder pathBuilder = StorageUtils.getSubDirectory("Sound").append(File.separator);
        pathBuilder.append(timeName).append(".m4a");
        return pathBuilder.toString();
    }

    private void releaseRecorder() {
        // Also resets state to 0. A caller that needs a different final state, as the failure path
        // in startRecording does, sets it after this call.
        state = 0;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void notifyStopListener() {
        // The field is set to null after notifying. So when the max-duration callback has already
        // notified, the later stopRecording call finds no listener and does not notify again.
        if(stopListener != null && !stopped) {
            synchronized (stopListener) {
                if(!stopped) {//避免重复回调
                    stopListener.onRecordingStopped(this);
                }
            }
        }
        stopListener = null;
    }

    /**
     * 创建文件，开始录音
     */
    public void startRecordingToDefault() {
        startRecording(createOutputPath());
    }

     /*
     *  停止录音
     *
     */
    public void stopRecording() {
        try {
            // The listeners are detached before stop, so no info or error callback arrives during
            // teardown.
            recorder.setOnErrorListener(null);
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.setPreviewDisplay(null);
            recorder.stop();
        } catch (RuntimeException exception) {
            // stop can throw RuntimeException, for example when it is called too soon after start.
            // The failure is kept in the error flag, and the recorder is still released below.
            error = true;
            exception.printStackTrace();
        }
        state = 2;
        elapsedTimeUs = getElapsedUs(); //停止录音时，不是完全等于maxDuration，在此矫正一下
        notifyStopListener();
        releaseRecorder();
        String message = "stopRecording elapsedTimeUs=" + elapsedTimeUs + "us";
    }

    public int getState() {
        return state;
    }

    public boolean hasError() {
        return error;
    }

    public static boolean isInSoundDir(String path) {
        String rootDir = StorageUtils.getSubDirectory("Sound").toString();
        // A prefix match against the same directory string that createOutputPath builds on, so any
        // path from createOutputPath returns true.
        return path.startsWith(rootDir);
    }

    public void startRecording(String path) {
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder settings, then prepare and start. Changing the order makes these calls throw
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(path);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(2);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setAudioSamplingRate(44100);
        int duration = (int) FormatUtils.millisToSeconds(maxDurationUs);
        int smallestPossibleValidDurationMs = 1000;
        // Floors the limit passed to setMaxDuration at 1000 by taking GeometryUtils.max over the
        // pair. For example, a converted value of 300 becomes 1000, while 60000 stays 60000.
        duration = GeometryUtils.max(new int[]{duration, smallestPossibleValidDurationMs});
        String durationMessage = "max-duration=" + String.valueOf(duration);
        recorder.setMaxDuration(duration);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra)
            {
                // Only the max-duration event is handled. It notifies the listener without
                // stopping or releasing the recorder; stopRecording does that.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                {
                    elapsedTimeUs = getElapsedUs();
                    notifyStopListener();
                    String infoMessage = "MediaRecorder.OnInfoListener elapsedTimeUs=" + elapsedTimeUs + "us";
                }
            }
        });

        try
        {
            recorder.prepare();
            recorder.start();
            state = 1;

        } catch (Exception e)
        {
            // On failure the recorder is released and state ends at -1, but outputPath and
            // startTimeNs below are still assigned.
            Log.e(TAG, "prepare() failed" + e.getMessage());
            error = true;
            releaseRecorder();
            state = -1;
        }
        this.outputPath = path;
        startTimeNs = System.nanoTime();
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    public interface StopListener {
        /**
         * 停止录制时回调
         * @param recorder 当前录音实例
         */
        void onRecordingStopped(AudioRecorder recorder);
    }
}
