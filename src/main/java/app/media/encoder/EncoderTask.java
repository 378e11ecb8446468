/*
 * Runs one encoder on a dedicated thread with its own Looper. start prepares the encoder on the
 * caller's thread and then starts that thread. The thread publishes its handler under this
 * object's monitor and wakes any caller waiting in getHandler. encodeFrame and signalEndOfStream
 * post FutureTasks and block until the encoder thread has run them, while frameAvailable only
 * requests a drain. stop sends a quit message and joins the thread, and once the loop ends,
 * cleanup stops the encoder and clears thread.
 */
package app.media.encoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.media.error.DecoderException;
import app.media.error.SeekException;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class EncoderTask<E extends BaseEncoder> implements Runnable
{
    private static final String TAG = "AV-MediaEncoderTask";
    /**
     * Message codes dispatched by EncoderHandler; MSG_ENCODE_FRAME expects an InputEvent as its
     * obj.
     */
    private static final int MSG_ENCODE_FRAME = 0;
    private static final int MSG_FRAME_AVAILABLE = 1;
    private static final int MSG_STOP_RECORDING = 2;

    private final E encoder;

    /**
     * null before start and again after cleanup; isStopped reads it.
     */
    private volatile Thread thread;
    /**
     * Set once and never reset, so a stopped task cannot be started again.
     */
    private volatile boolean started = false;

    private Looper looper;
    private EncoderHandler handler;

    public EncoderTask(E encoder)
    {
        this.encoder = encoder;
    }

    /**
     * Takes the unlocked fast path once the handler exists; otherwise it waits on this monitor
     * until run publishes the handler or the thread is gone. Interrupts are ignored and the wait
     * resumes. Before start, isStopped is true, so it returns null.
     */
    private EncoderHandler getHandler()
    {
        if (handler == null)
        {
            synchronized (this)
            {
                // wait until the encoder thread has created its handler
                while (!isStopped() && handler == null)
                {
                    try
                    {
                        wait();
                    } catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        return handler;
    }

    public synchronized void start()
    {
        if (started)
            throw new IllegalStateException("MediaEncoderTask has already been started");

        try
        {
            // prepare runs on the caller's thread; if it throws, no thread is created and started
            // stays false.
            encoder.prepare();
        } catch (DecoderException e)
        {
            throw e;
        } catch (SeekException e)
        {
            throw e;
        }

        thread = new Thread(this, "MediaEncoderTask");
        thread.start();

        started = true;
    }

    public synchronized void stop()
    {
        if (started)
        {
            // stop holds this monitor, but wait in getHandler releases it, so run can still enter
            // its synchronized block and publish the handler.
            Handler h = getHandler();
            if (h != null)
            {
                // Messages and posts already queued are handled before the quit message.
                h.sendEmptyMessage(MSG_STOP_RECORDING);
            }
            Thread t = thread;

            try
            {
                // join returns after cleanup has run; an interrupt ends the wait early and is
                // ignored.
                if (t != null)
                    t.join();
            } catch (InterruptedException e)
            {
            }
        }
    }

    private boolean isStopped()
    {
        return thread == null;
    }

    @Override
    public void run()
    {
        // Looper.prepare must come before the handler is built on this thread; notifyAll wakes
        // callers blocked in getHandler.
        prepareThread();
        Looper.prepare();
        synchronized (this)
        {
            looper = Looper.myLooper();
            handler = new EncoderHandler(looper);
            notifyAll();
        }
        // Blocks until quitLooper runs, and then the cleanup runs on this same thread.
        Looper.loop();
        // cleanup when loop finished
        cleanup();
    }

    private void quitLooper()
    {
        // quitSafely delivers messages that are already due and then ends the loop; posts made
        // after that return false.
        handler.getLooper().quitSafely();
    }

    private void prepareThread()
    {
    }

    private void doSignalEndOfStream() throws DecoderException
    {
        try
        {
            encoder.drainOutput(true);
        } catch (DecoderException e)
        {
            Log.e(TAG, "signalEndOfStream err: " + e);
            // The rethrow makes the FutureTask fail, so task.get in signalEndOfStream throws
            // ExecutionException.
            throw e;
        }
    }

    private void cleanup()
    {
        try
        {
            // Failures while stopping are printed, so thread is still cleared.
            encoder.stopEncoder();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        thread = null;
    }

    /**
     * Blocks the caller until the encoder thread has signalled end of stream and drained
     * everything up to the end-of-stream buffer.
     */
    public void signalEndOfStream()
            throws InterruptedException, ExecutionException
    {
        if (!started)
            throw new IllegalStateException("EncoderTask is NOT started when signalEndOfStream");

        if (thread == null)
            throw new IllegalStateException("EncoderTask is stopped when signalEndOfStream");

        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws DecoderException
            {
                doSignalEndOfStream();
                return true;
            }
        });
        enqueueEvent(task, true);

        task.get();
    }

    /**
     * Requests a non-blocking drain of ready output on the encoder thread; the message is dropped
     * if no handler exists.
     */
    public void frameAvailable()
    {
        if (!started)
            throw new IllegalStateException("EncoderTask is NOT started when frameAvailable");

        if (thread == null)
            throw new IllegalStateException("EncoderTask is stopped when frameAvailable");

        Handler handler = getHandler();
        if (handler != null)
        {
            handler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
        }
    }

    public E getEncoder()
    {
        return encoder;
    }

    private void drainEncoder()
    {
        try
        {
            // Drain failures here are only logged, so the loop keeps running.
            encoder.drainOutput(false);
        } catch (DecoderException e)
        {
            Log.e(TAG, "drainEncoder err: " + e);
        }
    }

    private void enqueueInputBuffer(InputEvent event)
    {
        try
        {
            writeAllInput(event.buffer, event.presentationTimeUs);
        } catch (DecoderException e)
        {
            Log.e(TAG, "enqueueInputBuffer err: " + e);
        }
    }

    /**
     * Queues the whole input buffer into the encoder, looping until nothing of it remains.
     */
    private void writeAllInput(ByteBuffer buffer, long presentationTimeUs)
    {
        // An empty buffer queues nothing, so this path never signals end of stream. If the encoder
        // stops, the next queueInput throws DecoderException, which ends the loop.
        while (buffer.remaining() > 0)
        {
            encoder.queueInput(buffer, presentationTimeUs);
        }
    }

    /**
     * The buffer is consumed on the encoder thread, which advances its position; the caller should
     * leave it alone until this method returns. Input errors reach the caller as
     * ExecutionException.
     */
    public void encodeFrame(final ByteBuffer buffer, final long presentationTimeUs)
            throws InterruptedException, ExecutionException
    {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                writeAllInput(buffer, presentationTimeUs);
                return true;
            }
        });
        enqueueEvent(task, true);

        task.get();
    }

    /**
     * throwWhenStopped only decides whether a missing handler or a rejected post throws. Otherwise
     * the task is dropped.
     */
    private void enqueueEvent(Runnable task, boolean throwWhenStopped)
    {
        // Both checks throw regardless of throwWhenStopped.
        if (!started)
            throw new IllegalStateException("EncoderThread is NOT started when enqueueEvent");

        if (thread == null)
            throw new IllegalStateException("EncoderThread is stopped when enqueueEvent");

        Handler handler = getHandler();
        if (handler != null)
        {
            // post returns false once the looper has quit.
            if (!handler.post(task) && throwWhenStopped)
                throw new IllegalStateException("EncoderThread has quit its looper when enqueueEvent");
        } else if (throwWhenStopped)
        {
            throw new IllegalStateException("EncoderThread is stopped and the handler is null when enqueueEvent");
        }
    }

    /**
     * Handler running on the encoder thread's looper.
     */
    class EncoderHandler extends Handler
    {
        public EncoderHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Unknown message codes are ignored.
            switch (msg.what)
            {
                case MSG_FRAME_AVAILABLE:
                    drainEncoder();
                    break;
                case MSG_STOP_RECORDING:
                    quitLooper();
                    break;
                case MSG_ENCODE_FRAME:
                    enqueueInputBuffer((InputEvent) msg.obj);
                    break;
            }
        }
    }

    /**
     * Carries a buffer and its timestamp for MSG_ENCODE_FRAME.
     */
    static class InputEvent
    {
        private ByteBuffer buffer;
        private long presentationTimeUs;
    }
}
