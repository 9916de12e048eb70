/*
 * Runs subclasses' doInBackground on four shared daemon threads, with waiting jobs ordered by
 * their task's priority. execute wraps the parameters in a Job. The executor's
 * PriorityBlockingQueue sorts Jobs through compareTo, which reads each job's task priority and
 * falls back to creation order. setPriority and execute both lock on the queue, so the job
 * reference is not replaced while it is being re-sorted.
 */
package heise.utils;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A background task run on a shared pool whose queue hands out the highest priority first (equal
 * priorities in order of execute). Raising the priority of a task that is still queued moves it
 * forward; for a running task it only changes the value.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

    private static final int POOL_SIZE = 4;

    /**
     * Shared by all tasks, so among equal priorities the job created first runs first.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PriorityAsyncTask #" + count.getAndIncrement());
            // Daemon threads do not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    };

    private static final PriorityBlockingQueue<Runnable> QUEUE = new PriorityBlockingQueue<>();

    /**
     * Core and maximum size are both four and the priority queue is unbounded, so no extra threads
     * are ever made. When all four threads are busy, jobs wait in priority order.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, QUEUE, THREAD_FACTORY);

    /**
     * volatile because compareTo reads it on worker threads while setPriority writes it from the
     * caller's thread.
     */
    private volatile int priority;
    private Job job;

    public PriorityAsyncTask(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        synchronized (QUEUE) {
            // The queue orders on insertion, so a waiting job is taken out and put back.
            boolean queued = job != null && QUEUE.remove(job);
            this.priority = priority;
            if (queued) {
                QUEUE.add(job);
            }
        }
    }

    @SafeVarargs
    public final void execute(Params... params) {
        synchronized (QUEUE) {
            job = new Job(params);
        }
        EXECUTOR.execute(job);
    }

    protected abstract Result doInBackground(Params... params);

    private class Job implements Runnable, Comparable<Job> {
        private final Params[] params;
        private final long sequence = SEQUENCE.getAndIncrement();

        Job(Params[] params) {
            this.params = params;
        }

        @Override
        public void run() {
            doInBackground(params);
        }

        @Override
        public int compareTo(Job other) {
            int otherPriority = other.getTask().priority;
            if (priority != otherPriority) {
                // Higher priority sorts first: for example, 5 against 2 returns -1.
                return priority > otherPriority ? -1 : 1;
            }
            return Long.compare(sequence, other.sequence);
        }

        /**
         * compareTo needs the other job's outer task to read that task's priority.
         */
        private PriorityAsyncTask<?, ?, ?> getTask() {
            return PriorityAsyncTask.this;
        }
    }
}
