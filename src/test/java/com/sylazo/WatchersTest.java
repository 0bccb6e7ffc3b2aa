/*
 * Robolectric tests for the premium rows of one beacon's settings menu: the whitelist, blacklist
 * and number-watcher screens. setUp resets the shared BeaconManager to a single beacon and turns
 * the paid flag on; tearDown turns it off. Each test first calls openRow to tap a menu row and
 * build the screen that row starts. It then edits an entry (through the regex tester for the two
 * list screens) and saves. Finally it checks three things: the screen's list, the copy stored by
 * AlertStorage, and the live beacon's pass or fail decision.
 */
package com.sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.vending.billing.TestBilling;
import com.sylazo.Activities.CreateAlertActivity;
import com.sylazo.c.fragments.RegexTesterFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The premium rows of a beacon's settings: whitelist, blacklist and number watchers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class WatchersTest {
    private Application app;
    /**
     * The only beacon in the manager; openRow finds it by id, and assertSaved expects it alone in
     * storage.
     */
    private Beacon beacon;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Sets the paid flag so the premium rows under test can be used; tearDown clears it again
        // so later tests do not inherit it.
        TestBilling.setPaid(true);
        BeaconManager manager = BeaconManager.getInstance();
        // BeaconManager is a process-wide instance, so beacons left by an earlier test are dropped
        // here before this test's beacon is added.
        manager.setBeacons(new ArrayList<Beacon>());
        // The beacon's text "Price 42 EUR, sale12 today" is what the regex tester is seeded with,
        // and the match positions checked in the whitelist test are counted against it.
        beacon = new Beacon("Prices", "https://example.org/", new ArrayList<>(Arrays.asList("data", "#price")), "Price 42 EUR, sale12 today", "agent");
        beacon.setSettings(new NotificationSettings(app));
        manager.addBeacon(beacon);
    }

    @After
    public void tearDown() {
        TestBilling.setPaid(false);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every posted or delayed task that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a row of the beacon's settings menu (as the details screen opens it) and opens the screen it starts. */
    private <T extends Activity> T openRow(int position, Class<T> screen) {
        Intent edit = new Intent(app, CreateAlertActivity.class).putExtra("creating", false).putExtra("alert_id", beacon.getId());
        CreateAlertActivity menu = Robolectric.buildActivity(CreateAlertActivity.class, edit).setup().get();
        // Lets the recycler lay out its rows. findViewHolderForAdapterPosition returns null for an
        // unbound position, and the tall screen set in @Config keeps rows 3 to 5 on screen.
        idle(500);
        ((RecyclerView) menu.findViewById(R.id.edit_recycler_view)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Under Robolectric the click only records the intent. Building the screen from that same
        // intent keeps its extras.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T a = Robolectric.buildActivity(screen, started).setup().get();
        idle(500);
        return a;
    }

    /**
     * Reads the adapter's items rather than child views, so rows scrolled off screen are counted
     * too.
     */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /** The tester is revealed over the list; the test plays its sample page loading. */
    private static RegexTesterFragment tester(Activity a, WebView[] page) {
        // Waits for the tester fragment to be shown over the list.
        idle(1000);
        RegexTesterFragment tester = (RegexTesterFragment) ((WhitelistActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(View.VISIBLE, tester.getView().findViewById(R.id.appBarFrame).getVisibility());
        // The WebView is handed back through page[0], while the fragment is the return value.
        page[0] = tester.getView().findViewById(R.id.regexTestWebView);
        ShadowWebView s = shadowOf(page[0]);
        // Robolectric's WebView runs no page or script. The test therefore fires onPageFinished
        // itself and answers the last evaluateJavascript call with "null".
        s.getWebViewClient().onPageFinished(page[0], null);
        s.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle(100);
        return tester;
    }

    /** AlertStorage saves on a thread of its own: waits until the stored beacon passes. */
    private void assertSaved(Predicate<Beacon> check) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, before failing.
        for (int i = 0; i < 300; i++) {
            List<Beacon> saved = AlertStorage.loadAlerts(app);
            // Requires exactly one stored beacon, the one setUp added.
            if (saved != null && saved.size() == 1 && check.test(saved.get(0)))
                return;
            Thread.sleep(10);
        }
        fail("the change was not saved");
    }

    @Test
    public void whitelistRegexTestedLiveSavedAndDecidesTheCheck() throws Exception {
        // Position 3 of the menu is the whitelist row; 4 is the blacklist and 5 the number
        // watchers.
        Activity a = openRow(3, WhitelistActivity.class);
        assertEquals("Whitelist", ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(rows(a).isEmpty());
        a.findViewById(R.id.fab).performClick();
        WebView[] page = new WebView[1];
        tester(a, page);
        assertEquals(View.VISIBLE, page[0].getVisibility());
        // The page is seeded with the beacon's stored text.
        assertTrue(shadowOf(page[0]).getLastEvaluatedJavascript().contains("var text = 'Price 42 EUR, sale12 today';"));

        ((EditText) a.findViewById(R.id.regexEditText)).setText("sale\\d+");
        idle(100);
        // "sale\d+" in the sample matches "sale12", which starts at index 14 and ends before 20,
        // giving start and end positions [14, 20].
        assertTrue(shadowOf(page[0]).getLastLoadedUrl().contains("var positions = [14, 20];"));
        // The user edits the sample text in the page
        ((RegexTesterFragment.JsBridge) shadowOf(page[0]).getJavascriptInterface("android")).updateMatches("sale1 or sale22");
        idle(100);
        // In "sale1 or sale22" the matches are sale1 at 0 to 5 and sale22 at 9 to 15.
        assertTrue(shadowOf(page[0]).getLastLoadedUrl().contains("var positions = [0, 5, 9, 15];"));

        shadowOf(a).clickMenuItem(R.id.fragment_save);
        idle(1500);
        assertEquals(Arrays.asList("sale\\d+"), rows(a));
        // This checks storage, while the next lines check the live beacon.
        assertSaved(b -> b.getWhitelist().getRegexes().contains("sale\\d+"));
        assertTrue(beacon.passesWhitelist("now sale30"));
        assertFalse(beacon.passesWhitelist("no offers today"));
    }

    @Test
    public void blacklistKeywordEditedAndEmptyPatternRefused() throws Exception {
        // Added to the live beacon before the screen opens, so the list shows it.
        beacon.getBlacklist().getKeywords().add("sold out");
        Activity a = openRow(4, WhitelistActivity.class);
        assertEquals(Arrays.asList("sold out"), rows(a));
        assertFalse(beacon.passesBlacklist("now sold out"));

        ListView list = a.findViewById(R.id.listView);
        // Tapping an entry opens the tester prefilled with that entry, so a save replaces it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        tester(a, new WebView[1]);
        EditText regex = a.findViewById(R.id.regexEditText);
        assertEquals("sold out", regex.getText().toString());
        regex.setText("");
        shadowOf(a).clickMenuItem(R.id.fragment_save);
        // An empty pattern is refused with a toast and nothing is saved.
        assertEquals("Enter a regular expression", ShadowToast.getTextOfLatestToast());
        regex.setText("gone");
        shadowOf(a).clickMenuItem(R.id.fragment_save);
        idle(1500);
        // The edit replaced "sold out" rather than adding to it, so "sold out" passes the
        // blacklist afterwards.
        assertEquals(Arrays.asList("gone"), rows(a));
        assertSaved(b -> b.getBlacklist().getKeywords().contains("gone"));
        assertTrue(beacon.passesBlacklist("sold out"));
        assertFalse(beacon.passesBlacklist("all gone"));
    }

    @Test
    public void numberWatcherValidatedSavedAndDecidesTheCheck() throws Exception {
        Activity a = openRow(5, NumberListActivity.class);
        a.findViewById(R.id.fab).performClick();
        idle(1000);
        EditText greater = a.findViewById(R.id.greater_than);
        EditText less = a.findViewById(R.id.less_than);
        greater.setText("100");
        ((CheckBox) a.findViewById(R.id.betweenCheckbox)).setChecked(true);
        assertEquals("Cannot be empty", ((TextInputLayout) a.findViewById(R.id.inputLayoutRight)).getError().toString());
        less.setText("-");
        assertEquals("Enter a number", ((TextInputLayout) a.findViewById(R.id.inputLayoutRight)).getError().toString());
        shadowOf(a).clickMenuItem(R.id.fragment_save);
        // Saving with the invalid bound adds no rule.
        assertTrue("invalid input is refused", beacon.getNavigationRules().getAnyRules().isEmpty());

        // Clearing the right bound and unchecking "between" leaves only the greater-than bound of
        // 100.
        less.setText("");
        ((CheckBox) a.findViewById(R.id.betweenCheckbox)).setChecked(false);
        a.findViewById(R.id.formatLayout).performClick();
        idle(100);
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Chooses the second format in the dialog, at index 1.
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        idle(100);
        assertEquals("Whole number (1234)", ((TextView) a.findViewById(R.id.formatSummary)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.fragment_save);
        idle(500);

        assertEquals(Arrays.asList("Greater than 100"), rows(a));
        assertSaved(b -> b.getNavigationRules().getAnyRules().size() == 1);
        InputValidator watcher = beacon.getNavigationRules().getAnyRules().get(0);
        assertEquals(1, watcher.getType());
        // 150 is above 100 and passes; 50 is not and fails.
        assertTrue(beacon.passesNavigationRules("Price 150 EUR"));
        assertFalse(beacon.passesNavigationRules("Price 50 EUR"));
    }
}
