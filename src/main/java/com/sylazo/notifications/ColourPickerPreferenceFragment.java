/*
 * Shows the highlight settings from R.xml.pref_colour, where the background and border colour
 * preferences display their colour as a swatch summary. updateColourSummaries builds those
 * swatches and, depending on AnalyticsApplication.isPremium(), either removes the upgrade
 * preference and binds the border summaries, or removes the three border preferences and turns the
 * upgrade preference into a purchase trigger. onCreate runs it once the screen is inflated and
 * listener is set. restoreDefaults clears the stored values, writes the defaults back, re-inflates
 * the screen, runs it again and then shows a snackbar that onPause passes to dismissSnackbar. The
 * host must implement ColourPickerListener and be a DelegatePreferenceActivity.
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

import com.sylazo.AnalyticsApplication;
import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.Activities.DelegatePreferenceActivity;

/**
 * Preference fragment for the highlight colour settings. Use the {@link ColourPickerPreferenceFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class ColourPickerPreferenceFragment extends PreferenceFragment {
    /**
     * Host activity. It is set in onAttach and onCreate, cleared in onDetach, and needed by
     * updateColourSummaries in the premium case.
     */
    private ColourPickerListener listener;
    /**
     * Null until restoreDefaults first runs; afterwards it holds only the most recent snackbar.
     */
    private Snackbar snackbar;

    public interface ColourPickerListener {
        void bindSummary(Preference preference);
        void onBackPressed();

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ColourPickerPreferenceFragment.
     */
    public static ColourPickerPreferenceFragment newInstance() {
        ColourPickerPreferenceFragment fragment = new ColourPickerPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ColourPickerPreferenceFragment() {
        // Required empty public constructor
    }

    /**
     * Must run after the preferences are inflated and listener is set, since every lookup below
     * and the premium branch's bindSummary calls would otherwise throw NullPointerException.
     */
    private void updateColourSummaries() {
        // force the summary text to be the color it represents
        int colour = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_background_colour", -5383962);
        Spannable summary;
        // The two-letter text is drawn with a transparent foreground over a background of the
        // stored colour (the literal default when the key is unset), so the summary shows only a
        // block of that colour.
        summary = new SpannableString("EX");
        summary.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, summary.length(), 0);
        summary.setSpan(new BackgroundColorSpan(colour), 0, summary.length(), 0);
        findPreference("pref_background_colour").setSummary(summary);

        // Looked up before either branch, because the non-premium branch removes this preference
        // from the screen.
        Preference borderColour = this.findPreference("pref_border_colour");
        // Premium users keep the border options and lose the upgrade entry instead; the border
        // colour falls back to Color.RED when unset.
        if (AnalyticsApplication.isPremium()) {
            getPreferenceScreen().removePreference(this.findPreference("pref_premium"));
            listener.bindSummary(this.findPreference("pref_border_style"));
            listener.bindSummary(this.findPreference("pref_border_width"));
            colour = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_border_colour", Color.RED);
            summary = new SpannableString("EX");
            summary.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, summary.length(), 0);
            summary.setSpan(new BackgroundColorSpan(colour), 0, summary.length(), 0);
            borderColour.setSummary(summary);
        }
        else {
            // Non-premium case: a click starts the purchase flow tagged with this screen's name,
            // and returning false leaves the click unconsumed.
            this.findPreference("pref_premium").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    ((AnalyticsApplication) getActivity().getApplication()).purchasePremium("ColourPickerPreferenceFragment");
                    return false;
                }
            });
            // These preferences are removed from the screen only; their stored values in shared
            // preferences stay as they are.
            getPreferenceScreen().removePreference(this.findPreference("pref_border_colour"));
            getPreferenceScreen().removePreference(this.findPreference("pref_border_style"));
            getPreferenceScreen().removePreference(this.findPreference("pref_border_width"));
        }
    }

    private void dismissSnackbar() {
        // snackbar is null until restoreDefaults has created one, so a pause before any restore
        // does nothing.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Removes only the four highlight keys; setDefaultValues with readAgain true then writes the
     * XML defaults back for the keys that are now missing.
     */
    private void restoreDefaults() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.remove("pref_background_colour");
        editor.remove("pref_border_colour");
        editor.remove("pref_border_style");
        editor.remove("pref_border_width");
        // commit() writes synchronously, so the keys are already gone when setDefaultValues checks
        // which ones are unset.
        editor.commit();

        // set to default values
        PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_colour, true);

        // now reset the list of preferences to the updated values
        getPreferenceScreen().removeAll();
        // Re-inflating brings back every preference, including those updateColourSummaries removed
        // earlier. It must therefore run again to reapply the premium split and redraw the
        // swatches from the restored values.
        addPreferencesFromResource(R.xml.pref_colour);
        updateColourSummaries();

        // show a snackbar
        snackbar = Snackbar.make(getView(), "Restored defaults", Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.detailsMenuColourDark, null));

        snackbar.show();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ensure the parent activity implements interface
        if (context instanceof ColourPickerListener) {
            listener = (ColourPickerListener) context;
        } else {
            // Fails the attach immediately if the host does not implement the callback interface.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the preference screen references
        listener = (ColourPickerListener) getActivity();
        addPreferencesFromResource(R.xml.pref_colour);
        setHasOptionsMenu(true);
        // Runs after addPreferencesFromResource so that findPreference can locate the colour keys.
        updateColourSummaries();

        // keep this fragment instance across activity re-creation
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // onOptionsItemSelected handles the help and returnToDefaults items of this menu.
        inflater.inflate(R.menu.menu_highlight_preference, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_colour_picker, container, false);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((DelegatePreferenceActivity)getActivity()).setSupportActionBar(toolbar);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((DelegatePreferenceActivity)getActivity()).getSupportActionBar().setTitle("Highlight settings");

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the retained instance does not keep the old activity across re-creation;
        // onAttach sets it again for the new one.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                listener.onBackPressed();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "ColourPickerPreferenceFragment");
                break;
            // Resets only this screen's keys; see restoreDefaults.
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

        // Passes any snackbar left from the last restore to dismissSnackbar when the screen
        // pauses.
        dismissSnackbar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, not only on first display.
        AnalyticsTracker.sendScreenView("ColourPickerPreferenceFragment");
    }

}
