/*
 * Shows the settings of one beacon as a list and routes each row tap to its editor: an inline name
 * dialog, a frequency dialog fragment, a confirm-then-browse flow for the URL, and separate
 * activities or fragments for watchers, phone numbers and notification settings. The beacon being
 * edited comes from the host through EditAlertMenuListener and is held in a static field, so
 * changes made here act directly on that one shared object. The host must implement that
 * interface, and it supplies the FAB, the creating flag and the finish and back actions. Each
 * onResume call logs the settings and registers with BeaconManager, and onPause unregisters.
 */
package com.sylazo.c.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sylazo.AnalyticsApplication;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Activities.BrowsingActivity;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.InputValidator;
import com.sylazo.NumberListActivity;
import com.sylazo.R;
import com.sylazo.Snapshot;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.WhitelistActivity;
import com.sylazo.AlertStorage;
import com.sylazo.adapters.SettingsAdapter;
import com.sylazo.fragments.FabFragment;
import com.sylazo.listeners.BeaconListener;

import java.util.ArrayList;
import java.util.Date;

public class EditAlertMenuFragment extends FabFragment implements SettingsAdapter.SettingsListener,
        BeaconListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach. It is null between onDetach and the next
     * attach, which is why the FAB callback checks it.
     */
    private EditAlertMenuListener listener;
    private SettingsAdapter adapter;
    private EditText nameEditText;
    /**
     * Static, so every instance of this fragment shares one beacon, and onCreate overwrites it
     * from the host each time it runs.
     */
    private static Beacon config;
    /**
     * Built once per onCreateView and reused by every tap on the name row.
     */
    private AlertDialog nameDialog;

    /**
     * Sends a screen view plus one event whose label packs list sizes, frequency and URL. For
     * example, 2 normal and 0 regex whitelist entries, 1 and 1 blacklist entries, and 3 general
     * and 0 precise watchers give 'Wh:N2R0 Bl:N1R1 Wa:G3P0 Freq:', followed by the frequency and '
     * Url:' with the URL.
     */
    private void logAlertSettings() {
        AnalyticsTracker.sendScreenView("EditAlertMenuFragment");
        AnalyticsTracker.sendEventWithLabel(
                "Alert settings",
                "Alert info",
                "Wh:N" + config.getWhitelist().getKeywords().size() +
                        "R" + config.getWhitelist().getRegexes().size() +
                        " Bl:N" + config.getBlacklist().getKeywords().size() +
                        "R" + config.getBlacklist().getRegexes().size() +
                        " Wa:G" + config.getNavigationRules().getAnyRules().size() +
                        "P" + config.getNavigationRules().getSequenceRules().size() +
                        " Freq:" + config.getDurationText() +
                        " Url:" + config.getUrl());

        // Sends one timed event per watcher pattern, so the number of events grows with the
        // watcher lists.
        for(InputValidator watcher : config.getNavigationRules().getAnyRules()) {
            AnalyticsTracker.sendTimedEvent("General watcher", "Regex", watcher.getPattern(), 1L);
        }
        for(InputValidator watcher : config.getNavigationRules().getSequenceRules()) {
            AnalyticsTracker.sendTimedEvent("Precise watcher", "Regex", watcher.getPattern(), 1L);
        }
        AnalyticsTracker.sendEventWithLabel("Alert settings", "Status notifications", String.valueOf(config.getSettings().describeStatusNotifications()));
    }

    private void openNotificationSettings() {
        // Passes backStack true, so this menu stays on the back stack beneath the notification
        // settings.
        listener.openFragment(AlertNotificationSettingsFragment.newInstance(), "fragment notification settings", true);
    }

    /**
     * Only saves all alerts through AlertStorage. It is called after a new name has been accepted.
     */
    private void saveAlerts() {
        AlertStorage.saveAlerts(getActivity());
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of EditAlertMenuFragment.
     */
    public static EditAlertMenuFragment newInstance() {
        EditAlertMenuFragment fragment = new EditAlertMenuFragment();
        // Passes an empty Bundle to setArguments. This class never reads it back, because the beacon comes
        // from the host instead.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public EditAlertMenuFragment() {
        // Required empty public constructor
    }

    public void openGeneralWatchers() {
        Intent intent = new Intent(getActivity(), WhitelistActivity.class);
        intent.putExtra("ALERT_ID_EXTRA", config.getId());
        // TYPE_EXTRA selects the list shown by WhitelistActivity: 0 here for general watchers and
        // 1 in openPreciseWatchers. Both pass the beacon id rather than the object.
        intent.putExtra("TYPE_EXTRA", 0);
        startActivity(intent);
        // Zero animation resources turn off the transition into the activity just started.
        getActivity().overridePendingTransition(0, 0);
    }

    public void openPreciseWatchers() {
        Intent intent = new Intent(getActivity(), WhitelistActivity.class);
        intent.putExtra("ALERT_ID_EXTRA", config.getId());
        intent.putExtra("TYPE_EXTRA", 1);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    public void openNumberList() {
        Intent intent = new Intent(getActivity(), NumberListActivity.class);
        // Uses its own extra key rather than ALERT_ID_EXTRA.
        intent.putExtra("NUMBERLISTACTIVITY_ALERT_ID", config.getId());
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Asks for confirmation first, because the message warns that the logbook will be cleared.
     * Only the 'Yes' choice opens BrowsingActivity with the current URL and the editing flag.
     */
    public void confirmEditUrl() {
        new AlertDialog.Builder(getActivity())
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), BrowsingActivity.class);
                        intent.putExtra("editing", true);
                        intent.putExtra("alertId", config.getId());
                        intent.putExtra("url", config.getUrl());
                        // Started from getActivity() rather than from this fragment, with request code 0,
                        // the same code handled in onActivityResult.
                        getActivity().startActivityForResult(intent, 0);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setMessage("Changing this page will clear your Logbook. Continue?")
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_alert_menu, container, false);

        RecyclerView recyclerView =
                (RecyclerView) rootView.findViewById(R.id.edit_recycler_view);

        // Needs config loaded by onCreate and a live listener. The creating flag is read once here
        // and is not passed to the adapter again by this class.
        adapter = new SettingsAdapter(config, listener.isCreating());
        adapter.setListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("Beacon settings");
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // Inflated without a parent because it becomes the name dialog's content view.
        View view = inflater.inflate(R.layout.fragment_text_view, null);

        nameEditText = (EditText) view.findViewById(R.id.textView_fragment);
        nameEditText.setHint("Enter a name");

        // The 'Set' button gets a null listener here. Its real click handling is attached in
        // onShow below, so that a blank name can leave the dialog open.
        nameDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Name")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Set", null)
                .create();

        // Requests the soft keyboard as soon as the dialog window appears.
        nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final AlertDialog dialog = nameDialog;

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Refilled from config on every show, so a cancelled edit is discarded and the
                // whole current name is preselected for overtyping.
                nameEditText.setText(config.getName());
                nameEditText.selectAll();

                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = nameEditText.getText().toString();

                        // Whitespace-only input is rejected, but an accepted name is stored
                        // untrimmed; for example, ' Home ' keeps its spaces.
                        if (name.trim().length() == 0) {
                            Toast.makeText(getActivity(), "Name cannot be blank", Toast.LENGTH_SHORT).show();
                        } else {
                            // Changes the shared beacon directly, then refreshes the adapter,
                            // dismisses the dialog and saves all alerts.
                            config.setName(name);
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            saveAlerts();
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, the URL browse, is handled. Other codes and non-OK results leave
        // config untouched.
        switch(requestCode) {
            case 0:
                if(resultCode == AppCompatActivity.RESULT_OK) {
                    // Expects data and its extras to be present whenever the result is OK.
                    Bundle extras = data.getExtras();
                    String url = extras.getString("url");
                    String userAgent = extras.getString("user_agent");
                    ArrayList<String> history = extras.getStringArrayList("history");
                    String sourceCode = extras.getString("data");
                    String filename = extras.getString("filename");
                    int scroll = extras.getInt("scroll");

                    // Page source and file name become a new logbook snapshot stamped with the
                    // current time. Scroll is 0 when the extra is absent, per Bundle.getInt.
                    Snapshot snapshot = new Snapshot(new Date(), sourceCode, filename);
                    snapshot.setScroll(scroll);

                    config.getLog().addSnapshot(snapshot);
                    config.setUrl(url);
                    config.setLabel(userAgent);
                    config.setUrls(history);
                    // Browsing mode is set to 1 whenever a page is picked through this flow.
                    config.setBrowsingMode(1);
                    String finalUrl = extras.getString("final_url");
                    config.setNote(finalUrl);
                    config.setScreenshot((Bitmap) extras.getParcelable("favicon"));

                    // Hands control back to the host as soon as the new page data is stored.
                    listener.finishEdit();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EditAlertMenuListener; any other context fails at once with a
        // RuntimeException.
        if (context instanceof EditAlertMenuListener) {
            listener = (EditAlertMenuListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the beacon through the listener that onAttach stored, so it relies on onAttach
        // having run first.
        config = listener.getAlertConfig();
        setHasOptionsMenu(true);
    }

    @Override
    public void attachFab(FloatingActionButton fab) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_alert, menu);
        // SRC_IN tints only the icon's opaque pixels, turning its shape white.
        menu.findItem(R.id.help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Save is shown only when the host reports that a beacon is being created.
        if(!listener.isCreating()) {
            menu.findItem(R.id.save).setVisible(false);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position is the adapter row index, 0 to 6 in the order below; any other position does
        // nothing.
        switch (position) {
            case 0: // Name
                nameDialog.show();
                break;
            case 1: // Frequency
                // The dialog starts from config.getDurationParts(), which FrequencyDialogFragment
                // reads as seconds, minutes, hours and days.
                listener.showDialog(FrequencyDialogFragment.newInstance(config.getDurationParts()), "frequency fragment");
                break;
            case 2: // URL
                confirmEditUrl();
                break;
            case 3: // General watchers
                openGeneralWatchers();
                break;
            case 4: // Precise watchers
                openPreciseWatchers();
                break;
            case 5: // Phone numbers
                openNumberList();
                break;
            case 6: // notifications
                openNotificationSettings();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                listener.goBack();
                break;
            case R.id.save:
                listener.finishEdit();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "EditAlertMenuFragment");
                break;

        }
        return true;
    }

    /**
     * Beacon change events are ignored; onRefresh redraws the list.
     */
    @Override
    public void onBeaconChanged(int id, int code) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means later callbacks must check it for null.
        listener = null;
    }

    @Override
    public void onUpgradeClick() {
        ((AnalyticsApplication)getActivity().getApplication()).purchasePremium("EditAlertMenuFragment");
    }

    /**
     * BeaconManager calls this while the fragment is registered, between onResume and onPause; it
     * only calls adapter.notifyDataSetChanged().
     */
    @Override
    public void onRefresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every onResume call, so the analytics events repeat each time.
        logAlertSettings();
        // Paired with removeListener in onPause; changing one without the other leaves a stale or
        // missing registration.
        BeaconManager.getInstance().addListener(this);

        adapter.notifyDataSetChanged();

        // Each onResume adds a new callback to the host. The callback re-tints the FAB with the accent
        // colour and skips this step if the fragment has lost its host.
        listener.addFabCallback(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton fab) {
                super.onHidden(fab);
                if(listener != null) {
                    listener.getFab().setBackgroundTintList(ColorStateList.valueOf(ThemeColours.accentColour));
                }
            }
        });

        // Tells the host that this fragment is now its current FabFragment.
        listener.setFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BeaconManager.getInstance().removeListener(this);
    }

    /**
     * Contract the host activity implements. Everything this fragment opens or finishes goes
     * through it, apart from direct edits to the shared static beacon.
     */
    public interface EditAlertMenuListener {
        void addFabCallback(FloatingActionButton.OnVisibilityChangedListener callback);

        void showDialog(DialogFragment dialog, String tag);

        void setFragment(FabFragment fragment);

        Beacon getAlertConfig();

        boolean isCreating();

        void openFragment(FabFragment fragment, String tag, boolean backStack);

        void goBack();

        void finishEdit();

        FloatingActionButton getFab();
    }
}
