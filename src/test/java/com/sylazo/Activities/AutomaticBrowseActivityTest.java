/*
 * Robolectric tests for the automatic browse screen. Each test puts a single beacon into the
 * shared BeaconManager and opens the activity with that beacon's id under "alert_id". The test
 * then acts as the background service, reading the started-service intents and calling
 * notifyStatusChanged, and as the page, calling the WebView's WebChromeClient. The assertions
 * cover the service commands, the toolbar title and menu, the progress bar, the injected highlight
 * script, the snackbar texts and the result returned on back press.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Automatic browse, started by the details screen with extra "alert_id"; the test plays the service and the page. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticBrowseActivityTest {
    private Application app;
    private BeaconManager manager;
    private int id;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // The manager is a singleton that outlives each test, so it is emptied first; this makes
        // the beacon added below the one at index 0.
        manager = BeaconManager.getInstance();
        manager.setBeacons(new ArrayList<Beacon>());
        manager.loadBeacons(null, app);
        manager.addBeacon(new Beacon("Prices", "https://example.org/", new ArrayList<>(Arrays.asList("click", "div > #price")), "Created", "agent"));
        // The id is read back from the stored beacon, and every service intent and status
        // notification below is checked or sent with it.
        id = manager.getBeacon(0).getId();
    }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time, so posted and delayed
     * UI work takes effect before the next assertion.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() drives the activity through create, start, resume and visible, and the short idle
     * lets the work it posts run.
     */
    private AutomaticBrowseActivity open() {
        Intent intent = new Intent(app, AutomaticBrowseActivity.class).putExtra("alert_id", id);
        AutomaticBrowseActivity activity = Robolectric.buildActivity(AutomaticBrowseActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    /**
     * getNextStartedService removes each intent as it returns it, so back-to-back calls check the
     * order of commands; the -1 default makes a missing id fail.
     */
    private void assertService(String action) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(action, service.getStringExtra("action"));
        assertEquals(id, service.getIntExtra("id", -1));
    }

    private static MenuItem item(AutomaticBrowseActivity a, int itemId) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /**
     * Idles first so that the snackbar posted by the last action is on screen before its text is
     * read.
     */
    private static String snackbar(AutomaticBrowseActivity a) {
        idle(100);
        return ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void replaysStepsHighlightsTargetAndReportsCompletion() {
        AutomaticBrowseActivity a = open();
        assertService("COMMAND_AUTO_BROWSE");
        assertEquals("Auto-browsing", a.getSupportActionBar().getTitle());
        // One simulated second later the title has a trailing dot, so the title changes on a timer
        // while the job runs.
        idle(1000);
        assertEquals("Auto-browsing.", a.getSupportActionBar().getTitle());

        // The page loads in the visible WebView while the service's job drives it.
        WebView webView = a.findViewById(R.id.webViewBrowser);
        ShadowWebView page = shadowOf(webView);
        ProgressBar bar = a.findViewById(R.id.progress_bar_horizontal);
        // At 40 the horizontal bar is shown with that progress; at 100 it is hidden.
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // The job reached the target: it is highlighted with the selector escaped for the script.
        manager.notifyStatusChanged(id, 5);
        idle(10);
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:function highlight()"));
        assertTrue(url, url.contains("querySelector('div \\u003e \\u0023price')"));
        assertTrue(url, url.contains("thin solid"));

        // Status 6 ends the run: the snackbar shows, restart replaces stop and the title resets. A
        // later status 5 then leaves the last loaded URL unchanged.
        manager.notifyStatusChanged(id, 6);
        assertEquals("Completed auto-browse", snackbar(a));
        assertTrue(item(a, R.id.restart).isVisible());
        assertFalse(item(a, R.id.stop).isVisible());
        assertEquals("Auto-browse", a.getSupportActionBar().getTitle());
        manager.notifyStatusChanged(id, 5);
        idle(10);
        assertEquals("no longer listening", url, page.getLastLoadedUrl());
    }

    @Test
    public void stopRestartHelpAndBackToDetails() {
        AutomaticBrowseActivity a = open();
        ShadowActivity shadow = shadowOf(a);
        assertService("COMMAND_AUTO_BROWSE");

        // Stop sends two commands in order, a cancel and then a single start, both for the same
        // id.
        shadow.clickMenuItem(R.id.stop);
        assertService("COMMAND_CANCEL_TASK");
        assertService("COMMAND_START_SINGLE");
        assertEquals("Cancelled auto-browse", snackbar(a));
        assertTrue(item(a, R.id.restart).isVisible());

        // Restart sends the auto-browse command again and swaps the stop and restart menu items
        // back.
        shadow.clickMenuItem(R.id.restart);
        idle(10);
        assertService("COMMAND_AUTO_BROWSE");
        assertTrue(item(a, R.id.stop).isVisible());
        assertFalse(item(a, R.id.restart).isVisible());

        shadow.clickMenuItem(R.id.help);
        assertEquals("AutomaticBrowseActivity", shadow.getNextStartedActivity().getStringExtra("CALLER_ID"));

        // Back cancels the task, sends an edit command and finishes with result code 0, carrying
        // "STOP" and the current title as extras.
        a.onBackPressed();
        assertService("COMMAND_CANCEL_TASK");
        assertService("COMMAND_EDIT");
        assertTrue(a.isFinishing());
        assertEquals(0, shadow.getResultCode());
        assertEquals("STOP", shadow.getResultIntent().getCharSequenceExtra("text").toString());
        assertTrue(shadow.getResultIntent().getCharSequenceExtra("title").toString().startsWith("Auto-browsing"));
    }

    @Test
    public void aDestroyedScreenNoLongerFollowsTheService() {
        // The activity is built through a controller so that the test can take it past destroy.
        ActivityController<AutomaticBrowseActivity> screen = Robolectric.buildActivity(AutomaticBrowseActivity.class, new Intent(app, AutomaticBrowseActivity.class).putExtra("alert_id", id)).setup();
        ShadowWebView page = shadowOf((WebView) screen.get().findViewById(R.id.webViewBrowser));
        screen.pause().stop().destroy(); // e.g. rotated while browsing
        manager.notifyStatusChanged(id, 5);
        idle(10);
        // String.valueOf turns a null last URL into "null", so the check also passes when nothing
        // was ever loaded.
        assertFalse(String.valueOf(page.getLastLoadedUrl()).startsWith("javascript:"));
    }
}
