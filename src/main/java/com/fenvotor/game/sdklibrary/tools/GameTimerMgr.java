/*
 * Runs delayed, repeating, fixed-count and countdown jobs on two lazily created four-thread
 * scheduled pools. Countdowns use one pool and every other task kind uses the other. Each add
 * method wraps the caller's work so an exception is logged instead of escaping. The fixed-count
 * and countdown variants cancel their own future once their limit is reached, through a reference
 * filled in after scheduling. Countdown callbacks are posted to the UI thread of the Activity
 * bound by init and are dropped while none is bound; onDestroy shuts both pools and clears that
 * Activity.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class GameTimerMgr {
    private static final String TAG = "GameTimerMgr";
    /**
     * Null until first use and reset to null by onDestroy; later add calls then create a fresh
     * pool.
     */
    private static ScheduledExecutorService mTimerPool;
    private static ScheduledExecutorService mCountdownTimerPool;
    /**
     * Read for every countdown callback; null before init and after onDestroy, so countdowns then
     * tick silently.
     */
    private static Activity mAppActivity = null;

    /**
     * 按给定时长执行一次倒计时，在UI线程回调；总时长到点后自动 cancel
     *
     * @param delayimmediately     首次触发前延迟，ms
     * @param totalTime       总时长，ms
     * @param interval        间隔，ms
     * @param outputTag       输出日志的标签，日志等级为 error
     * @param onCountDownTickListener 每次倒计时回调（UI），剩余时间，ms 及结束回调
     * @return ScheduledFuture
     */
    public static ScheduledFuture<?> addCountDownTask(long delayimmediately, final long totalTime, final long interval,
            final OnCountDownTickListener onCountDownTickListener,
            final String outputTag) {
        ToolsLogUtils.i(TAG, "addFixedTimesTask initialDelay=" + delayimmediately + ", totalTime=" + totalTime + ", interval="
                + interval + ", outputTag=" + outputTag);
        // Loses one interval per run: totalTime 3000 with interval 1000 reports 2000, 1000 and 0,
        // while totalTime 2500 reports 1500, 500 and -500, so onTick can receive a negative value.
        final AtomicLong remainingMs = new AtomicLong(totalTime);
        // Lets the task cancel itself; it is set only after scheduleWithFixedDelay returns, so a
        // very early run may still see null.
        final AtomicReference<ScheduledFuture<?>> selfRef = new AtomicReference<>();
        // Makes onFinish post at most once and turns any run after the end into a no-op.
        final AtomicBoolean finished = new AtomicBoolean(false);

        ScheduledFuture<?> future = ensureCountdownTimerPool().scheduleWithFixedDelay(() -> {
            try {
                if (finished.get()) {
                    return;
                }
                long left = remainingMs.addAndGet(-interval);
                runOnMainThread(() -> onCountDownTickListener.onTick(left));
                // Only the first run reaching zero or below wins the compareAndSet and handles the
                // end.
                if (left <= 0 && finished.compareAndSet(false, true)) {
                    ScheduledFuture<?> tick = selfRef.get();
                    // With no future yet the finish is still posted and the check after scheduling
                    // cancels it; a future already cancelled through cancelTimer skips onFinish.
                    if (tick == null || !tick.isCancelled()) {
                        if (tick != null) {
                            tick.cancel(false);
                        }
                        runOnMainThread(() -> onCountDownTickListener.onFinish());
                    }
                }
            } catch (Exception e) {
                // Swallowing the exception keeps the task scheduled, since a periodic task that
                // throws has all later runs suppressed.
                e.printStackTrace();
                ToolsLogUtils.e(TAG, "addCountDownTask run err=" + e.getMessage());
                ToolsLogUtils.e(outputTag, "addCountDownTask run err=" + e.getMessage());
            }
        }, delayimmediately, interval, TimeUnit.MILLISECONDS);

        // Covers a countdown that finished before its future was stored, e.g. zero delay with
        // totalTime no larger than interval, so it stops repeating.
        selfRef.set(future);
        if (finished.get()) {
            future.cancel(false);
        }
        return future;
    }

    /**
     * 按间隔固定次数执行
     *
     * @param outputTag        输出日志的标签，日志等级为 error
     * @param r                通知的Runnable
     * @return ScheduledFuture
     */
    public static ScheduledFuture<?> addFixedTimesTask(final Runnable r, long delayimmediately, final long interval,
            final int timesToRun, final String outputTag) {
        ToolsLogUtils.i(TAG, "addFixedTimesTask initialDelay=" + delayimmediately + ", period=" + interval + ", totalTimes="
                + timesToRun + ", outputTag=" + outputTag);
        final TimeUnit unit = TimeUnit.MILLISECONDS;
        final AtomicInteger runCount = new AtomicInteger(0);
        final AtomicReference<ScheduledFuture<?>> selfRef = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean(false);

        ScheduledFuture<?> future = ensureTimerPool().scheduleWithFixedDelay(() -> {
            try {
                if (done.get()) {
                    return;
                }
                // Counted before r runs; a timesToRun of zero or less still runs once, because 1
                // >= 0 ends it.
                int n = runCount.incrementAndGet();
                r.run();
                if (n >= timesToRun && done.compareAndSet(false, true)) {
                    ScheduledFuture<?> timer = selfRef.get();
                    // A null future means the limit came before scheduling returned; the check
                    // below the schedule call cancels it instead, without this log line.
                    if (timer != null && !timer.isCancelled()) {
                        timer.cancel(false);
                        ToolsLogUtils.i(TAG, "addFixedTimesTask times=" + timesToRun + ", cancel task");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToolsLogUtils.e(TAG, "addFixedTimesTask run err=" + e.getMessage());
                ToolsLogUtils.e(outputTag, "addFixedTimesTask run err=" + e.getMessage());
            }
        }, delayimmediately, interval, unit);

        selfRef.set(future);
        if (done.get()) {
            future.cancel(false);
        }
        return future;
    }

    /**
     * 单次延迟任务
     *
     * @return ScheduledFuture
     */
    public static ScheduledFuture<?> addOneTimeTask(final Runnable r, long delayMillis, final String outputTag) {
        ToolsLogUtils.i(TAG, "addOneTimeTask delay=" + delayMillis + ", outputTag=" + outputTag);
        final TimeUnit unit = TimeUnit.MILLISECONDS;
        // Runs once; the returned future can still be passed to cancelTimer before the delay ends.
        return ensureTimerPool().schedule(() -> {
            try {
                r.run();
            } catch (Exception e) {
                e.printStackTrace();
                ToolsLogUtils.e(TAG, "addOneTimeTask run err=" + e.getMessage());
                ToolsLogUtils.e(outputTag, "addOneTimeTask run err=" + e.getMessage());
            }
        }, delayMillis, unit);
    }

    /**
     * 周期无限次任务（直到线程池在 {@link #onDestroy()} 中关闭）
     */
    public static void addTimerTask(final Runnable r, long delay, long period, TimeUnit unit, final String outputTag) {
        ToolsLogUtils.i(TAG, "addTimerTask delay=" + delay + ", period=" + period + ", outputTag=" + outputTag);
        // The future is not returned, so this task stops only when onDestroy shuts the pool down.
        ensureTimerPool().scheduleWithFixedDelay(() -> {
            try {
                r.run();
            } catch (Exception e) {
                e.printStackTrace();
                ToolsLogUtils.e(TAG, "addTimerTask run err=" + e.getMessage());
                ToolsLogUtils.e(outputTag, "addTimerTask run err=" + e.getMessage());
            }
        }, delay, period, unit);
    }

    /**
     * 取消定时任务（正在执行时默认不中断线程）
     */
    public static void cancelTimer(ScheduledFuture<?> future) {
        cancelTimer(future, false);
    }

    /**
     * 取消定时任务
     *
     * @param mayInterruptIfRunning 是否允许中断正在执行的任务线程
     */
    public static void cancelTimer(ScheduledFuture<?> future, boolean mayInterruptIfRunning) {
        // Null is ignored and an already cancelled future is left alone, so repeated calls have no
        // further effect.
        if (future != null && !future.isCancelled()) {
            future.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * 初始化线程池（在 {@link #init} 中调用；懒加载亦可单独调用）
     *
     * @return ScheduledExecutorService
     */
    private static synchronized ScheduledExecutorService ensureTimerPool() {
        // Synchronized on the class like onDestroy, so creation and shutdown never interleave; a
        // shut-down pool rejects tasks and is replaced.
        if (mTimerPool == null || mTimerPool.isShutdown()) {
            mTimerPool = Executors.newScheduledThreadPool(4);
        }
        return mTimerPool;
    }

    private static synchronized ScheduledExecutorService ensureCountdownTimerPool() {
        if (mCountdownTimerPool == null || mCountdownTimerPool.isShutdown()) {
            mCountdownTimerPool = Executors.newScheduledThreadPool(4);
        }
        return mCountdownTimerPool;
    }

    /**
     * 绑定当前 Activity 以便在 UI 线程回调，并创建线程池
     */
    public static void init(Activity act) {
        // Calling init again swaps the Activity and keeps existing pools.
        mAppActivity = act;
        ensureTimerPool();
        ensureCountdownTimerPool();
        ToolsLogUtils.i(TAG, "initData");
    }

    /**
     * Activity 销毁时调用，关闭线程池并释放 Activity 引用
     */
    public static synchronized void onDestroy() {
        if (mTimerPool != null) {
            // shutdownNow interrupts running tasks and drops queued runs, so pending countdowns
            // and fixed-count tasks end early.
            mTimerPool.shutdownNow();
            mTimerPool = null;
        }
        if(mCountdownTimerPool != null) {
            mCountdownTimerPool.shutdownNow();
            mCountdownTimerPool = null;
        }
        mAppActivity = null;
    }

    /**
     * 倒计时回调接口
     */
    public interface OnCountDownTickListener {
        /**
         * 倒计时回调
         *
         * @param millisRemaining 剩余时间(ms)
         */
        void onTick(long millisRemaining);

        /**
         * 倒计时结束回调
         */
        void onFinish();
    }

    /**
     * 在 Activity UI 线程执行
     */
    private static void runOnMainThread(Runnable r) {
        // Copied to a local so a concurrent onDestroy cannot null it between the check and the
        // call.
        Activity activity = mAppActivity;
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

}
