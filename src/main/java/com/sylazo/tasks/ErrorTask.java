/*
 * Applies a failed check's error code to one beacon, identified by alertId from the Bundle. The
 * background step sets the beacon's status to the code, sends a status change and a timed
 * analytics event, and notifies when the beacon's settings accept that code. The UI-thread step
 * then reschedules a ScheduledJob if the recover-on-error preference allows, otherwise switches
 * the beacon off, and saves alerts. watcher and missing are written in the background and read
 * afterwards.
 */
package com.sylazo.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.NotificationHelper;
import com.sylazo.TaskManager;
import com.sylazo.task.ScheduledJob;

// Process error
public class ErrorTask extends AsyncTask<Void, Object, Void> {

    private TaskManager listener;
    private Context context;

    private BeaconManager store;

    private int alertId;
    private Beacon watcher;

    private boolean missing = false;
    private int errorCode;

    /**
     * Keys absent from the Bundle, or a null Bundle, leave alertId and errorCode at 0.
     */
    public ErrorTask(Bundle b, TaskManager listener) {
        this.store = BeaconManager.getInstance();
        this.listener = listener;
        context = listener.getContext();

        if (b != null) {
            this.alertId = b.getInt("alertId");
            this.errorCode = b.getInt("error");
        }
    }

    protected Void runInBackground(Void... voids) {
        int alertIndex = store.indexOfBeacon(alertId);
        // Alert has been removed in the interim
        if (alertIndex == -1) {
            // watcher stays null here, and missing makes handlePostExecute skip rescheduling,
            // disabling and saving.
            missing = true;
            return null;
        }

        watcher = store.getBeacons().get(alertIndex);
        watcher.setStatus(errorCode);
        store.notifyStatusChanged(alertId, 2);

        NotificationHelper notificationHelper = listener.getNotificationHelper();
        AnalyticsTracker.sendTimedEvent("Task", "Failed", store.getStatusString(errorCode), 1L);

        if (watcher.getSettings().isStatusNotificationOn(errorCode)) {
            notificationHelper.notifyBeacon(alertId);
        }

        return null;
    }

    // In UI thread
    protected void handlePostExecute(Void unused) {
        super.onPostExecute(unused);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so recovery happens unless false was stored.
        final boolean doRecover = prefs.getBoolean("pref_key_recover_on_error", true);

        // These notifications are sent even when the beacon was missing.
        store.notifyBeaconsChanged();

        store.notifyStatusChanged(alertId, 7);
        store.notifyStatusChanged(alertId, 6);

        if (!missing) {
            if (doRecover) {
                // Re-schedule
                if (listener != null) {
                    // Re-schedule background task
                    ScheduledJob sj = new ScheduledJob(watcher, listener.getWindowManager(), listener.getHandler(), context);
                    int duration = watcher.getDurationSeconds();
                    listener.schedule(sj, duration, alertId);
                }
            } else {
                // Disable the beacon
                watcher.setNotificationsOn(false);
                // Notifications are switched off on the beacon object itself, while status and
                // last-checked time are set through BeaconManager by id.
                BeaconManager.getInstance().setStatus(watcher.getId(), 3);
                BeaconManager.getInstance().setLastChecked(watcher.getId(), 0);
            }

            AlertStorage.saveAlerts(context);
        }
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
