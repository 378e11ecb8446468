/*
 * Worker thread driven by a blocking queue of StateMessage commands. Callers enqueue SEEK,
 * PROCESS, UPDATE, READY or STOP, and run takes them one at a time, passing them to the subclass's
 * seek, renderFrame and onUpdate. PROCESS queues itself again whenever the queue is otherwise
 * empty, so frames keep coming until another command arrives or the queue is cleared. A READY
 * message fires the listener installed by setListener and then drops it. The loop ends when the
 * weakly held controller is gone, the render manager has no media source, running is cleared, or
 * take is interrupted.
 */
package com.cydalin.fmglib.multimedia.player;

import com.cydalin.fmglib.MediaSource;
import com.cydalin.fmglib.log.FmgLog;
import com.cydalin.fmglib.render.RenderManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MediaThread extends Thread
{
    /**
     * Unbounded LinkedBlockingQueue, so put does not wait for space.
     */
    protected BlockingQueue<StateMessage> stateQueue;
    /**
     * Weak, so this thread does not keep the controller alive; run exits once the controller is
     * collected.
     */
    protected WeakReference<PlaybackController> playerRef;
    /**
     * Last message taken, read again after the switch to detect READY.
     */
    protected volatile StateMessage currentState;
    protected volatile boolean running;
    protected volatile CompletionListener listener;

    public MediaThread(PlaybackController player)
    {
        if (player != null)
            playerRef = new WeakReference<PlaybackController>(player);
        stateQueue = new LinkedBlockingQueue<StateMessage>();
    }

    public void requestSeek(boolean flag)
    {
        enqueue(new StateMessage(StateMessage.SEEK, flag));
    }

    public void signalReady()
    {
        enqueue(new StateMessage(StateMessage.READY, true));
    }

    public void requestProcess()
    {
        enqueue(new StateMessage(StateMessage.PROCESS, true));
    }

    /**
     * onStop runs first so that a subclass can wake anything this thread is blocked on. STOP has
     * no case in the switch; it only wakes take so the loop sees running is false and exits.
     */
    public void shutdown()
    {
        onStop();
        running = false;
        stateQueue.clear();
        enqueue(new StateMessage(StateMessage.STOP, true));
    }

    public void requestUpdate()
    {
        enqueue(new StateMessage(StateMessage.UPDATE, true));
    }

    /**
     * The running guard stops a repeated launch from calling start again while the loop is active.
     */
    public void launch()
    {
        if (!running)
        {
            running = true;
            start();
        }
    }

    @Override
    public void run()
    {
        onThreadStart();

        while (running)
        {
            // The controller and source are checked again on every pass before the thread blocks
            // on take.
            final PlaybackController player = (playerRef != null) ? playerRef.get() : null;
            if (player == null)
                break;

            final MediaSource mediaSource = RenderManager.getInstance().getCallback();
            if (mediaSource == null)
                break;

            try{
                currentState = stateQueue.take();
                switch (currentState.what)
                {
                case StateMessage.SEEK:
                    seek(player, mediaSource, currentState.flag);
                    // READY is queued only when nothing else is waiting, so a burst of seeks
                    // signals readiness once, after the last one.
                    if (stateQueue.isEmpty()){
                        signalReady();
                    }
                    break;
                case StateMessage.PROCESS:
                    renderFrame(player, mediaSource);
                    /** keep processing frames as long as no other state is pending */
                    if (stateQueue.isEmpty()){
                        // Re-queuing PROCESS only on an empty queue lets SEEK, UPDATE or STOP
                        // messages run before the next frame.
                        requestProcess();
                    }
                    break;
                case StateMessage.UPDATE:
                    onUpdate(player, mediaSource);
                    break;
                }
            }catch (InterruptedException e){
                FmgLog.error("FMGPlayer", "run InterruptedException : " + e.toString());
                // An interrupt while waiting, as destroy sends, ends the loop for good.
                running = false;
                break;
            }

            // READY has no case in the switch and only matters here. The listener is cleared so it
            // fires once per setListener.
            if (currentState.what == StateMessage.READY && listener != null){
                listener.onComplete(true);
                listener = null;
            }
        }
        FmgLog.info("FMGPlayer", this.getClass().getSimpleName() + " run exit!!!");
    }

    public void setListener(CompletionListener l)
    {
        this.listener = l;
        // READY goes to the back of the queue, so the listener fires only after every message
        // already queued has been handled.
        enqueue(new StateMessage(StateMessage.READY, true));
    }

    public void clearQueue()
    {
        stateQueue.clear();
    }

    protected abstract void onUpdate(PlaybackController player, MediaSource mediaSource);

    protected void onStop() { }

    protected void onThreadStart() { }

    /**
     * If put is interrupted, the message is dropped after logging.
     */
    protected void enqueue(StateMessage msg)
    {
        try {
            stateQueue.put(msg);
        }catch (InterruptedException e){
            FmgLog.error("FMGPlayer", "putState InterruptedException : " + e.toString());
        }
    }

    protected abstract void seek(PlaybackController player, MediaSource mediaSource, boolean flag);

    protected abstract void renderFrame(PlaybackController player, MediaSource mediaSource);


    /**
     * Inner non-static class, so each message holds a reference to the MediaThread that created
     * it.
     */
    public class StateMessage
    {
        public static final int READY = 0;
        public static final int SEEK = 1;
        public static final int UPDATE = 2;
        public static final int PROCESS = 3;
        public static final int STOP = 4;

        public int what;
        public boolean flag;

        /**
         * Constructor of StateMessage.
         *
         * @param what
         *        : the state of current message
         *
         * @param flag
         *        : passed on to the seek handling
         */
        public StateMessage(int what, boolean flag)
        {
            this.what = what;
            this.flag = flag;
        }
    }


    public interface CompletionListener
    {
        public void onComplete(boolean state);
    }
}
