/*
 * Runs tasks on a fixed pool of background threads, twice the processor count, shared through one
 * lazily created instance. When every thread is busy, new tasks wait in an unbounded FIFO queue.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor implements Executor {

    private static BackgroundExecutor instance;
    private final ThreadPoolExecutor executor;

    private BackgroundExecutor() {
        int availableProcessors = Runtime.getRuntime().availableProcessors() * 2;
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are equal, so the pool never grows past its start size and the
        // zero keep-alive does not apply to core threads. For example, 4 processors give 8
        // threads.
        executor = new ThreadPoolExecutor(
                availableProcessors, availableProcessors, 0, TimeUnit.MICROSECONDS, queue
        );
    }

    /**
     * Get singleton instance of {@link BackgroundExecutor}
     * @return instance of {@link BackgroundExecutor}
     */
    public static BackgroundExecutor getInstance() {
        // The instance is built on the first call and returned unchanged after that.
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    /**
     * Execute runnable task
     * @param runnable task
     */
    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
