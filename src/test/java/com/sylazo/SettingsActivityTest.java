/*
 * Drives SettingsActivity under Robolectric as a user would: it taps preference rows in the shown
 * fragment's list and answers the dialogs they open. It then checks both the summaries shown and
 * the values stored in the default SharedPreferences, the intents started and the broadcasts sent.
 * The helpers all work on the activity and controller fields that open() sets, so open() must run
 * before top(), click(), menu() or the other helpers. Every interaction is followed by idling the
 * main looper, so posted fragment transactions and listeners finish before the assertions. The
 * paid state comes from TestBilling and is reset around each test, and the PlatformBack shadow
 * makes back presses pop settings sub-screens.
 */
package com.sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.vending.billing.TestBilling;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.sylazo.Preferences.NumberPickerPreference;
import com.sylazo.Activities.HelpActivity;
import com.sylazo.Activities.SettingsActivity;
import com.sylazo.notifications.ActionPreferenceFragment;
import com.sylazo.notifications.ColourPickerPreferenceFragment;
import com.sylazo.notifications.NotificationsPreferenceFragment;
import com.sylazo.notifications.SettingsPreferenceFragment;
import com.sylazo.notifications.StatusNotificationsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, opened as the drawer opens them, and the values their readers take. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.PlatformBack.class)
public class SettingsActivityTest {
    /**
     * Robolectric's ShadowActivity.onBackPressed only finishes; the platform first pops the
     * fragment back stack, which is how the settings sub-screens are left.
     */
    @Implements(PreferenceActivity.class)
    public static class PlatformBack extends ShadowActivity {
        /**
         * Robolectric injects the activity that this shadow stands for, so the override can reach
         * that activity's own fragment manager.
         */
        @RealObject
        private PreferenceActivity real;

        @Implementation
        protected void onBackPressed() {
            FragmentManager fm = real.getFragmentManager();
            // popBackStackImmediate throws once the state is saved, so that case finishes
            // directly; when there is nothing to pop, as on the top screen, the activity finishes
            // like the platform does.
            if (fm.isStateSaved() || !fm.popBackStackImmediate()) {
                real.finish();
            }
        }
    }

    /**
     * The toast expected whenever a purchase is started while TestBilling reports the user as
     * unpaid.
     */
    private static final String NO_PURCHASE = "The store's billing service is not available: nothing was purchased.";
    private Application app;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // The paid flag is set through a static call, so it is cleared before and after each test
        // to keep one test's premium state out of the next.
        TestBilling.setPaid(false);
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void tearDown() {
        TestBilling.setPaid(false);
    }

    private void open() {
        // The controller is kept so that a later test can recreate the activity and read the new
        // instance.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including delayed fragment commits and
        // preference listeners, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment top() {
        // Each settings screen is placed in android.R.id.content, and a sub-screen replaces the
        // one before it, so the fragment there is the screen now shown.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String summary(String key) {
        CharSequence s = top().findPreference(key).getSummary();
        // Converted to String so that assertEquals compares the text and not a spanned
        // CharSequence; a missing summary stays null.
        return s == null ? null : s.toString();
    }

    /** Taps the row of the preference in the screen's list, as the user does. */
    private void click(String key) {
        PreferenceFragment f = top();
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter items are the Preference objects themselves, so an identity match gives
            // the row index to click. A preference that exists but has no row on this screen fails
            // the test.
            if (adapter.getItem(i) == f.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail(key + " is not shown on " + f);
    }

    private static AlertDialog dialog() {
        // Only the most recent dialog is reachable; the screens tested here open support
        // AlertDialogs, which is why the cast holds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Picks a row of the platform list dialog of a ListPreference. */
    private static void pickListItem(int index) {
        // ListPreference opens a platform AlertDialog, not a support one, so its rows are clicked
        // through ShadowAlertDialog instead of dialog().
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Picks a row of a support single-choice dialog (MaterialListPreference). */
    private static void pickChoice(int index) {
        // The index is passed as both the position and the row id.
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private void menu(int id) {
        // clickMenuItem hands the item id to the activity's options-item handling, the same path a
        // toolbar tap or the Up arrow takes.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private String helpCaller() {
        // getNextStartedActivity consumes the intent, so each call sees only the activity started
        // since the previous call.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // The extra names the screen that the help was opened from; the help test compares it
        // screen by screen.
        return intent.getStringExtra("CALLER_ID");
    }

    private String snackbarText() {
        // Looks up the design library's snackbar text view; this gives null when no snackbar is
        // shown.
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void mainSettingsShowTheirValuesAndStoreWhatTheServiceReads() {
        open();
        assertTrue(top() instanceof SettingsPreferenceFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        assertEquals("Wifi only", summary("pref_key_internet_settings"));
        assertEquals("1 hour", summary("pref_frequency"));
        assertEquals("Keep newest only", summary("pref_html_mode"));
        // The default count of simultaneous checks follows the core count of the machine running
        // the test, so the expected text is computed rather than fixed.
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), summary("pref_num_cores"));
        assertEquals("Day", summary("pref_theme_top"));
        assertEquals("On", summary("pref_notifications"));

        // BeaconService.isNetworkAllowed compares these exact texts; each change is broadcast.
        click("pref_key_internet_settings");
        // Row 1 of the network list; the stored value is the entry text itself, and the summary
        // shows the same text.
        pickListItem(1);
        assertEquals("Wifi and mobile", prefs().getString("pref_key_internet_settings", null));
        assertEquals("Wifi and mobile", summary("pref_key_internet_settings"));
        click("pref_key_roaming");
        assertTrue(prefs().getBoolean("pref_key_roaming", false));
        // Counts the "custom action" broadcasts: one from the network change and one from the
        // roaming change make 2.
        int sent = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("custom action".equals(i.getAction())) sent++;
        }
        assertEquals(2, sent);

        // New beacons and CheckTask take the logbook mode by these texts; ErrorTask the recover flag.
        click("pref_html_mode");
        // Row 0 of the logbook mode list, stored as its text.
        pickListItem(0);
        assertEquals("Keep all", prefs().getString("pref_html_mode", null));
        click("pref_key_recover_on_error");
        // The recover flag defaults to on, so one tap stores false.
        assertFalse(prefs().getBoolean("pref_key_recover_on_error", true));

        click("pref_theme_top");
        // The theme row starts its own activity instead of opening a dialog.
        assertEquals(ThemePreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The theme row never stores into its key, which also holds the theme style id.
        assertFalse(prefs().contains("pref_theme_top"));
    }

    @Test
    public void frequencyGivesFreeUsersHoursAndFiveMinuteStepsAndRefusesZero() {
        open();
        click("pref_frequency");
        AlertDialog d = dialog();
        NumberPicker hours = (NumberPicker) d.findViewById(R.id.numberPickerHours);
        NumberPicker minutes = (NumberPicker) d.findViewById(R.id.numberPickerMinutes);
        // For free users the days and seconds pickers are hidden, leaving hours and minutes.
        assertEquals(View.GONE, d.findViewById(R.id.numberPickerDays).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.numberPickerSeconds).getVisibility());
        assertEquals(1, hours.getValue());
        // The minute picker displays 0 to 55 in steps of five, so display index 11 shows "55" and
        // a picker value counts steps of five.
        assertEquals("55", minutes.getDisplayedValues()[11]);

        // After the neutral button the hour picker reads 0, and with the minutes already at 0 the
        // chosen total is zero.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, hours.getValue());
        // A zero total is refused with a toast, the dialog stays open, and the stored value keeps
        // the earlier 1 hour.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a non-zero frequency \nor purchase Premium", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals("0,0,1,0", prefs().getString("pref_frequency", null));

        // Value 3 means 3 × 5 = 15 minutes, so the stored text becomes "0,15,0,0".
        minutes.setValue(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        // "seconds,minutes,hours,days", as CreateAlertActivity parses it for new beacons.
        assertEquals("0,15,0,0", prefs().getString("pref_frequency", null));
        // The summary names only the parts that are not zero.
        assertEquals("15 minutes", summary("pref_frequency"));

        // Once paid, the reopened dialog shows days and seconds, and its minute picker holds plain
        // minutes: the stored 15 reads back as 15, not as step 3.
        TestBilling.setPaid(true);
        click("pref_frequency");
        d = dialog();
        NumberPicker days = (NumberPicker) d.findViewById(R.id.numberPickerDays);
        assertEquals(View.VISIBLE, days.getVisibility());
        assertEquals(15, ((NumberPicker) d.findViewById(R.id.numberPickerMinutes)).getValue());
        days.setValue(2);
        ((NumberPicker) d.findViewById(R.id.numberPickerSeconds)).setValue(30);
        press(DialogInterface.BUTTON_POSITIVE);
        // Seconds 30, minutes 15, hours 0 and days 2 are stored in that order; the summary lists
        // the largest unit first and leaves out the zero hours.
        assertEquals("30,15,0,2", prefs().getString("pref_frequency", null));
        assertEquals("2 days, 15 minutes, 30 seconds", summary("pref_frequency"));
    }

    @Test
    public void simultaneousChecksAreStoredAndSentToTheService() {
        open();
        click("pref_num_cores");
        // The dialog opens on the currently chosen count; the test moves it away and then resets
        // it.
        NumberPicker picker = (NumberPicker) dialog().findViewById(R.id.numberPicker);
        picker.setValue(1);
        // The neutral button resets the picker to the device core count, capped at the picker's
        // maximum.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Math.min(Runtime.getRuntime().availableProcessors(), picker.getMaxValue()), picker.getValue());
        picker.setValue(3);
        press(DialogInterface.BUTTON_POSITIVE);

        // TaskManager reads an int under this key.
        assertEquals(3, prefs().getInt("pref_num_cores", 0));
        assertEquals("3", summary("pref_num_cores"));
        // Besides storing the count, confirming starts BeaconService with a command that carries
        // the new count.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), command.getComponent().getClassName());
        assertEquals("COMMAND_MODIFY_PARALLEL_CHECKS", command.getStringExtra("action"));
        assertEquals(3, command.getIntExtra("cores", 0));
    }

    @Test
    public void numberPickerDefaultIsStoredForTheServiceToRead() {
        open();
        // A preference built in code with default 5; adding it to the shown screen attaches it,
        // and the assertion requires that the default is persisted at that point.
        NumberPickerPreference checks = new NumberPickerPreference(activity);
        checks.setKey("pref_num_cores");
        checks.setDefaultValue(5);
        top().getPreferenceScreen().addPreference(checks);
        // TaskManager reads the stored count.
        assertEquals(5, prefs().getInt("pref_num_cores", 0));
    }

    @Test
    public void notificationsScreenStoresWhatNotificationsUseAndRestoresDefaults() {
        // Writes the notification defaults from the XML before opening, so the screen and
        // NotificationSettings start from the same stored values.
        PreferenceManager.setDefaultValues(app, R.xml.pref_notifications, true);
        open();
        click("pref_notifications");
        assertTrue(top() instanceof NotificationsPreferenceFragment);

        click("pref_notification_light");
        ((LobsterPicker) dialog().findViewById(R.id.picker)).setColorPosition(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.BLUE, new NotificationSettings(app).getLight());

        click("pref_notification_vibration");
        // Choosing a vibration plays it as a preview. In an Android vibration pattern the first
        // element is the delay, so element 1 is the 1500 ms on-time of the third choice, "Long".
        pickChoice(2);
        assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()[1]);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Long", new NotificationSettings(app).getVibration());
        // The stored name maps back to its 1500 ms duration through ThemeColours.
        assertEquals(1500, ThemeColours.durationForName(prefs().getString("pref_notification_vibration", null)));
        assertEquals("Long", summary("pref_notification_vibration"));

        click("pref_key_stack_notifications");
        assertTrue(prefs().getBoolean("pref_key_stack_notifications", false));

        // Sound: the system ringtone picker answers; silent is an empty value.
        click("pref_ringtone");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The system picker answers with a null URI for silent, which is stored as an empty string
        // and shown as "Silent".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        idle();
        assertEquals("", new NotificationSettings(app).getRingtone());
        assertEquals("Silent", summary("pref_ringtone"));

        click("pref_test_notification");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test notification is posted under id 10000000.
        Notification test = shadowOf(nm).getNotification(10000000);
        assertNotNull(test);

        // Off: the light swatch fades and the test notification is refused.
        click("pref_notifications_on");
        assertFalse(new NotificationSettings(app).isNotificationsOn());
        Spanned swatch = (Spanned) top().findPreference("pref_notification_light").getSummary();
        // The light summary is a colour swatch over its first two characters; when notifications
        // are off its background drops to alpha 127, about half opacity.
        assertEquals(127, Color.alpha(swatch.getSpans(0, 2, BackgroundColorSpan.class)[0].getBackgroundColor()));
        click("pref_test_notification");
        assertEquals("Notifications for this alert are disabled", ShadowToast.getTextOfLatestToast());

        // The menu's return-to-defaults puts back the defaults seen below: notifications on,
        // Medium vibration, red light and stacking off. It also refreshes the summaries and
        // confirms with a snackbar.
        menu(R.id.returnToDefaults);
        NotificationSettings restored = new NotificationSettings(app);
        assertTrue(restored.isNotificationsOn());
        assertEquals("Medium", restored.getVibration());
        assertEquals(Color.RED, restored.getLight());
        assertFalse(prefs().getBoolean("pref_key_stack_notifications", true));
        assertEquals("Medium", summary("pref_notification_vibration"));
        assertEquals("Restored defaults", snackbarText());
    }

    @Test
    public void statusNotificationsLetFreeUsersChangeOnlyNotFound() {
        open();
        click("pref_notifications");
        click("pref_status_notifications_top");
        PreferenceFragment f = top();
        assertTrue(f instanceof StatusNotificationsFragment);
        // For free users the "change" row is shown but disabled, the "error" row is absent, and
        // only the not-found row can be toggled.
        assertFalse(f.findPreference("pref_status_notification_change").isEnabled());
        assertNull(f.findPreference("pref_status_notification_error"));
        click("pref_status_notification_target_not_found");
        // Status 2 reads the not-found box, which starts on, so one tap turns it off.
        assertFalse(new NotificationSettings(app).isStatusNotificationOn(2));
        click("pref_status_premium");
        assertEquals(NO_PURCHASE, ShadowToast.getTextOfLatestToast());

        TestBilling.setPaid(true);
        // A fresh activity is opened so that the screens are built with the paid state.
        open();
        click("pref_notifications");
        click("pref_status_notifications_top");
        assertNull(top().findPreference("pref_status_premium"));
        // Every negative (WebView error) status reads the "error" box.
        click("pref_status_notification_error");
        // Any negative status, -2 here, reads the error box once it is ticked.
        assertTrue(new NotificationSettings(app).isStatusNotificationOn(-2));
        click("pref_status_notification_change");
        // Status 0 reads the "change" box; it starts on and one tap turns it off.
        assertFalse(new NotificationSettings(app).isStatusNotificationOn(0));
    }

    @Test
    public void highlightColourPreviewsLiveAndReachesThePageScript() {
        open();
        click("pref_highlight");
        assertTrue(top() instanceof ColourPickerPreferenceFragment);
        // Without premium the border rows are left out, and the premium row starts a purchase
        // instead.
        assertNull(top().findPreference("pref_border_colour"));
        assertNull(top().findPreference("pref_border_style"));
        click("pref_premium");
        assertEquals(NO_PURCHASE, ShadowToast.getTextOfLatestToast());

        click("pref_background_colour");
        AlertDialog d = dialog();
        ColorPicker picker = (ColorPicker) d.findViewById(R.id.picker);
        // The background colour starts at 0xFFADD8E6.
        assertEquals(0xFFADD8E6, picker.getColor());
        picker.setColor(0xFF00C000);
        WebView preview = (WebView) d.findViewById(R.id.webViewColourPreview);
        String css = UiUtils.colorToCss(picker.getColor());
        // Changing the colour evaluates a script in the dialog's preview WebView before anything
        // is confirmed; the script sets backgroundColor to the CSS form of the new colour.
        assertTrue(shadowOf(preview).getLastEvaluatedJavascript().contains("backgroundColor = '" + css));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(picker.getColor(), prefs().getInt("pref_background_colour", 0));
        // The stored int is what the page theme script is built from, so the same CSS colour
        // appears there.
        assertTrue(UiUtils.buildThemeScript(app).contains("backgroundColor = '" + css));
    }

    @Test
    public void highlightBorderIsForPremiumAndRestoresDefaults() {
        TestBilling.setPaid(true);
        open();
        click("pref_highlight");
        assertNull(top().findPreference("pref_premium"));
        // The border width starts as "thin".
        assertEquals("thin", summary("pref_border_width"));

        click("pref_border_style");
        // The third choice of the style list is "dashed"; it is stored and shown as that word.
        pickChoice(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("dashed", prefs().getString("pref_border_style", null));
        assertEquals("dashed", summary("pref_border_style"));
        click("pref_border_colour");
        ColorPicker picker = (ColorPicker) dialog().findViewById(R.id.picker);
        assertEquals(Color.RED, picker.getColor());
        picker.setColor(0xFF0000C0);
        press(DialogInterface.BUTTON_POSITIVE);
        // The outline joins the border colour, width and style in that order.
        assertTrue(UiUtils.buildThemeScript(app).contains(
                "outline = '" + UiUtils.colorToCss(picker.getColor()) + " thin dashed'"));

        menu(R.id.returnToDefaults);
        assertEquals("solid", prefs().getString("pref_border_style", null));
        // Return-to-defaults puts the style back to solid and the colour back to red.
        assertEquals(Color.RED, prefs().getInt("pref_border_colour", 0));
        assertEquals("Restored defaults", snackbarText());
    }

    @Test
    public void statusActionsStoreTheActionNamesTheDetailsScreenRuns() {
        open();
        click("pref_action_top");
        assertTrue(top() instanceof ActionPreferenceFragment);
        // The error action defaults to "Automatic browse".
        assertEquals("Automatic browse", summary("pref_primary_action_error"));
        click("pref_status_actions_on");
        assertTrue(prefs().getBoolean("pref_status_actions_on", false));
        click("pref_primary_action_error");
        // Row 4 of the error action list is "Check now", and row 1 of the primary action list is
        // "Edit"; each row is stored as its text.
        pickListItem(4);
        assertEquals("Check now", prefs().getString("pref_primary_action_error", null));
        assertEquals("Check now", summary("pref_primary_action_error"));
        click("pref_primary_action");
        pickListItem(1);
        assertEquals("Edit", prefs().getString("pref_primary_action", null));
    }

    @Test
    public void helpOpensEachScreensPageAndUpAndBackLeaveInOrder() {
        open();
        menu(R.id.help);
        // The caller id is the simple name of the screen shown, except for the status screen,
        // which reports "StatusNotificationsPreferenceFragment" although its class is
        // StatusNotificationsFragment.
        assertEquals("SettingsPreferenceFragment", helpCaller());
        click("pref_highlight");
        menu(R.id.help);
        assertEquals("ColourPickerPreferenceFragment", helpCaller());
        // Up leaves the colour screen for the main settings, where the action row can be tapped
        // next.
        menu(android.R.id.home);
        click("pref_action_top");
        menu(R.id.help);
        assertEquals("ActionPreferenceFragment", helpCaller());
        // Back runs through PlatformBack, which pops the action screen off the fragment back
        // stack.
        activity.onBackPressed();
        idle();

        click("pref_notifications");
        click("pref_status_notifications_top");
        menu(R.id.help);
        assertEquals("StatusNotificationsPreferenceFragment", helpCaller());
        // A recreate (theme change, rotation) keeps the screen that is showing.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(top() instanceof StatusNotificationsFragment);
        // Up from the status screen goes to its parent, the notifications screen, and not straight
        // to the main settings.
        menu(android.R.id.home);
        assertTrue(top() instanceof NotificationsPreferenceFragment);
        menu(R.id.help);
        assertEquals("NotificationsPreferenceFragment", helpCaller());
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof SettingsPreferenceFragment);
        // With the back stack empty, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
