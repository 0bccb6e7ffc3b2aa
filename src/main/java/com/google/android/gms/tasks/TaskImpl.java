/*
 * Holds a single outcome, either a result or an exception, and completes once. Each setter checks
 * and sets complete and stores its value while holding lock. It then passes this instance to the
 * listener queue after the lock is released. The set methods run the completion check with the
 * message "Task is already complete"; trySetException does not.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

final class TaskImpl<TResult> extends Task<TResult> {
    private final ListenerQueue<TResult> listeners = new ListenerQueue<>();
    private boolean complete;
    private final Object lock = new Object();
    private TResult result;
    private Exception exception;

    private void checkNotComplete() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    public void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            this.checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.flush(this);
    }

    public void setResult(TResult result) {
        synchronized (this.lock) {
            this.checkNotComplete();
            this.complete = true;
            this.result = result;
        }
        this.listeners.flush(this);
    }

    /**
     * A second completion leaves the stored result or exception unchanged and returns false,
     * without running the check the set methods use.
     */
    public boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listeners.flush(this);
        return true;
    }
}
