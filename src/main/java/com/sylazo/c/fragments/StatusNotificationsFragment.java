/*
 * Shows six checkboxes that switch notifications on or off for each alert status and saves each
 * change at once. Each row's position in items is the status index passed to NotificationSettings,
 * so the order of the items.add calls must match the indices 0 to 5. The settings come from the
 * host's Beacon through StatusNotificationsListener; onAttach must store the listener before
 * onCreate reads the settings, and onCreateView uses them to set the initial checked states.
 */
package com.sylazo.c.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.NotificationSettings;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.Views.CheckBoxTextView;
import com.sylazo.adapters.CheckBoxAdapter;
import com.sylazo.fragments.FabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls which statuses can display a notification.
 */
public class StatusNotificationsFragment extends FabFragment
        implements CheckBoxAdapter.CheckBoxListener {
    /**
     * Rows are filled anew in onCreateView, so their order is the position order the adapter
     * reports back.
     */
    private List<CheckBoxTextView> items = new ArrayList<>();
    private NotificationSettings settings;
    private StatusNotificationsListener listener;

    /**
     * Runs AlertStorage.saveAlerts on the calling thread, which for checkbox callbacks is the UI
     * thread.
     */
    private void saveAlerts() {
        AlertStorage.saveAlerts(getActivity());
    }

    private CheckBoxTextView createItem(String title, String summary, boolean isChecked) {
        CheckBoxTextView item = new CheckBoxTextView(getActivity());
        item.setTitle(title);
        item.setSummary(summary);
        item.setChecked(isChecked);
        return item;
    }

    public StatusNotificationsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     *
     * @return A new instance of fragment StatusNotificationsFragment.
     */
    public static StatusNotificationsFragment newInstance() {
        // The argument bundle is empty; all state comes from the host listener.
        StatusNotificationsFragment fragment = new StatusNotificationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_status_notifications, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);

        // Indices 0 to 5 are also the positions onCheckedChanged receives, so reordering these
        // calls would toggle the wrong status; a rebuilt view starts the list again.
        items.clear();
        items.add(createItem("Change",
                getString(R.string.change_description), settings.isStatusNotificationOn(0)));

        items.add(createItem("No change",
                getString(R.string.no_change_description), settings.isStatusNotificationOn(1)));

        items.add(createItem("Not found",
                getString(R.string.not_found_description), settings.isStatusNotificationOn(2)));

        items.add(createItem("Unreachable",
                getString(R.string.unreachable_description), settings.isStatusNotificationOn(3)));

        items.add(createItem("No internet",
                getString(R.string.no_internet_description), settings.isStatusNotificationOn(4)));

        items.add(createItem("Error",
                getString(R.string.error_description), settings.isStatusNotificationOn(5)));

        CheckBoxAdapter adapter = new CheckBoxAdapter(items);
        // The fragment receives each checkbox toggle through onCheckedChanged.
        adapter.setListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Status notifications");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement StatusNotificationsListener, although the exception text names
        // another interface.
        if (context instanceof StatusNotificationsListener) {
            listener = (StatusNotificationsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Depends on onAttach having set listener first; settings is read later by onCreateView
        // and onCheckedChanged.
        settings = listener.getAlertConfig().getSettings();
    }

    @Override
    public void attachFab(FloatingActionButton fab) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // help menu
        menu.findItem(R.id.help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCheckedChanged(boolean isChecked, int position) {
        // The row position is used directly as the status index, so toggling "Not found" writes
        // index 2.
        settings.setStatusNotification(position, isChecked);
        items.get(position).setChecked(isChecked);
        saveAlerts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow hands navigation back to the host.
                listener.navigateBack();
                break;
            case R.id.help:
                UiUtils.openHelp(getActivity(), "StatusNotificationsFragment");
        }

        // Every item is reported as handled, including ids not listed here.
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped here, so menu actions that use it must not arrive after this.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.sendScreenView("StatusNotificationsFragment");
    }

    public interface StatusNotificationsListener {
        void navigateBack();
        Beacon getAlertConfig();
    }
}
