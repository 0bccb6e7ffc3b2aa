/*
 * Finishes one check of a beacon using values from a Bundle: a detected-change flag, the page
 * data, a snapshot file name and a scroll index. In the background, if the change passes the
 * beacon's rules, it records a Snapshot and notifies; otherwise it marks no change and deletes the
 * snapshot file, saving alerts either way. On the UI thread it schedules the next check, but if
 * the task was cancelled or the beacon is gone it deletes the file instead; either way it resets
 * status and last-checked in BeaconManager. watcher and cancelled carry state from the background
 * step to the UI-thread step.
 */
package com.sylazo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.NotificationHelper;
import com.sylazo.Snapshot;
import com.sylazo.TaskManager;
import com.sylazo.task.ScheduledJob;

import java.io.File;
import java.util.Date;

// Form data snapshot + check against rules then save as change/no change/error
public class CheckTask extends AsyncTask<Void, Object, Void> {

    private TaskManager listener;
    private Context context;

    private BeaconManager store;
    private String filename;
    private int alertId;
    private Beacon watcher;
    private String data;
    private int scroll;

    private boolean hasChanged;
    private boolean cancelled = false;

    public CheckTask(Bundle b, TaskManager listener) {
        this.store = BeaconManager.getInstance();
        this.listener = listener;
        context = listener.getContext();

        if (b != null) {
            this.alertId = b.getInt("alertId");
            this.hasChanged = b.getBoolean("hasChanged");
            this.data = b.getString("data");
            // Absent keys give false for the flags, 0 for the ints and null for the strings; the
            // checks below turn null strings into "".
            this.cancelled = b.getBoolean("cancelled", false);
            this.filename = b.getString("filename");
            this.scroll = b.getInt("scroll");

            // Handle nulls
            if (this.filename == null) {
                this.filename = "";
            }
            if (data == null) {
                data = "";
            }
        }
    }

    // Whether the page should be saved as a change
    private boolean shouldSave(String page) {
        // Change was detected
        // && stops at the first false. Without a detected change no rule runs, and a change whose
        // page fails the blacklist is recorded as no change.
        return hasChanged &&
                watcher.passesWhitelist(page) && watcher.passesBlacklist(page) &&
                watcher.passesNavigationRules(page);
    }

    // Run in background thread
    protected Void runInBackground(Void... voids) {
        int alertIndex = store.indexOfBeacon(alertId);

        // Alert has been removed in the interim
        if (alertIndex == -1) {
            // This makes handlePostExecute delete the snapshot file and skip scheduling.
            cancelled = true;
            return null;
        }

        watcher = store.getBeacons().get(alertIndex);

        if (!cancelled) {
            if (shouldSave(data)) {
                watcher.setStatus(0);
                watcher.incrementUnreadCount();

                NotificationHelper notificationHelper = listener.getNotificationHelper();
                if (watcher.getSettings().isStatusNotificationOn(0)) {
                    notificationHelper.notifyBeacon(alertId);
                }

                // With this retention policy the earlier web pages are deleted (their entries stay), so
                // only the new snapshot keeps its page.
                if (watcher.getRetentionPolicy().equals("Keep newest only")) {
                    watcher.getLog().deleteAllFiles();
                }

                // Log time until success
                AnalyticsTracker.sendTimedEvent("Task", "Success", "Change", 1L);
                Snapshot snapshot = new Snapshot(new Date(), data, filename);
                snapshot.setScroll(scroll);
                watcher.getLog().addSnapshot(snapshot);

                AlertStorage.saveAlerts(context);
            } else { // No change
                watcher.setStatus(1);

                // Delete junk snapshot
                File snapshot = new File(filename);
                // The boolean result of delete is ignored, so a file that does not exist is not
                // treated as an error.
                snapshot.delete();
                if (watcher.getSettings().isStatusNotificationOn(1)) {
                    listener.getNotificationHelper().notifyBeacon(alertId);
                }

                AlertStorage.saveAlerts(context);
            }

            store.notifyStatusChanged(alertId, 2);
        }

        return null;
    }

    // In UI thread
    protected void handlePostExecute(Void unused) {
        super.onPostExecute(unused);

        // Not an error so end the timed event here as normal
        if (!cancelled) {
            AnalyticsTracker.sendTimedEvent("Task", "Success", null, 1L);

            store.notifyStatusChanged(alertId, 5);
            store.notifyStatusChanged(alertId, 6);

            if (listener != null) {
                // Schedule another async task
                ScheduledJob sj = new ScheduledJob(watcher, listener.getWindowManager(), listener.getHandler(), context);
                int duration = watcher.getDurationSeconds();
                listener.schedule(sj, duration, alertId);
            }

        } else { // Delete junk snapshot if task was cancelled
            File snapshot = new File(filename);
            snapshot.delete();
        }

        // Both resets run on every path, including cancelled tasks and removed beacons.
        store.setStatus(alertId, 0);
        store.setLastChecked(alertId, 0);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return runInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void unused) {
        handlePostExecute(unused);
    }
}
