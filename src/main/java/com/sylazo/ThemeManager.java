/*
 * Chooses an activity's theme from the KEY_THEME setting, applies it and loads theme colours, then
 * tells registered listeners when the chosen theme differs from the one passed in. "Day" and
 * "Night" map straight to LightTheme and DarkTheme. "Twilight" picks the light theme inside a
 * daily time window and the dark theme outside it, but only for the three activities
 * isThemedActivity accepts. Listeners register on the shared instance, which is created on first
 * use.
 */
package com.sylazo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylazo.Activities.MainActivity;
import com.sylazo.Activities.SettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class ThemeManager {
    private static ThemeManager instance = null;
    private ArrayList<ThemeListener> listeners = new ArrayList<>();

    ThemeManager() {
    }

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private static boolean isThemedActivity(Activity activity) {
        return (activity instanceof MainActivity ||
                activity instanceof SettingsActivity ||
                activity instanceof ThemePreferenceActivity);
    }

    /**
     * Returns true only when the theme it sets differs from oldTheme; an unknown KEY_THEME value,
     * or Twilight on any other activity, keeps oldTheme and returns false.
     */
    public static synchronized boolean applyTheme(Activity activity, int oldTheme) {

        //first check which theme is selected and then check if it has changed
        int theme;

        //aaaand finally check if the day or night theme should be applied
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String themeType = sharedPref.getString("KEY_THEME", "Day");

        switch (themeType) {
            case "Day":
                theme = R.style.LightTheme;
                break;
            case "Night":
                theme = R.style.DarkTheme;
                break;
            case "Twilight":

                if (!isThemedActivity(activity)) {
                    theme = oldTheme;
                } else {
                    int startHour = sharedPref.getInt("KEY_START_TIME_HOUR", 6);
                    int startMinute = sharedPref.getInt("KEY_START_TIME_MINUTE", 0);
                    int endHour = sharedPref.getInt("KEY_END_TIME_HOUR", 22);
                    int endMinute = sharedPref.getInt("KEY_END_TIME_MINUTE", 0);
                    Calendar startCal = Calendar.getInstance();
                    // The clone shares the current date, seconds and milliseconds, and only the
                    // hour and minute are replaced. With the default window of 6:00 to 22:00, a
                    // check at 23:30 falls outside it and gives DarkTheme.
                    Calendar endCal = (Calendar) startCal.clone();
                    startCal.set(Calendar.HOUR_OF_DAY, startHour);
                    startCal.set(Calendar.MINUTE, startMinute);
                    endCal.set(Calendar.HOUR_OF_DAY, endHour);
                    endCal.set(Calendar.MINUTE, endMinute);
                    theme = TimeRange.isNowInRange(startCal, endCal) ? R.style.LightTheme : R.style.DarkTheme;
                }
                break;
            default:
                theme = oldTheme;
                break;
        }

        activity.setTheme(theme);

        ThemeColours.loadThemeColours(activity);

        boolean themeChanged = oldTheme != theme;

        if (themeChanged) {
            ThemeManager.getInstance().notifyThemeChanged(theme);
        }

        return themeChanged;
    }


    public void notifyThemeChanged(int theme) {
        // Listeners must not add or remove themselves inside onThemeChanged, because changing the
        // ArrayList during this loop throws ConcurrentModificationException.
        for (ThemeListener listener : listeners) {
            listener.onThemeChanged(theme);
        }
    }

    public void addListener(ThemeListener listener) {
        // Duplicate registrations are ignored, so each listener is called at most once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThemeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface ThemeListener {
        void onThemeChanged(int theme);
    }
}
