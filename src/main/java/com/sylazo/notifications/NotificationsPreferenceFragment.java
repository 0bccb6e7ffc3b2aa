/*
 * Shows the notification settings from R.xml.pref_notifications; bindPreferences wires their
 * summaries, change logging and click actions. The light colour preference displays a swatch of
 * its stored colour, drawn at half opacity when notifications are switched off through
 * pref_notifications_on. Two entries act as buttons: one asks the host to show
 * StatusNotificationsFragment, and the other sends a test notification built from the stored
 * settings through NotificationHelper. onCreate inflates the screen, takes the host as listener
 * and binds. restoreDefaults clears the notification keys, rewrites the defaults, re-inflates and
 * binds again, then shows a snackbar that onPause hands to dismissSnackbar.
 */
package com.sylazo.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylazo.AnalyticsTracker;
import com.sylazo.NotificationHelper;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.Activities.DelegatePreferenceActivity;
import com.sylazo.Activities.SettingsActivity;

/**
 * Preference fragment for the notification settings. Use the {@link NotificationsPreferenceFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class NotificationsPreferenceFragment extends PreferenceFragment {
    /**
     * Host activity, needed by bindPreferences and the status-notifications click handler; it is
     * null after onDetach.
     */
    private NotificationsListener listener;
    /**
     * Null until restoreDefaults first runs.
     */
    private Snackbar snackbar;

    public interface NotificationsListener {
        void showFragment(PreferenceFragment fragment, String title, boolean addToBackStack);
        void bindSummary(Preference preference);
        void onBackPressed();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NotificationsPreferenceFragment.
     */
    public static NotificationsPreferenceFragment newInstance() {
        NotificationsPreferenceFragment fragment = new NotificationsPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NotificationsPreferenceFragment() {
        // Required empty public constructor
    }

    /**
     * Requires the screen to be inflated and listener to be set. Both onCreate and restoreDefaults
     * call it right after addPreferencesFromResource, and every key looked up here must exist in
     * R.xml.pref_notifications, or the call on it throws NullPointerException.
     */
    private void bindPreferences() {
        // now bind the preferences so their values are updated in the summary text
        listener.bindSummary(this.findPreference("pref_notification_vibration"));
        listener.bindSummary(this.findPreference("pref_ringtone"));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // force the summary text to be the color it represents
        int colour = sharedPref.getInt("pref_notification_light", ThemeColours.chartColours[0]);
        Spannable summary;
        // Transparent text over a background of the stored colour turns the summary into a swatch,
        // showing the first preset of ThemeColours.chartColours when nothing is stored. It is
        // drawn at half opacity while pref_notifications_on is off, as its change handler does.
        if (!sharedPref.getBoolean("pref_notifications_on", true)) {
            colour = Color.argb(127, Color.red(colour), Color.green(colour), Color.blue(colour));
        }
        summary = new SpannableString("EX");
        summary.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, summary.length(), 0);
        summary.setSpan(new BackgroundColorSpan(colour), 0, summary.length(), 0);
        findPreference("pref_notification_light").setSummary(summary);

        // Only logs the change; the swatch is redrawn solely by bindPreferences and by the
        // pref_notifications_on handler.
        findPreference("pref_notification_light").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.sendEventWithLabel("Preference", "Light colour", "" + newValue);
                return true;
            }
        });

        findPreference("pref_notification_vibration").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.sendEventWithLabel("Preference", "vibrate", "" + newValue);
                return true;
            }
        });

        // update the ringtone summary when a new value is chosen
        findPreference("pref_ringtone").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // SettingsActivity.updateSummary runs first, so the event label carries the
                // summary produced from the new value rather than the raw value.
                SettingsActivity.updateSummary(preference, value);
                AnalyticsTracker.sendEventWithLabel("Preference", "Ringtone", "" + preference.getSummary());
                return true;
            }
        });

        this.findPreference("pref_status_notifications_top").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Pushed onto the back stack, so going back returns to this screen.
                listener.showFragment(StatusNotificationsFragment.newInstance(), "FRAGMENT_STATUS_NOTIFICATIONS", true);
                return true;
            }
        });

        this.findPreference("pref_test_notification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                // Uses the values already stored, not any change still being edited.
                sendTestNotification();

                AnalyticsTracker.sendEvent("Preference", "Test notification");
                return true;
            }
        });

        /* Preference listener defined to update lights colour preference summary text colour when light enabled or disabled */
        this.findPreference("pref_notifications_on").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Runs before the new state is stored, so whether notifications are on is taken from
            // newValue, not from shared preferences. The cast requires the preference to deliver a
            // Boolean.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // get the currently set colour
                Preference lights = findPreference("pref_notification_light");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The key comes from the preference itself, and the same preset default as in
                // bindPreferences applies.
                int colour = sharedPref.getInt(lights.getKey(), ThemeColours.chartColours[0]);

                //if off the summary text colour
                if (!((Boolean)newValue)) {
                    // Keeps red, green and blue but sets alpha to 127 of 255, about half opacity:
                    // 0xFF00FF00 becomes 0x7F00FF00.
                    colour = Color.argb(127, Color.red(colour), Color.green(colour), Color.blue(colour));
                }

                // re-force the summary colour on turning on or off
                Spannable summary;
                summary = new SpannableString("EX");
                summary.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, summary.length(), 0);
                summary.setSpan(new BackgroundColorSpan(colour), 0, summary.length(), 0);

                // Redrawn on both switching off and switching on, so turning notifications back on
                // restores full opacity from the stored colour.
                lights.setSummary(summary);

                return true;
            }
        });
    }

    private void dismissSnackbar() {
        // Null until restoreDefaults has created a snackbar.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Clears thirteen keys, including the status notification and SMS keys. setDefaultValues with
     * readAgain true then writes the defaults from R.xml.pref_notifications back for any key it
     * declares.
     */
    private void restoreDefaults() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.remove("pref_notification_vibration");
        editor.remove("pref_notifications_on");
        editor.remove("pref_notification_light");
        editor.remove("pref_key_stack_notifications");
        editor.remove("pref_ringtone");
        editor.remove("pref_status_notification_change");
        editor.remove("pref_status_notification_no_change");
        editor.remove("pref_status_notification_target_not_found");
        editor.remove("pref_status_notification_no_internet");
        editor.remove("pref_status_notification_unreachable");
        editor.remove("pref_status_notification_error");
        editor.remove("pref_send_sms_number");
        editor.remove("pref_send_sms");
        // commit() is synchronous, so the removals are stored before the defaults are written for
        // the missing keys.
        editor.commit();

        // set to default values and then force an update
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_notifications, true);

        // now reset the list of preferences to the updated values
        getPreferenceScreen().removeAll();
        // removeAll and re-inflation rebuild every preference from the restored values.
        // bindPreferences must run again because the new preference objects carry no listeners or
        // swatch summary.
        addPreferencesFromResource(R.xml.pref_notifications);
        bindPreferences();

        // show a snackbar
        snackbar = Snackbar.make(getView(), "Restored defaults", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.detailsMenuColourDark, null));

        snackbar.show();
    }

    /**
     * Send a test notification using the current notification settings.
     */
    private void sendTestNotification() {
        // Each value has its own fallback: notifications on, "Medium" vibration, a literal light
        // colour, and an empty ringtone string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean isNotificationsOn = prefs.getBoolean("pref_notifications_on", true);
        String vibration = prefs.getString("pref_notification_vibration", "Medium");
        int light = prefs.getInt("pref_notification_light", -5383962);
        String sound = prefs.getString("pref_ringtone", "");

        NotificationHelper.sendTestNotification(getActivity(), isNotificationsOn, vibration, light, sound);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ensure the parent activity implements interface
        if (context instanceof NotificationsListener) {
            listener = (NotificationsListener) context;
        } else {
            // Fails the attach at once if the host does not implement NotificationsListener.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation comes first so that bindPreferences can find every key.
        addPreferencesFromResource(R.xml.pref_notifications);

        // Assigned before bindPreferences, whose bindSummary calls and status-notifications
        // handler use it.
        listener = (NotificationsListener) getActivity();

        bindPreferences();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // onOptionsItemSelected handles this menu through the help and returnToDefaults ids.
        inflater.inflate(R.menu.menu_notification_settings, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_notifications_preference, container, false);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((DelegatePreferenceActivity)getActivity()).setSupportActionBar(toolbar);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setTitle("Notifications");

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no activity reference; handlers that use listener
        // would throw if they fired after this.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                listener.onBackPressed();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "NotificationsPreferenceFragment");
                break;
            // Clears and rebinds this screen's keys only.
            case R.id.returnToDefaults:
                restoreDefaults();
                break;
        }

        // Always true, so unmatched items are treated as handled too.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hands any snackbar from the last restore to dismissSnackbar.
        dismissSnackbar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume.
        AnalyticsTracker.sendScreenView("NotificationsPreferenceFragment");
    }


}
