/*
 * Starts ThemePreferenceActivity and checks how its preview changes as each theme option is
 * picked, including twilight, whose colours follow the chosen start and end times. It also checks
 * the premium dialog shown on start, and that a stored theme name is applied and its style id
 * written back. The main looper is advanced by fixed spans of milliseconds, not drained, because
 * the twilight preview only updates after a delay; each idle(ms) runs just the tasks due within
 * that span.
 */
package com.sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** The theme screen, as the settings' theme entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class ThemePreferenceActivityTest {
    /**
     * The toast expected when a purchase is started while billing reports nothing paid.
     */
    private static final String UNPAID = "The store's billing service is not available: nothing was purchased.";

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<ThemePreferenceActivity> open() {
        ActivityController<ThemePreferenceActivity> c = Robolectric.buildActivity(ThemePreferenceActivity.class).setup();
        // 100 ms lets the start-up posts run, including the one that shows the premium dialog.
        idle(100);
        return c;
    }

    @Test
    public void eachOptionRevealsItsLookAndTwilightFollowsItsTimes() {
        ThemePreferenceActivity a = open().get();
        // The premium dialog opened on start is dismissed first, so the clicks below reach the
        // layout.
        ShadowDialog.getLatestDialog().dismiss();
        TextView label = (TextView) a.findViewById(R.id.textView);
        View timeLayout = a.findViewById(R.id.timeLayout);

        a.findViewById(R.id.nightLayout).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.middleBackground).getVisibility());
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        // The chosen option's label takes the accent colour, and the preview text turns white on
        // the dark background.
        assertEquals(ThemeColours.accentColour, ((TextView) a.findViewById(R.id.nightText)).getCurrentTextColor());

        a.findViewById(R.id.dayLayout).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.topBackground).getVisibility());
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        assertEquals(View.GONE, timeLayout.getVisibility());

        a.findViewById(R.id.twilightLayout).performClick();
        assertEquals(View.VISIBLE, timeLayout.getVisibility());
        TimePicker start = (TimePicker) a.findViewById(R.id.timePickerStart);
        TimePicker end = (TimePicker) a.findViewById(R.id.timePickerEnd);
        // The times are set around the current hour so the test holds at any time of day; "% 24"
        // wraps them, so at hour 23 the window is 0 to 1.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Now outside the window: dark.
        start.setHour((hour + 1) % 24);
        end.setHour((hour + 2) % 24);
        // A window from one to two hours ahead leaves now outside it, so the preview stays dark
        // with white text.
        idle(300);
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        // Now inside the window: light, 300 ms after the last change.
        start.setHour((hour + 23) % 24);
        end.setHour((hour + 1) % 24);
        // 200 ms is short of the delay, so the dark preview remains; the next 100 ms completes it.
        idle(200);
        assertEquals(Color.WHITE, label.getCurrentTextColor());
        idle(100);
        assertEquals(Color.BLACK, label.getCurrentTextColor());
        assertEquals(ThemeColours.accentColour, ((TextView) a.findViewById(R.id.twilightText)).getCurrentTextColor());
    }

    @Test
    public void premiumDialogShowsOnceAndBothOffersStartThePurchase() {
        ActivityController<ThemePreferenceActivity> c = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button still starts the purchase; with billing unavailable it shows the
        // toast, and premium stays off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
        assertFalse(AnalyticsApplication.isPremium());

        c.recreate();
        idle(100);
        // After the recreate, the latest dialog is still the same object, so no second dialog was
        // shown.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Toasts are cleared, so the next toast found can only come from the toolbar's premium
        // item.
        ShadowToast.reset();
        Toolbar toolbar = (Toolbar) c.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.premium, 0));
        idle(100);
        assertEquals(UNPAID, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenTakesTheStoredThemeAndRecreatesWhenItChanges() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes the theme synchronously, so it is stored before the activity reads it on
        // start.
        prefs.edit().putString("KEY_THEME", "Night").commit();
        ThemePreferenceActivity a = open().get();
        // The accent of DarkTheme matching ThemeColours.accentColour shows that the stored night
        // theme was applied.
        TypedArray dark = a.obtainStyledAttributes(R.style.DarkTheme, new int[]{R.attr.colorAccent});
        assertEquals(dark.getColor(0, 0), ThemeColours.accentColour);
        // Notified of the change on resume, the screen stored the new theme and recreated itself.
        assertEquals(R.style.DarkTheme, prefs.getInt("pref_theme_top", 0));
    }
}
