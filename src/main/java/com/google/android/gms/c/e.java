/*
 * Holds a single outcome, either a result or an exception, and completes once. Each setter checks
 * and sets c and stores its value while holding lock a. It then passes this instance to b_3.a
 * after the lock is released. The a setters run the completion check with the message "Task is
 * already complete"; b does not.
 */
package com.google.android.gms.c;

final class e<TResult> extends a<TResult> {
    private final d<TResult> b_3 = new d<>();
    private boolean c;
    private final Object a = new Object();
    private TResult d;
    private Exception e;

    private void a() {
        com.google.android.gms.common.internal.b.a(!this.c, "Task is already complete");
    }

    public void a(Exception exception) {
        com.google.android.gms.common.internal.b.a(exception, "Exception must not be null");
        synchronized (this.a) {
            this.a();
            this.c = true;
            this.e = exception;
        }
        this.b_3.a(this);
    }

    public void a(TResult result) {
        synchronized (this.a) {
            this.a();
            this.c = true;
            this.d = result;
        }
        this.b_3.a(this);
    }

    /**
     * A second completion leaves the stored result or exception unchanged and returns false,
     * without running the check the a setters use.
     */
    public boolean b(Exception exception) {
        com.google.android.gms.common.internal.b.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b_3.a(this);
        return true;
    }
}
