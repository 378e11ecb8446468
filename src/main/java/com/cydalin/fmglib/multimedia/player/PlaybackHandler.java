/*
 * Android Handler that carries player events from worker threads to the thread whose looper it was
 * created on, and passes them to the controller's PlaybackCallback. Every post method writes into
 * one shared PlaybackState and sends that object, so a message is handled with whatever values the
 * state holds at that moment, not at posting time. handleMessage drops messages once the
 * controller is collected or has no callback. Completion is reported only after both audio and
 * video have posted theirs.
 */
package com.cydalin.fmglib.multimedia.player;

import android.os.Handler;
import android.os.Message;

import com.cydalin.fmglib.PlaybackCallback;

import java.lang.ref.WeakReference;

public class PlaybackHandler extends Handler
{
    private static final int MSG_ON_SEEK     = 1;
    private static final int MSG_ON_REFRESH  = 2;
    private static final int MSG_ON_PROGRESS = 3;
    private static final int MSG_ON_COMPLETE = 4;
    private static final int MSG_ON_STOP     = 5;
    private static final int MSG_ON_FINISH   = 6;

    /**
     * Weak, so queued messages do not keep the controller alive.
     */
    private WeakReference<PlaybackController> controllerRef = null;
    /**
     * One instance is shared by every message; a later post overwrites fields that an earlier,
     * still queued message will read.
     */
    private PlaybackState state = null;

    public PlaybackHandler(PlaybackController controller)
    {
        controllerRef = new WeakReference<>(controller);
        state = new PlaybackState();
    }

    public void postSeek(boolean val)
    {
        if (state != null)
        {
            state.seeking = val;
            sendMessage(obtainMessage(MSG_ON_SEEK, state));
        }
    }

    public void postRefresh(boolean val)
    {
        if (state != null)
        {
            state.refreshing = val;
            sendMessage(obtainMessage(MSG_ON_REFRESH, state));
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        PlaybackController player = (controllerRef != null) ? controllerRef.get() : null;
        if (player == null)
            return;
        PlaybackCallback listener = player.getListener();
        if (listener == null)
            return;

        PlaybackState data = (PlaybackState) msg.obj;
        switch (msg.what)
        {
        case MSG_ON_SEEK:
            listener.onPlayerSeeked(player, data.seeking);
            break;

        case MSG_ON_REFRESH:
            listener.onPlayerUpdate(player, data.refreshing);
            break;

        case MSG_ON_PROGRESS:
            listener.onPlaybackProgress(player, data.progress);
            break;

        case MSG_ON_COMPLETE:
            // Both flags must be set. If audio posts 0 and video later posts 1, the first message
            // handled with only audio set does nothing. The first one that sees both set resets
            // them, clears running and reports completion.
            synchronized (data)
            {
                if (data.audioFinished && data.videoFinished)
                {
                    data.audioFinished = false;
                    data.videoFinished = false;
                    /** update the running state after finishing */
                    player.setRunning(false);
                    listener.onPlaybackCompleted(player);
                }
            }
            break;

        case MSG_ON_STOP:
            // MSG_ON_STOP comes from postStop, which destroy calls.
            player.setRunning(false);
            // Clears running before the callback, so frame callbacks resume requesting updates.
            listener.onPlaybackPaused(player);
            break;

        case MSG_ON_FINISH:
            // MSG_ON_FINISH comes from postFinish and carries no state object.
            listener.onPlaybackStarted(player);
            break;
        }
    }

    public void postProgress(float value)
    {
        if (state != null)
        {
            state.progress = value;
            sendMessage(obtainMessage(MSG_ON_PROGRESS, state));
        }
    }

    public void postFinish()
    {
        sendMessage(obtainMessage(MSG_ON_FINISH));
    }

    /**
     * @param streamType : 0 marks the audio thread as finished, any other value the video thread
     */
    public void postCompletion(int streamType)
    {
        // The flag is set before sending, so the handler sees it even if an earlier completion
        // message is still queued.
        if (state != null)
        {
            if (streamType == 0)
                state.audioFinished = true;
            else
                state.videoFinished = true;
            sendMessage(obtainMessage(MSG_ON_COMPLETE, state));
        }
    }

    public void postStop()
    {
        if (state != null)
            sendMessage(obtainMessage(MSG_ON_STOP, state));
    }


    /**
     * Plain fields written by worker threads and read on the handler's thread.
     */
    public static final class PlaybackState
    {
        public float progress = 0;
        public boolean seeking = false;
        public boolean refreshing = false;
        public boolean audioFinished = false;
        public boolean videoFinished = false;
    }
}
