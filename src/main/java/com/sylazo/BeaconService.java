/*
 * Foreground service that keeps beacon checks scheduled while at least one beacon exists and has
 * notifications enabled. onCreate acquires a partial wake lock and builds the TaskManager, the
 * overlay layout params and a low-priority notification with Stop and Open actions. onStartCommand
 * reads an "action" extra and hands it to helpers. Each helper wraps a beacon in a ScheduledJob
 * and gives it to the scheduler with either 0 or the beacon's duration, plus the beacon id. A
 * ConnectivityReceiver recomputes the static isRunning flag from the user's network preference.
 * onDestroy releases everything, resets every beacon to status 3 with lastChecked 0, and
 * broadcasts connection=false.
 */
package com.sylazo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.sylazo.Activities.AutomaticBrowseActivity;
import com.sylazo.Activities.MainActivity;
import com.sylazo.task.ScheduledJob;

public class BeaconService extends Service {

    /**
     * Static, so other components can read it without a reference to the service; only
     * updateNetworkState writes it, from onCreate and from the receiver.
     */
    public static boolean isRunning;
    /**
     * Static and rebuilt on every onCreate: a zero-size, non-touchable, translucent system overlay
     * anchored at the top-left.
     */
    public static WindowManager.LayoutParams layoutParams;
    /**
     * Static and assigned in onCreate, which runs before any onStartCommand, so the command paths
     * can use it.
     */
    private static BeaconManager repository;
    PowerManager.WakeLock wakeLock;
    NotificationHelper notificationHelper;
    private TaskManager scheduler;
    private Context context;
    private ConnectivityReceiver receiver;
    private SharedPreferences preferences;

    /**
     * Schedules only beacons in status 3, the status onDestroy resets every beacon to, with the
     * beacon's duration as the scheduling value. Beacons in any other status are skipped.
     */
    private void startBeacon(Beacon beacon) {
        if (beacon.isNotificationsEnabled() && repository.getStatus(beacon.getId()) == 3) {
            scheduler.schedule(new ScheduledJob(beacon, scheduler.getWindowManager(), scheduler.getHandler(), context), beacon.getDurationSeconds(), beacon.getId());
        }
    }

    /**
     * "Wifi and mobile" accepts either transport and "Wifi only" accepts only Wi-Fi; any other
     * stored value leaves the result false. Example: with the default "Wifi only" and only mobile
     * data up, this returns false.
     */
    private boolean isNetworkAllowed() {

        boolean isConnected = false;
        String networks = preferences.getString("pref_key_internet_settings", "Wifi only");


        if (TextUtils.equals(networks, "Wifi and mobile")) {
            if (isNetworkConnected(ConnectivityManager.TYPE_WIFI) || isNetworkConnected(ConnectivityManager.TYPE_MOBILE)) {
                isConnected = true;
            }
        } else if (TextUtils.equals(networks, "Wifi only")) {
            isConnected = isNetworkConnected(ConnectivityManager.TYPE_WIFI);
        }
        return isConnected;
    }

    /**
     * Roaming networks count only when pref_key_roaming is true (default false), so a roaming
     * mobile link with default settings returns false. A type with no NetworkInfo also returns
     * false.
     */
    private boolean isNetworkConnected(int type) {

        boolean isConnected = false;
        boolean allowRoaming = preferences.getBoolean("pref_key_roaming", false);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            // The loop stops at the first network of the requested type, so later networks of that
            // type are never checked, even if the first is not connected.
            for (Network mNetwork : networks) {
                networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                if (networkInfo != null) {
                    if (networkInfo.getType() == type) {
                        if (networkInfo.isRoaming()) {
                            isConnected = networkInfo.isConnectedOrConnecting() && allowRoaming;
                            break;
                        } else {
                            isConnected = networkInfo.isConnectedOrConnecting();
                            break;
                        }
                    }
                }
            }
        } else {
            // Before Lollipop the per-type lookup is used, because getAllNetworks is not available
            // there.
            NetworkInfo info = connectivityManager.getNetworkInfo(type);
            if (info != null) {
                if (info.isRoaming()) {
                    isConnected = info.isConnectedOrConnecting() && allowRoaming;
                } else {
                    isConnected = info.isConnectedOrConnecting();
                }
            }
        }
        return isConnected;
    }

    /**
     * Unlike startBeacon, this ignores the beacon's status and schedules with 0 instead of its
     * duration.
     */
    private void checkBeacon(Beacon beacon) {
        if (beacon.isNotificationsEnabled()) {
            scheduler.schedule(new ScheduledJob(beacon, scheduler.getWindowManager(), scheduler.getHandler(), this), 0, beacon.getId());
        }
    }

    /**
     * Synchronized on the service because both onCreate and the receiver call it; it always
     * returns true.
     */
    private synchronized boolean updateNetworkState() {

        isRunning = isNetworkAllowed();
        return true;
    }

    private void startAll() {
        for (Beacon beacon : repository.getBeacons()) {
            startBeacon(beacon);
        }
    }

    /**
     * Same scheduling as startBeacon, including the duration, but without the status-3 condition.
     */
    private void startDelayed(Beacon beacon) {
        if (beacon.isNotificationsEnabled()) {
            scheduler.schedule(new ScheduledJob(beacon, scheduler.getWindowManager(), scheduler.getHandler(), this), beacon.getDurationSeconds(), beacon.getId());
        }
    }

    /**
     * Passes a null window manager, the WebView from AutomaticBrowseActivity and a value of 0.
     */
    private void startAutoBrowse(Beacon beacon) {
        if (beacon.isNotificationsEnabled()) {
            scheduler.schedule(new ScheduledJob(beacon, null, scheduler.getHandler(), this, AutomaticBrowseActivity.getWebView()), 0, beacon.getId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so clients reach the service only through start intents handled
        // in onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        repository = BeaconManager.getInstance();
        // After a process kill the manager is empty on the sticky restart: load the stored beacons.
        if (repository.getBeaconCount() == 0) {
            repository.loadBeacons(AlertStorage.loadAlerts(this), this);
        }

        // Stops before the wake lock, scheduler and receiver exist, and before pref_service_on is
        // set; onDestroy's null checks handle this path.
        if (repository.getBeaconCount() == 0 || !repository.anyNotificationsEnabled()){
            stopSelf();
            return;
        }

        // commit writes pref_service_on synchronously; onDestroy writes false the same way.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_service_on",true).commit();
        context = this;

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Width and height of 0 override the WRAP_CONTENT given to the constructor.
        layoutParams.width = 0;
        layoutParams.height = 0;

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off until onDestroy releases
        // it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();

        notificationHelper = new NotificationHelper(context);

        // The scheduler keeps the window manager, and the job helpers read it back through
        // scheduler.getWindowManager().
        scheduler = new TaskManager(context, notificationHelper, windowManager);

        //stop action
        Intent stopIntent = new Intent(context, BeaconService.class);
        stopIntent.putExtra("action", "COMMAND_STOP");
        // This intent returns to onStartCommand with action COMMAND_STOP, which calls stopSelf.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 9999.
        PendingIntent stopPendingIntent = PendingIntent.getService(
                context,
                9999,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //open action
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(openIntent);
        // Opening MainActivity through a task stack also places its declared parent activities
        // behind it.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(100000, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //notification
        Notification notification = new NotificationCompat.Builder(context, NotificationHelper.channel(context, "Service", NotificationManager.IMPORTANCE_MIN, 0, null, null))
                .setSmallIcon(R.mipmap.app_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle("SylaZo service is on")
                .addAction(0, "Stop", stopPendingIntent)
                .addAction(0, "Open app", pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // Both actions lead only to updateNetworkState in the receiver, so sending "custom action"
        // forces a recheck.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("custom action");
        receiver = new ConnectivityReceiver();

        // Dynamically registered, so it must be unregistered in onDestroy; there it is null if
        // onCreate stopped early.
        // From Android 14 a receiver of an app's own broadcast must say it is not exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        startForeground(99999, notification);

        // Sets isRunning at once, without waiting for a connectivity broadcast.
        updateNetworkState();

        // Announces start with connection=true; onDestroy sends the same action with false.
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("service");
        broadCastIntent.putExtra("connection", true);
        sendBroadcast(broadCastIntent);
    }

    @Override
    public void onDestroy() {

        // Each release is null-checked because onCreate can return before these objects are
        // created.
        if (wakeLock != null) {
            wakeLock.release();
        }

        if (scheduler != null) {
            scheduler.cancelAll();
        }

        if (notificationHelper != null) {
            notificationHelper.cancelAll();
        }

        stopForeground(true);

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        //reset statuses
        for (Beacon beacon : repository.getBeacons()) {
            // Status 3 is the value startBeacon requires, so every beacon is scheduled again after
            // the next restart or COMMAND_START_ALL.
            repository.setStatus(beacon.getId(), 3);
            repository.setLastChecked(beacon.getId(), 0L);
        }

        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction("service");
        broadCastIntent.putExtra("connection", false);
        sendBroadcast(broadCastIntent);

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_service_on",false).commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent means the system restarted this sticky service; beacons are reloaded from
        // AlertStorage before they are all started.
        if (intent == null) {
            repository.loadBeacons(AlertStorage.loadAlerts(this),this);
            startAll();
            return START_STICKY;
        }

        // Checked on every explicit start; START_NOT_STICKY keeps the system from restarting a
        // service with nothing to watch.
        if (repository.getBeaconCount() == 0 || !repository.anyNotificationsEnabled()){
            stopSelf();
            return START_NOT_STICKY;
        }

        //execute action
        if (intent.getStringExtra("action") != null) {
            String action = intent.getStringExtra("action");

            // An unrecognised action matches no case and just returns START_STICKY.
            switch (action) {
                case "browser":
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")));
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                    break;
                case "COMMAND_START_ALL":
                    startAll();
                    break;
                case "COMMAND_CHECK_ALL":
                    for (Beacon beacon : repository.getBeacons()) {
                        checkBeacon(beacon);
                    }
                    break;
                case "COMMAND_START_SINGLE":
                    // A missing "id" extra becomes -1 before lookup.
                    Beacon beacon = repository.findBeacon(intent.getIntExtra("id", -1));
                    startBeacon(beacon);
                    break;
                case "COMMAND_CHECK_SINGLE":
                    Beacon beacon1 = repository.findBeacon(intent.getIntExtra("id", -1));
                    checkBeacon(beacon1);
                    break;
                case "COMMAND_STOP":
                    stopSelf();
                    break;
                case "COMMAND_EDIT":
                    startDelayed(repository.findBeacon(intent.getIntExtra("id", -1)));
                    break;
                case "COMMAND_CANCEL_TASK":
                    scheduler.cancelTask(intent.getIntExtra("id", -1));
                    break;
                case "COMMAND_MODIFY_PARALLEL_CHECKS":
                    // The pool size defaults to the processor count when "cores" is absent. Unless
                    // the "service" extra is true (default false), the service then stops itself,
                    // so a pool-size change alone does not keep it running.
                    scheduler.setPoolSize(intent.getIntExtra("cores", Runtime.getRuntime().availableProcessors()));
                    if (!intent.getBooleanExtra("service", false)) {
                        stopSelf();
                    }
                    break;
                case "COMMAND_AUTO_BROWSE":
                    startAutoBrowse(repository.findBeacon(intent.getIntExtra("id", -1)));
                    break;
            }
        }
        // Returned even when the action called stopSelf.
        return START_STICKY;
    }

    /**
     * Any broadcast matching the filter from onCreate only triggers a network recheck; the
     * intent's contents are ignored.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            updateNetworkState();
        }
    }
}
