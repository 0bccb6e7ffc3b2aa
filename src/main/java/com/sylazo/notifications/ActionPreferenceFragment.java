/*
 * Shows the action settings screen loaded from R.xml.pref_actions and reports each change to
 * AnalyticsTracker. The host activity must implement ActionFragmentListener: onAttach enforces
 * this, onCreate takes the reference again from getActivity(), and onDetach clears it, so listener
 * is usable only while attached. Preferences are inflated in onCreate, so onCreateView can look
 * them up, pass three of them to the host's bindSummary and register change handlers before
 * installing the layout's toolbar as the action bar. The toolbar casts also require the host to be
 * a DelegatePreferenceActivity.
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

import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.Activities.DelegatePreferenceActivity;

/**
 * Preference fragment for the action settings. Use the {@link ActionPreferenceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ActionPreferenceFragment extends BasePreferenceFragment {
    /**
     * Host activity as seen through ActionFragmentListener; it is non-null only between onAttach
     * and onDetach, and both onCreateView and the menu handler depend on it.
     */
    private ActionFragmentListener listener;

    public interface ActionFragmentListener {
        void bindSummary(Preference preference);
        void onBackPressed();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ActionPreferenceFragment.
     */
    public static ActionPreferenceFragment newInstance() {
        // An empty Bundle is attached because the fragment takes no parameters.
        ActionPreferenceFragment fragment = new ActionPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ActionPreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ensure the parent activity implements interface
        if (context instanceof ActionFragmentListener) {
            listener = (ActionFragmentListener) context;
        } else {
            // Throwing here fails the attach at once, instead of a later NullPointerException when
            // onCreateView or a menu item uses listener.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_actions);
        setHasOptionsMenu(true);
        // Reassigns listener by casting getActivity(); onAttach has already set it, and this cast
        // fails under the same condition.
        listener = (ActionFragmentListener) getActivity();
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
        View v = inflater.inflate(R.layout.fragment_action_preference, container, false);

        // These keys must exist in R.xml.pref_actions, because findPreference returns null for a
        // missing key and the setOnPreferenceChangeListener calls below would then throw
        // NullPointerException.
        listener.bindSummary(this.findPreference("pref_primary_action"));
        listener.bindSummary(this.findPreference("pref_primary_action_change"));
        listener.bindSummary(this.findPreference("pref_primary_action_error"));
        this.findPreference("pref_primary_action").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Concatenation turns a null newValue into "null", while the toString() call on
                // the next line requires a non-null value.
                AnalyticsTracker.sendEventWithLabel("Preference", "Primary action", "" + newValue);
                preference.setSummary(newValue.toString());
                // Returning true accepts the change so the preference stores newValue; the summary
                // has already been set to that value above.
                return true;
            }
        });

        this.findPreference("pref_primary_action_change").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.sendEventWithLabel("Preference", "Action change", "" + newValue);
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        this.findPreference("pref_primary_action_error").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.sendEventWithLabel("Preference", "Action error", "" + newValue);
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        // This preference is only logged and gets no summary update, unlike the three action
        // preferences.
        this.findPreference("pref_status_actions_on").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.sendEventWithLabel("Preference", "Status actions", "" + newValue);
                return true;
            }
        });

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((DelegatePreferenceActivity)getActivity()).setSupportActionBar(toolbar);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setTitle("Action settings");

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a finished activity; any listener call
        // after this point would throw NullPointerException.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // home, the toolbar's up arrow enabled in onCreateView, goes to the host's onBackPressed;
        // help opens help by this screen's name.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                listener.onBackPressed();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "ActionPreferenceFragment");
                break;
        }

        // Returns true for every item, including ids not matched above, so the selection is always
        // treated as handled here.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, including a return from another screen, not only on first
        // display.
        AnalyticsTracker.sendScreenView("ActionPreferenceFragment");
    }
}
