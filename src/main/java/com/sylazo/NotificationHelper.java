/*
 * Builds and posts a beacon's status notification. buildNotification takes light, vibration and
 * ringtone from the beacon's own NotificationSettings or from the shared preferences, adds the
 * unread count to the status text, and attaches Browser and App actions. notifyBeacon decides
 * whether to post at all and whether earlier notifications are cleared first. Each notification
 * goes on a channel whose id is built from its alert options, so changed options lead to a new
 * channel. Beacons are looked up by id in the BeaconManager singleton, and each notification id
 * equals its beacon id.
 */
package com.sylazo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.sylazo.Activities.MainActivity;

import java.util.Arrays;

public class NotificationHelper {
    BeaconManager beacons = BeaconManager.getInstance();
    Context context;
    SharedPreferences prefs;
    NotificationManagerCompat notificationManager;

    public NotificationHelper(Context activityContext) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
        this.notificationManager = NotificationManagerCompat.from(activityContext);
        this.context = activityContext;
    }

    /**
     * Uses a fixed notification id, so each new test replaces the previous one on screen.
     */
    public static void sendTestNotification(Context context, boolean notificationsOn, String vibrationVal, int lightVal, String ringtoneVal) {
        if (!notificationsOn) {
            Toast.makeText(context, "Notifications for this alert are disabled", Toast.LENGTH_SHORT).show();
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long vibration = ThemeColours.durationForName(vibrationVal);
        manager.notify(10000000, new android.support.v4.app.NotificationCompat.Builder(context, channel(context, "Beacons", NotificationManager.IMPORTANCE_HIGH, lightVal, new long[]{0, vibration, 200, vibration}, Uri.parse(ringtoneVal))).setLights(lightVal, 1000, 2000).setContentTitle("Test Notification").setSmallIcon(R.mipmap.app_icon).setVibrate(new long[]{0, vibration, 200, vibration}).setSound(Uri.parse(ringtoneVal), AudioManager.STREAM_NOTIFICATION).build());
    }

    /**
     * From Android 8 a notification shows only on a channel, and its light, vibration and sound are
     * the channel's, fixed once it is made: each combination gets its own. Returns the id.
     */
    static String channel(Context context, String name, int importance, int light, long[] vibration, Uri sound) {
        // Example: name "Beacons", light 0 and pattern {0,1000,200,1000} give "Beacons 0[0, 1000,
        // 200, 1000]" followed by the sound URI text.
        String id = name + " " + light + Arrays.toString(vibration) + sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.enableLights(light != 0);
            channel.setLightColor(light);
            channel.setVibrationPattern(vibration);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * The beacon must exist and, when per-beacon settings are on, must carry NotificationSettings;
     * otherwise the lookups throw NullPointerException.
     */
    private synchronized Notification buildNotification(int id) {
        android.support.v4.app.NotificationCompat.Builder builder;
        Beacon beacon = this.beacons.findBeacon(id);
        String name = beacon.getName();
        Intent intent = new Intent(this.context, MainActivity.class);
        intent.putExtra("notification", true);
        intent.putExtra("id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // The beacon id as request code keeps each beacon's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT swaps in the latest extras.
        PendingIntent appPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The Browser action opens the beacon's note parsed as a URI.
        PendingIntent webPendingIntent = PendingIntent.getActivity(this.context, id, new Intent(Intent.ACTION_VIEW, Uri.parse(this.beacons.findBeacon(id).getNote())), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int vibrationVal = 0;
        int lightVal;
        String vibration;
        String ringtone;
        if (AnalyticsApplication.perBeaconSettingsEnabled()) {
            NotificationSettings settings = beacon.getSettings();
            lightVal = settings.getLight();
            vibration = settings.getVibration();
            ringtone = settings.getRingtone();
        } else {
            // These defaults match those in NotificationSettings.load, so both paths agree when
            // nothing is stored.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            lightVal = this.prefs.getInt("pref_notification_light", -5383962);
            ringtone = this.prefs.getString("pref_ringtone", "");
            vibration = this.prefs.getString("pref_notification_vibration", "Medium");
        }
        // Any value other than the three names leaves 0, so the pattern has no buzz.
        switch (vibration) {
            case "Short":
                vibrationVal = 500;
                break;
            case "Medium":
                vibrationVal = 1000;
                break;
            case "Long":
                vibrationVal = 1500;
                break;
        }
        int messageCount = beacon.getUnreadCount();
        String message = "" + beacons.getStatusString(beacon.getStatus());
        // Status 0 adds the count only when it is above 1; other statuses add it from 1 with
        // singular or plural: status 2 with one unread gives the status text, then "1 unread
        // change".
        if (beacon.getStatus() != 0) {
            if (messageCount > 0) {
                message = message + "\n" + messageCount + " unread " + (messageCount == 1 ? "change" : "changes");
            }
        } else if (messageCount > 1) {
            message = message + "\n" + messageCount + " unread changes";
        }
        android.support.v4.app.NotificationCompat.BigTextStyle style = new android.support.v4.app.NotificationCompat.BigTextStyle().bigText(message);
        // The vibration array is: no delay, buzz, 200 ms pause, buzz. Before Android 8 the
        // builder's lights, vibration and sound take effect; from Android 8 the channel's do.
        builder = new android.support.v4.app.NotificationCompat.Builder(this.context, channel(this.context, "Beacons", NotificationManager.IMPORTANCE_HIGH, lightVal, new long[]{0, (long) vibrationVal, 200, (long) vibrationVal}, Uri.parse(ringtone))).setSmallIcon(R.mipmap.app_icon).setContentTitle(name).setLights(lightVal, 1000, 2000).setVibrate(new long[]{0, (long) vibrationVal, 200, (long) vibrationVal}).setSound(Uri.parse(ringtone), AudioManager.STREAM_NOTIFICATION).setAutoCancel(true).setStyle(style).addAction(R.drawable.ic_language_white_24dp, "Browser", webPendingIntent).addAction(R.drawable.ic_info_white_24dp, "App", appPendingIntent).setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX);
        return builder.build();
    }

    private boolean shouldNotify(int id) {
        // Needs both the global switch and the beacon's own settings switch; the beacon's settings
        // are read even when per-beacon settings are off.
        return this.prefs.getBoolean("pref_notifications_on", true) && this.beacons.findBeacon(id).getSettings().isNotificationsOn();
    }

    public void cancelAll() {
        this.notificationManager.cancelAll();
    }

    public void notifyBeacon(int id) {
        // Without stacking, all earlier notifications are cleared first, even when this beacon
        // then posts nothing.
        if (!this.prefs.getBoolean("pref_key_stack_notifications", false)) {
            cancelAll();
        }
        if (shouldNotify(id)) {
            // Posting under the beacon id replaces that beacon's earlier notification.
            this.notificationManager.notify(id, buildNotification(id));
        }
    }

    public void cancelBeacon(int id) {
        this.notificationManager.cancel(id);
    }
}
