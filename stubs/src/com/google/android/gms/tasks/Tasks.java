// Stand-in for Play services Tasks' Tasks (not served here): makes failed tasks and tasks that
// run a piece of work on a given executor.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.complete(null, exception);
        return task;
    }

    /** Runs the callable on the executor; the task completes with its result or its exception. */
    public static <T> Task<T> call(Executor executor, final Callable<T> callable) {
        final Task<T> task = new Task<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    task.complete(null, e);
                    return;
                }
                task.complete(result, null);
            }
        });
        return task;
    }
}
