/*
 * Hosts an in-app web view while the beacon service auto-browses one alert, and shows progress
 * through an animated title, progress bars, a status snackbar and a stop/restart menu pair.
 * onCreate configures the view and calls startAutoBrowse, which starts the service task and
 * registers this activity as a BeaconListener. Service events arrive in onBeaconChanged and either
 * highlight an element or end the session. Stopping, completing and leaving all go through
 * cancelBrowsing and unregisterAlert, and the boolean browsing decides which messages and service
 * commands still apply.
 */
package com.sylazo.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sylazo.AnalyticsTracker;
import com.sylazo.BeaconCommander;
import com.sylazo.BeaconManager;
import com.sylazo.BeaconService;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.listeners.BeaconListener;

import java.lang.ref.WeakReference;

public class AutomaticBrowseActivity extends BaseActivity implements BeaconListener {

	/**
	 * Read from the "alert_id" extra in onCreate; it is -1 if the extra is absent, and every
	 * service call and event filter uses it.
	 */
	private int alertId;
	private BeaconCommander serviceController;
	/**
	 * True from startAutoBrowse until the session is cancelled or completes; it gates the cancel
	 * snackbar and the edit command sent on exit.
	 */
	private boolean browsing;
	private AutomaticBrowseActivity.TitleHandler titleHandler;
	private BeaconManager beaconManager = BeaconManager.getInstance();
	private WebChromeClient chromeClient;
	private Snackbar statusSnackbar;
	private String[] titleFrames = {
			"Auto-browsing",
			"Auto-browsing.",
			"Auto-browsing..",
			"Auto-browsing..."};
	/**
	 * Static so getWebView can hand the current browser view to other code; each onCreate replaces
	 * it with the newly inflated view.
	 */
	private static WebView webView;
	private ProgressBar progressBar;
	private ProgressBar horizontalProgressBar;
	private MenuItem stopItem;
	private MenuItem restartItem;

	/**
	 * Called on every start, so the listeners are simply replaced each time.
	 */
	private void configureWebView(WebView web) {
		web.setHapticFeedbackEnabled(false);
		web.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consumes every long press, so the web view gets no long-press action of its own.
				return true;
			}
		});

		web.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Move the release point off-screen so touches don't click page elements
				if (event.getAction() == MotionEvent.ACTION_UP)
					event.setLocation(web.getWidth() * 2, event.getY());
				// Returning false lets the web view still receive the (moved) event, so scrolling
				// and zooming keep working.
				return false;
			}
		});
	}

	public static WebView getWebView() {
		return webView;
	}

	/**
	 * Runs for back and for the home button. If a session is still running it unregisters, then
	 * sends COMMAND_EDIT for this alert to BeaconService. The result extras carry the title of
	 * whichever of stop or restart is visible, which reflects whether browsing was active at exit.
	 */
	private void finishAndReturn() {
		if (browsing) {
			unregisterAlert();
			Intent serviceIntent = new Intent(AutomaticBrowseActivity.this, BeaconService.class);
			serviceIntent.putExtra("action", "COMMAND_EDIT");
			serviceIntent.putExtra("id", alertId);
			startService(serviceIntent);
		}
		Intent intent = new Intent();
		if (stopItem.isVisible()) {
			intent.putExtra("text", stopItem.getTitle());
		} else {
			intent.putExtra("text", restartItem.getTitle());
		}
		intent.putExtra("title", getSupportActionBar().getTitle());
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
	}
	
	/**
	 * Detaching the chrome client first stops progress callbacks from showing the bars again after
	 * they are hidden here. The snackbar is shown only when browsing is still true, so a second
	 * call, or a completion that already cleared the flag, adds no "Cancelled" message.
	 */
	private void cancelBrowsing() {
		stopTitleAnimation();
		webView.setWebChromeClient(null);
		restartItem.setVisible(true);
		stopItem.setVisible(false);
		webView.stopLoading();
		horizontalProgressBar.setProgress(0);
		horizontalProgressBar.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		if (browsing) {
			statusSnackbar.setText("Cancelled auto-browse").show();
			browsing = false;
		}
	}
	
	/**
	 * Removes the listener before cancelling the task, so no further events for this alert reach
	 * onBeaconChanged.
	 */
	private void unregisterAlert() {
		beaconManager.removeListener(this);
		serviceController.cancelTask(alertId);
	}

	private void resetTitle() {
		getSupportActionBar().setTitle("Auto-browse");
	}

	/**
	 * running is cleared before the title is reset, so a delayed tick that is still queued does
	 * nothing instead of drawing a frame over the reset title.
	 */
	private void stopTitleAnimation() {
		titleHandler.running = false;
		resetTitle();
		titleHandler.titleIndex = 0;
	}

	private void startTitleAnimation() {
		titleHandler.running = true;
		titleHandler.sendEmptyMessage(0);
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
				sb.append(c);
			} else {
				sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		return sb.toString();
	}

	public String buildHighlightScript(String selector, String background, String border) {
		return "function highlight(){ var elem_orig = document.querySelector('"
				+ escapeJsString(selector) + "');"
				+ "elem_orig.style.backgroundColor = '" + escapeJsString(background) + "';"
				+ "elem_orig.style.outline=\"" + escapeJsString(border) + "\";"
				+ "elem_orig.scrollIntoView();}"
				+ "highlight();";
	}

	/**
	 * Colours and border settings come from preferences, with defaults when unset. The outline
	 * value is the border colour, width and style joined by single spaces.
	 */
	public void highlightElement(String selector){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int backColour = prefs.getInt("pref_background_colour", 0xFFADD8E6);
		int borderColour = prefs.getInt("pref_border_colour", 0xFFFF0000);
		String borderWidth = prefs.getString("pref_border_width", "thin");
		String borderStyle =prefs.getString("pref_border_style", "solid");
		webView.loadUrl("javascript:" + buildHighlightScript(
				selector,
				UiUtils.colorToCss(backColour),
				UiUtils.colorToCss(borderColour) + " " + borderWidth + " " + borderStyle));
	}


	@Override
	public void onBeaconChanged(int id, int code) {
		// Code 6 for this alert ends the session. browsing is cleared before cancelBrowsing,
		// so only "Completed" is shown, not "Cancelled".
		if (id == alertId && code == 6) {
			beaconManager.removeListener(this);
			statusSnackbar.setText("Completed auto-browse").show();
			browsing = false;
			cancelBrowsing();
		}
		if (id == alertId && code == 5) {
			// Code 5 passes the beacon's getLatestUrl value to highlightElement as the CSS
			// selector.
			highlightElement(beaconManager.findBeacon(id).getLatestUrl());
		}
	}

	@Override
	public void onRefresh() {
	}

	/**
	 * The task is cancelled and the UI reset before startSingle is sent for the same alert id.
	 */
	public void stopAutoBrowse() {
		unregisterAlert();
		cancelBrowsing();
		serviceController.startSingle(alertId);
	}

	public void restartAutoBrowse() {
		progressBar.setVisibility(View.VISIBLE);
		startAutoBrowse();
		restartItem.setVisible(false);
		stopItem.setVisible(true);
	}

	/**
	 * Loading is stopped before the chrome client is attached, so progress from an earlier page
	 * does not drive the bars. The listener is added after autoBrowse is requested.
	 */
	public void startAutoBrowse() {
		webView.stopLoading();
		webView.setWebChromeClient(chromeClient);
		configureWebView(webView);
		startTitleAnimation();
		browsing = true;
		serviceController.autoBrowse(alertId);
		beaconManager.addListener(this);
	}

	/**
	 * Static, and holding the activity only weakly, so queued messages do not keep a finished
	 * activity alive; once the reference is cleared the loop ends.
	 */
	private static class TitleHandler extends Handler {
		int titleIndex = 0;
		boolean running = true;
		WeakReference<AutomaticBrowseActivity> activityRef;

		public TitleHandler(AutomaticBrowseActivity activity){
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops any pending tick first, so at most one delayed message exists even if
			// startTitleAnimation posts while one is queued.
			removeCallbacksAndMessages(null);
			if(running) {
				AutomaticBrowseActivity activity = activityRef.get();
				if (activity != null) {
					// The index wraps after the last of the four frames, so the title cycles
					// 0,1,2,3,0… and changes once per second.
					if (titleIndex == activity.titleFrames.length) {
						titleIndex = 0;
					}
					activity.getSupportActionBar().setTitle(activity.titleFrames[titleIndex++]);
					sendEmptyMessageDelayed(0, 1000);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finishAndReturn();
	}

	/**
	 * Start auto-browse and display a web browser view.
	 * Show progress bar and change title to indicate status.
	 * @param savedInstanceState saved state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_automatic_browse);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Auto-Browse");

		Drawable close = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
		close.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setHomeAsUpIndicator(close);

		titleHandler = new AutomaticBrowseActivity.TitleHandler(this);
		serviceController = new BeaconCommander(this);
		// Defaults to -1 when the extra is missing.
		alertId = getIntent().getIntExtra("alert_id", -1);

		webView = (WebView) findViewById(R.id.webViewBrowser);
		horizontalProgressBar = (ProgressBar) findViewById(R.id.progress_bar_horizontal);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView.requestFocus();

		// Initial webView settings
		WebSettings webSettings = webView.getSettings();
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
			webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
			webSettings.setAllowFileAccess(true);
			webSettings.setAppCacheEnabled(true);
			webSettings.setDatabaseEnabled(false);
			webSettings.setDomStorageEnabled(true);
			webSettings.setSaveFormData(false);
		}
		horizontalProgressBar.setProgress(0);

		chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				horizontalProgressBar.setProgress(newProgress);
				// At 100 both the spinner and the bar hide; below that only the horizontal bar is
				// shown, so the spinner appears only after restartAutoBrowse makes it visible.
				if (newProgress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
					horizontalProgressBar.setVisibility(View.INVISIBLE);
				} else {
					horizontalProgressBar.setVisibility(View.VISIBLE);
				}
			}
		};
		// Runs before statusSnackbar is created, so nothing reached during startup may use the
		// snackbar.
		startAutoBrowse();

		statusSnackbar = Snackbar.make(horizontalProgressBar, "", Snackbar.LENGTH_LONG);
		statusSnackbar.setAction("Restart", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartAutoBrowse();
			}
		});
		statusSnackbar.getView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.detailsMenuColourDark, null));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_auto_browse, menu);
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		// The menu starts in the browsing state because onCreate has already started auto-browse.
		stopItem = menu.findItem(R.id.stop);
		stopItem.setVisible(true);
		restartItem = menu.findItem(R.id.restart);
		restartItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishAndReturn();
				break;
			case R.id.help:
				UiUtils.openHelp(this, "AutomaticBrowseActivity");
				break;
			case R.id.stop:
				stopAutoBrowse();
				break;
			case R.id.restart:
				restartAutoBrowse();
				break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.sendScreenView("AutomaticBrowseActivity");
	}

	@Override
	public void onStop() {
		super.onStop();
		statusSnackbar.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		beaconManager.removeListener(this);
	}
}
