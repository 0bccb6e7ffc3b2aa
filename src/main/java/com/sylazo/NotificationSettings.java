/*
 * Holds one set of notification options: light colour, ringtone, vibration name, an on/off switch
 * and six per-status switches. It is seeded from the shared preferences, so a new copy starts from
 * the global settings. NotificationHelper reads these values when per-beacon settings are enabled.
 */
package com.sylazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

public class NotificationSettings {
    private int light;
    private String ringtone;
    /**
     * Slots 0 to 5 are change, no change, target not found, unreachable, no internet and error.
     */
    private boolean[] statusNotify;
    private String vibration;
    private boolean notificationsOn;

    public NotificationSettings(Context context) {
        this.statusNotify = new boolean[6];
        load(context);
    }

    public void setLight(int light) {
        this.light = light;
    }

    /**
     * Status must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException, with no
     * negative mapping as in the read below.
     */
    public void setStatusNotification(int status, boolean notify) {
        this.statusNotify[status] = notify;
    }

    /**
     * Overwrites every field, including earlier setter changes, with stored or default values.
     */
    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.light = prefs.getInt("pref_notification_light", -5383962);
        this.ringtone = prefs.getString("pref_ringtone", "");
        this.vibration = prefs.getString("pref_notification_vibration", "Medium");
        this.notificationsOn = prefs.getBoolean("pref_notifications_on", true);
        this.statusNotify[0] = prefs.getBoolean("pref_status_notification_change", true);
        this.statusNotify[1] = prefs.getBoolean("pref_status_notification_no_change", false);
        this.statusNotify[2] = prefs.getBoolean("pref_status_notification_target_not_found", true);
        this.statusNotify[3] = prefs.getBoolean("pref_status_notification_unreachable", false);
        this.statusNotify[4] = prefs.getBoolean("pref_status_notification_no_internet", false);
        this.statusNotify[5] = prefs.getBoolean("pref_status_notification_error", false);
    }

    public void setVibration(String vibration) {
        this.vibration = vibration;
    }

    public void setNotificationsOn(boolean notificationsOn) {
        this.notificationsOn = notificationsOn;
    }

    public boolean isNotificationsOn() {
        return this.notificationsOn;
    }

    public int getLight() {
        return this.light;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    /**
     * Negative codes share the error slot 5, as in BeaconManager.getStatusString; a code above 5
     * throws.
     */
    public boolean isStatusNotificationOn(int status) {
        if (status < 0) {
            return this.statusNotify[5];
        }
        return this.statusNotify[status];
    }

    public String getVibration() {
        return this.vibration;
    }

    public String getRingtone() {
        return this.ringtone;
    }

    public String describeStatusNotifications() {
        return Arrays.toString(this.statusNotify);
    }
}
