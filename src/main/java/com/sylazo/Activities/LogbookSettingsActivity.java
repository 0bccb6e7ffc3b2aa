/*
 * Shows and edits logbook settings for one Beacon, chosen by the "alertId" intent extra. The user
 * can delete stored html pages, delete log entries, or choose between "Keep all" and "Keep newest
 * only". onCreate looks up the beacon and the views, fills in the summaries, then attaches the
 * click listeners. Each confirmed action changes the beacon's logbook, refreshes the summary text
 * and calls saveAlerts to save all alerts. The deletedHtml and deletedLogs flags build up over
 * the screen's life and go back to the caller in onBackPressed.
 */
package com.sylazo.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.AnalyticsTracker;
import com.sylazo.AlertStorage;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.listeners.BeaconListener;

public class LogbookSettingsActivity extends BaseActivity implements BeaconListener {

    /**
     * Beacon whose logbook this screen edits. It is looked up once in onCreate and read by every
     * listener, so it must be set before updateSummaries and setupClickListeners run.
     */
    private Beacon alert;
    private LinearLayout deleteHtmlLayout;
    private LinearLayout htmlPageNumberLayout;
    private LinearLayout deleteEntriesLayout;

    private TextView htmlSettingSummary;
    private TextView deleteEntriesSummary;
    private TextView deleteHtmlSummary;


    /**
     * Set to true once a deletion is confirmed and never reset. Sent back as the "deletedHtml" and
     * "deletedLogs" result extras when the screen closes.
     */
    private boolean deletedHtml = false;
    private boolean deletedLogs = false;


    /**
     * Maps a stored setting string to its position in the options array built in
     * showPageSettingDialog. "Keep all" gives 0, and "Keep newest only" or any unrecognised text
     * falls to the default and gives 1. The setting must not be null, since a switch on a null
     * String throws NullPointerException.
     */
    private int settingToIndex(String setting)
    {
        int index;

        switch(setting)
        {
            case "Keep all":
                index = 0;
                break;

            case "Keep newest only":
                default:
                index = 1;
                break;
        }

        return index;
    }


    /**
     * Inverse of settingToIndex: 0 gives "Keep all", and 1 or any other index (for example -1 when
     * nothing is checked) gives "Keep newest only".
     */
    private String indexToSetting(int index)
    {
        String setting;

        switch(index)
        {
            case 0:
                setting = "Keep all";
                break;


            case 1:
                default:
                setting = "Keep newest only";
                break;
        }

        return setting;
    }


    /**
     * The html setting summary shows the beacon's retention policy because showPageSettingDialog
     * stores the chosen setting with setRetentionPolicy, and getRetentionPolicy reads it back.
     */
    private void updateSummaries()
    {
        updateEntrySummaries();
        htmlSettingSummary.setText(alert.getRetentionPolicy());
    }




    private void setupClickListeners()
    {
        deleteHtmlLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked first so that an empty logbook gets a toast instead of a confirmation
                // prompt.
                if (!alert.getLog().hasFiles())
                {
                    Toast.makeText(LogbookSettingsActivity.this, "No web pages to delete", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The flag is set only inside the "Yes" listener, so cancelling leaves
                            // it unchanged.
                            deletedHtml = true;

                            alert.getLog().deleteAllFiles();

                            updateEntrySummaries();
                            Toast.makeText(LogbookSettingsActivity.this, "Html pages deleted", Toast.LENGTH_SHORT).show();
                            saveAlerts();

                            AnalyticsTracker.sendEvent("Logbook settings", "Deleted web pages");
                        }
                    };


                    // "Cancel" gets a null listener, so that button runs no code here; only "Yes"
                    // runs the deletion.
                    new AlertDialog.Builder(LogbookSettingsActivity.this).setMessage("Delete all html entries?").setNegativeButton("Cancel", null)
                            .setPositiveButton("Yes", dialogButtonListener).show();
                }
            }
        });


        deleteEntriesLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a count of exactly one is refused. The prompt offers to delete all but the
                // last entry, which with a single entry would remove nothing.
                if (alert.getLog().getSize() == 1)
                {
                    Toast.makeText(LogbookSettingsActivity.this, "Cannot delete last entry", Toast.LENGTH_SHORT).show();
                }

                else {

                    DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deletedLogs = true;

                            alert.getLog().trim(false);
                            Toast.makeText(LogbookSettingsActivity.this, "Entries deleted", Toast.LENGTH_SHORT).show();
                            // Summaries are refreshed after the deletion so the counts shown match
                            // the logbook's new state.
                            updateEntrySummaries();

                            saveAlerts();

                            AnalyticsTracker.sendEvent("Logbook settings", "Deleted log entries");
                        }
                    };

                    new AlertDialog.Builder(LogbookSettingsActivity.this).setMessage("Delete all log entries except the last?").setNegativeButton("Cancel", null)
                            .setPositiveButton("Yes", dialogButtonListener).show();
                }
            }
        });


        htmlPageNumberLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPageSettingDialog();
            }
        });
    }



    private void showPageSettingDialog()
    {
        DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Reads the checked position from the dialog passed to this listener; a position
                // of -1 maps through indexToSetting's default to "Keep newest only". The setting
                // is then stored as the log's retention policy, which getRetentionPolicy and
                // settingToIndex later read.
                String setting = indexToSetting(((AlertDialog) dialog).getListView().getCheckedItemPosition());
                alert.setRetentionPolicy(setting);
                htmlSettingSummary.setText(setting);


                saveAlerts();

                AnalyticsTracker.sendEventWithLabel("Logbook settings", "Web page setting", setting);
            }
        };


        // The order must match settingToIndex and indexToSetting: position 0 is "Keep all" and
        // position 1 is "Keep newest only".
        String[] options = new String[]{"Keep all", "Keep newest only"};


        // The current setting, read back through getRetentionPolicy, selects the option that starts
        // checked; confirming runs dialogButtonListener.
        new AlertDialog.Builder(this).setSingleChoiceItems(options, settingToIndex(alert.getRetentionPolicy()), dialogButtonListener)
                .setNegativeButton("Cancel", null).show();
    }


    private void updateEntrySummaries()
    {
        // For example, 1 entry gives "1 entry" and 3 give "3 entries". Zero pages gives "No
        // pages", while zero entries gives "0 entries".
        int entries = alert.getLog().getSize();
        deleteEntriesSummary.setText(entries + " " + (entries == 1 ? "entry" : "entries"));


        int pages = alert.getLog().countExistingFiles();

        if (pages == 0)
        {
            deleteHtmlSummary.setText("No pages");
        }

        else
        {
            deleteHtmlSummary.setText(pages + " " + (pages == 1 ? "page" : "pages"));
        }
    }



    /**
     * Saves every alert through AlertStorage.saveAlerts. It is called after each change so the
     * edits are stored.
     */
    private void saveAlerts()
    {
        AlertStorage.saveAlerts(this);
    }


    @Override
    public void onRefresh()
    {

    }


    /**
     * Called by BeaconManager while this screen is registered. Only events with this beacon's id
     * and code exactly 5 cause a recount; other beacons and other codes are ignored.
     */
    @Override
    public void onBeaconChanged(int alertId, int code)
    {
        if (alert.getId() == alertId && code == 5)
            updateEntrySummaries();
    }


    @Override
    public void onBackPressed()
    {
        // Does not call super. The flags go back in the result Intent under RESULT_CANCELED, and
        // overridePendingTransition(0, 0) after finish removes the closing animation. The toolbar
        // home button also comes here, so both ways out return the same extras.
        Intent data = new Intent();
        data.putExtra("deletedHtml", deletedHtml);
        data.putExtra("deletedLogs", deletedLogs);
        setResult(RESULT_CANCELED, data);
        finish();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logbook_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Logbook settings");
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the "alertId" extra is missing, id 0 is used; every later method works on the beacon
        // found here.
        int alertId = getIntent().getIntExtra("alertId", 0);
        alert = BeaconManager.getInstance().findBeacon(alertId);


        // Get layouts and textviews
        deleteHtmlLayout = (LinearLayout) findViewById(R.id.relativeLayoutDeleteHtmlEntries);
        htmlPageNumberLayout = (LinearLayout) findViewById(R.id.relativeLayoutHtmlPageNumber);
        deleteEntriesLayout = (LinearLayout) findViewById(R.id.relativeLayoutDeleteEntries);
        htmlSettingSummary = (TextView) findViewById(R.id.htmlNumberSummary);
        deleteEntriesSummary = (TextView) findViewById(R.id.deleteEntriesSummary);
        deleteHtmlSummary = (TextView) findViewById(R.id.deleteHtmlSummary);

        // The views must be found before updateSummaries writes their text and before
        // setupClickListeners attaches handlers.
        updateSummaries();
        setupClickListeners();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The help menu is inflated before super runs so that BaseActivity's loop tints its icon.
        // The white filter set afterwards then overrides that tint for the help item only.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        super.onCreateOptionsMenu(menu);

        MenuItem help = menu.findItem(R.id.help);
        help.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item returns true, including items not matched here.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.help:
                UiUtils.openHelp(this, "LogbookSettingsActivity");
                break;
        }

        return true;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsTracker.sendScreenView("LogbookSettingsActivity");
        // Registered on each resume and removed in onStop, so beacon events reach onBeaconChanged only
        // between onResume and onStop.
        BeaconManager.getInstance().addListener(this);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        BeaconManager.getInstance().removeListener(this);
    }
}
