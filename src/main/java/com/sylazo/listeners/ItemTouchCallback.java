/*
 * Callbacks fired when dragging or swiping a list item starts.
 */
package com.sylazo.listeners;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchCallback {
    void onDragStarted(RecyclerView.ViewHolder viewHolder);

    void onSwipeStarted(RecyclerView.ViewHolder viewHolder);
}
