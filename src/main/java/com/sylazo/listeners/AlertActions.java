/*
 * Callbacks that report taps, removals and swipes on list items by their position.
 */
package com.sylazo.listeners;

import android.view.View;

/**
 * Interface that listens for user selection events
 */
public interface AlertActions {
    void onItemClick(int position, View v);

    void onItemRemove(int position);

    void onItemSwipe(int position);
}
