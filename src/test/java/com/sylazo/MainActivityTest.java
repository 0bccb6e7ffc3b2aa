/*
 * Robolectric tests that drive MainActivity through its controller. setUp empties the
 * BeaconManager singleton, runs AsyncTask background work inline, and marks the first-run prompts
 * as answered, so most tests open straight onto the list. Beacons are seeded the way storage reads
 * them: Gson JSON, encrypted, under the "Alerts" preference. The tests step the paused main looper
 * by hand, and they use waitFor where saves or list messages run on real threads. Swipes and drags
 * are built from synthetic MotionEvents sent to the RecyclerView. tearDown clears the static paid
 * flag and destroys any started activity.
 */
package com.sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.TestBilling;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.gson.Gson;
import com.sylazo.Activities.AlertDetailsActivity;
import com.sylazo.Activities.BrowsingActivity;
import com.sylazo.Activities.FeedbackActivity;
import com.sylazo.Activities.HelpActivity;
import com.sylazo.Activities.MainActivity;
import com.sylazo.Activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The main screen's jobs, each run from MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        BeaconManager.getInstance().setBeacons(new ArrayList<Beacon>());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // doInBackground at once, onPostExecute on idle
        // Past the first run: overlays allowed, battery prompt, policy and tutorials answered
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes at once, so the answers are in place before the activity reads them during
        // setup.
        prefs.edit().putBoolean("confirmed_optimization", true).putBoolean("policy", true)
                .putBoolean("tutorialCreate", true).putBoolean("firstBeacon", true).commit();
    }

    @After
    public void tearDown() {
        // The paid flag is static and would otherwise carry over into later tests.
        TestBilling.setPaid(false);
        // Tests that never call start leave the controller null.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static Beacon beacon(String name) {
        return new Beacon(name, "https://example.org/" + name, new ArrayList<>(Arrays.asList("click", "#main")), "Created", "agent");
    }

    private void store(Beacon... beacons) {
        // Ids follow array position, so row n is the beacon with id n. For example, tapping row 1
        // sends id 1 in the intent.
        for (int i = 0; i < beacons.length; i++) beacons[i].setId(i);
        prefs.edit().putString("Alerts", AlertStorage.encrypt(new Gson().toJson(Arrays.asList(beacons)))).commit();
    }

    private void store(String... names) {
        Beacon[] beacons = new Beacon[names.length];
        for (int i = 0; i < names.length; i++) beacons[i] = beacon(names[i]);
        store(beacons);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible. The idle below
        // then runs work posted during startup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.alert_recycler_view);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until cond holds: storage saves and the list's message thread are real threads. */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 250 rounds of a 20 ms sleep plus a looper idle, which is about 5 s, before the
        // final assertion fails.
        for (int i = 0; i < 250 && !cond.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("condition not reached", cond.call());
    }

    private List<String> names(List<Beacon> beacons) {
        List<String> names = new ArrayList<>();
        if (beacons != null) for (Beacon b : beacons) names.add(b.getName());
        return names;
    }

    private List<String> stored() {
        // Names come back in stored order. A null load gives an empty list.
        return names(AlertStorage.loadAlerts(app));
    }

    private View row(int position) {
        // Only rows that are laid out have a holder; others would give null here and throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void touch(View v, int action, float x, float y, long downTime) {
        // All events of one gesture share the same downTime, so the list treats them as a single
        // gesture.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger on the list at the row's point (x, y), moved by (dx, dy) in steps and lifted. */
    private void gesture(View row, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        // x and y are relative to the row, so the row's top turns them into the list's
        // coordinates.
        float top = row.getTop();
        touch(list, MotionEvent.ACTION_DOWN, x, top + y, down);
        // The move is spread over ten steps with 16 ms of looper time between them, so the list
        // sees the finger travel over time instead of jumping.
        for (int i = 1; i <= 10; i++) {
            idleFor(16);
            touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 10, top + y + dy * i / 10, down);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, top + y + dy, down);
        // A second of looper time lets the animations that follow the lift finish.
        idleFor(1000);
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one has been dismissed.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void storedBeaconsShowAsRows() {
        Beacon prices = beacon("prices");
        prices.setStatus(0);
        prices.incrementUnreadCount(); // two unread changes
        prices.incrementUnreadCount();
        store(prices, beacon("news"));
        start();
        assertEquals(3, list.getAdapter().getItemCount()); // two rows and the fab spacer
        View first = row(0);
        assertEquals("prices", text(first, R.id.alert_name));
        assertEquals("Change", text(first, R.id.status));
        // Two increments show as "2". The second beacon has no unread changes and shows "".
        assertEquals("2", text(first, R.id.unreadChanges));
        ProgressBar timer = (ProgressBar) first.findViewById(R.id.progressBarTimer);
        assertFalse(timer.isIndeterminate());
        // With status 0 the bar is determinate, and its max is the beacon's duration in
        // milliseconds.
        assertEquals(BeaconManager.getInstance().getBeacon(0).getDurationMillis(), timer.getMax());
        assertEquals("news", text(row(1), R.id.alert_name));
        assertEquals("No change", text(row(1), R.id.status));
        assertEquals("", text(row(1), R.id.unreadChanges));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyPlaceholder).getVisibility());
    }

    @Test
    public void aReusedRowTakesItsNewBeaconsTimer() {
        Beacon news = beacon("news");
        // Two hours is 7,200,000 ms, unlike the default duration of "prices", so the timer's max
        // shows which beacon the row is bound to.
        news.setDuration(new int[]{0, 0, 2, 0});
        store(beacon("prices"), news);
        BeaconManager.getInstance().setStatus(0, 1); // being checked: the bar spins
        start();
        ProgressBar timer = (ProgressBar) row(0).findViewById(R.id.progressBarTimer);
        assertTrue(timer.isIndeterminate());
        // The list hands the row on to the other beacon
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 1);
        // After the rebind, beacon 0 changes status again. The reused row must now show beacon 1's
        // determinate timer, not beacon 0's spinner.
        BeaconManager.getInstance().setStatus(0, 3);
        assertFalse(timer.isIndeterminate());
        assertEquals(BeaconManager.getInstance().getBeacon(1).getDurationMillis(), timer.getMax());
    }

    @Test
    public void tappingARowOpensItsDetails() {
        store("prices", "news");
        start();
        row(1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("id", -1));
    }

    @Test
    public void swipedRowIsPendingUntilUndoneOrRemoved() throws Exception {
        store("prices", "news");
        start();
        View first = row(0);
        // Drags from the row's centre leftwards by 80% of its width.
        gesture(first, first.getWidth() * 0.5f, first.getHeight() * 0.5f, -first.getWidth() * 0.8f, 0);
        // The delete layout is the pending state, and tapping the row while in it undoes the
        // swipe.
        waitFor(() -> row(0).findViewById(R.id.deleteLayout).getVisibility() == View.VISIBLE);
        row(0).performClick(); // undo
        // 4 s is longer than the 3.5 s after which an unanswered swipe is removed below, so both
        // beacons remaining shows the undo cancelled the removal.
        idleFor(4000);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.normalLayout).getVisibility());
        assertEquals(2, BeaconManager.getInstance().getBeaconCount());

        first = row(0);
        gesture(first, first.getWidth() * 0.5f, first.getHeight() * 0.5f, -first.getWidth() * 0.8f, 0);
        waitFor(() -> row(0).findViewById(R.id.deleteLayout).getVisibility() == View.VISIBLE);
        idleFor(3500);
        waitFor(() -> BeaconManager.getInstance().getBeaconCount() == 1);
        // Storage is rewritten to hold only the remaining beacon.
        waitFor(() -> stored().equals(Arrays.asList("news")));
    }

    @Test
    public void draggingTheHandleReordersAndSaves() throws Exception {
        prefs.edit().putInt("KEY_SORT", 0).commit(); // alphabetical
        store("news", "prices", "weather");
        start();
        View first = row(0);
        View handle = first.findViewById(R.id.imageViewHandle);
        // The handle's centre in row coordinates is its offset inside its parent plus that
        // parent's offset in the row. This covers a handle nested one layout deep.
        float x = handle.getLeft() + handle.getWidth() / 2f + ((View) handle.getParent()).getLeft();
        float y = handle.getTop() + handle.getHeight() / 2f + ((View) handle.getParent()).getTop();
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + y, down);
        touch(list, MotionEvent.ACTION_MOVE, x, first.getTop() + y + 12, down); // handle starts the drag
        for (int i = 1; i <= 10; i++) {
            idleFor(16);
            // Moves down 1.05 row heights in ten steps, so the first row passes the second and the
            // two swap places.
            touch(list, MotionEvent.ACTION_MOVE, x, first.getTop() + y + 12 + first.getHeight() * 1.05f * i / 10, down);
        }
        touch(list, MotionEvent.ACTION_UP, x, first.getTop() + y + 12 + first.getHeight() * 1.05f, down);
        idleFor(1000);
        assertEquals(Arrays.asList("prices", "news", "weather"), names(BeaconManager.getInstance().getBeacons()));
        assertEquals(-1, prefs.getInt("KEY_SORT", 0)); // a hand-made order: no sort on resume
        // The new order is written back to storage.
        waitFor(() -> stored().equals(Arrays.asList("prices", "news", "weather")));
    }

    @Test
    public void sortFromTheMenuOrdersAndSaves() throws Exception {
        store("prices", "news", "weather");
        start();
        shadowOf(activity).clickMenuItem(R.id.sort);
        dialog().getListView().performItemClick(null, 0, 0); // Alphabetical
        // Each row is checked only after its rebind has run on the looper.
        idleFor(100);
        waitFor(() -> "news".equals(text(row(0), R.id.alert_name)));
        assertEquals(Arrays.asList("news", "prices", "weather"), names(BeaconManager.getInstance().getBeacons()));
        // The chosen sort is kept under KEY_SORT: 0 for alphabetical, and -1 after a drag.
        assertEquals(0, prefs.getInt("KEY_SORT", -1));
        // Lets work posted up to 1.1 s ahead run before storage is polled.
        idleFor(1100);
        waitFor(() -> stored().equals(Arrays.asList("news", "prices", "weather")));
    }

    private String nextServiceAction() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getStringExtra("action");
    }

    @Test
    public void menuCommandsReachServiceManagerAndStorage() throws Exception {
        store("prices", "news");
        start();
        while (nextServiceAction() != null) ;
        shadowOf(activity).clickMenuItem(R.id.checkAll);
        assertEquals("COMMAND_CHECK_ALL", nextServiceAction());
        shadowOf(activity).clickMenuItem(R.id.startAll);
        assertEquals("COMMAND_START_ALL", nextServiceAction());
        shadowOf(activity).clickMenuItem(R.id.stop_service); // not running: starts it
        assertEquals("COMMAND_START_ALL", nextServiceAction());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BeaconService.class);
        // Listing the service as running makes the next press of the item stop it instead of
        // starting it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        shadowOf(activity).clickMenuItem(R.id.stop_service); // running: stops it
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        MenuItem serviceItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop_service);
        // After stopping, the item's title offers to start the service again.
        assertEquals("Start service", serviceItem.getTitle().toString());
        // The "service" broadcast with connection true makes the title switch back to "Stop
        // service".
        app.sendBroadcast(new Intent("service").putExtra("connection", true)); // the service's state
        idle();
        assertEquals("Stop service", serviceItem.getTitle().toString());

        // Status 0 shows as "Change". After the confirmed reset, the beacon goes back to status 1
        // and "No change".
        BeaconManager.getInstance().getBeacon(0).setStatus(0);
        shadowOf(activity).clickMenuItem(R.id.resetAll);
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals(1, BeaconManager.getInstance().getBeacon(0).getStatus());
        assertEquals("No change", text(row(0), R.id.status));

        shadowOf(activity).clickMenuItem(R.id.deleteAll);
        assertEquals(2, BeaconManager.getInstance().getBeaconCount()); // waits for the confirmation
        press(DialogInterface.BUTTON_POSITIVE);
        // The placeholder shows once the list is empty, after the confirmed delete has taken
        // effect.
        waitFor(() -> activity.findViewById(R.id.emptyPlaceholder).getVisibility() == View.VISIBLE);
        assertEquals(0, BeaconManager.getInstance().getBeaconCount());
        waitFor(() -> stored().isEmpty());
    }

    private TapTargetView tutorial(View v) {
        // Depth-first search of the view tree for a visible tutorial overlay; the first one found
        // is returned.
        if (v instanceof TapTargetView && ((TapTargetView) v).isVisible()) return (TapTargetView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TapTargetView t = tutorial(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void firstRunPromptsComeInOrderAndOnce() {
        // Clearing the preferences undoes setUp's answers, so every first-run step comes back.
        prefs.edit().clear().commit();
        // Overlays are not allowed yet, so the overlay settings screen is requested along with the
        // battery one.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        Intent battery = shadowOf(activity).getNextStartedActivity(); // popped newest first
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, 0, null);
        // Both permissions are granted before the results come back, so the battery step is
        // recorded as confirmed.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(battery, 0, null);
        assertTrue(prefs.getBoolean("confirmed_optimization", false));

        AlertDialog policy = dialog();
        // While the policy dialog is up, no tutorial is shown. Accepting it brings up the create
        // tutorial.
        assertNull(tutorial(activity.getWindow().getDecorView()));
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("policy", false));
        TapTargetView create = tutorial(activity.getWindow().getDecorView());
        assertNotNull(create);
        idleFor(1000);
        View fab = activity.findViewById(R.id.fab);
        int[] f = new int[2], t = new int[2];
        fab.getLocationOnScreen(f);
        create.getLocationOnScreen(t);
        // The fab's centre, converted into the tutorial view's coordinates by subtracting the two
        // screen positions, so the touch lands on the target.
        touch(create, MotionEvent.ACTION_DOWN, f[0] - t[0] + fab.getWidth() / 2f, f[1] - t[1] + fab.getHeight() / 2f, SystemClock.uptimeMillis());
        create.performClick(); // on the target: acts as the fab
        idleFor(1000);
        assertTrue(prefs.getBoolean("tutorialCreate", false));
        // The tutorial is marked done and the create flow opens BrowsingActivity, just as a press
        // of the fab does.
        assertEquals(BrowsingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop().destroy();
        ShadowDialog.reset();
        // A fresh start with every answer stored must open no screen, dialog or tutorial.
        start();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(dialog());
        assertNull(tutorial(activity.getWindow().getDecorView()));
    }

    @Test
    public void refusedPermissionAndOptimizationAskAgain() {
        prefs.edit().clear().commit();
        ShadowSettings.setCanDrawOverlays(false);
        start();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(overlay, 0, null);
        // A refused overlay request brings up the "Permission required" dialog. Its positive
        // button opens the overlay settings again.
        assertEquals("Permission required", text(dialog().getWindow().getDecorView(), R.id.alertTitle));
        press(DialogInterface.BUTTON_POSITIVE); // Enable overlays
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).receiveResult(battery, 0, null); // still optimized
        press(DialogInterface.BUTTON_NEGATIVE); // Go back
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Going back from the warning asks again to ignore optimizations and records nothing.
        assertFalse(prefs.getBoolean("confirmed_optimization", false));
        shadowOf(activity).receiveResult(battery, 0, null);
        press(DialogInterface.BUTTON_POSITIVE); // Yes: checks may be late
        // Accepting that checks may run late also records the step as confirmed.
        assertTrue(prefs.getBoolean("confirmed_optimization", false));
    }

    @Test
    public void fabStartsTheCreateFlow() {
        start();
        activity.findViewById(R.id.fab).performClick();
        idleFor(1000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowsingActivity.class.getName(), next.getComponent().getClassName());
    }

    private Intent pick(int itemId) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.navigation_view);
        // false opens the drawer without animation, so the menu item can be fired at once.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Up to 100 steps of 16 ms each, which is about 1.6 s, for the drawer to finish closing
        // before the started activity is read.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(nav); i++) {
            idleFor(16);
            drawer.computeScroll(); // Robolectric draws no frames: step the close animation
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        start();
        assertEquals(SettingsActivity.class.getName(), pick(R.id.nav_settings).getComponent().getClassName());
        Intent help = pick(R.id.nav_help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("MainActivity", help.getStringExtra("CALLER_ID"));
        assertEquals(FeedbackActivity.class.getName(), pick(R.id.nav_feedback).getComponent().getClassName());
        // While unpaid, the premium item opens no screen; it shows a toast saying nothing was
        // purchased, and premium stays off.
        assertNull(pick(R.id.premium));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nothing was purchased"));
        assertFalse(AnalyticsApplication.isPremium());
        Intent rate = pick(R.id.nav_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate intent's data ends with "id=" plus this app's package name.
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void feedbackSendHandsTheTextToAnotherApp() {
        // Built on its own, with no MainActivity in front of it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackText)).setText("Works well");
        feedback.findViewById(R.id.sendButton).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        // The send intent is wrapped in a chooser under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Works well", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void premiumItemShowsOnlyWhileUnpaid() {
        start();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.navigation_view);
        assertTrue(nav.getMenu().findItem(R.id.premium).isVisible());
        controller.pause().stop().destroy();
        // Set before the restart, so the new activity reads the paid state as it builds the
        // drawer.
        TestBilling.setPaid(true);
        start();
        assertTrue(AnalyticsApplication.isPremium());
        nav = (NavigationView) activity.findViewById(R.id.navigation_view);
        assertFalse(nav.getMenu().findItem(R.id.premium).isVisible());
    }
}
