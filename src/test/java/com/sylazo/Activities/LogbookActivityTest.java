/*
 * Drives LogbookActivity under Robolectric against one beacon with three log entries. It checks
 * tab browsing, text and page views, the difference view, page deletion, live updates and the
 * settings screen the activity starts. setUp rebuilds the shared BeaconManager's list each time,
 * and open() passes the beacon's id the same way the details screen does. The WebView side is
 * played by hand: Robolectric's WebView shadow records loads and scripts but never runs them.
 * Every interaction helper then advances the main looper so that posted and delayed work settles
 * before the asserts run.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.NotificationSettings;
import com.sylazo.R;
import com.sylazo.Snapshot;
import com.sylazo.Views.MyViewPager;
import com.sylazo.fragments.LogFragment;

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

/** The logbook of a beacon and its settings, opened as the details screen opens it ("alert_id"). */
@RunWith(RobolectricTestRunner.class)
public class LogbookActivityTest {
    private Application app;
    private BeaconManager manager;
    private Beacon beacon;
    /**
     * The temporary .mht file that entry 2 points at; the delete tests check that it is gone
     * afterwards.
     */
    private File page;

    /** Entries: 0 "Created" (no page), 1 without a page, 2 (newest) with a saved page. */
    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        manager = BeaconManager.getInstance();
        // Emptying the singleton's list first keeps beacons from earlier tests out, so this beacon
        // is the only one the activity and the settings screen count.
        manager.setBeacons(new ArrayList<Beacon>());
        beacon = new Beacon("Prices", "https://example.org/", new ArrayList<>(Arrays.asList("data", "#price")), "Created", "agent");
        beacon.setSettings(new NotificationSettings(app));
        // Entry 1 has a null page path, so switching to web view on it gives the "Web Page not
        // found" toast. Its price and stock lines differ from entry 2's, and its Ship line is the
        // same, which is what the difference test expects.
        beacon.getLog().addSnapshot(new Snapshot(new Date(), "Price: 40 EUR\nStock: low\nShip: free", null));
        // The file is created empty in the app's files directory. Only its path and whether it
        // exists matter to the tests.
        page = File.createTempFile("page", ".mht", app.getFilesDir());
        beacon.getLog().addSnapshot(new Snapshot(new Date(), "Price: 42 EUR\nStock: high\nShip: free", page.getAbsolutePath()));
        manager.addBeacon(beacon);
    }

    private static void idle() {
        // Advances the paused main looper by 300 ms. Posts due within that window run, and
        // anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private LogbookActivity open() {
        Intent intent = new Intent(app, LogbookActivity.class).putExtra("alert_id", beacon.getId());
        // setup() runs the activity through create, start, resume and visible, so the pager, tabs,
        // fragments and toolbar menu exist before the test touches them.
        LogbookActivity a = Robolectric.buildActivity(LogbookActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static MyViewPager pager(Activity a) {
        return a.findViewById(R.id.viewpager);
    }

    private static TabLayout tabs(Activity a) {
        return a.findViewById(R.id.viewpager_tabs);
    }

    private static LogFragment entry(LogbookActivity a, int index) {
        // Only fragments currently added to the manager are searched, so the index must belong to
        // a page the pager has already created; otherwise the AssertionError below is thrown.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof LogFragment && ((LogFragment) f).getIndex() == index)
                return (LogFragment) f;
        throw new AssertionError("no page " + index);
    }

    private static <T extends View> T view(LogFragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static android.view.MenuItem item(Activity a, int id) {
        // Items are looked up on the Toolbar's own menu, where the tests read checked state, title
        // and visibility.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Plays the page's part: the page finishes loading and the script run on it returns. */
    private static void play(WebView w) {
        ShadowWebView s = shadowOf(w);
        // Calling the registered client's onPageFinished mimics the load ending. Any script
        // evaluated in response is answered with "null", which is the JSON text for no value.
        s.getWebViewClient().onPageFinished(w, s.getLastLoadedUrl());
        if (s.getLastEvaluatedJavascriptCallback() != null)
            s.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle();
    }

    private static AlertDialog dialog() {
        // Only the newest dialog can be reached, so press() must follow the action that shows the
        // dialog it means to answer.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void browsesOneTabPerEntryFromTheNewestAndResetsUnread() {
        // Two unread changes before opening make the reset to 0 observable.
        beacon.incrementUnreadCount();
        beacon.incrementUnreadCount();
        LogbookActivity a = open();

        assertEquals("opening resets the unread changes", 0, beacon.getUnreadCount());
        // Three entries give three tabs, each titled with its entry's timestamp. The newest, index
        // 2, is selected first, which is why skip-end starts disabled.
        assertEquals(3, tabs(a).getTabCount());
        assertEquals(beacon.getLogEntry(1).getTimestamp(), tabs(a).getTabAt(1).getText().toString());
        assertEquals(2, pager(a).getCurrentItem());
        assertFalse(a.findViewById(R.id.button_skip_end).isEnabled());
        click(a, R.id.button_skip_start);
        assertEquals(0, pager(a).getCurrentItem());
        assertFalse(a.findViewById(R.id.button_skip_start).isEnabled());
        assertTrue(a.findViewById(R.id.button_skip_end).isEnabled());
        click(a, R.id.button_skip_end);
        assertEquals(2, pager(a).getCurrentItem());

        // Swiping, then the menu item that turns it off
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN at (100, 100) is enough for the pager to report it handled while
        // swiping is on. The same event is sent again after the toggle and is refused.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0);
        assertTrue(pager(a).onTouchEvent(down));
        assertTrue(item(a, R.id.disablePager).isChecked());
        menu(a, R.id.disablePager);
        assertFalse(pager(a).onTouchEvent(down));
        assertFalse(item(a, R.id.disablePager).isChecked());
    }

    @Test
    public void textAndWebViewOfAnEntryAndFullscreen() {
        LogbookActivity a = open();
        LogFragment newest = entry(a, 2);
        WebView text = view(newest, R.id.topWebViewText);
        play(text);
        // The entry text goes into the script as a single-quoted JS string with its newlines
        // escaped; that is why the Java literal has doubled backslashes.
        assertTrue(shadowOf(text).getLastEvaluatedJavascript().contains("'Price: 42 EUR\\nStock: high\\nShip: free'"));
        // The absolute path already begins with a slash, so the expected url has four slashes in a
        // row.
        assertEquals("file:///" + page.getAbsolutePath(), shadowOf((WebView) view(newest, R.id.topWebViewHtml)).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, view(newest, R.id.topWebViewHtml).getVisibility());

        menu(a, R.id.menuItemView);
        assertEquals(View.VISIBLE, view(newest, R.id.topWebViewHtml).getVisibility());
        assertEquals("Switch to text view", item(a, R.id.menuItemView).getTitle().toString());
        // The entry before has no saved page: a toast, and its text is shown
        pager(a).setCurrentItem(1, false);
        idle();
        assertEquals("Web Page not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(entry(a, 1), R.id.topWebViewText).getVisibility());

        menu(a, R.id.menuItemFullscreen);
        assertEquals(View.GONE, tabs(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.logTableLayout).getVisibility());
        // In fullscreen, the first back press only restores the tabs and table and leaves the
        // activity running.
        a.onBackPressed();
        assertEquals(View.VISIBLE, tabs(a).getVisibility());
        assertFalse("back leaves fullscreen first", a.isFinishing());
    }

    @Test
    public void differenceMarksInsertedAndStrikesDeletedTextNotOnTheFirstEntry() throws Exception {
        LogbookActivity a = open();
        LogFragment newest = entry(a, 2);
        // The load chain: this entry's text and page, then the previous entry's, then the diff
        play(view(newest, R.id.topWebViewText));
        play(view(newest, R.id.topWebViewHtml));
        play(view(newest, R.id.bottomWebViewText));
        play(view(newest, R.id.bottomWebViewHtml));
        WebView diffs = view(newest, R.id.diffs);
        play(diffs);
        // Up to 200 rounds of a 10 ms sleep plus looper idling give work done off the main thread
        // time to deliver the difference. The loop stops at the first loaded url.
        for (int i = 0; i < 200 && shadowOf(diffs).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        String ins = "<span style=\"background-color: lightblue;\">";
        String del = "<span style=\"background-color: red; text-decoration: line-through;\">";
        String script = shadowOf(diffs).getLastLoadedUrl();
        // Worked example: "Price: 40" against "Price: 42" keeps the prefix "Price: 4", strikes the
        // deleted "0" in red and marks the inserted "2" in light blue. "low" becomes "high" the
        // same way. The unchanged last row "Ship: free" gets no marks and no trailing \n.
        assertTrue(script, script.contains("var rows = ['Price: 4" + del + "0</span>" + ins + "2</span> EUR\\n', "
                + "'Stock: " + del + "low</span>" + ins + "high</span>\\n', 'Ship: free'];"));

        click(a, R.id.button_show_diff);
        assertTrue(newest.isDiffVisible());
        assertEquals(View.VISIBLE, diffs.getVisibility());
        click(a, R.id.button_show_diff_split);
        assertEquals(View.VISIBLE, view(newest, R.id.bottomWebViewText).getVisibility());
        assertEquals(View.VISIBLE, view(newest, R.id.bottomTextView).getVisibility());

        // Entry 0 has no earlier entry to compare with, so its show-diff button is hidden. Calling
        // the click handlers directly with a null view must leave both the diff and the bottom
        // pane off.
        click(a, R.id.button_skip_start);
        assertEquals(View.GONE, a.findViewById(R.id.button_show_diff).getVisibility());
        a.showDifference(null);
        a.split(null);
        assertFalse(entry(a, 0).isDiffVisible());
        assertFalse(entry(a, 0).isBottomVisible());
    }

    @Test
    public void deletesAnEntrysWebPageAfterConfirming() {
        LogbookActivity a = open();
        // The delete item appears only while the page view is shown, and it hides again once the
        // entry has no page.
        assertFalse("only in web view", item(a, R.id.menuItemDelete).isVisible());
        menu(a, R.id.menuItemView);
        assertTrue(item(a, R.id.menuItemDelete).isVisible());

        menu(a, R.id.menuItemDelete);
        // Cancelling leaves the file in place. Confirming deletes it, clears the entry's path to
        // an empty string and falls back to the text view.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.exists());
        menu(a, R.id.menuItemDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(page.exists());
        assertEquals("", beacon.getLogEntry(2).getFilePath());
        assertEquals(View.VISIBLE, view(entry(a, 2), R.id.topWebViewText).getVisibility());
        assertFalse(item(a, R.id.menuItemDelete).isVisible());
    }

    @Test
    public void newSnapshotsAppearWhileOpen() {
        LogbookActivity a = open();
        // The snapshot goes straight into the log. The manager's status-change notice then makes
        // the open activity show a fourth tab.
        beacon.getLog().addSnapshot(new Snapshot(new Date(), "Price: 45 EUR", null));
        beacon.setStatus(0);
        manager.notifyStatusChanged(beacon.getId(), 2);
        idle();
        assertEquals(4, tabs(a).getTabCount());
    }

    @Test
    public void settingsDeletePagesAndEntriesKeepAllAndTheLogbookReloads() {
        LogbookActivity a = open();
        menu(a, R.id.menuItemSettings);
        // The settings screen is started for a result. Robolectric does not run it, so the
        // recorded intent is used to build LogbookSettingsActivity directly.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        LogbookSettingsActivity s = Robolectric.buildActivity(LogbookSettingsActivity.class, started.intent).setup().get();
        idle();
        // Three entries, and one page, because only entry 2 has a file.
        assertEquals("3 entries", ((TextView) s.findViewById(R.id.deleteEntriesSummary)).getText().toString());
        assertEquals("1 page", ((TextView) s.findViewById(R.id.deleteHtmlSummary)).getText().toString());

        click(s, R.id.relativeLayoutDeleteHtmlEntries);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(page.exists());
        assertEquals("No pages", ((TextView) s.findViewById(R.id.deleteHtmlSummary)).getText().toString());
        click(s, R.id.relativeLayoutDeleteHtmlEntries);
        assertEquals("No web pages to delete", ShadowToast.getTextOfLatestToast());

        // Deleting entries keeps only the newest, so the beacon's latest status message becomes
        // entry 2's text. A second attempt is refused with a toast.
        click(s, R.id.relativeLayoutDeleteEntries);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, beacon.getLog().getSize());
        assertEquals("Price: 42 EUR\nStock: high\nShip: free", beacon.getLatestStatusMessage());
        click(s, R.id.relativeLayoutDeleteEntries);
        assertEquals("Cannot delete last entry", ShadowToast.getTextOfLatestToast());

        assertEquals("Keep newest only", beacon.getRetentionPolicy());
        click(s, R.id.relativeLayoutHtmlPageNumber);
        ListView choices = dialog().getListView();
        // Clicking list item 0 picks "Keep all", replacing the default "Keep newest only" asserted
        // just above.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        assertEquals("Keep all", beacon.getRetentionPolicy());
        assertEquals("Keep all", ((TextView) s.findViewById(R.id.htmlNumberSummary)).getText().toString());

        s.onBackPressed();
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        // The result comes back as cancelled, yet the logbook still reloads. It is left with the
        // one remaining entry, selected at index 0.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, result);
        idle();
        assertEquals(1, tabs(a).getTabCount());
        assertEquals(0, pager(a).getCurrentItem());
    }
}
