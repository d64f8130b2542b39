// Stand-in for Play services Tasks' Task (not served here): the result of an operation that
// completes once, with a result or an exception. Listeners are always called on the main thread,
// whether they are added before or after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Task<T> {

    private boolean complete;
    private T result;
    private Exception exception;
    /** Deliveries waiting for completion. */
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    /** Completes the task once and posts every waiting listener to the main thread. */
    void complete(T result, Exception exception) {
        List<Runnable> deliveries;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            deliveries = new ArrayList<>(waiting);
            waiting.clear();
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable delivery : deliveries) {
            main.post(delivery);
        }
    }

    /** True when the task completed without an exception. */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // Wraps the failure in a plain RuntimeException here, where Play services throws
            // RuntimeExecutionException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return addOnCompleteListener(null, listener);
    }

    /** The listener is dropped if the activity has been destroyed by the time the task completes. */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                // An activity-scoped listener is dropped only once its activity is destroyed here,
                // whereas Play services removes it at the activity's onStop.
                if (activity == null || !activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        };
        synchronized (this) {
            if (!complete) {
                waiting.add(delivery);
                return this;
            }
        }
        new Handler(Looper.getMainLooper()).post(delivery);
        return this;
    }
}
