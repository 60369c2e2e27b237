package belletor;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named worker thread that runs queued tasks and timers one at a time, in order. A task that
 * throws is logged and does not stop the thread or its timers. Tasks added after stop are dropped.
 */
public class Thread {
    private final String name;
    private final Lock mutex = new ReentrantLock();
    private ScheduledExecutorService executor;

    public Thread(String name) {
        this.name = name;
    }

    public void start() {
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            java.lang.Thread thread = new java.lang.Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Tasks already queued still run; nothing new is accepted.
     */
    public void stop() {
        executor.shutdown();
    }

    public void addTask(Runnable task) {
        try {
            executor.execute(() -> run(task));
        } catch (RejectedExecutionException e) {
            NativeLog.w(name, "task dropped, thread stopped");
        }
    }

    /**
     * Runs task on this thread every intervalMs, the first time after one interval.
     */
    public Timer createTimer(String timerName, int intervalMs, Runnable task) {
        return new Timer(executor.scheduleWithFixedDelay(() -> run(task), intervalMs, intervalMs, TimeUnit.MILLISECONDS));
    }

    /**
     * Guards state shared between this thread and its callers.
     */
    public Lock mutex() {
        return mutex;
    }

    private void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            NativeLog.e(name, "task crashed:" + e);
        }
    }
}
