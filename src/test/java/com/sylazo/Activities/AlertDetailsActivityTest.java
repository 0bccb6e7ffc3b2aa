/*
 * Robolectric tests of AlertDetailsActivity, backed by the shared BeaconManager singleton. setUp
 * resets the manager and adds one beacon with a note URL and navigation steps, and open starts the
 * screen with that beacon's id. Each test acts through clicks, menu items, touch events or
 * delivered results. It then advances the main looper's fake clock with idle, so that posted and
 * delayed work runs before the asserts. Started activities and services are read from the shadows
 * one at a time, in start order, and saved beacons are read back from AlertStorage.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sylazo.AlertStorage;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.NotificationSettings;
import com.sylazo.R;
import com.sylazo.Snapshot;
import com.sylazo.StatusText;
import com.sylazo.ThemeColours;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The beacon details screen, opened as the main screen opens it (extra "id"). */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailsActivityTest {
    private Application app;
    private BeaconManager manager;
    private SharedPreferences prefs;
    private Beacon beacon;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Stored before any screen opens, so every activity in these tests reads false for
        // menuTutorial.
        prefs.edit().putBoolean("menuTutorial", false).commit();
        manager = BeaconManager.getInstance();
        // The manager is a singleton shared by all tests, so an empty list clears beacons left
        // behind by an earlier test before the new one is added.
        manager.setBeacons(new ArrayList<Beacon>());
        manager.loadBeacons(null, app);
        // The last navigation step, the selector #price, is what the highlight script in
        // opensDetailsWithSavedPageHighlighted is expected to query.
        beacon = new Beacon("Prices", "https://example.org/", new ArrayList<>(Arrays.asList("click", "#price")), "Created", "agent");
        // The note holds the URL that the view-page cell and the change action are expected to
        // open.
        beacon.setNote("https://example.org/final");
        beacon.setSettings(new NotificationSettings(app));
        manager.addBeacon(beacon);
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of fake time, so postDelayed work and
        // animations up to that length finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AlertDetailsActivity open() {
        Intent intent = new Intent(app, AlertDetailsActivity.class).putExtra("id", beacon.getId());
        // setup takes the activity through create, start and resume, and the 100 ms idle then lets
        // work posted during startup run.
        AlertDetailsActivity activity = Robolectric.buildActivity(AlertDetailsActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    private static String text(AlertDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View cell(AlertDetailsActivity a, int position) {
        // Returns null for a cell the layout manager has not laid out.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getLayoutManager().findViewByPosition(position);
    }

    private static String cellLabel(AlertDetailsActivity a, int position) {
        return ((TextView) cell(a, position).findViewById(R.id.grid_textView)).getText().toString();
    }

    private static android.view.MenuItem menuItem(AlertDetailsActivity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private Intent nextService() {
        // Each call takes the oldest started service not yet read, so successive calls follow
        // start order, and null means none is left.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensDetailsWithSavedPageHighlighted() throws Exception {
        // The snapshot points at a real file under the app's files dir, whose path the web view is
        // expected to load as a file URL.
        File page = File.createTempFile("page", ".mht", app.getFilesDir());
        beacon.getLog().addSnapshot(new Snapshot(new Date(), "42 EUR", page.getAbsolutePath()));
        beacon.incrementUnreadCount();
        beacon.setStatus(0);
        manager.setStatus(beacon.getId(), 0);
        // Status 0 is the change status, as the "Change" text below shows. Last checked is set to
        // 2 * 3600 * 1000 = 7,200,000 ms, so the next-check line shows a time instead of N/A.
        manager.setLastChecked(beacon.getId(), 2 * 3600 * 1000L);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posted under the beacon id, so the count of zero asserted below shows that opening the
        // screen removed it.
        notifications.notify(beacon.getId(), new Notification());

        AlertDetailsActivity a = open();

        assertEquals("Prices", text(a, R.id.nameTextView));
        CharSequence status = ((TextView) a.findViewById(R.id.statusTextView)).getText();
        assertEquals("Status of last check: Change", status.toString());
        ForegroundColorSpan[] spans = ((Spanned) status).getSpans(0, status.length(), ForegroundColorSpan.class);
        assertEquals(ThemeColours.changeColour, spans[0].getForegroundColor());
        assertTrue(text(a, R.id.timeTextView).startsWith("Next check: "));
        assertNotEquals("Next check: N/A", text(a, R.id.timeTextView));
        assertEquals("Disable", text(a, R.id.enabledButton));
        assertEquals(View.GONE, a.findViewById(R.id.disabled).getVisibility());
        // Six grid cells, used by these tests as 0 back with a result, 1 edit, 2 check now, 3 view
        // page, 4 logbook and 5 auto-browse.
        assertEquals(6, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Logbook: 1", cellLabel(a, 4));
        assertEquals("opening clears the beacon's notification", 0, shadowOf(notifications).size());

        // The stored page loads behind the panel; the test plays the page: it finishes loading and
        // the highlight script returns.
        WebView webView = a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        assertEquals("file://" + page.getAbsolutePath(), web.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.noWebViewPlaceHolder).getVisibility());
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        // The highlight script is read only after 1100 ms of fake time have passed since the page
        // finished.
        idle(1100);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("document.querySelector('#price')"));
        assertTrue(script, script.contains("thin solid"));
        // Answers the script callback with the string "null", after which the page and the dim
        // layout are expected to be visible.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle(1500);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bac_dim_layout).getVisibility());
    }

    @Test
    public void withoutSavedPageThePlaceholderShows() {
        AlertDetailsActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.noWebViewPlaceHolder).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.webView).getVisibility());
        // Nothing was loaded, because this beacon has no snapshot.
        assertEquals(null, shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void gridActionsStartTheirJobs() {
        // Starts disabled, so the check-now click below also has to enable the beacon.
        beacon.setNotificationsOn(false);
        AlertDetailsActivity a = open();
        ShadowActivity shadow = shadowOf(a);

        cell(a, 1).performClick();
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(CreateAlertActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(beacon.getId(), edit.getIntExtra("alert_id", -1));
        // The default is true, so this assert also fails when the creating extra is missing.
        assertFalse(edit.getBooleanExtra("creating", true));

        cell(a, 3).performClick();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/final", view.getDataString());

        cell(a, 4).performClick();
        Intent logbook = shadow.getNextStartedActivity();
        assertEquals(LogbookActivity.class.getName(), logbook.getComponent().getClassName());
        assertEquals(beacon.getId(), logbook.getIntExtra("alert_id", -1));

        // Check now on a disabled beacon enables it first, then checks it.
        cell(a, 2).performClick();
        idle(10);
        // The check command was started before the start command, so it is read first.
        assertEquals("COMMAND_CHECK_SINGLE", nextService().getStringExtra("action"));
        assertEquals("COMMAND_START_SINGLE", nextService().getStringExtra("action"));
        assertTrue(beacon.isNotificationsEnabled());

        cell(a, 5).performClick();
        idle(600);
        ShadowActivity.IntentForResult browse = shadow.getNextStartedActivityForResult();
        assertEquals(AutomaticBrowseActivity.class.getName(), browse.intent.getComponent().getClassName());
        // Request code 0 is the one autoBrowseResultPutsThePanelBack delivers its result with.
        assertEquals(0, browse.requestCode);
        assertEquals(beacon.getId(), browse.intent.getIntExtra("alert_id", -1));

        cell(a, 0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, shadow.getResultCode());
        assertEquals(beacon.getId(), shadow.getResultIntent().getIntExtra("id", -1));
    }

    @Test
    public void autoBrowseResultPutsThePanelBack() {
        AlertDetailsActivity a = open();
        cell(a, 5).performClick();
        idle(600);
        Toolbar fakeToolbar = a.findViewById(R.id.fakeToolbar);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fakeAppBar).getVisibility());
        Intent data = new Intent().putExtra("text", "RESTART").putExtra("title", "Auto-browse");
        // Plays the auto-browse screen returning: receiveResult matches the started intent and
        // delivers request code 0 with a title and the text for the stop item.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, data);
        assertEquals("Auto-browse", fakeToolbar.getTitle());
        assertEquals("RESTART", fakeToolbar.getMenu().findItem(R.id.stop).getTitle());
        // The returned title and text show only until this idle, after which the fake bar is
        // hidden and the panel is back at translation 0.
        idle(1000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.fakeAppBar).getVisibility());
        assertEquals("Auto-browsing", fakeToolbar.getTitle());
        assertEquals(0f, a.findViewById(R.id.linearLayout).getTranslationY(), 0f);
        assertEquals("Show web page", menuItem(a, R.id.openWebView).getTitle());
    }

    @Test
    public void fabRunsTheActionChosenPerStatusWithDefaults() {
        // {status-actions switch, beacon status, expected started component or action}
        Object[][] cases = {
                {false, -8, LogbookActivity.class.getName()},
                {true, 1, LogbookActivity.class.getName()},
                {true, 0, Intent.ACTION_VIEW},
                {true, 2, AutomaticBrowseActivity.class.getName()},
                {true, -8, AutomaticBrowseActivity.class.getName()},
        };
        // Each case sets the preference and status and then opens a new screen, so every screen
        // reads its own values. For example, {true, 0, ACTION_VIEW} means that with status actions
        // on, the change status makes the FAB view the page.
        for (Object[] c : cases) {
            prefs.edit().putBoolean("pref_status_actions_on", (Boolean) c[0]).commit();
            beacon.setStatus((Integer) c[1]);
            AlertDetailsActivity a = open();
            a.findViewById(R.id.fab).performClick();
            idle(600);
            Intent started = shadowOf(a).getNextStartedActivity();
            // Compares the component class when the intent names one, and the action otherwise.
            String got = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            assertEquals(Arrays.toString(c), c[2], got);
        }
        // Choosing "Check now" as the change action makes the same status 0 start a check service
        // instead of viewing the page.
        prefs.edit().putString("pref_primary_action_change", "Check now").commit();
        beacon.setStatus(0);
        open().findViewById(R.id.fab).performClick();
        assertEquals("COMMAND_CHECK_SINGLE", nextService().getStringExtra("action"));
    }

    @Test
    public void enableButtonFlipsScheduleLockAndStorage() throws Exception {
        AlertDetailsActivity a = open();
        Button button = a.findViewById(R.id.enabledButton);

        button.performClick();
        // The toggle is posted, so idle runs it before the asserts.
        idle(10);
        assertFalse(beacon.isNotificationsEnabled());
        assertEquals("Enable", button.getText().toString());
        assertEquals("Beacon disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.disabled).getVisibility());
        Intent cancel = nextService();
        assertEquals("COMMAND_CANCEL_TASK", cancel.getStringExtra("action"));
        assertEquals(beacon.getId(), cancel.getIntExtra("id", -1));
        assertEquals(3, manager.getStatus(beacon.getId()));
        assertFalse("saved disabled", storedBeacon().isNotificationsEnabled());

        // Two quick clicks count once: the second replaces the toggle the first posted.
        button.performClick();
        button.performClick();
        idle(10);
        assertTrue(beacon.isNotificationsEnabled());
        assertEquals("Disable", button.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.disabled).getVisibility());
        assertEquals("COMMAND_START_SINGLE", nextService().getStringExtra("action"));
        // No second service is left to read, so the double click produced only one start.
        assertEquals(null, nextService());
    }

    /**
     * Saving may finish after the click, so this polls storage up to 200 times, 25 ms apart (about
     * 5 s), until the first stored beacon is disabled. After that it returns whatever is stored.
     */
    private Beacon storedBeacon() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<Beacon> stored = AlertStorage.loadAlerts(app);
            if (stored != null && !stored.get(0).isNotificationsEnabled()) return stored.get(0);
            Thread.sleep(25);
        }
        return AlertStorage.loadAlerts(app).get(0);
    }

    @Test
    public void pageShowsAndHidesByMenuFlingAndBack() {
        AlertDetailsActivity a = open();
        View panel = a.findViewById(R.id.linearLayout);
        ShadowActivity shadow = shadowOf(a);

        shadow.clickMenuItem(R.id.openWebView);
        idle(600);
        // A positive translation means the panel has slid down to uncover the page.
        assertTrue(panel.getTranslationY() > 0);
        assertEquals("Show menu", menuItem(a, R.id.openWebView).getTitle());
        a.onBackPressed();
        idle(600);
        assertFalse(a.isFinishing());
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertEquals("Show web page", menuItem(a, R.id.openWebView).getTitle());

        // A fling over the covered page uncovers it.
        WebView webView = a.findViewById(R.id.webView);
        long t = SystemClock.uptimeMillis();
        // An upward swipe from y 400 to y 100 over 30 ms. Every event shares down time t.
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(600);
        assertTrue(panel.getTranslationY() > 0);

        // This back covers the page again, and only the following back, with the page covered,
        // finishes the activity.
        a.onBackPressed();
        idle(600);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorInfoExplainsTheStatusAndOpensNavigationHelp() {
        // Status 2 is shown as the "Not found" navigation error.
        beacon.setStatus(2);
        AlertDetailsActivity a = open();
        a.findViewById(R.id.errorInfo).performClick();
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not found", ((TextView) dialog.findViewById(R.id.errorName)).getText().toString());
        assertEquals(StatusText.describeStatus(2)[1], ((TextView) dialog.findViewById(R.id.errorDescription)).getText().toString());
        // The negative button is Help here, and it opens HelpActivity with the caller id
        // "Navigation problem".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("Navigation problem", help.getStringExtra("CALLER_ID"));

        // -8 shows as a network error, net::ERROR_TIMEOUT, with the Help button hidden.
        beacon.setStatus(-8);
        a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorInfo).getVisibility());
        a.findViewById(R.id.errorInfo).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("net::ERROR_TIMEOUT", ((TextView) dialog.findViewById(R.id.errorName)).getText().toString());
        assertFalse("no Help for a network error", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

        beacon.setStatus(1);
        // Status 1 leaves the error info button hidden.
        assertEquals(View.INVISIBLE, open().findViewById(R.id.errorInfo).getVisibility());
    }

    @Test
    public void liveUpdatesFollowTheBeaconManager() {
        prefs.edit().putBoolean("pref_status_actions_on", true).commit();
        AlertDetailsActivity a = open();
        ProgressBar bar = a.findViewById(R.id.progressBar);
        int id = beacon.getId();

        // Only the manager's status for this id changes here, and the screen is expected to show
        // an indeterminate bar and N/A for the next check.
        manager.setStatus(id, 1);
        idle(10);
        assertTrue(bar.isIndeterminate());
        assertEquals("Next check: N/A", text(a, R.id.timeTextView));

        // A check finds a change, as the service reports it.
        beacon.setStatus(0);
        beacon.incrementUnreadCount();
        manager.setLastChecked(id, 3600 * 1000L);
        manager.setStatus(id, 0);
        // The beacon and manager values are all set before notifyStatusChanged, which the screen
        // reacts to within the 600 ms idle.
        manager.notifyStatusChanged(id, 2);
        idle(600);
        assertFalse(bar.isIndeterminate());
        assertNotEquals("Next check: N/A", text(a, R.id.timeTextView));
        assertEquals("Status of last check: Change", text(a, R.id.statusTextView));
        assertEquals("Logbook: 1", cellLabel(a, 4));
        a.findViewById(R.id.fab).performClick();
        assertEquals("the FAB now runs the change action", Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // Events of another beacon change nothing; a failed check without recovery says so.
        manager.setStatus(id + 1, 1);
        idle(10);
        assertFalse(bar.isIndeterminate());
        // With recovery off, status 7 reported for this beacon is expected to disable it, show the
        // capitalised ENABLE text and toast the failure.
        prefs.edit().putBoolean("pref_key_recover_on_error", false).commit();
        manager.notifyStatusChanged(id, 7);
        idle(10);
        assertEquals("ENABLE", text(a, R.id.enabledButton));
        assertEquals("Check failed. Beacon disabled.", ShadowToast.getTextOfLatestToast());
    }
}
