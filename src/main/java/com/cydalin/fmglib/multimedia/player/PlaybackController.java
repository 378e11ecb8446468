/*
 * Drives playback of the render manager's MediaSource with one AudioThread, one VideoThread, an
 * AudioOutput and a PlaybackHandler that delivers events to the PlaybackCallback. play launches
 * both threads, opens audio and registers for render events. pausePlayback starts their PROCESS
 * loops, and stopPlayback and prepare clear the queues and pause audio. Seeks store the target and
 * exactness in fields that each thread reads back when it handles its SEEK message. In
 * MODE_MULTIPLE, positions are measured from timeOffset and the total duration is clipLength.
 * destroy posts through the handler that release sets to null, so destroy has to come before
 * release.
 */
package com.cydalin.fmglib.multimedia.player;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.PlaybackCallback;
import com.cydalin.fmglib.RenderListener;
import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.multimedia.MediaFrame;
import com.cydalin.fmglib.render.RenderManager;

public class PlaybackController implements RenderListener
{
    public static final int MODE_SINGLE    = 0;
    public static final int MODE_MULTIPLE  = 1;

    /**
     * One reusable frame per stream, handed to the threads, which fill them through getSample.
     */
    private MediaFrame videoFrame = null;
    private MediaFrame audioFrame = null;
    private MediaThread audioThread = null;
    private MediaThread videoThread = null;
    private AudioOutput audioOutput = null;
    private PlaybackHandler handler = null;
    private PlaybackCallback listener = null;
    /**
     * Set from the thread callbacks installed by prepare and updated under the controller's lock.
     */
    private volatile boolean audioDone;
    private volatile boolean videoDone;
    /**
     * While false, each frame callback from the renderer requests an UPDATE on both threads.
     */
    private boolean running = false;
    /**
     * Written by prepareSeek before the SEEK messages are queued, and read by the threads when
     * they handle them.
     */
    private long seekTarget = 0;
    private boolean exactSeek = true;
    private int mode = MODE_SINGLE;
    /**
     * Only used in MODE_MULTIPLE; setMode(MODE_SINGLE) resets both to 0.
     */
    private long clipLength = 0;
    private long timeOffset = 0;

    public PlaybackController()
    {
        videoFrame = new MediaFrame();
        audioFrame = new MediaFrame(true);
        audioOutput = new AudioOutput();
        handler = new PlaybackHandler(this);
    }

    public void clearQueues(){
        if (audioThread != null){
            audioThread.clearQueue();
        }
        if (videoThread != null){
            videoThread.clearQueue();
        }
    }

    public MediaFrame getAudioFrame()
    {
        return audioFrame;
    }

    public AudioOutput getAudioOutput()
    {
        return audioOutput;
    }

    public long getAudioTime()
    {
        return getStreamPosition(1);
    }

    public long getTimeOffset() { return timeOffset; }

    public long getVideoTime()
    {
        return getStreamPosition(0);
    }

    /**
     * In MODE_MULTIPLE this is the clip length, not the source duration. It is 0 when no source is
     * set.
     */
    public long getTotalDuration()
    {
        if (MODE_MULTIPLE == mode)
            return clipLength;
        MediaSource mediaSource = RenderManager.getInstance().getCallback();
        if (mediaSource != null)
            return mediaSource.getDuration();
        return 0;
    }

    public PlaybackHandler getHandler()
    {
        return handler;
    }

    public PlaybackCallback getListener()
    {
        return listener;
    }

    public long getMediaDuration()
    {
        MediaSource mediaSource = RenderManager.getInstance().getCallback();
        if (mediaSource != null)
            return mediaSource.getDuration();
        return 0;
    }

    public int getMode()
    {
        return mode;
    }

    public long getSeekTarget()
    {
        return seekTarget;
    }

    public MediaFrame getVideoFrame()
    {
        return videoFrame;
    }

    public boolean isExactSeek()
    {
        return exactSeek;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * Output is paused and the queues are cleared, which stops the self-renewing PROCESS loops.
     * Queued READY messages fire any listener left by prepare. The threads stay alive, waiting in
     * take.
     */
    public void stopPlayback()
    {
        audioOutput.pause();
        if (audioThread != null)
        {
            audioThread.clearQueue();
            audioThread.signalReady();
        }

        if (videoThread != null)
        {
            videoThread.clearQueue();
            videoThread.signalReady();
        }

        running = false;
    }

    /**
     * One PROCESS per thread starts its frame loop. running=true stops onFrameAvailable from
     * queueing UPDATEs meanwhile.
     */
    public void pausePlayback()
    {
        if (audioThread != null)
            audioThread.requestProcess();
        if (videoThread != null)
            videoThread.requestProcess();

        running = true;
    }

    /**
     * Pending handler messages are dropped and the handler is cleared. destroy, which posts
     * through it, belongs before this call.
     */
    public void release()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        audioOutput.release();
        videoFrame = null;
        audioFrame = null;
    }

    /**
     * Each thread is shut down, which runs its onStop and queues STOP, and then interrupted to
     * break a blocking wait. Both fields are cleared so play builds new threads.
     */
    public void destroy()
    {
        if (audioThread != null)
        {
            audioThread.shutdown();
            audioThread.interrupt();
            try{
                while (!audioThread.isInterrupted() && audioThread.isAlive()){
                    audioThread.join(5L);
                    audioThread.interrupt();
                }
            }catch (InterruptedException e){
                FmgLog.error("FMGPlayer", "mAudioThread stop InterruptedException : " +  e.toString());
            }
        }
        audioThread = null;

        if (videoThread != null)
        {
            videoThread.shutdown();
            videoThread.interrupt();
            try{
                while (!videoThread.isInterrupted() && videoThread.isAlive()){
                    videoThread.join(5L);
                    videoThread.interrupt();
                }
            }catch (InterruptedException e){
                FmgLog.error("FMGPlayer", "mVideoThread stop InterruptedException : " +  e.toString());
            }
        }
        videoThread = null;

        handler.postStop();
        RenderManager.getInstance().removeListener(this);
    }

    public void requestUpdate()
    {
        if (audioThread != null)
            audioThread.requestUpdate();
        if (videoThread != null)
            videoThread.requestUpdate();
    }

    /**
     * Threads are created and launched only when missing or not alive. Audio opens at 44100 Hz
     * stereo. The controller registers for render events and reports an initial seek with
     * seeking=false.
     */
    public void play(PlaybackCallback callback)
    {
        if (audioThread == null)
            audioThread = new AudioThread(this);
        if (!audioThread.isAlive())
            audioThread.launch();

        if (videoThread == null)
            videoThread = new VideoThread(this);
        if (!videoThread.isAlive())
            videoThread.launch();

        audioOutput.openDefault();
        if (listener != callback)
           listener = callback;
        RenderManager.getInstance().addListener(this);
        handler.postSeek(false);
    }

    /**
     * Stream 0 is video and stream 1 audio. In MODE_MULTIPLE an offset of 12000 with timeOffset
     * 10000 yields 2000.
     */
    private long getStreamPosition(int streamType)
    {
        long time = 0;
        MediaSource mediaSource = RenderManager.getInstance().getCallback();
        if (mediaSource != null)
        {
            if (MODE_MULTIPLE == mode)
                time = (mediaSource.getOffset(streamType) - timeOffset);
            else
                time = mediaSource.getOffset(streamType);
        }
        return time;
    }

    @Override
    public void onFinish()
    {
        handler.postFinish();
    }

    @Override
    public void onFrameAvailable(int texType, int texId)
    {
        // While not running, each available frame asks both threads for an update; VideoThread
        // then decodes two frames.
        if (!running)
            requestUpdate();
    }

    @Override
    public void onRendererReset()
    {

    }

    @Override
    public void onSurfaceChanged(int width, int height)
    {
        handler.postSeek(true);
    }

    /**
     * The fields are set before queueing, so each thread's seek reads the new target.
     */
    public void prepareSeek(long target, boolean exact, boolean refresh)
    {
        this.seekTarget = target;
        this.exactSeek = exact;
        if (audioThread != null)
            audioThread.requestSeek(refresh);
        if (videoThread != null)
            videoThread.requestSeek(refresh);
    }

    public void seekTo(long target, boolean exact)
    {
        prepareSeek(target, exact, true);
    }

    public void seekToTime(long target)
    {
        seekAndRefresh(target, false);
    }

    /**
     * After seeking, an update is requested, and running is cleared so later frame callbacks keep
     * requesting updates.
     */
    public void seekAndRefresh(long target, boolean exact)
    {
        seekTo(target, exact);
        requestUpdate();
        running = false;
    }

    /**
     * Output is paused and the queues cleared, then listeners are installed that fire when each
     * thread handles its READY. Each sets its own flag and reports both. For example, audio first
     * reports (true,false), video then reports (true,true), and both flags reset.
     */
    public void prepare(final StateListener stateListener)
    {
        audioOutput.pause();
        if (audioThread != null)
        {
            audioThread.clearQueue();
            audioThread.setListener(new MediaThread.CompletionListener() {
                @Override
                public void onComplete(boolean state) {
                    // Locking the controller keeps the two threads' set, report and reset steps
                    // from interleaving.
                    synchronized (PlaybackController.this){
                        if (stateListener != null)
                        {
                            audioDone = true;
                            stateListener.onStateChanged(audioDone, videoDone);
                            if (audioDone && videoDone){
                                audioDone = false;
                                videoDone = false;
                            }
                        }
                    }
                }
            });
        }
        if (videoThread != null)
        {
            videoThread.clearQueue();
            videoThread.setListener(new MediaThread.CompletionListener() {
                @Override
                public void onComplete(boolean state) {
                    synchronized (PlaybackController.this){
                        if (stateListener != null)
                        {
                            videoDone = true;
                            stateListener.onStateChanged(audioDone, videoDone);
                            if (audioDone && videoDone){
                                audioDone = false;
                                videoDone = false;
                            }
                        }
                    }
                }
            });
        }
        running = false;
    }

    public void setAudioMuted(boolean state)
    {
        // The cast holds because audioThread is only assigned AudioThread instances.
        if (audioThread != null)
            ((AudioThread) audioThread).setMuted(state);
    }

    public void setRunning(boolean pending)
    {
        running = pending;
    }

    public void setMode(int value)
    {
        mode = value;
        // Switching to MODE_MULTIPLE keeps the current clip length and offset, which setClipLength
        // and setTimeOffset supply.
        if (mode == MODE_SINGLE){
            clipLength = 0;
            timeOffset = 0;
        }
    }

    public void setClipLength(long val)
    {
        this.clipLength = val;
    }

    public void setTimeOffset(long value) { timeOffset = value; }

    public interface StateListener
    {
        public void onStateChanged(boolean audioDone, boolean videoDone);
    }
}
