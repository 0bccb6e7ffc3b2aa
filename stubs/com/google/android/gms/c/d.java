/*
 * Stand-in for Play services' queue of task-completion listeners (not served under this shrunk
 * name): a(task) hands the completed task to each queued listener once, in order.
 */
package com.google.android.gms.c;

import java.util.ArrayDeque;
import java.util.Queue;

final class d<TResult> {
    interface Listener<TResult> {
        void onComplete(a<TResult> task);
    }

    private final Queue<Listener<TResult>> queue = new ArrayDeque<>();

    void a(a<TResult> task) {
        while (true) {
            Listener<TResult> listener;
            synchronized (queue) {
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.onComplete(task);
        }
    }
}
