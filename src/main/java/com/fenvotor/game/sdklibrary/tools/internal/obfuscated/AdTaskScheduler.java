/*
 * Runs ad tasks on one daemon thread, which belongs to a single-thread scheduled executor created
 * on first use, so tasks run one at a time and never in parallel. schedule wraps each task so that
 * an exception is logged under the caller's tag. The thread-check methods compare the current
 * thread with the thread the executor's factory last created.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One daemon thread that owns the ad timers and load state (the "scheduler" or "game" thread).
 * Returned futures are cancelled with GameTimerMgr.cancelTimer.
 */
public final class AdTaskScheduler {
    private static final String TAG = "AdTaskScheduler";
    private static ScheduledExecutorService mExecutor;
    private static volatile Thread mThread;

    private AdTaskScheduler() {
    }

    /**
     * Synchronized, so two first callers cannot create two executors; an executor that has been
     * shut down is replaced.
     */
    private static synchronized ScheduledExecutorService executor() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                // Recorded when the factory creates the thread, which happens on the first
                // submission, so thread checks made before that return false.
                mThread = thread;
                return thread;
            });
        }
        return mExecutor;
    }

    /**
     * Runs r once after delayMs on the scheduler thread; an exception is logged under tag.
     */
    public static ScheduledFuture<?> schedule(final Runnable r, long delayMs, final String tag) {
        return executor().schedule(() -> {
            try {
                r.run();
            } catch (Exception e) {
                e.printStackTrace();
                ToolsLogUtils.e(tag, "AdTaskScheduler run err=" + e.getMessage());
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> scheduleDelayed(Runnable r, long delayMs, String tag) {
        return schedule(r, delayMs, tag);
    }

    public static void post(Runnable r) {
        // Errors from posted tasks are logged under this class's own tag.
        schedule(r, 0, TAG);
    }

    public static boolean isSchedulerThread() {
        return Thread.currentThread() == mThread;
    }

    public static boolean isOnSchedulerThread() {
        return isSchedulerThread();
    }

    public static boolean isOnGameThread() {
        return isSchedulerThread();
    }

    public static void runOnGameThread(Runnable r) {
        post(r);
    }
}
