/*
 * Callbacks fired when dragging a list item starts and when it ends.
 */
package com.sylazo.listeners;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchCallback {
    void onDragStarted(RecyclerView.ViewHolder viewHolder);

    void onDragEnded(RecyclerView.ViewHolder viewHolder);
}
