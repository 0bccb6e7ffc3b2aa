/*
 * Callbacks for refreshing the beacon view and for moving an item between positions.
 */
package com.sylazo.listeners;

/**
 * Interface that listens for user events related to the Beacon view
 */
public interface BeaconListener {
    void onRefresh();

    void onItemMove(int startPosition, int endPosition);
}
