/*
 * Lets the user browse and edit one beacon's keyword filter through a list, with a regex tester
 * fragment shown over it. The activity only opens the tester; when the tester's reveal animation
 * ends, it removes the tester and rebuilds the list from the filter, so edits appear at that
 * point. While the tester is open, it drives the floating button, the arc animations and the back
 * key through the listener callbacks implemented here.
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

import com.sylazo.c.fragments.RegexTesterFragment;

import io.codetail.animation.arcanimator.ArcAnimator;
import io.codetail.animation.arcanimator.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists one beacon's whitelist (TYPE_EXTRA 0) or blacklist (1): its plain keywords, then its
 * regular expressions. Tapping an entry, or the button for a new regular expression, opens the
 * regex tester over the list, which saves into the entry's own set.
 */
public class WhitelistActivity extends AppCompatActivity implements RegexTesterFragment.RegexTesterListener {
    private static String TAG = "WhitelistActivity";

    private Beacon beacon;
    private KeywordFilter filter;
    private String listType;
    private Toolbar toolbar;
    private FloatingActionButton fab;
    private RegexTesterFragment tester;
    private List<String> entries = new ArrayList<>();
    // The set each entry of the list belongs to
    private List<TreeSet<String>> entrySets = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watcher_list);
        // After recreation the fragment manager restores a tester that was open, so the field
        // picks it up and openTester stays blocked until it closes.
        tester = (RegexTesterFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        // With no extra the id defaults to 0; an id with no beacon gives null, and the next line
        // throws.
        beacon = BeaconManager.getInstance().findBeacon(getIntent().getIntExtra("ALERT_ID_EXTRA", 0));
        boolean whitelist = getIntent().getIntExtra("TYPE_EXTRA", 0) == 0;
        filter = whitelist ? beacon.getWhitelist() : beacon.getBlacklist();
        listType = whitelist ? "Whitelist" : "Blacklist";

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(listType);
        setupToolbar();

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        ListView list = (ListView) findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One position indexes both entries and entrySets, so the tapped text stays paired
                // with its set.
                openTester(entrySets.get(position), entries.get(position));
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new entry always goes into the regex set.
                openTester(filter.getRegexes(), "");
            }
        });
        refreshList();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Both lists are rebuilt in the same order, keywords first; the adapter wraps entries itself,
     * so notifyDataSetChanged is all it needs.
     */
    private void refreshList() {
        entries.clear();
        entrySets.clear();
        for (String keyword : filter.getKeywords()) {
            entries.add(keyword);
            entrySets.add(filter.getKeywords());
        }
        for (String regex : filter.getRegexes()) {
            entries.add(regex);
            entrySets.add(filter.getRegexes());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The tester matches against the beacon's newest logged text and saves into set, replacing
     * regex ("" for a new entry).
     */
    private void openTester(TreeSet<String> set, String regex) {
        // A second open while a tester is showing does nothing.
        if (tester == null) {
            tester = RegexTesterFragment.newInstance(beacon.getLatestStatusMessage(), set, regex, listType);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, tester).commit();
        }
    }

    @Override
    public FloatingActionButton getFab() {
        return fab;
    }

    @Override
    public void setRevealAnimator(ArcAnimator animator) {
        // The tester's reveal follows the button's arc into the app bar
        animator.start();
    }

    @Override
    public void collapseReveal(int degree, Side side) {
        // Back along an arc to where the layout put the button
        ArcAnimator.createArcAnimator(fab, (fab.getLeft() + fab.getRight()) / 2, (fab.getTop() + fab.getBottom()) / 2,
                degree, side).setDuration(250).start();
    }

    @Override
    public void onRevealEnd() {
        // Clearing tester reopens the guard in openTester. setupToolbar reinstalls this screen's
        // toolbar as the action bar, and refreshList shows whatever the tester saved.
        getSupportFragmentManager().beginTransaction().remove(tester).commit();
        tester = null;
        setupToolbar();
        refreshList();
    }

    @Override
    public void onBackPressed() {
        // With the tester open, back goes to the tester's onFabDetached instead of leaving the
        // screen.
        if (tester != null)
            tester.onFabDetached();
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
                onBackPressed();
                break;
            case R.id.help:
                // The list type doubles as the help topic.
                UiUtils.openHelp(this, listType);
                break;
            default:
                // The tester's own items
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
