/*
 * Stand-in for Google Play services' Tasks helpers (see Task).
 */
package com.google.android.gms.tasks;

import java.util.concurrent.atomic.AtomicInteger;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        Task<TResult> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        Task<TResult> task = new Task<>();
        task.setException(e);
        return task;
    }

    /** Completes when every task has; fails with the first failure met. */
    public static Task<Void> whenAll(Task<?>... tasks) {
        final Task<Void> all = new Task<>();
        if (tasks.length == 0) {
            all.setResult(null);
            return all;
        }
        final AtomicInteger left = new AtomicInteger(tasks.length);
        final Exception[] failure = new Exception[1];
        for (Task<?> each : tasks) {
            watch(each, all, left, failure);
        }
        return all;
    }

    private static <T> void watch(Task<T> task, Task<Void> all, AtomicInteger left, Exception[] failure) {
        task.addOnCompleteListener(t -> {
            if (!t.isSuccessful() && failure[0] == null) {
                failure[0] = t.getException();
            }
            if (left.decrementAndGet() == 0) {
                // The first failure is passed on as is; the real whenAll wraps failures in an
                // ExecutionException.
                if (failure[0] != null) {
                    all.setException(failure[0]);
                } else {
                    all.setResult(null);
                }
            }
        });
    }
}
