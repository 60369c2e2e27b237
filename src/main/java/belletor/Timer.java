package belletor;

import java.util.concurrent.ScheduledFuture;

/**
 * A repeating task of a belletor Thread (Thread.createTimer).
 */
public class Timer {
    private final ScheduledFuture<?> future;

    Timer(ScheduledFuture<?> future) {
        this.future = future;
    }

    public void stop() {
        future.cancel(false);
    }
}
