/*
 * Shows the top-level settings list from R.xml.preferences and routes entries to sub-screens.
 * Notifications, highlight and action settings are shown through the host's showFragment on the
 * back stack, and theme opens ThemePreferenceActivity. Change handlers log to AnalyticsTracker and
 * apply side effects: the parallel check count goes to BeaconCommander, and internet and roaming
 * changes are broadcast. onResume reads the theme and notifications-on values, which those
 * sub-screens change, back into summaries and redraws the list. The host must implement
 * SettingsListener and be a DelegatePreferenceActivity.
 */
package com.sylazo.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sylazo.AnalyticsTracker;
import com.sylazo.BeaconCommander;
import com.sylazo.R;
import com.sylazo.ThemePreferenceActivity;
import com.sylazo.UiUtils;
import com.sylazo.Activities.DelegatePreferenceActivity;

/**
 * Top level settings preference fragment. Use the {@link SettingsPreferenceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsPreferenceFragment extends BasePreferenceFragment {
    /**
     * Taken in onCreate by casting getActivity(), so a host that does not implement
     * SettingsListener fails there with ClassCastException; cleared in onDetach.
     */
    private SettingsListener listener;

    public interface SettingsListener {
        void showFragment(PreferenceFragment fragment, String title, boolean addToBackStack);
        void bindSummary(Preference preference);
        void onBackPressed();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingsPreferenceFragment.
     */
    public static SettingsPreferenceFragment newInstance() {
        SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsPreferenceFragment() {
        // Required empty public constructor
    }

    /**
     * The key must exist in R.xml.preferences; otherwise findPreference returns null and this
     * throws NullPointerException.
     */
    private void bindClickListener(String preferenceName, Preference.OnPreferenceClickListener listener) {
        this.findPreference(preferenceName).setOnPreferenceClickListener(listener);
    }

    /**
     * Relies on the root adapter being a BaseAdapter. Notifying it makes the list redraw rows
     * whose summaries were set directly, as onResume does.
     */
    public void refreshList() {
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = (SettingsListener) getActivity();
        setHasOptionsMenu(true);
        // Inflates before the bindSummary and listener calls below, which look up these keys.
        addPreferencesFromResource(R.xml.preferences);
        listener.bindSummary(this.findPreference("pref_key_internet_settings"));
        listener.bindSummary(this.findPreference("pref_frequency"));
        listener.bindSummary(this.findPreference("pref_html_mode"));
        listener.bindSummary(this.findPreference("pref_num_cores"));

        bindClickListener("pref_notifications", new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Each sub-screen goes on the back stack, so going back returns here, and onResume
                // then refreshes the summaries the sub-screen may have changed.
                listener.showFragment(NotificationsPreferenceFragment.newInstance(), "FRAGMENT_NOTIFICATIONS", true);
                return true;
            }
        });

        bindClickListener("pref_highlight", new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                listener.showFragment(ColourPickerPreferenceFragment.newInstance(), "FRAGMENT_HIGHLIGHT", true);
                return true;
            }
        });

        bindClickListener("pref_theme_top", new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                //show the theme preference activity...
                startActivity(new Intent(getActivity(), ThemePreferenceActivity.class));
                // Returning false leaves the click unconsumed after the activity starts; the theme
                // summary is refreshed in onResume on return.
                return false;
            }
        });

        this.findPreference("pref_num_cores").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // change the number of parallel checks
                BeaconCommander bc = new BeaconCommander(getActivity());
                // A new BeaconCommander is created for each change and given the new count plus
                // pref_service_on, which is false when unset. The cast requires the preference to
                // deliver an Integer, so a String value would throw ClassCastException.
                bc.setParallelChecks((Integer)newValue, PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_service_on", false));

                preference.setSummary(newValue.toString());
                AnalyticsTracker.sendEventWithLabel("Preference", "Num checks", "" + newValue);
                return true;
            }
        });

        this.findPreference("pref_html_mode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                AnalyticsTracker.sendEventWithLabel("Preference", "Web page setting", "" + newValue);
                return true;
            }
        });

        this.findPreference("pref_key_internet_settings").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // broadcast the setting change
                Intent intent = new Intent();
                // Sent with the "custom action" action string so that receivers registered for it
                // learn of the change. It is sent from onPreferenceChange, which runs before the
                // new value is stored.
                intent.setAction("custom action");
                getActivity().sendBroadcast(intent);

                preference.setSummary(newValue.toString());
                AnalyticsTracker.sendEventWithLabel("Preference", "Internet data", "" + newValue);
                return true;
            }
        });

        this.findPreference("pref_key_roaming").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // broadcast the setting change
                Intent intent = new Intent();
                // Same broadcast as for the internet setting, so receivers cannot tell which of
                // the two changed.
                intent.setAction("custom action");
                getActivity().sendBroadcast(intent);

                AnalyticsTracker.sendEventWithLabel("Preference", "Roaming", "" + newValue);
                return true;
            }
        });

        bindClickListener("pref_action_top", new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Pushed on the back stack like the other sub-screens.
                listener.showFragment(ActionPreferenceFragment.newInstance(), "FRAGMENT_ACTION", true);
                return true;
            }
        });

        this.findPreference("pref_key_recover_on_error").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.sendEventWithLabel("Preference", "Recover on error", "" + newValue);
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((DelegatePreferenceActivity)getActivity()).setSupportActionBar(toolbar);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setTitle("Settings");

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the menu handler needs it to be set.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                listener.onBackPressed();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "SettingsPreferenceFragment");
                break;
        }

        // Always true, so unmatched items are treated as handled too.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume so that changes made in ThemePreferenceActivity or the
        // notifications screen appear on return; the theme falls back to "Day".
        Preference top = this.findPreference("pref_theme_top");
        top.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("KEY_THEME", "Day"));

        boolean notifications = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_notifications_on", true);
        top = this.findPreference("pref_notifications");
        // pref_notifications_on defaults to true, so with no stored value the summary reads "On".
        top.setSummary(notifications?"On":"Off");

        // Forces the rows to redraw with the summaries just set, since they were changed outside
        // the preferences' own change handling.
        refreshList();
    }

}
