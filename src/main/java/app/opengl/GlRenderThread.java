/*
 * Runs a dedicated thread that creates an EGL core and then serves a Looper, so other threads can
 * post work onto it. start launches the thread. The thread publishes its Handler under this
 * object's monitor and uses notifyAll to wake callers blocked in getHandler or getEglCore. stop
 * sends MSG_QUIT and joins; the loop then ends, and the thread releases the core and clears the
 * thread field. The core is created before the handler is published, so once a handler exists the
 * core attempt has finished.
 */
package app.opengl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class GlRenderThread implements Runnable {
    private RenderHandler handler;
    private Looper looper;

    private volatile Thread thread;
    /**
     * running follows the callers' start and stop calls, while thread is non-null from start until
     * releaseEgl clears it.
     */
    private boolean running;
    private volatile EglCore eglCore;

    /**
     * Blocks until the render thread publishes its handler, and returns null if the thread field
     * is cleared first.
     */
    private RenderHandler getHandler() {
        if (handler == null) {
            synchronized (this) {
                while (isAlive() && handler == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        return handler;
    }


    private boolean isAlive() {
        return thread != null;
    }

    private void initEgl() {
        eglCore = EglCoreFactory.createCore();
    }

    private void releaseEgl() {
        eglCore.release();
        thread = null;
    }

    /**
     * A second start before stop throws; after stop the thread can be started again.
     */
    public synchronized void start() {
        if (running) {
            throw new IllegalStateException("GlRenderThread has already been started");
        }
        thread = new Thread(this, "GlRenderThread");
        thread.start();
        running = true;
    }

    /**
     * Joining makes stop return only after the loop has quit and the EGL release has run on the
     * render thread.
     */
    public synchronized void stop() {
        if (running) {
            running = false;
            getHandler().sendEmptyMessage(RenderHandler.MSG_QUIT);
            try {
                thread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    @Override
    public void run() {
        try {
            // An exception here is only printed, leaving eglCore null. The looper still starts, so
            // posting works and getEglCore returns null.
            initEgl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Looper.prepare();
        // Publishing under the lock and calling notifyAll releases waiters in getHandler and
        // getEglCore.
        synchronized (this) {
            looper = Looper.myLooper();
            handler = new RenderHandler(looper);
            notifyAll();
        }
        Looper.loop();
        try {
            // Runs only after the looper has quit.
            releaseEgl();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void post(Runnable r) {
        enqueue(r, false);
    }

    /**
     * Throws if the thread was never started or has exited. When the handler is missing,
     * checkHandler makes it throw; otherwise the task is dropped. postAndGet sets checkHandler
     * because it then blocks on task.get, which would never return for a dropped task.
     */
    private void enqueue(Runnable r, boolean checkHandler) {
        if (!running) {
            throw new IllegalStateException("RenderThread is NOT started when enqueueEvent");
        }
        if (thread == null) {
            throw new IllegalStateException("RenderThread is stopped when enqueueEvent");
        }
        Handler _handler = getHandler();
        if (_handler != null) {
            _handler.post(r);
        } else {
            if (checkHandler) {
                throw new IllegalStateException("RendThread is stopped and the handler is null when enqueueEvent");
            }
        }
    }

    public <T> T postAndGet(FutureTask<T> task) throws InterruptedException, ExecutionException {
        enqueue(task, true);
        return task.get();
    }

    /**
     * Quits the render looper when MSG_QUIT arrives.
     */
    private class RenderHandler extends Handler {
        /**
         * A local message code; handleMessage ignores every other code.
         */
        public static final int MSG_QUIT = 5;

        public RenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUIT: {
                    // quitSafely still handles messages that are already due before the loop
                    // exits.
                    looper.quitSafely();
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Waits until the render thread has tried to create the core (its handler is published after
     * that) or has been cleared. Returns null if the creation failed.
     */
    public EglCore getEglCore() {
        if (eglCore == null) {
            synchronized (this) {
                while (isAlive() && eglCore == null && handler == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        return eglCore;
    }
}
