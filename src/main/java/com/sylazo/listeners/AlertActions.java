/*
 * Callbacks that report taps and swipes on list items by their beacon id, and show or hide the
 * empty-list view.
 */
package com.sylazo.listeners;

import android.view.View;

/**
 * Interface that listens for user selection events
 */
public interface AlertActions {
    void onItemClick(int id, View v);

    void setEmptyViewVisibility(int visibility);

    void onItemSwipe(int id);
}
