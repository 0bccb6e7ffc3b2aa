/*
 * Tests the background checks under Robolectric. Commands sent through BeaconCommander start
 * BeaconService, which schedules checks that load each beacon's page in an overlay WebView, replay
 * its recorded steps as scripts, and report results or errors to TaskManager's handler. The test
 * plays the page side: it finds WebViews added to the window manager, fires onPageFinished and
 * answers each evaluated script, while the ArchivingWebView shadow holds the saveWebArchive
 * callback so the test can finish the archive step. Because work runs off the main thread, waits
 * poll the looper. tearDown destroys any service and cancels TaskManager work so later tests start
 * with none running.
 */
package com.sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.TestBilling;
import com.sylazo.task.ScheduledJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The background checks: BeaconService, TaskManager, ScheduledJob, CheckTask, ErrorTask, NotificationHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconServiceTest.ArchivingWebView.class)
public class BeaconServiceTest {
    /** The page host's part the WebView shadow lacks: saving the page archive; the test answers it. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        /**
         * These fields are static, so the test reads them without locating the shadow instance.
         * Each call overwrites them, so they hold only the latest archive request.
         */
        static String archiveName;
        static ValueCallback<String> archived;

        @Implementation
        protected void saveWebArchive(String name, boolean autoname, ValueCallback<String> callback) {
            // The test feeds this same name back through the callback, and the new snapshot then
            // stores it as its file path.
            archiveName = name;
            archived = callback;
        }
    }

    private Application app;
    private BeaconManager manager;
    private SharedPreferences prefs;
    private ServiceController<BeaconService> service;
    private TaskManager tasks;

    @Before
    public void setUp() {
        // As on Android 14: a receiver of the app's own broadcasts must say whether it is exported.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Fixes the internet setting to "Wifi and mobile" before any beacon is loaded or checked.
        prefs.edit().putString("pref_key_internet_settings", "Wifi and mobile").commit();
        manager = BeaconManager.getInstance();
        manager.setBeacons(new ArrayList<Beacon>());
        // Runs the manager's load step right after the list is emptied, so every test begins with
        // no beacons.
        manager.loadBeacons(null, app);
    }

    @After
    public void tearDown() {
        // The paid flag is static, so it is reset here to keep the stacked-notification test's
        // paid state from reaching other tests.
        TestBilling.setPaid(false);
        System.clearProperty("robolectric.validateReceiverExportFlags");
        if (service != null) {
            // Destroying the service here covers tests that end while it is still running; tests
            // that destroy it themselves set the field to null first.
            service.destroy();
        }
        if (tasks != null) {
            tasks.cancelAll();
        }
    }

    private Beacon addBeacon(String name) {
        Beacon b = new Beacon(name, "https://example.org/" + name, new ArrayList<>(Arrays.asList("data", "#price")), "Created", "agent");
        b.setSettings(new NotificationSettings(app));
        // With this duration the tests expect the next check about an hour away, with
        // getLastChecked above 3,500,000 ms. The change test instead sets {1, 0, 0, 0}, which its
        // own comment ties to one second.
        b.setDuration(new int[]{0, 0, 1, 0});
        manager.addBeacon(b);
        return b;
    }

    /** Starts the service with the command BeaconCommander just sent, as the system does. */
    private BeaconService startWithCommand() {
        // getNextStartedService removes the recorded intent, so each command is delivered once.
        // startCommand(0, 1) gives it start id 1.
        service = Robolectric.buildService(BeaconService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return service.get();
    }

    /** Runs the main looper while the checks' own threads work, until done (30 s at most). */
    private static void until(Callable<Boolean> done) throws Exception {
        // The check runs before each sleep, so a condition already true returns without waiting.
        // After 30 s of polling the test fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The pages the checks have loaded in their overlay WebViews. */
    private List<WebView> loadedPages() {
        List<WebView> pages = new ArrayList<>();
        // The checks add their WebViews through the window manager, whose Robolectric shadow lists
        // every added view. Views with no loaded url yet are skipped, so a view that is created
        // but not yet loaded is not counted.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
                pages.add((WebView) v);
            }
        }
        return pages;
    }

    /** Plays the page: it finishes loading, then each replayed step's script answers in turn. */
    private static void pageAnswers(WebView web, String... scriptResults) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        for (String result : scriptResults) {
            // One second of looper time lets the next step's script be evaluated, and only then is
            // its callback answered; answering first would reach the previous step's callback.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean lastServiceBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        for (Intent i : sent) {
            // Only the last broadcast with action "service" counts, and its "connection" extra
            // defaults to false when absent.
            if ("service".equals(i.getAction())) {
                last = i;
            }
        }
        return last.getBooleanExtra("connection", false);
    }

    @Test
    public void startAllSchedulesEnabledBeaconsAndStopResets() throws Exception {
        final Beacon on = addBeacon("on");
        Beacon off = addBeacon("off");
        off.setNotificationsOn(false);
        new BeaconCommander(app).startAll();
        BeaconService s = startWithCommand();
        // Status 0 marks the enabled beacon as scheduled. The disabled one stays at 3 and gets no
        // check time.
        until(() -> manager.getStatus(on.getId()) == 0);
        assertTrue("next check in an hour", manager.getLastChecked(on.getId()) > 3500_000L);
        assertEquals(3, manager.getStatus(off.getId()));
        assertTrue(lastServiceBroadcast());
        assertTrue(prefs.getBoolean("pref_service_on", false));

        // The service notification's Stop action, then the system destroys the service.
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Stop", n.actions[0].title);
        // The Stop action's saved intent is delivered as start id 2, and the service stops itself.
        // Robolectric does not destroy it then, so the test does, and clears the field so tearDown
        // skips it.
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        service.destroy();
        service = null;
        // After stopping, the enabled beacon is back at status 3 with no next check time, and the
        // service broadcast and stored flag both say it is off.
        assertEquals(3, manager.getStatus(on.getId()));
        assertEquals(0L, manager.getLastChecked(on.getId()));
        assertFalse(lastServiceBroadcast());
        assertFalse(prefs.getBoolean("pref_service_on", true));
    }

    @Test
    public void stickyRestartLoadsStoredBeacons() throws Exception {
        Beacon b = addBeacon("stored");
        AlertStorage.saveAlerts(app);
        // The wait implies the stored "Alerts" value is written after saveAlerts returns, so the
        // beacons are cleared only once it is there.
        until(() -> prefs.getString("Alerts", null) != null);
        manager.setBeacons(new ArrayList<Beacon>());
        // After a process kill the system recreates the service and restarts it with no intent.
        service = Robolectric.buildService(BeaconService.class).create();
        // A null intent is how the system restarts a sticky service; the service must then reload
        // the stored beacons itself and schedule them.
        service.get().onStartCommand(null, 0, 1);
        final int id = b.getId();
        until(() -> manager.getBeaconCount() == 1 && manager.getStatus(id) == 0);
        assertEquals("stored", manager.findBeacon(id).getName());
    }

    @Test
    public void checkRecordsChangeNotifiesAndReschedules() throws Exception {
        final Beacon b = addBeacon("prices");
        b.setDuration(new int[]{1, 0, 0, 0});
        // Steps come in pairs of action and selector: first click "#next", then read "#price".
        b.setUrls(new ArrayList<>(Arrays.asList("click", "#next", "data", "#price")));
        new BeaconCommander(app).checkAll();
        startWithCommand();
        until(() -> loadedPages().size() == 1);
        final WebView web = loadedPages().get(0);
        assertEquals("https://example.org/prices", shadowOf(web).getLastLoadedUrl());
        // The recorded click is replayed, then the watched element's text is read.
        pageAnswers(web, "\"1\"", "\"true;42 EUR\"");
        // The change is highlighted (the script answers its offset) and archived.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1250.5");
        ArchivingWebView.archived.onReceiveValue(ArchivingWebView.archiveName);
        // Rescheduled: a second later the next check loads the page again.
        until(() -> b.getLog().getSize() == 2 && loadedPages().size() == 1 && loadedPages().get(0) != web);
        assertEquals(0, b.getStatus());
        assertEquals(1, b.getUnreadCount());
        Snapshot newest = b.getLog().getNewest();
        assertEquals("42 EUR", newest.getLabel());
        assertEquals(1250, newest.getScroll());
        assertEquals(ArchivingWebView.archiveName, newest.getFilePath());
        Notification n = shadowOf(notifications()).getNotification(b.getId());
        assertEquals("prices", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void checkNowOfMissingElementReportsNotFound() throws Exception {
        final Beacon b = addBeacon("gone");
        new BeaconCommander(app).checkSingle(b.getId());
        BeaconService s = startWithCommand();
        until(() -> loadedPages().size() == 1);
        // "false;" means the element was not found. The status becomes 2, the log keeps only its
        // first entry, and the notification text reads "Not found".
        pageAnswers(loadedPages().get(0), "\"false;\"");
        until(() -> b.getStatus() == 2 && manager.getLastChecked(b.getId()) > 3500_000L);
        assertEquals(1, b.getLog().getSize());
        assertEquals("Not found", shadowOf(notifications()).getNotification(b.getId()).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A failing script answers null: also not found, and nothing crashes.
        b.setStatus(1);
        new BeaconCommander(app).checkSingle(b.getId());
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        until(() -> loadedPages().size() == 1 && manager.getStatus(b.getId()) == 1);
        pageAnswers(loadedPages().get(0), "null");
        until(() -> b.getStatus() == 2 && manager.getLastChecked(b.getId()) > 3500_000L);
    }

    @Test
    public void quotedSelectorsAreReplayedAndAFailingImageIsNoError() throws Exception {
        final Beacon b = addBeacon("quoted");
        // An input step has three items, action, selector and text, so "it's" is typed into the
        // field. Each selector carries single quotes that must survive being put into a
        // single-quoted script string.
        b.setUrls(new ArrayList<>(Arrays.asList("input", "input[name='q']", "it's", "click", "a[title='next']", "data", "span[title='price']")));
        new BeaconCommander(app).checkSingle(b.getId());
        startWithCommand();
        until(() -> loadedPages().size() == 1);
        WebView web = loadedPages().get(0);
        // An image of the page fails to load: the check goes on.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "404"; }
        });
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Worked example: input[name='q'] appears in the script as 'input[name=\'q\']', with each
        // inner quote escaped by a backslash; that backslash is doubled in the Java literal.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("var selector = 'input[name=\\'q\\']';"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("querySelector('a[title=\\'next\\']')"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String price = "querySelector('span[title=\\'price\\']')";
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(price));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true;42 EUR\"");
        shadowOf(Looper.getMainLooper()).idle();
        // The change is highlighted at the quoted selector, then archived.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("function highlight(){ var elem = document." + price));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("80");
        ArchivingWebView.archived.onReceiveValue(ArchivingWebView.archiveName);
        until(() -> b.getLog().getSize() == 2);
        assertEquals("42 EUR", b.getLog().getNewest().getLabel());
    }

    @Test
    public void checkCancelledOrInterruptedBeforeItsPageEndsQuietly() {
        Beacon b = addBeacon("early");
        Handler handler = new Handler(Looper.getMainLooper());
        ScheduledJob cancelled = new ScheduledJob(b, null, handler, app);
        // A job cancelled before it runs must return from run() without a WebView.
        cancelled.cancel();
        cancelled.run();
        // Interrupted while it waits for its WebView, as when the service stops.
        Thread.currentThread().interrupt();
        new ScheduledJob(b, null, handler, app).run();
        // The job must clear the interrupt it was given. Thread.interrupted() also clears the
        // flag, so later tests run uninterrupted either way.
        assertFalse(Thread.interrupted());
    }

    @Test
    public void parallelChecksFollowThePoolSize() throws Exception {
        // With a pool of one, at most one of the three beacons should ever be at status 1. The 300
        // ms pause gives a second check time to start if the limit did not hold.
        prefs.edit().putInt("pref_num_cores", 1).commit();
        final List<Beacon> beacons = Arrays.asList(addBeacon("a"), addBeacon("c"), addBeacon("d"));
        final Callable<Integer> checking = () -> {
            int n = 0;
            for (Beacon b : beacons) {
                n += manager.getStatus(b.getId()) == 1 ? 1 : 0;
            }
            return n;
        };
        new BeaconCommander(app).checkAll();
        BeaconService s = startWithCommand();
        until(() -> checking.call() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one check at a time", 1, (int) checking.call());

        // Raised, then raised again in the same service run
        for (int count = 2; count <= 3; count++) {
            // setParallelChecks sends a command that is delivered to the running service with a
            // fresh start id. After each raise, exactly that many checks must run at once.
            new BeaconCommander(app).setParallelChecks(count, true);
            s.onStartCommand(shadowOf(app).getNextStartedService(), 0, count);
            final int expected = count;
            until(() -> checking.call() == expected);
        }
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void changeNotificationsAndTestNotification() {
        Beacon a = addBeacon("a");
        Beacon c = addBeacon("c");
        a.setNote("https://example.org/a/final");
        a.setStatus(0);
        a.incrementUnreadCount();
        a.incrementUnreadCount();
        c.setStatus(0);
        NotificationHelper helper = new NotificationHelper(app);
        helper.notifyBeacon(a.getId());
        Notification n = shadowOf(notifications()).getNotification(a.getId());
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
        // Two increments give "2 unread changes" under the status line "Change".
        assertEquals("Change\n2 unread changes", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("global light", 0xFFADD8E6, notifications().getNotificationChannel(n.getChannelId()).getLightColor());
        assertEquals(1000L, notifications().getNotificationChannel(n.getChannelId()).getVibrationPattern()[1]);
        assertEquals("Browser", n.actions[0].title);
        // The Browser action opens the beacon's note as its url, and the App action carries the
        // beacon's id as the "id" extra.
        assertEquals(Uri.parse("https://example.org/a/final"), shadowOf(n.actions[0].actionIntent).getSavedIntent().getData());
        assertEquals("App", n.actions[1].title);
        assertEquals(a.getId(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getIntExtra("id", -1));

        helper.notifyBeacon(c.getId());
        // Without stacking, notifying one beacon clears the earlier notification of another.
        assertNull("older one cleared", shadowOf(notifications()).getNotification(a.getId()));
        // Stacking plus the paid state keeps both notifications. The beacon's own light then gets
        // a channel of its own instead of the global colour.
        prefs.edit().putBoolean("pref_key_stack_notifications", true).commit();
        TestBilling.setPaid(true);
        a.getSettings().setLight(0xFF00FF00);
        helper.notifyBeacon(a.getId());
        assertEquals(2, shadowOf(notifications()).size());
        String channel = shadowOf(notifications()).getNotification(a.getId()).getChannelId();
        assertEquals("the beacon's own light", 0xFF00FF00, notifications().getNotificationChannel(channel).getLightColor());

        NotificationHelper.sendTestNotification(app, true, "Short", 0xFF0000FF, "");
        // Test notifications use the fixed id 10000000. With notifications off, only a toast is
        // shown instead.
        assertEquals("Test Notification", shadowOf(notifications()).getNotification(10000000).extras.getString(Notification.EXTRA_TITLE));
        NotificationHelper.sendTestNotification(app, false, "Short", 0xFF0000FF, "");
        assertEquals("Notifications for this alert are disabled", ShadowToast.getTextOfLatestToast());
    }

    /** What a finished check reports to TaskManager: what 1 a result, what 2 an error. */
    private void report(int what, Bundle data) {
        if (tasks == null) {
            // TaskManager is built on first use and reused for later reports in the same test;
            // tearDown cancels its work.
            tasks = new TaskManager(app, new NotificationHelper(app), null);
        }
        Message m = tasks.getHandler().obtainMessage(what);
        m.setData(data);
        // The message is queued on the handler's looper, so its effects are seen only after the
        // waits below run that looper.
        tasks.getHandler().sendMessage(m);
    }

    private static Bundle change(Beacon b, String text, File page) {
        Bundle data = new Bundle();
        data.putInt("alertId", b.getId());
        data.putBoolean("hasChanged", true);
        data.putString("data", text);
        data.putString("filename", page.getPath());
        return data;
    }

    @Test
    public void checkTaskRulesAndPageRetention() throws Exception {
        final Beacon b = addBeacon("r");
        // Turning status notification 0 off is the Change box the assertion below refers to:
        // accepted changes are logged but not notified.
        b.getSettings().setStatusNotification(0, false);
        File first = File.createTempFile("first", ".mht");
        // The beacon starts with one entry, so each accepted change adds one: sizes 2, 3 and then
        // 4.
        report(1, change(b, "A", first));
        until(() -> b.getLog().getSize() == 2);
        File second = File.createTempFile("second", ".mht");
        report(1, change(b, "B", second));
        until(() -> b.getLog().getSize() == 3);
        assertFalse("keep newest only deletes earlier pages", first.exists());
        assertTrue(second.exists());
        assertEquals("A", b.getLogEntry(1).getLabel());

        b.setRetentionPolicy("Keep all");
        File third = File.createTempFile("third", ".mht");
        report(1, change(b, "C", third));
        until(() -> b.getLog().getSize() == 4);
        assertTrue("keep all keeps them", second.exists() && third.exists());
        assertEquals(3, b.getUnreadCount());
        assertEquals("the Change box is off", 0, shadowOf(notifications()).size());

        // A change whose text matches a blacklist regex is rejected. Its page is deleted, no entry
        // or unread count is added, and status 1 is reported; with box 1 on, that is notified as
        // "No change".
        b.getBlacklist().getRegexes().add("sold out");
        b.getSettings().setStatusNotification(1, true);
        File junk = File.createTempFile("junk", ".mht");
        report(1, change(b, "sold out", junk));
        until(() -> b.getStatus() == 1 && shadowOf(notifications()).getNotification(b.getId()) != null);
        assertFalse("a change failing the rules is no change", junk.exists());
        assertEquals(4, b.getLog().getSize());
        assertEquals(3, b.getUnreadCount());
        assertEquals("the No change box is on", "No change\n3 unread changes",
                shadowOf(notifications()).getNotification(b.getId()).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void errorTaskNotifiesPerStatusAndRecoversOrDisables() throws Exception {
        final Beacon b = addBeacon("e");
        Bundle unreachable = new Bundle();
        unreachable.putInt("alertId", b.getId());
        // Error 3, with recovery on by default, leaves the beacon enabled and rescheduled about an
        // hour ahead, and nothing is notified.
        unreachable.putInt("error", 3);
        report(2, unreachable);
        until(() -> b.getStatus() == 3 && manager.getLastChecked(b.getId()) > 3500_000L);
        assertTrue("recovered: rescheduled", b.isNotificationsEnabled());
        assertEquals("unreachable notifications are off by default", 0, shadowOf(notifications()).size());

        prefs.edit().putBoolean("pref_key_recover_on_error", false).putBoolean("pref_status_notification_error", true).commit();
        // Fresh settings are built after the preferences change, so the new defaults take effect.
        // Error -6 is then kept as the status, the beacon is disabled, and the manager reports
        // status 3.
        b.setSettings(new NotificationSettings(app));
        Bundle webError = new Bundle();
        webError.putInt("alertId", b.getId());
        webError.putInt("error", -6);
        report(2, webError);
        until(() -> !b.isNotificationsEnabled());
        assertEquals(-6, b.getStatus());
        assertEquals("disabled", 3, manager.getStatus(b.getId()));
        assertEquals("Error", shadowOf(notifications()).getNotification(b.getId()).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
