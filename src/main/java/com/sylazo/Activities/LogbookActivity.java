/*
 * Shows the snapshot log of one Beacon, found from the alert_id extra, as tabbed pages of a
 * MyViewPager with one LogFragment per entry. Two fields drive the display: viewType (0 text, 1
 * web), which the menu toggles, and viewMode (0–3). selectViewMode sets viewMode from viewType,
 * from whether page 0 is showing and from whether the entry's HTML file exists; the show* methods
 * then set the diff and split buttons to match. currentPage is set by start, end and the pager
 * callback, and it drives the skip buttons. Fullscreen hides the tabs and the log table, and back
 * leaves fullscreen first.
 */
package com.sylazo.Activities;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.Toast;

import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.R;
import com.sylazo.SnapshotList;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.AlertStorage;
import com.sylazo.Views.MyViewPager;
import com.sylazo.adapters.LogPagerAdapter;
import com.sylazo.fragments.LogFragment;
import com.sylazo.listeners.BeaconListener;

import java.io.File;

public class LogbookActivity extends BaseActivity
	implements LogFragment.LogListener, BeaconListener {

	private TabLayout tabs;
	private MyViewPager pager;
	private TableRow logTable;
	private LogPagerAdapter pagerAdapter;
	/**
	 * Index of the entry on screen; selectViewMode, updateSkipButtons and the options menu all
	 * read it.
	 */
	private int currentPage;

	private BeaconManager alertManager = BeaconManager.getInstance();
	private int alertId;
	/**
	 * Starts at -1 so the first show* call always runs. 0 is diff, 1 split, 2 plain and 3 web.
	 */
	private int viewMode = -1;
	/**
	 * 0 for text and 1 for web; it indexes webIcons and is flipped with XOR.
	 */
	private int viewType = 0;

	/**
	 * Indexed by viewType: [0] is the web icon offered in text view, [1] the text icon offered in
	 * web view.
	 */
	private Drawable[] webIcons = new Drawable[2];
	/**
	 * [0] is the enter-fullscreen icon and [1] the exit icon.
	 */
	private Drawable[] fullscreenIcons = new Drawable[2];
	private boolean fullscreen = false;

	private Beacon alert;
	private SnapshotList entryStore;
	private ProgressBar progressBar;

	/**
	 * Kept from onRestoreInstanceState until the page it recorded becomes primary; clearSavedPage
	 * then drops it.
	 */
	private Bundle savedState;

	/**
	 * The argument is a view type: the menu toggle passes viewType.
	 */
	private void refreshForViewType(int type) {
		selectViewMode(type);
	}

	public void setSwipeEnabled(boolean enable) {
		pager.setPagingEnabled(enable);
	}

	/**
	 * A disabled button is also dimmed to 0.3 alpha and made unclickable.
	 */
	private void setSkipEndEnabled(boolean enable) {
		float alpha = 0.3F;

		findViewById(R.id.button_skip_end).setEnabled(enable);
		findViewById(R.id.button_skip_end).setClickable(enable);

		if (enable) {
			alpha = 1;
		}

		findViewById(R.id.button_skip_end).setAlpha(alpha);
	}

	private void setSkipStartEnabled(boolean enable) {
		float alpha = 0.3F;

		findViewById(R.id.button_skip_start).setEnabled(enable);
		findViewById(R.id.button_skip_start).setClickable(enable);

		if (enable) {
			alpha = 1;
		}

		findViewById(R.id.button_skip_start).setAlpha(alpha);
	}

	/**
	 * position is the pager's current item; only that entry's web page is deleted, then its
	 * fragment goes back to type 0.
	 */
	private void deleteWebPage(int position) {
		alert.getLogEntry(position).delete();
		pagerAdapter.getCurrentFragment().setMode(0);
		selectViewMode(viewType);
	}

	private void clearSavedPage(int i) {
		// Drop the saved state once the saved page is shown again
		if (savedState != null)
			if (savedState.getInt("EXTRA_CURRENT_PAGE") == i)
				savedState = null;
	}

	/**
	 * Only the tabs and the log table change; the menu icon follows through the caller's
	 * invalidateOptionsMenu.
	 */
	private void setFullscreen(boolean enable) {
		if (enable) {
			tabs.setVisibility(View.GONE);
			logTable.setVisibility(View.GONE);
		}
		else {
			tabs.setVisibility(View.VISIBLE);
			logTable.setVisibility(View.VISIBLE);
		}

		fullscreen = enable;
	}

	/**
	 * With a log of one entry, page 0 is also the last, so both buttons are disabled. With 5
	 * entries on page 4, only start is enabled. With 0 entries, the last index is -1 and page 0
	 * takes the second branch.
	 */
	private void updateSkipButtons() {
		if ((currentPage == 0) && (currentPage == (alert.getLog().getSize() - 1))) {
			setSkipStartEnabled(false);
			setSkipEndEnabled(false);
		}
		else if (currentPage == 0) {
			setSkipStartEnabled(false);
			setSkipEndEnabled(true);
		}
		else if (currentPage == (alert.getLog().getSize() - 1)) {
			setSkipEndEnabled(false);
			setSkipStartEnabled(true);
		}
		else {
			setSkipStartEnabled(true);
			setSkipEndEnabled(true);
		}
	}

	/**
	 * Each show* method does nothing if viewMode already matches. Otherwise it leaves logTable
	 * visible unless fullscreen is on.
	 */
	private void showPlainView() {
		if (viewMode != 2) {
			logTable.setVisibility(View.GONE);
			findViewById(R.id.button_show_diff).setVisibility(View.GONE);
			findViewById(R.id.button_show_diff_split).setVisibility(View.GONE);

			if (!fullscreen)
				logTable.setVisibility(View.VISIBLE);

			viewMode = 2;
		}
	}

	private void showWebView() {
		if (viewMode != 3) {
			logTable.setVisibility(View.GONE);
			findViewById(R.id.button_show_diff).setVisibility(View.GONE);
			findViewById(R.id.button_show_diff_split).setVisibility(View.GONE);

			if (!fullscreen)
				logTable.setVisibility(View.VISIBLE);

			viewMode = 3;
		}
	}

	/**
	 * Diff view shows both the diff and the split buttons; split view (below) shows only split.
	 */
	private void showDiffView() {
		if (viewMode != 0) {
			logTable.setVisibility(View.GONE);
			findViewById(R.id.button_show_diff).setVisibility(View.VISIBLE);
			findViewById(R.id.button_show_diff_split).setVisibility(View.VISIBLE);

			if (!fullscreen)
				logTable.setVisibility(View.VISIBLE);

			viewMode = 0;
		}
	}

	private void showSplitView() {
		if (viewMode != 1) {
			logTable.setVisibility(View.GONE);
			findViewById(R.id.button_show_diff_split).setVisibility(View.VISIBLE);
			findViewById(R.id.button_show_diff).setVisibility(View.GONE);

			if (!fullscreen)
				logTable.setVisibility(View.VISIBLE);

			viewMode = 1;
		}
	}

	/**
	 * Tints the icon with the theme's selected colour when active and white otherwise, then
	 * redraws it.
	 */
	public void setButtonActive(int id, boolean active) {
		int color = active ? ThemeColours.logbookTabSelectedColour : Color.WHITE;

		((ImageButton) findViewById(id)).getDrawable()
		                                .setColorFilter(color, PorterDuff.Mode.SRC_IN);

		findViewById(id).invalidate();
	}

	/**
	 * Acts only on event code 2 for this beacon while its status is 0.
	 */
	@Override
	public void onBeaconChanged(int id, int code) {
		if (id == alertId) {
			if (code == 2) {
				if (alert.getStatus() == 0) {
					pagerAdapter.notifyDataSetChanged();
					refreshCurrentPage();
					updateSkipButtons();
				}
			}
		}
	}

	/**
	 * mode is a view type. Page 0 always gets plain or web view without diff controls, and other
	 * pages get diff or split. For example, viewType 1 on page 3 gives split if the HTML exists;
	 * if not, a toast appears and diff view is used, although the adapter's view type stays 1.
	 * Values other than 0 and 1 only refresh the menu.
	 */
	public void selectViewMode(int mode) {
		invalidateOptionsMenu();

		switch (mode) {
		case 0:

			// Missing text only triggers a warning; text view is still selected.
			if (TextUtils.equals(alert.getLogEntry(currentPage).getLabel(), "")) {
				Toast.makeText(this, "No text found for current entry", Toast.LENGTH_SHORT)
				     .show();
			}

			pagerAdapter.setFilter(0);

			if (pager.getCurrentItem() == 0)
				showPlainView();
			else
				showDiffView();

			break;

		case 1:
			pagerAdapter.setFilter(1); // load web view

			if (new File(alert.getLogEntry(currentPage).getFilePath()).exists()) {
				if (pager.getCurrentItem() == 0)
					showWebView();
				else
					showSplitView();
			}
			else {
				Toast.makeText(this, "Web Page not found", Toast.LENGTH_SHORT).show();

				if (pager.getCurrentItem() == 0)
					showPlainView();
				else
					showDiffView();
			}

			break;
		}
	}

	@Override
	public void onFragmentAttached(int index) {

	}

	/**
	 * Hides the spinner only when the detached fragment is the one on screen.
	 */
	@Override
	public void onFragmentDetached(int index) {
		if (index == currentPage)
			progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Takes a View so it can serve as a button handler; onCreate calls it with null to open on the
	 * last page.
	 */
	public void end(View view) {
		pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
		currentPage = pagerAdapter.getCount() - 1;
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLayoutChanged() {
		logTable.invalidate();
	}

	/**
	 * Gives each LogFragment the beacon whose log is shown.
	 */
	@Override
	public Beacon getBeacon() {
		return alert;
	}

	/**
	 * Ends on page 0 through start(null), so currentPage names a page that exists after the
	 * reload.
	 */
	public void reloadAfterDelete() {
		pagerAdapter.notifyDataSetChanged();
		pager.setAdapter(pagerAdapter);
		start(null);
		refreshCurrentPage();
	}

	/**
	 * The primary fragment can be null before the pager sets one.
	 */
	public void refreshCurrentPage() {
		if (pagerAdapter.getCurrentFragment() != null)
			pagerAdapter.getCurrentFragment().setMode(viewType);

		selectViewMode(viewType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 0 is the LogbookSettingsActivity started from the menu. Both flags may be true, and
		// then both refreshes run.
		switch (requestCode) {
		case 0:
			boolean deletedHtml = data.getBooleanExtra("deletedHtml", false);
			boolean deletedLogs = data.getBooleanExtra("deletedLogs", false);

			if (deletedLogs)
				reloadAfterDelete();

			if (deletedHtml)
				refreshCurrentPage();

			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Exit fullscreen instead of activity
		if (fullscreen) {
			setFullscreen(false);
			invalidateOptionsMenu();
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_log);

		pager = (MyViewPager) findViewById(R.id.viewpager);
		tabs = (TabLayout) findViewById(R.id.viewpager_tabs);

		ImageButton splitButton = (ImageButton) findViewById(R.id.button_show_diff_split);

		// When UiUtils.isLandscape returns 1, the split button gets the rotated stream icon.
		if (UiUtils.isLandscape(this) == 1) {
			Drawable icon = VectorDrawableCompat.create(this.getResources(),
				R.drawable.ic_view_stream_rotated_24px, null);
			icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			splitButton.setImageDrawable(icon);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setTitleTextColor(ThemeColours.toolbarTextColour);

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Logbook");

		logTable = (TableRow) findViewById(R.id.logTableLayout);

		// The beacon is looked up through the BeaconManager singleton, and its log backs the pager
		// adapter.
		alertId = this.getIntent().getExtras().getInt("alert_id");
		alert = alertManager.findBeacon(alertId);
		entryStore = alert.getLog();
		pagerAdapter = new LogPagerAdapter(this.getSupportFragmentManager(), entryStore);
		// Each LogFragment keeps its own diff and bottom flags, so the buttons are re-tinted to
		// match whichever fragment becomes primary.
		pagerAdapter.setListener(new LogPagerAdapter.PrimaryFragmentListener() {
			@Override
			public void onPrimaryFragmentChanged(LogFragment primaryFragment) {
				if (primaryFragment.isDestroyed())
					progressBar.setVisibility(View.INVISIBLE);
				else
					progressBar.setVisibility(View.VISIBLE);

				setButtonActive(R.id.button_show_diff,
					primaryFragment.isDiffVisible());
				setButtonActive(R.id.button_show_diff_split,
					primaryFragment.isBottomVisible());
				clearSavedPage(primaryFragment.getIndex());
			}
		});
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(1);
		tabs.setupWithViewPager(pager);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webIcons[0] = VectorDrawableCompat.create(getResources(), R.drawable.ic_web_24px, null);
		webIcons[1] = VectorDrawableCompat.create(getResources(), R.drawable.ic_text_fields_24px, null);
		webIcons[0].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		webIcons[1].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		fullscreenIcons[0] = VectorDrawableCompat.create(getResources(), R.drawable.ic_fullscreen_24px, null);
		fullscreenIcons[1] = VectorDrawableCompat.create(getResources(), R.drawable.ic_fullscreen_exit_24px, null);
		fullscreenIcons[0].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		fullscreenIcons[1].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		// Opens on the last page. The statements that follow set zero start delays and a zero
		// appearing duration on the app bar and button layout transitions.
		end(null);

		((AppBarLayout) findViewById(R.id.appBar)).getLayoutTransition()
		                                          .setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
		((AppBarLayout) findViewById(R.id.appBar)).getLayoutTransition()
		                                          .setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
		((AppBarLayout) findViewById(R.id.appBar)).getLayoutTransition()
		                                          .setDuration(LayoutTransition.APPEARING, 0);
		((FrameLayout) findViewById(R.id.buttonLayout)).getLayoutTransition()
		                                               .setStartDelay(LayoutTransition.CHANGE_DISAPPEARING,
			                                               0);
		((FrameLayout) findViewById(R.id.buttonLayout)).getLayoutTransition()
		                                               .setStartDelay(LayoutTransition.CHANGE_APPEARING,
			                                               0);
		((FrameLayout) findViewById(R.id.buttonLayout)).getLayoutTransition()
		                                               .setDuration(LayoutTransition.APPEARING, 0);

		// On each page change, records the page, updates the skip buttons and reapplies viewType,
		// since whether the HTML exists depends on the entry.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				super.onPageSelected(pos);
				currentPage = pos;
				updateSkipButtons();
				selectViewMode(viewType);
			}
		});

		// Tints a mutated copy of the spinner drawable with the theme's logbookTabSelectedColour,
		// so other users of that drawable keep their colour.
		TypedArray ta = obtainStyledAttributes(new TypedValue().data,
			new int[]{R.attr.logbookTabSelectedColour});
		Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
		drawable.setColorFilter(ta.getColor(0, 0), PorterDuff.Mode.SRC_IN);
		progressBar.setIndeterminateDrawable(drawable);
		ta.recycle();

		selectViewMode(viewType);
	}

	/**
	 * Rebuilt on every invalidateOptionsMenu. Its setFullscreen call also applies a fullscreen
	 * flag that onRestoreInstanceState set without touching views.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logbook, menu);
		super.onCreateOptionsMenu(menu);

		// Show the delete item only in web view when the html page exists
		MenuItem delete = menu.findItem(R.id.menuItemDelete);

		// Delete is offered only in web view, and only when the entry's HTML file exists.
		if (viewType == 1 && new File(alert.getLogEntry(currentPage).getFilePath()).exists())
			delete.setVisible(true);
		else
			delete.setVisible(false);

		final MenuItem fullscreen = menu.findItem(R.id.menuItemFullscreen);
		final MenuItem item_view_toggle = menu.findItem(R.id.menuItemView);

		item_view_toggle.setIcon(webIcons[viewType]);
		item_view_toggle.setTitle(viewType == 0
			? "Switch to web view" : "Switch to text view");

		if (!this.fullscreen) {
			fullscreen.setIcon(fullscreenIcons[0]);
			fullscreen.setTitle("Enter fullscreen");
		}
		else {
			fullscreen.setIcon(fullscreenIcons[1]);
			fullscreen.setTitle("Exit fullscreen");
		}

		setFullscreen(this.fullscreen);

		item_view_toggle.setOnMenuItemClickListener(new MenuItem
			.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// XOR with 1 swaps 0 and 1.
				viewType = viewType ^ 1; // Toggle between web and text
				refreshForViewType(viewType);
				invalidateOptionsMenu();
				AnalyticsTracker.sendEventWithLabel("Logbook", "State",
					viewType + "");
				return false;
			}
		});

		fullscreen.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				setFullscreen(!LogbookActivity.this.fullscreen);
				invalidateOptionsMenu();

				AnalyticsTracker.sendEventWithLabel("Logbook", "fullscreen",
					LogbookActivity.this.fullscreen + "");
				return false;
			}
		});

		// The check mark mirrors whether swiping is on.
		menu.findItem(R.id.disablePager).setChecked(pager.isPagingEnabled());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.help:
			UiUtils.openHelp(this, "LogbookActivity");
			break;
		case R.id.menuItemDelete:

			// Deletion runs only from the Yes callback, on the pager's current item.
			new AlertDialog.Builder(this)
				.setMessage("Delete the web page for this entry? This cannot be undone.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteWebPage(pager.getCurrentItem());
						AnalyticsTracker.sendEvent("Logbook", "Deleted web entry");
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
			break;
		case R.id.disablePager:
			// Flips the check first, then applies the new state to the pager.
			item.setChecked(!item.isChecked());
			setSwipeEnabled(item.isChecked());

			AnalyticsTracker.sendEventWithLabel("Logbook", "Viewpager swipe enabled",
				pager.isPagingEnabled() + "");
			break;
		case R.id.menuItemSettings:
			intent = new Intent(this, LogbookSettingsActivity.class);
			intent.putExtra("alertId", alertId);
			// Request code 0 matches onActivityResult, and alertId tells the settings screen which
			// beacon to use.
			startActivityForResult(intent, 0);
			overridePendingTransition(0, 0);
			break;
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		alert.resetUnreadCount();
	}

	/**
	 * Restores swipe, viewType and fullscreen, but not the page. The bundle is kept for
	 * clearSavedPage.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedinstanceState) {
		super.onRestoreInstanceState(savedinstanceState);

		savedState = savedinstanceState;
		pager.setPagingEnabled(savedState.getBoolean("EXTRA_SWIPE_ENABLED"));
		viewType = savedState.getInt("EXTRA_VIEW");
		fullscreen = savedState.getBoolean("EXTRA_FULLSCREEN");

		selectViewMode(viewType);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.sendScreenView("LogbookActivity");
		// Registered here and removed in onStop.
		BeaconManager.getInstance().addListener(this);
		pagerAdapter.notifyDataSetChanged();
		alert.resetUnreadCount();
		AlertStorage.saveAlerts(this);

		updateSkipButtons();
	}

	/**
	 * These keys must match the ones read in onRestoreInstanceState and clearSavedPage.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("EXTRA_CURRENT_PAGE", currentPage);
		outState.putBoolean("EXTRA_SWIPE_ENABLED", pager.isPagingEnabled());
		outState.putInt("EXTRA_VIEW", viewType);
		outState.putBoolean("EXTRA_FULLSCREEN", fullscreen);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		BeaconManager.getInstance().removeListener(this);
	}

	/**
	 * Ignored on page 0; otherwise it toggles the primary fragment's diff flag and re-tints the
	 * button.
	 */
	public void showDifference(View view) {
		AnalyticsTracker.sendEventWithLabel("Logbook", "Menu", "Diff");

		LogFragment primaryFragment = pagerAdapter.getCurrentFragment();

		if (pager.getCurrentItem() != 0) {
			primaryFragment.setDiffVisible(!primaryFragment.isDiffVisible());
			setButtonActive(R.id.button_show_diff, primaryFragment.isDiffVisible());
		}
	}

	public void split(View view) {
		AnalyticsTracker.sendEventWithLabel("Logbook", "Menu", "Split");

		LogFragment primaryFragment = pagerAdapter.getCurrentFragment();

		if (pager.getCurrentItem() != 0) {
			primaryFragment.setBottomVisible(!primaryFragment.isBottomVisible());
			setButtonActive(R.id.button_show_diff_split, primaryFragment.isBottomVisible());
		}
	}

	/**
	 * reloadAfterDelete calls this with null.
	 */
	public void start(View view) {
		pager.setCurrentItem(0, true);
		currentPage = 0;
	}
}
