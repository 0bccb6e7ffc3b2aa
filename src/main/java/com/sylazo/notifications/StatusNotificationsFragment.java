/*
 * Shows the status-notification preference screen inside a DelegatePreferenceActivity, with the
 * fragment's own toolbar installed as the support action bar. The host activity must implement
 * FragmentInteractionListener, which onAttach checks, so the toolbar's home button can be
 * forwarded as a back press. When AnalyticsApplication reports premium, only the upsell preference
 * is removed. Otherwise the change preference is disabled, the other status preferences are
 * removed, and tapping the upsell preference starts a purchase. The help item and every resume are
 * reported under the same screen name.
 */
package com.sylazo.notifications;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylazo.Activities.DelegatePreferenceActivity;
import com.sylazo.AnalyticsApplication;
import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.UiUtils;

public class StatusNotificationsFragment extends BasePreferenceFragment {
    private FragmentInteractionListener listener;

    /**
     * Creates the fragment with an empty argument bundle; this class never reads any arguments
     * back.
     */
    public static StatusNotificationsFragment newInstance() {
        StatusNotificationsFragment fragment = new StatusNotificationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so the later call to listener.onBackPressed in
        // onOptionsItemSelected always has a host that implements it.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = (FragmentInteractionListener) getActivity();
        // Preferences must be loaded here, before onCreateView runs, because onCreateView looks
        // them up by key to remove or disable them.
        addPreferencesFromResource(R.xml.pref_status_notifications);
        // Without this call the framework never calls onCreateOptionsMenu, so the help item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_status_notifications_preference, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((DelegatePreferenceActivity) getActivity()).setSupportActionBar(toolbar);
        ((DelegatePreferenceActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DelegatePreferenceActivity) getActivity()).getSupportActionBar().setTitle("Status notifications");

        // Every key looked up below must exist in pref_status_notifications, because the results
        // are used without a null check.
        if (AnalyticsApplication.isPremium()) {
            getPreferenceScreen().removePreference(findPreference("pref_status_premium"));
        } else {
            findPreference("pref_status_notification_change").setEnabled(false);
            getPreferenceScreen().removePreference(findPreference("pref_status_notification_no_change"));
            getPreferenceScreen().removePreference(findPreference("pref_status_notification_unreachable"));
            getPreferenceScreen().removePreference(findPreference("pref_status_notification_no_internet"));
            getPreferenceScreen().removePreference(findPreference("pref_status_notification_error"));
            findPreference("pref_status_premium").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((AnalyticsApplication) getActivity().getApplication()).purchasePremium("StatusNotificationsPreferenceFragment");
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs after the purchase starts.
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detached fragment keeps no reference to the activity.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                listener.onBackPressed();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "StatusNotificationsPreferenceFragment");
                break;
        }
        // Returns true for every item, including items that match neither case, so every selection
        // counts as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen counts as another screen view.
        AnalyticsTracker.sendScreenView("StatusNotificationsPreferenceFragment");
    }

    public interface FragmentInteractionListener {
        void onBackPressed();
    }
}
