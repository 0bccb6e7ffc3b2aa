/*
 * Stand-in for Play services' queue of task-completion listeners, an internal class of
 * play-services-tasks: flush(task) hands the completed task to each queued listener once, in order.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<TResult> {
    interface Listener<TResult> {
        void onComplete(Task<TResult> task);
    }

    private final Queue<Listener<TResult>> queue = new ArrayDeque<>();

    void flush(Task<TResult> task) {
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
