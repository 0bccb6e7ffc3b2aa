/*
 * Either builds a new Beacon from the extras of a page capture, or loads an existing one by id,
 * then hosts fragments that edit it. Fragments reach the activity through the listener interfaces
 * to get the alert and the shared floating action button, to open other fragments and to save.
 * finishEdit registers a new alert, saves all alerts in the background and tells the service. The
 * back-stack listener and setFragment keep currentFragment pointing at the fragment that owns the
 * button.
 */
package com.sylazo.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;

import com.sylazo.AnalyticsTracker;
import com.sylazo.AlertStorage;
import com.sylazo.Beacon;
import com.sylazo.BeaconCommander;
import com.sylazo.BeaconManager;
import com.sylazo.NotificationSettings;
import com.sylazo.R;
import com.sylazo.fragments.FabFragment;
import com.sylazo.c.fragments.AlertNotificationSettingsFragment;
import com.sylazo.c.fragments.DataPreviewFragment;
import com.sylazo.c.fragments.EditAlertMenuFragment;
import com.sylazo.c.fragments.FrequencyDialogFragment;
import com.sylazo.c.fragments.GeneralWatcherFragment;
import com.sylazo.c.fragments.RegexTesterFragment;
import com.sylazo.c.fragments.StatusNotificationsFragment;

import java.util.ArrayList;

/**
 * Creates a new alert with a preview of the selected data, or edits an existing alert.
 */
public class CreateAlertActivity extends BaseActivity implements AlertNotificationSettingsFragment.AlertFragmentListener,
		DataPreviewFragment.PreviewListener, EditAlertMenuFragment.EditAlertMenuListener, FrequencyDialogFragment.FrequencyPickerListener,
		StatusNotificationsFragment.StatusNotificationsListener {

	BeaconManager alertManager;
	Bundle extras;
	/**
	 * Read from the "creating" extra, defaulting to true; it selects building versus loading and
	 * how finishEdit saves.
	 */
	boolean creating;
	Beacon alert;
	/**
	 * Captured page data, passed to the preview fragment when creating.
	 */
	private String pageData;
	private BeaconCommander alertHelper;
	int alertId;
	FloatingActionButton fab;
	FabFragment currentFragment;
	Snackbar snackbar;
	/**
	 * Centre of the button, computed once after the first layout.
	 */
	float fabCenterX;
	float fabCenterY;
	int frequencyDays;
	int frequencyHours;
	int frequencyMinutes;
	int frequencySeconds;
	Context appContext;

	/**
	 * Maps the extras onto a new Beacon: "final_url" becomes the note, "url" the URL, and
	 * "user_agent" is passed as the fifth constructor argument, with an empty first argument.
	 * Notification settings are built from this context, and the scroll position goes to log entry
	 * 0.
	 */
	private Beacon buildAlert(){
		String finalUrl = extras.getString("final_url");
		String startUrl = extras.getString("url");
		pageData = extras.getString("data");
		String userAgent = extras.getString("user_agent");
		ArrayList<String> history = extras.getStringArrayList("history");
		String name = extras.getString("name");
		Beacon beacon = new Beacon("", startUrl, history, pageData, userAgent);
		beacon.setName(name);
		beacon.setNote(finalUrl);
		//Set favicon and initial scroll
		beacon.setScreenshot((Bitmap) extras.getParcelable("favicon"));
		beacon.setSettings(new NotificationSettings(this));
		beacon.getLogEntry(0).setScroll(extras.getInt("scroll"));
		//Set frequency
		String frequency = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_frequency", "0,0,1,0");
		// The default "0,0,1,0" parses to {0,0,1,0}. A part that is not an integer throws
		// NumberFormatException, and onCreate reads indices 0 to 3, so the preference must hold at
		// least four parts.
		String[] stringVals = frequency.split(",");
		int[] parts = new int[stringVals.length];
		int partsIndex = 0;
		for(String item:stringVals){
			parts[partsIndex] = Integer.parseInt(item);
			partsIndex++;
		}
		beacon.setDuration(parts);
		//Set HTML mode
		String mode = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_html_mode", "Keep newest only");
		beacon.setRetentionPolicy(mode);
		return beacon;
	}

	private void loadAlertFromIntent(){
		if(getIntent().getExtras() != null) {
			// alertId keeps its previous value, 0 for a new instance, when the intent carries no
			// extras.
			alertId = getIntent().getExtras().getInt("alert_id");
		}
		alert = BeaconManager.getInstance().findBeacon(alertId);
	}

	@Override
	public void onFrequencySet(int days, int hours, int minutes, int seconds) {
		frequencyDays = days;
		frequencyHours = hours;
		frequencyMinutes = minutes;
		frequencySeconds = seconds;
		// The alert is updated at once. The menu fragment, looked up by tag, must exist for the
		// refresh; an edit is saved at once, while a new alert waits for finishEdit.
		alert.setDuration(new int[]{days, hours, minutes, seconds});
		AnalyticsTracker.sendEventWithLabel("Alert settings", "frequency", String.valueOf(alert.getDurationSeconds()));
		EditAlertMenuFragment menuFragment = (EditAlertMenuFragment) getSupportFragmentManager().findFragmentByTag("fragment menu");
		menuFragment.onRefresh();

		if(!creating) {
			finishEdit();
		}
	}

	@Override
	public void onFrequencyCancel() {
	}


	@Override
	public void addFabCallback(final FloatingActionButton.OnVisibilityChangedListener callback) {
		// Posted to run on the next message loop cycle
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				fab.hide(callback);
			}
		});
	}

	@Override
	public void showDialog(DialogFragment dialog, String tag) {
		dialog.show(getSupportFragmentManager(), tag);
	}

	@Override
	public void setFragment(FabFragment fragment) {
		currentFragment = fragment;
	}

	/**
	 * Replaces whatever is in the container. The back-stack entry is named with the same tag,
	 * which is what the back-stack listener uses to find the fragment again.
	 */
	@Override
	public void openFragment(FabFragment fragment, String tag, boolean addToBackStack){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction
				.replace(R.id.fragment_container, fragment, tag);
		if(addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	@Override
	public void finishEdit() {
		// Captures this activity for the background save.
		appContext = this;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (creating) {
					AlertStorage.saveAlerts(appContext);
					// The size of getUrls is halved for the HistorySize label; a list of 6 reports
					// 3.
					AnalyticsTracker.sendEventWithLabel("Alert", "Create", "HistorySize:" +
							alert.getUrls().size() / 2 + " Url:" + alert.getNote());
					// The service is started for the new alert when it is the only beacon or when
					// pref_service_on is set.
					if(BeaconManager.getInstance().getBeaconCount() == 1 ||
							PreferenceManager.getDefaultSharedPreferences(CreateAlertActivity.this).getBoolean("pref_service_on", false)) {
						alertHelper.startSingle(alert.getId());
					}
					Intent intent = new Intent(appContext, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Result code 1 tells the caller an alert was created before the activity
					// finishes.
					setResult(RESULT_FIRST_USER);
					finish();
				}else{
					AlertStorage.saveAlerts(appContext);
					if(PreferenceManager.getDefaultSharedPreferences(CreateAlertActivity.this).getBoolean("pref_service_on", false)) {
						alertHelper.editTask(alertId);
					}
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				// Runs on the main thread before the background save, so the new beacon is already
				// in the manager's list when it is saved.
				if(creating) {
					alertManager.addBeacon(alert);
				}
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Notify Beacon listeners of the change
				alertManager.notifyBeaconsChanged();
			}
		}.execute();

	}

	@Override
	public Beacon getAlertConfig() {
		return alert;
	}

	@Override
	public FloatingActionButton getFab() {
		return fab;
	}

	@Override
	public void onPreviewDone() {
		super.onBackPressed();
	}

	@Override
	public void goBack() {
		super.onBackPressed();
	}

	@Override
	public void navigateBack() {
		super.onBackPressed();
	}

	@Override
	public boolean isCreating(){
		return creating;
	}

	/**
	 * Either builds a new alert from the intent extras or loads an existing one for editing.
	 * @param savedInstanceState saved state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_alert);
		alertManager = BeaconManager.getInstance();
		fab = (FloatingActionButton) findViewById(R.id.createAlertFab);
		alertHelper = new BeaconCommander(this);


		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When snackbar is set and shown, the button is attached only from the callback
				// registered on it; otherwise it is attached at once.
				if (snackbar != null && snackbar.isShown()) {
					snackbar.addCallback(new Snackbar.Callback() {
						@Override
						public void onDismissed(Snackbar snackbar, int event) {
							super.onDismissed(snackbar, event);
							currentFragment.attachFab(fab);
						}
					});
					snackbar.dismiss();
				} else {
					currentFragment.attachFab(fab);
				}
			}
		});
		fab.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Integer division happens before the float assignment: left 100 and right
						// 157 give 128, not 128.5.
						fabCenterX = (fab.getLeft() + fab.getRight()) / 2;
						fabCenterY = (fab.getTop() + fab.getBottom()) / 2;
						// Removed after the first call, so the centre is measured once.
						fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
		extras = getIntent().getExtras();
		// getExtras must be non-null here, and creating defaults to true when the flag is absent.
		creating = extras.getBoolean("creating", true);
		if(creating) {
			setThemeEnabled(false);
			alert = buildAlert();
			openFragment(DataPreviewFragment.newInstance(pageData), "fragment preview", false);
		}else{
			loadAlertFromIntent();
			openFragment(EditAlertMenuFragment.newInstance(), "fragment menu", false);
		}
		// Copy the frequency from the alert
		frequencyDays = alert.getDurationParts()[0];
		frequencyHours = alert.getDurationParts()[1];
		frequencyMinutes = alert.getDurationParts()[2];
		frequencySeconds = alert.getDurationParts()[3];

		// Track the fragment on top of the back stack
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int backstackSize = getSupportFragmentManager().getBackStackEntryCount();
				// Only a non-empty stack updates currentFragment; when it empties, the previous
				// value stays until a fragment calls setFragment.
				if(backstackSize > 0) {
					String tagName = getSupportFragmentManager().getBackStackEntryAt(backstackSize -1).getName();
					currentFragment = (FabFragment) getSupportFragmentManager().findFragmentByTag(tagName);
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forward results to the menu fragment
		Fragment currentMenuFragment = getSupportFragmentManager().findFragmentByTag("fragment menu");
		if(currentMenuFragment != null){
			currentMenuFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// For these two fragments, back detaches the button instead of popping the back stack.
		if (currentFragment instanceof RegexTesterFragment || currentFragment instanceof GeneralWatcherFragment) {
			currentFragment.onFabDetached();
		} else {
			super.onBackPressed();
		}
	}

}
