/*
 * Hosts the app's settings as preference fragments swapped into the content area. It also holds
 * the shared logic that keeps each preference's summary in step with its stored value. bindSummary
 * attaches the static summaryUpdater and fires it once with the value read by getPreferenceValue.
 * Later changes go through the same listener into updateSummary, which formats the text by
 * preference type. onCreate turns on theming before the parent's onCreate and shows the top-level
 * settings fragment without a back-stack entry.
 */
package com.sylazo.Activities;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.sylazo.AnalyticsTracker;
import com.sylazo.Preferences.ColourPickerPreference;
import com.sylazo.Preferences.FrequencyPreference;
import com.sylazo.Preferences.HighlightPreference;
import com.sylazo.Preferences.NotificationLightPreference;
import com.sylazo.Preferences.NumberPickerPreference;
import com.sylazo.R;
import com.sylazo.Duration;
import com.sylazo.notifications.ActionPreferenceFragment;
import com.sylazo.notifications.ColourPickerPreferenceFragment;
import com.sylazo.notifications.NotificationsPreferenceFragment;
import com.sylazo.notifications.SettingsPreferenceFragment;
import com.sylazo.notifications.StatusNotificationsFragment;

import java.util.List;

public class SettingsActivity extends WebCheckerPreferenceActivity implements ActionPreferenceFragment.ActionFragmentListener, ColourPickerPreferenceFragment.ColourPickerListener, NotificationsPreferenceFragment.NotificationsListener, SettingsPreferenceFragment.SettingsListener, StatusNotificationsFragment.FragmentInteractionListener
{
    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<Header> target)
    {

    }


    /**
     * One static listener is shared by every bound preference. Returning true lets the new value
     * be stored once the summary has been updated.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            updateSummary(preference, value);
            return true;
        }
    };


    /**
     * Reads the stored value from the default SharedPreferences, choosing the getter and fallback
     * by preference type. Check boxes become the strings "On" or "Off" with a default of true, so
     * an unset box shows "On". Colour preferences return an Integer. Number pickers fall back to
     * the number of available processors, e.g. 4 on a four-core device. Anything else is read as a
     * String with "" as the fallback.
     */
    public static Object getPreferenceValue(Preference preference)
    {
        Object value = null;

        if (preference instanceof CheckBoxPreference)
        {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), true) ?  "On" : "Off";
        }

        else if (preference instanceof HighlightPreference)
        {
            // "pref_border_colour" has its own fallback; "pref_background_colour" and every other
            // key share the default branch.
            switch (preference.getKey())
            {
                case "pref_background_colour":
                default:
                    value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -5383962);
                    break;


                case "pref_border_colour":
                    value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), Color.RED);
                    break;
            }
        }

        else if (preference instanceof ColourPickerPreference || preference instanceof NotificationLightPreference)
        {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), -5383962);
        }

        else if (preference instanceof NumberPickerPreference)
        {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(preference.getKey(), Runtime.getRuntime().availableProcessors());
        }

        else
        {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
        }

        return value;
    }


    public static void updateSummary(Preference preference, Object value)
    {
        // value must not be null because toString is called first. The branch is chosen by the
        // preference's type, tested in the order below.
        String stringValue = value.toString();

        if (preference instanceof ListPreference)
        {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 for a value not in the list; the summary is then cleared
            // instead of indexing out of range.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        }

        else if (preference instanceof RingtonePreference)
        {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue))
            {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);
            }

            else
            {
                // A non-empty value is treated as a ringtone Uri string.
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null)
                {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null);
                }

                else
                {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    preference.setSummary(ringtone.getTitle(preference.getContext()));
                }
            }
        }

        else if (preference instanceof ColourPickerPreference || preference instanceof NotificationLightPreference)
        {
            // Builds a two-character swatch: the text is painted transparent and the background
            // takes the stored colour, so the summary shows a block of colour. stringValue must be
            // an int written in decimal, as the Integer from getPreferenceValue gives; other text
            // makes parseInt throw NumberFormatException.
            Spannable swatch = new SpannableString("EX");
            swatch.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, swatch.length(), 0);
            swatch.setSpan(new BackgroundColorSpan(Integer.parseInt(stringValue)), 0, swatch.length(), 0);
            preference.setSummary(swatch);
        }

        else if (preference instanceof FrequencyPreference)
        {
            // The stored value is a comma-separated list; for example "a,b" gives two parts, which
            // Duration.formatDuration turns into the summary.
            String[] durationStrings = stringValue.split(",");

            preference.setSummary(Duration.formatDuration(durationStrings));
        }

        else
        {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
    }


    /**
     * Registers summaryUpdater and fires it once with the stored value, so the summary is filled
     * in before the user changes anything.
     */
    @Override
    public void bindSummary(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);


        // Trigger the listener immediately with the preference's current value.
        summaryUpdater.onPreferenceChange(preference, SettingsActivity.getPreferenceValue(preference));
    }


    /**
     * Masks out the size bits of screenLayout; only the xlarge size passes, so large and smaller
     * screens give false.
     */
    private static boolean isXLargeScreen(Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Replaces whatever is in the activity's root content view. The tag names the fragment and,
     * when requested, its back-stack entry, so back then returns to the previous fragment.
     */
    @Override
    public void showFragment(PreferenceFragment fragment, String tag, boolean addToBackStack)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag);

        if (addToBackStack)
            transaction.addToBackStack(tag);

        transaction.commit();
    }


    @Override
    public boolean onIsMultiPane()
    {
        // Multi-pane is reported only on xlarge screens.
        return isXLargeScreen(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme listener is registered before the parent's onCreate runs.
        setThemeEnabled(true);
        super.onCreate(savedInstanceState);

        // The first fragment is not put on the back stack, so pressing back on it leaves the
        // activity. A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null)
            showFragment(SettingsPreferenceFragment.newInstance(), "FRAGMENT_SETTINGS", false);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsTracker.sendScreenView("SettingsActivity");
    }


    @Override
    public void onBackPressed()
    {
        // Runs after super, so the fade animations are set once back has been handled.
        super.onBackPressed();
        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
    }
}
