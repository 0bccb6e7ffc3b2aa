/*
 * Robolectric tests drive CreateAlertActivity through two entry paths. One is a create intent
 * carrying a capture's extras. The other is an edit intent carrying only creating=false and the id
 * of a beacon already registered in the shared BeaconManager singleton. Each test clicks rows of
 * the settings RecyclerView, dialog buttons or toolbar items, then advances the main looper with
 * idle() so posted work settles before asserting on the beacon, the started service intent, toasts
 * and row text. Saving is checked by polling AlertStorage because it finishes on another thread,
 * and TestBilling's paid flag, reset after every test, switches between the four-row free layout
 * and the seven-row paid one.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.vending.billing.TestBilling;
import com.sylazo.AlertStorage;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.NotificationSettings;
import com.sylazo.R;
import com.sylazo.Snapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creating a beacon from a capture (as BrowsingActivity starts CreateAlertActivity) and editing one
 * (as the details screen starts it, creating=false): preview, settings menu, dialogs, save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class CreateAlertActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * The singleton the activity reads and writes; setUp empties it so beacons from one test never
     * shift counts or row positions in the next.
     */
    private BeaconManager manager;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        manager = BeaconManager.getInstance();
        // Clearing first gives every test an empty manager, so a single save yields
        // getBeaconCount() == 1 and existing() always adds the only beacon.
        manager.setBeacons(new ArrayList<Beacon>());
        manager.loadBeacons(null, app);
        // finishEdit's AsyncTask runs its background part at once; AlertStorage still saves on
        // a thread of its own.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The paid flag lives outside the activity and would otherwise carry into the next test,
        // changing the row count and the frequency dialog.
        TestBilling.setPaid(false);
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms, running everything posted or due in that
        // window; without it, dialogs, fragment swaps and toasts caused by a click would not exist
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The extras BrowsingActivity.openCreateAlert sends. */
    private CreateAlertActivity create(String data) {
        // The history alternates an action with a selector, so its last entry "#price" is what the
        // saved beacon later reports as its latest URL.
        Intent intent = new Intent(app, CreateAlertActivity.class)
                .putExtra("url", "https://example.org/")
                .putExtra("final_url", "https://example.org/final")
                .putExtra("data", data)
                .putExtra("user_agent", "agent")
                .putExtra("name", "Example")
                .putExtra("scroll", 160)
                .putStringArrayListExtra("history", new ArrayList<>(Arrays.asList("click", "#more", "data", "#price")));
        // setup() takes the activity through create, start, resume and visible, so the preview
        // views can be found right away.
        CreateAlertActivity a = Robolectric.buildActivity(CreateAlertActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private Beacon existing() {
        // The selector list and the status "42 EUR" mirror what create() would produce, so edit
        // tests start from a beacon that looks saved from a capture.
        Beacon beacon = new Beacon("Prices", "https://example.org/", new ArrayList<>(Arrays.asList("data", "#price")), "42 EUR", "agent");
        // The edit screen shows the note as the page row summary, which is why it holds the final
        // URL here.
        beacon.setNote("https://example.org/final");
        // Parts run seconds, minutes, hours, days (see the premium test), so {0, 0, 1, 0} is one
        // hour and opens the frequency dialog with hours at 1.
        beacon.setDuration(new int[]{0, 0, 1, 0});
        beacon.setSettings(new NotificationSettings(app));
        // Registering it lets edit() find it by id; nothing else is passed to the activity.
        manager.addBeacon(beacon);
        return beacon;
    }

    /** As AlertDetailsActivity.openEditAlert starts it. */
    private CreateAlertActivity edit(Beacon beacon) {
        Intent intent = new Intent(app, CreateAlertActivity.class)
                .putExtra("creating", false).putExtra("alert_id", beacon.getId());
        CreateAlertActivity a = Robolectric.buildActivity(CreateAlertActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    private static View row(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would throw here; the tall screen set in @Config keeps the positions used in these tests
        // on screen.
        return list(a, R.id.edit_recycler_view).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog click(Activity a, int position) {
        row(a, position).performClick();
        idle();
        // Assumes the clicked row opened a support AlertDialog; the cast fails if it opened
        // anything else.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicking runs the button's own listener, so a positive button that rejects input can
        // leave the dialog showing, as the name and frequency tests check.
        dialog.getButton(button).performClick();
        idle();
    }

    private static boolean saveVisible(Activity a) {
        // Save exists in the toolbar menu in both modes; only its visibility tells creating from
        // editing.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.save).isVisible();
    }

    /** AlertStorage saves on its own thread: waits until the last stored beacon passes. */
    private void assertSaved(java.util.function.Predicate<Beacon> check) throws InterruptedException {
        // Up to 300 polls 10 ms apart, about three seconds; each reloads storage and tests only
        // the last stored beacon, so the check must describe that beacon.
        for (int i = 0; i < 300; i++) {
            List<Beacon> saved = AlertStorage.loadAlerts(app);
            if (saved != null && !saved.isEmpty() && check.test(saved.get(saved.size() - 1))) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the change was not saved");
    }

    @Test
    public void previewThenSaveAddsSavesAndStartsTheFirstBeacon() throws Exception {
        CreateAlertActivity a = create("42 EUR");
        assertEquals("42 EUR", ((TextView) a.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.emptyTextView).getVisibility());
        Button next = a.findViewById(R.id.continueButton);
        assertEquals("Continue", next.getText().toString());
        // Continue leaves the preview for the settings list that the following assertions inspect.
        next.performClick();
        idle();

        // A free user gets name, frequency, a placeholder for the page row (creating) and the
        // upgrade row.
        assertEquals(4, list(a, R.id.edit_recycler_view).getAdapter().getItemCount());
        assertEquals("Example", text(row(a, 0), R.id.summary));
        assertEquals("Unlock more with Premium", text(row(a, 3), android.R.id.title));
        // While creating, the page row has no summary view at all, unlike the edit case where it
        // shows the note.
        assertNull(row(a, 2).findViewById(R.id.summary));
        assertTrue(saveVisible(a));

        // Save adds one beacon built from the intent extras: name, URL, final URL as note, last
        // history selector, data as status, and scroll.
        shadowOf(a).clickMenuItem(R.id.save);
        idle();
        assertEquals(1, manager.getBeaconCount());
        Beacon b = manager.getBeacon(0);
        assertEquals("Example", b.getName());
        assertEquals("https://example.org/", b.getUrl());
        assertEquals("https://example.org/final", b.getNote());
        assertEquals("#price", b.getLatestUrl());
        assertEquals("42 EUR", b.getLatestStatusMessage());
        assertEquals(160, b.getLogEntry(0).getScroll());
        // The service is started for this beacon although pref_service_on was never set, because
        // the manager held no beacons; the next test shows later beacons depend on that
        // preference.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("COMMAND_START_SINGLE", service.getStringExtra("action"));
        assertEquals(b.getId(), service.getIntExtra("id", -1));
        // A result code of 1 tells the caller a beacon was created.
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertSaved(s -> "Example".equals(s.getName()) && "#price".equals(s.getLatestUrl()));
    }

    @Test
    public void blankCaptureShowsEmptyViewAndLaterBeaconsStartOnlyWhileServiceRuns() throws Exception {
        existing();
        // A capture of only spaces and a newline counts as empty, just like a null one.
        CreateAlertActivity a = create("  \n");
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyTextView).getVisibility());
        a.findViewById(R.id.continueButton).performClick();
        idle();
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertNull("up in the menu returns to the preview", a.findViewById(R.id.edit_recycler_view));
        a.findViewById(R.id.continueButton).performClick();
        idle();
        shadowOf(a).clickMenuItem(R.id.save);
        idle();
        // Two beacons: the one from existing() plus the new one, started or not.
        assertEquals(2, manager.getBeaconCount());
        assertNull("service off: not started", shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the next activity already sees the service as on.
        prefs.edit().putBoolean("pref_service_on", true).commit();
        // A fresh activity is needed because the first one finished on save.
        a = create("43 EUR");
        a.findViewById(R.id.continueButton).performClick();
        idle();
        shadowOf(a).clickMenuItem(R.id.save);
        idle();
        assertEquals("COMMAND_START_SINGLE", shadowOf(app).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void captureWithoutDataShowsTheEmptyView() {
        // Null data takes the same path as blank data: the empty view instead of a text preview.
        CreateAlertActivity a = create(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyTextView).getVisibility());
    }

    @Test
    public void editRefusesBlankNameAndSavesNewName() throws Exception {
        Beacon b = existing();
        CreateAlertActivity a = edit(b);
        assertFalse("only creating shows Save", saveVisible(a));
        // When editing, the page row becomes an action titled for changing the page, with the note
        // as its summary.
        assertEquals("Change watched page", text(row(a, 2), android.R.id.title));
        assertEquals("https://example.org/final", text(row(a, 2), R.id.summary));

        AlertDialog d = click(a, 0);
        EditText name = d.findViewById(R.id.textView_fragment);
        assertEquals("Prices", name.getText().toString());
        // Whitespace only is rejected: a toast appears, the dialog stays open and the beacon keeps
        // its old name.
        name.setText("   ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals("Prices", b.getName());

        // The same dialog and field are reused after the rejection, so the second press resubmits
        // from the still-open dialog.
        name.setText("Gold");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("Gold", b.getName());
        // Row 0's summary follows the new name without leaving the screen.
        assertEquals("Gold", text(row(a, 0), R.id.summary));
        assertSaved(s -> "Gold".equals(s.getName()));
        // In edit mode there is no preview behind the list, so up finishes the activity.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue("up leaves the edit menu", a.isFinishing());
    }

    @Test
    public void freeFrequencyTakesHoursAndFiveMinuteStepsNeverZero() throws Exception {
        // With the service on, a frequency change also sends COMMAND_EDIT for this beacon.
        prefs.edit().putBoolean("pref_service_on", true).commit();
        Beacon b = existing();
        CreateAlertActivity a = edit(b);
        AlertDialog d = click(a, 1);
        NumberPicker hours = d.findViewById(R.id.numberPickerHours);
        NumberPicker minutes = d.findViewById(R.id.numberPickerMinutes);
        assertEquals(View.GONE, d.findViewById(R.id.numberPickerDays).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.numberPickerSeconds).getVisibility());
        // Free minutes come in five-minute steps: twelve entries, index 0 to 11, where index 11 is
        // shown as "55", so minutes equal the index times five.
        assertEquals(11, minutes.getMaxValue());
        assertEquals("55", minutes.getDisplayedValues()[11]);

        assertEquals(1, hours.getValue());
        // The neutral button resets the pickers to zero, shown by hours dropping from 1 to 0.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, hours.getValue());
        // Zero total time is refused for free users with a toast, and the dialog stays open.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a non-zero frequency \nor purchase Premium", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        hours.setValue(2);
        // Index 3 means 15 minutes, so 2 hours and index 3 store as {0, 15, 2, 0}.
        minutes.setValue(3);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertArrayEquals(new int[]{0, 15, 2, 0}, b.getDurationParts());
        assertEquals("2 hours, 15 minutes", text(row(a, 1), R.id.summary));
        // The service gets the edit command with this beacon's id, since pref_service_on was set
        // above.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("COMMAND_EDIT", service.getStringExtra("action"));
        assertEquals(b.getId(), service.getIntExtra("id", -1));
        assertSaved(s -> s.getDurationParts()[1] == 15);
    }

    @Test
    public void premiumFrequencyAllowsDaysSecondsAndZero() {
        TestBilling.setPaid(true);
        Beacon b = existing();
        CreateAlertActivity a = edit(b);
        // Paid users get seven rows against four for free; row 6, used below, exists only then.
        assertEquals(7, list(a, R.id.edit_recycler_view).getAdapter().getItemCount());
        AlertDialog d = click(a, 1);
        ((NumberPicker) d.findViewById(R.id.numberPickerDays)).setValue(3);
        ((NumberPicker) d.findViewById(R.id.numberPickerSeconds)).setValue(7);
        ((NumberPicker) d.findViewById(R.id.numberPickerHours)).setValue(0);
        ((NumberPicker) d.findViewById(R.id.numberPickerMinutes)).setValue(0);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Days 3 and seconds 7 land at indexes 3 and 0, confirming the seconds-first order, and
        // zero hours and minutes are accepted when paid.
        assertArrayEquals(new int[]{7, 0, 0, 3}, b.getDurationParts());
    }

    @Test
    public void freeUpgradeRowStartsThePurchase() {
        CreateAlertActivity a = edit(existing());
        // For free users, row 3 is the upgrade row; tapping it starts a purchase.
        row(a, 3).performClick();
        idle();
        // Under Robolectric no store billing service is bound, so the purchase ends in this toast
        // and nothing is bought.
        assertEquals("The store's billing service is not available: nothing was purchased.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumNotificationSettingsForThisBeacon() throws Exception {
        TestBilling.setPaid(true);
        Beacon b = existing();
        NotificationSettings settings = b.getSettings();
        CreateAlertActivity a = edit(b);
        assertEquals("On", text(row(a, 6), R.id.summary));
        // Opens this beacon's notification settings inside the same activity, on the
        // NotificationSettings object the beacon holds.
        row(a, 6).performClick();
        idle();

        CheckBox on = a.findViewById(R.id.checkBoxEnabled);
        assertTrue(on.isChecked());
        // Tapping the row toggles the setting right away and disables the dependent rows; a second
        // tap turns it back on.
        a.findViewById(R.id.relativeLayoutNotifOn).performClick();
        assertFalse(settings.isNotificationsOn());
        assertFalse("rows grey out", a.findViewById(R.id.relativeLayoutVibration).isEnabled());
        a.findViewById(R.id.relativeLayoutNotifOn).performClick();
        assertTrue(a.findViewById(R.id.relativeLayoutVibration).isEnabled());

        a.findViewById(R.id.relativeLayoutVibration).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = d.getListView();
        // Position 1 is the second choice, which stores "Short".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Short", settings.getVibration());
        assertEquals("Short", ((TextView) a.findViewById(R.id.notificationVibrationSummary)).getText().toString());
        assertSaved(s -> "Short".equals(s.getSettings().getVibration()));

        // Which statuses notify: row 1 is "No change", off by default.
        a.findViewById(R.id.relativeLayoutStatusNotifications).performClick();
        idle();
        RecyclerView statuses = list(a, R.id.recyclerView);
        assertEquals(6, statuses.getAdapter().getItemCount());
        // The click changes the settings; notifyItemChanged then rebinds the row so its checkbox
        // shows the new state.
        statuses.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(settings.isStatusNotificationOn(1));
        statuses.getAdapter().notifyItemChanged(1);
        idle();
        assertTrue(((CheckBox) statuses.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBox)).isChecked());
        // Up here leaves the status list and returns to the notification settings, not the
        // beacon's rows.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();

        a.findViewById(R.id.relativeLayoutTestNotification).performClick();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A test notification is posted under id 10000000.
        assertNotNull(shadowOf(nm).getNotification(10000000));

        // Returning to defaults resets both the vibration and the status choices, and refreshes
        // the vibration summary shown.
        shadowOf(a).clickMenuItem(R.id.returnToDefaults);
        idle();
        assertEquals("Medium", settings.getVibration());
        assertFalse(settings.isStatusNotificationOn(1));
        assertEquals("Medium", ((TextView) a.findViewById(R.id.notificationVibrationSummary)).getText().toString());

        // A second up returns to the beacon rows, where notifications are still reported as on.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("On", text(row(a, 6), R.id.summary));
    }

    @Test
    public void statusRowsStaySixWhenTheirViewIsRebuilt() {
        TestBilling.setPaid(true);
        CreateAlertActivity a = edit(existing());
        row(a, 6).performClick();
        idle();
        a.findViewById(R.id.relativeLayoutStatusNotifications).performClick();
        idle();
        Fragment statuses = a.getSupportFragmentManager().findFragmentByTag("notif");
        // Detaching and attaching destroys and rebuilds the fragment's view while keeping the
        // fragment, so a list filled again on rebuild must not grow past six rows.
        a.getSupportFragmentManager().beginTransaction().detach(statuses).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(statuses).commitNow();
        idle();
        assertEquals(6, list(a, R.id.recyclerView).getAdapter().getItemCount());
    }

    @Test
    public void changingThePageTakesTheBrowsersResult() throws Exception {
        Beacon b = existing();
        CreateAlertActivity a = edit(b);
        // In edit mode the page row first asks for confirmation, since a new page clears the
        // logbook.
        AlertDialog confirm = click(a, 2);
        assertEquals("Changing this page will clear your Logbook. Continue?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming starts BrowsingActivity for a result, with the edit flag, the beacon id and
        // its current URL.
        ShadowActivity.IntentForResult browse = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BrowsingActivity.class.getName(), browse.intent.getComponent().getClassName());
        assertTrue(browse.intent.getBooleanExtra("editing", false));
        assertEquals(b.getId(), browse.intent.getIntExtra("alertId", -1));
        assertEquals("https://example.org/", browse.intent.getStringExtra("url"));

        // What BrowsingActivity returns after Finish (its openCreateAlert extras plus "filename").
        Intent result = new Intent()
                .putExtra("url", "https://example.com/")
                .putExtra("final_url", "https://example.com/final")
                .putExtra("user_agent", "agent 2")
                .putExtra("data", "7 items")
                .putExtra("filename", "/data/page.mht")
                .putExtra("scroll", 80)
                .putExtra("favicon", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
                .putStringArrayListExtra("history", new ArrayList<>(Arrays.asList("click", "#a", "data", "#items")));
        // Delivers the result as if BrowsingActivity had finished, running the activity's result
        // handling.
        shadowOf(a).receiveResult(browse.intent, Activity.RESULT_OK, result);
        idle();

        // The beacon takes the new URL, the last history selector and the final URL as note, and
        // the favicon yields a screenshot.
        assertEquals("https://example.com/", b.getUrl());
        assertEquals("#items", b.getLatestUrl());
        assertEquals("https://example.com/final", b.getNote());
        assertNotNull(b.getScreenshot());
        // The newest logbook entry records the captured text, the saved page file and the scroll.
        Snapshot page = b.getLatestEntry();
        assertEquals("7 items", page.getLabel());
        assertEquals("/data/page.mht", page.getFilePath());
        assertEquals(80, page.getScroll());
        assertEquals("https://example.com/final", text(row(a, 2), R.id.summary));
        assertSaved(s -> "https://example.com/".equals(s.getUrl()));
    }
}
