/*
 * Callbacks for refreshing the beacon view and for a change to one beacon (its id and an event code).
 */
package com.sylazo.listeners;

/**
 * Interface that listens for user events related to the Beacon view
 */
public interface BeaconListener {
    void onRefresh();

    void onBeaconChanged(int id, int code);
}
