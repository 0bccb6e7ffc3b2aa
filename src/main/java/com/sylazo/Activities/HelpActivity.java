/*
 * Lists help topics from the help_topics string array in a RecyclerView and opens a HelpFragment
 * in R.id.fragment_container for whichever screen needs help. The fragment comes either from a
 * tapped topic, whose list position is mapped to a caller name, or from the CALLER_ID extra given
 * at launch. The toolbar menu opens the privacy policy or the license screen, and each resume
 * sends a screen view.
 */
package com.sylazo.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sylazo.AnalyticsApplication;
import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.adapters.HelpAdapter;
import com.sylazo.fragments.HelpFragment;

public class HelpActivity extends BaseActivity implements HelpFragment.HelpListener {
    /**
     * Filled from the CALLER_ID extra in onCreate; it keeps its initial value when the intent has
     * no extras.
     */
    private String callerId = "";
    private String[] topicTitles = new String[15];

    /**
     * Used only for the caller named at launch; unlike showTopicHelp, its chain has no
     * .addToBackStack("Help Fragment") step.
     */
    private void showHelpFragment(String id) {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, HelpFragment.newInstance(id), "Help fragment")
            .commit();
    }

    /**
     * Runs from the adapter's click listener, so list taps and launch callers both end in
     * HelpFragment.newInstance with a caller name.
     */
    private void showTopicHelp(int position) {
        String callerId = getTopicName(position);
        getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_container, HelpFragment.newInstance(callerId), "Help fragment")
            .addToBackStack("Help Fragment")
            .commit();
    }

    /**
     * Positions must follow the order of R.array.help_topics, or a tap opens help for the wrong
     * screen. For example, position 5 gives "LogbookActivity", the same id LogbookActivity passes
     * to UiUtils.openHelp. Positions above 9 take the default branch and return callerName with
     * its initial value.
     */
    private String getTopicName(int position) {
        String callerName = "";

        switch (position) {
        case 0:
            callerName = "MainActivity";
            break;
        case 1:
            callerName = "SettingsPreferenceFragment";
            break;
        case 2:
            callerName = "BrowsingActivity";
            break;
        case 3:
            callerName = "AlertDetailsActivity";
            break;
        case 4:
            callerName = "AutomaticBrowseActivity";
            break;
        case 5:
            callerName = "LogbookActivity";
            break;
        case 6:
            callerName = "EditAlertMenuFragment";
            break;
        case 7:
            callerName = "Whitelist";
            break;
        case 8:
            callerName = "Blacklist";
            break;
        case 9:
            callerName = "NumberListActivity";
            break;
        default:
            break;
        }

        return callerName;
    }

    /**
     * HelpFragment's callback, handled as an ordinary back press.
     */
    @Override
    public void onBackRequested() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        HelpAdapter mAdapter = new HelpAdapter(getResources().getStringArray(
            R.array.help_topics));
        mAdapter.setListener(new HelpAdapter.HelpListener() {
            @Override
            public void onItemClick(View view, int position) {
                showTopicHelp(position);
            }
        });
        recyclerView.setAdapter(mAdapter);

        if (extras != null) {
            callerId = extras.getString("CALLER_ID");
        }

        // A CALLER_ID of "MainActivity", or none at all, leaves only the topic list. Any other
        // caller, for example "LogbookActivity", opens that help page straight away; a recreated
        // activity gets its page back from the fragment manager.
        if (savedInstanceState == null && !TextUtils.isEmpty(callerId) && !TextUtils.equals(callerId, "MainActivity"))
            showHelpFragment(callerId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        // The toolbar's up arrow acts as back.
        case android.R.id.home:
            super.onBackPressed();
            break;
        case R.id.policy:
            ((AnalyticsApplication) getApplication()).showPolicies();
            break;
        case R.id.licenses:
            intent = new Intent(this, LicenseActivity.class);
            startActivity(intent);
            break;
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.sendScreenView("HelpActivity");
    }
}
