package com.cydalin.vlogit.nle;

import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.multimedia.player.AudioOutput;

/**
 * Plays one audio clip on its own, through the engine's per-clip audio natives: the clip's trim,
 * volume and fades apply. Times are in microseconds from the start of the trimmed clip. A worker
 * thread feeds the audio output and calls the listener.
 */
public class MusicPlayer {

    /**
     * Called on the player's worker thread.
     */
    public interface IMusicListener {
        void onFinish(MusicPlayer player);

        void onProgress(MusicPlayer player, long current, long total);
    }

    /**
     * Called once playback has stopped after pause.
     */
    public interface OnPauseListener {
        void onPaused(MusicPlayer player);
    }

    private final MediaFrame mFrame;
    private final AudioOutput mOutput;
    private volatile NLEClip mClip;
    private volatile IMusicListener mListener;
    private volatile boolean mPlaying;
    private Thread mThread;

    public MusicPlayer() {
        mFrame = new MediaFrame(true);
        mOutput = new AudioOutput();
        mPlaying = false;
    }

    /**
     * Sets the clip to play; a clip that is playing is stopped first.
     */
    public void setDataSource(NLEClip clip) {
        stop();
        mClip = clip;
    }

    /**
     * Sets the listener and puts the clip at its start.
     */
    public void prepare(IMusicListener listener) {
        mListener = listener;
        seek(0);
    }

    public void seek(long time) {
        NLEClip clip = mClip;
        if (clip != null) {
            NLEInterface.audioSeek(clip, time, true);
        }
    }

    /**
     * Plays from the current position until the end of the clip or pause/stop.
     */
    public synchronized void play() {
        if (mClip == null || mPlaying) {
            return;
        }
        mPlaying = true;
        mOutput.openDefault();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playLoop();
            }
        }, "MusicPlayer");
        mThread.start();
    }

    /**
     * Stops playback and keeps the position, so play goes on from there.
     */
    public void pause(OnPauseListener listener) {
        halt();
        mOutput.pause();
        if (listener != null) {
            listener.onPaused(this);
        }
    }

    /**
     * Stops playback and goes back to the start of the clip.
     */
    public void stop() {
        halt();
        mOutput.pause();
        seek(0);
    }

    public void release() {
        halt();
        mOutput.release();
        mClip = null;
        mListener = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Length of the trimmed clip, 0 without a clip.
     */
    public long getDuration() {
        NLEClip clip = mClip;
        if (clip == null) {
            return 0;
        }
        return NLEInterface.audioGetDuration(clip);
    }

    /**
     * Ends the worker and waits for it, unless called on the worker itself.
     */
    private void halt() {
        Thread thread;
        synchronized (this) {
            mPlaying = false;
            thread = mThread;
            mThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void playLoop() {
        while (mPlaying) {
            NLEClip clip = mClip;
            if (clip == null) {
                break;
            }
            if (!NLEInterface.audioForward(clip)) {
                // The end of the clip: playback stops and the listener is told once.
                mPlaying = false;
                IMusicListener listener = mListener;
                if (listener != null) {
                    listener.onFinish(this);
                }
                break;
            }
            NLEInterface.audioGetSample(clip, mFrame);
            mOutput.write(mFrame.mChunk);
            IMusicListener listener = mListener;
            if (listener != null) {
                listener.onProgress(this, NLEInterface.audioGetOffset(clip), NLEInterface.audioGetDuration(clip));
            }
        }
    }
}
