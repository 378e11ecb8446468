/*
 * Runs a single worker thread that takes items from a caller-supplied blocking queue and hands
 * each to the subclass's process. Other threads add items with enqueue and can post Runnables,
 * which the worker runs before its next item. post interrupts the thread to wake it from a
 * blocking take. start and stop share a lock and the running flag. stop clears the queue and
 * interrupts, so the loop sees running false and exits through clearQueue.
 */
package com.cydalin.common.tasks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class QueueWorker<T> {
    private final String threadName;
    private final Thread thread;

    private final BlockingQueue<T> queue;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition resumeCondition = lock.newCondition();

    private boolean paused = false;
    private final boolean blockOnIdle;
    private final AtomicBoolean idleWaiting = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);

    public QueueWorker(String threadName, BlockingQueue<T> queue) {
        this(threadName, queue, false);
    }

    /**
     * Filled from any thread by post and drained by the worker; the copy-on-write list lets
     * removal and addition interleave without locking.
     */
    private final CopyOnWriteArrayList<Runnable> tasks;

    public QueueWorker(String threadName, BlockingQueue<T> queue, boolean blockOnIdle) {
        this.threadName = threadName;
        this.thread = new Thread(workerLoop, this.threadName);
        this.blockOnIdle = blockOnIdle;
        this.queue = queue;
        this.tasks = new CopyOnWriteArrayList<>();
    }

    public void post(Runnable runnable) {
        if (!running.get()) throw new IllegalStateException("Not started");

        tasks.add(runnable);
        // Wakes the worker if it is blocked in queue.take(), so the task runs now instead of
        // waiting for the next item.
        thread.interrupt();
    }

    public int pendingCount() {
        return queue.size();
    }

    public final boolean isRunning() {
        return running.get();
    }

    public void start() {
        try {
            lock.lock();
            // Checked under the lock, so repeated start calls while running do nothing.
            if (!running.get()) {
                running.set(true);
                thread.start();
            }
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        try {
            lock.lock();
            if (running.get()) {
                // Pending items are dropped first; the interrupt then breaks a blocked take so the
                // loop re-reads running and ends.
                queue.clear();
                running.set(false);
                thread.interrupt();
            }
        } finally {
            lock.unlock();
        }
    }

    public final void enqueue(T t) {
        // Items offered before start or after stop are silently dropped; put blocks while a
        // bounded queue is full, and an interrupt there loses the item.
        if (!running.get()) return;

        try {
            queue.put(t);
        } catch (InterruptedException e) {
            String msg = threadName + " interrupt when putAndWait";
        }
    }

    private final Runnable workerLoop = new Runnable() {
        @Override
        public void run() {
            // Checked once on the worker thread; false ends the thread without processing and
            // without touching running.
            if (!isReady()) return;

            while (running.get()) {
                // 任务调度
                while (tasks.size() > 0) {
                    // Tasks run in posting order; an exception from one is printed and the rest
                    // still run.
                    final Runnable runnable = tasks.remove(0);
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 空闲点
                if (blockOnIdle && idleWaiting.get()) {
                    try {
                        lock.lock();
                        // Loops on the condition to survive spurious wakeups; stop ends the wait
                        // through running turning false.
                        while (paused && running.get()) {
                            resumeCondition.await();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }

                    if (!running.get()) break;
                }

                T item;
                try {
                    item = queue.take();
                } catch (InterruptedException e) {
                    String msg = threadName + " interrupt when work";
                    // An interrupt from post or stop lands here; continue re-checks running and
                    // drains posted tasks first.
                    continue;
                }

                try {
                    // Returning false ends the loop for good even though running stays true;
                    // exceptions are printed and the loop carries on.
                    if (!process(item)) break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs on the worker thread whenever the loop exits; subclasses may override it to
            // release leftover items.
            clearQueue();
        }
    };

    protected void clearQueue() {
        queue.clear();
    }

    protected boolean isReady() {
        return true;
    }

    protected abstract boolean process(T item);
}
