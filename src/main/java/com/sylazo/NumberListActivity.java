/*
 * Shows one beacon's number watchers as one-line descriptions and hosts at most one
 * GeneralWatcherFragment editor over the list. watchers is the beacon's own rule list, so
 * saveWatcher adds to it directly and then persists every beacon through AlertStorage. The
 * fragment talks back through the Host methods: getWatcher hands it the watcher being edited,
 * saveWatcher stores it and onClose removes the editor and rebuilds the descriptions. The edited
 * watcher's list index goes into the instance state, so a recreated editor gets the same object
 * back.
 */
package com.sylazo;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sylazo.c.fragments.GeneralWatcherFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one beacon's number watchers (the general rules of its RuleMatcher). Tapping one, or the
 * button for a new one, opens GeneralWatcherFragment over the list; a saved watcher is kept in the
 * rules and the beacons are saved.
 */
public class NumberListActivity extends AppCompatActivity implements GeneralWatcherFragment.Host {

    private List<InputValidator> watchers;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private GeneralWatcherFragment editor;
    /**
     * The watcher the editor works on; a new one joins the list only when saved.
     */
    private InputValidator editing;
    private List<String> descriptions = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An intent without the id extra looks up beacon id 0.
        Beacon beacon = BeaconManager.getInstance().findBeacon(getIntent().getIntExtra("NUMBERLISTACTIVITY_ALERT_ID", 0));
        watchers = beacon.getNavigationRules().getAnyRules();
        // A recreated editor asks for its watcher while super.onCreate restores it
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt("EDITING", -1);
            // indexOf returned -1 for a null or not-yet-saved watcher, so in those cases the
            // editor gets a fresh InputValidator rather than the object it had.
            editing = index >= 0 ? watchers.get(index) : new InputValidator();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watcher_list);
        // Finds an editor restored by the fragment manager. It is null on a first start or when
        // none was open, and openEditor only opens one while it is null.
        editor = (GeneralWatcherFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Number watchers");
        setupToolbar();

        // The adapter is bound to the descriptions list itself, so refreshList refills that same
        // list in place instead of replacing it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, descriptions);
        ListView list = (ListView) findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor(watchers.get(position));
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(new InputValidator());
            }
        });
        refreshList();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * For example "Between 5 and 10", "Greater than 5 or less than 2", or "Allow empty".
     */
    private String describe(InputValidator watcher) {
        if (watcher.isAllowEmpty())
            return "Allow empty";
        if (watcher.isRangeMode())
            return "Between " + watcher.getMinValue() + " and " + watcher.getMaxValue();
        List<String> bounds = new ArrayList<>();
        if (!android.text.TextUtils.isEmpty(watcher.getMinValue()))
            bounds.add("Greater than " + watcher.getMinValue());
        // "less" is lower case when it follows "Greater than …" in the joined text, as in "Greater
        // than 5 or less than 2".
        if (!android.text.TextUtils.isEmpty(watcher.getMaxValue()))
            bounds.add((bounds.isEmpty() ? "Less than " : "less than ") + watcher.getMaxValue());
        // Outside range mode with neither bound set, the list is empty and the result is an empty
        // string.
        return android.text.TextUtils.join(" or ", bounds);
    }

    private void refreshList() {
        descriptions.clear();
        for (InputValidator watcher : watchers)
            descriptions.add(describe(watcher));
        adapter.notifyDataSetChanged();
    }

    /**
     * A tap while an editor is open does nothing. editing is set before the fragment is added, so
     * getWatcher already returns the right watcher when the fragment asks for it.
     */
    private void openEditor(InputValidator watcher) {
        if (editor == null) {
            editing = watcher;
            editor = new GeneralWatcherFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, editor).commit();
        }
    }

    @Override
    public void onClose() {
        // The editor field is cleared so that openEditor can open another editor, and the toolbar
        // is made the action bar again.
        getSupportFragmentManager().beginTransaction().remove(editor).commit();
        editor = null;
        setupToolbar();
        refreshList();
    }

    @Override
    public void saveWatcher(InputValidator watcher) {
        // The contains check, which uses equals, keeps a watcher that is saved again from being
        // added twice. A new watcher is appended at the end and shows up after onClose refreshes
        // the list.
        if (!watchers.contains(watcher))
            watchers.add(watcher);
        AlertStorage.saveAlerts(this);
    }

    @Override
    public InputValidator getWatcher() {
        return editing;
    }

    @Override
    public FloatingActionButton getFab() {
        return fab;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores -1 when editing is null or not yet in the list, and onCreate treats that as a new
        // watcher.
        outState.putInt("EDITING", watchers.indexOf(editing));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While the editor is open, back goes to the editor through onFabDetached instead of
        // leaving the activity.
        if (editor != null)
            editor.onFabDetached();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so an open editor is closed before the activity
                // is left.
                onBackPressed();
                break;
            case R.id.help:
                UiUtils.openHelp(this, "NumberListActivity");
                break;
            default:
                // The editor's own items
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
