/*
 * Drives the main list screen: it loads stored beacons into the shared BeaconManager, shows them
 * through AlertAdapter in a RecyclerView, and turns swipes, drags, menu picks and drawer choices
 * into manager, storage and service calls. Four boolean flags (reordering, swiping, deleting,
 * refreshSuppressed) mark when the list is moving, and together they form isBusy. MessageHandler
 * runs on its own HandlerThread, waits on isBusy and only then posts adapter updates back to the
 * main thread through uiHandler. Delayed runnables clear those flags, and the reorder one also
 * saves the list through AlertStorage. Overlay, battery and details screens return through request
 * codes 1–3 to onActivityResult, and the onboarding tutorials lead from one to the next through
 * shared preference keys.
 */
package com.sylazo.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.crashlytics.android.Crashlytics;
import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsApplication;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.BeaconCommander;
import com.sylazo.BeaconManager;
import com.sylazo.BeaconService;
import com.sylazo.NotificationHelper;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.ThemeManager;
import com.sylazo.UiUtils;
import com.sylazo.adapters.AlertAdapter;
import com.sylazo.listeners.AlertActions;
import com.sylazo.listeners.BeaconListener;
import com.sylazo.listeners.ItemTouchCallback;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;
import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Main screen of the app.
 */
public class MainActivity extends BaseActivity implements AlertActions, BeaconListener, ItemTouchCallback {
    /**
     * Set from the "notification" extra in onCreate and reset to false right after the details
     * screen opens. It is package-visible, and the service-start check in onCreate reads it.
     */
    boolean openedFromNotification = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; MessageHandler,
     * the tutorial delays and the result delay all route UI work through it.
     */
    private Handler uiHandler = new Handler();
    /**
     * Used here to cancel a deleted beacon's notifications after a swipe delete in onItemSwipe.
     */
    private NotificationHelper notificationHelper;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BeaconManager beaconManager;
    private AlertAdapter alertAdapter;
    private BeaconCommander beaconCommander;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Cached in onPrepareOptionsMenu so that ServiceStateReceiver can retitle the item later; it
     * stays null until the options menu has been prepared once.
     */
    private MenuItem stopServiceItem;
    private android.support.design.widget.FloatingActionButton fab;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Registered for the "service" action in onResume and unregistered in onPause, so it only
     * updates the menu while the screen is in the foreground.
     */
    private ServiceStateReceiver serviceStateReceiver;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Holds the drawer choice until the drawer-toggle override in setupDrawer acts on it; -1 means
     * nothing is pending and matches no case there, so closing the drawer without a pick does
     * nothing.
     */
    private int pendingNavItemId;
    /**
     * Its looper belongs to the "Main Activity" HandlerThread started in onCreate, so the clear
     * runnables posted to it run off the main thread.
     */
    private MessageHandler messageHandler;
    /**
     * Keeps the last snackbar shown so dismissSnackbar can hide it on pause and from the drawer
     * toggle override.
     */
    private Snackbar snackbar;
    /**
     * Posted 500 ms after swipe activity ends, and every new swipe removes it first, so swiping
     * stays true until 500 ms after the last swipe event and queued adapter updates wait that
     * long.
     */
    private Runnable clearSwipeRunnable = new Runnable() {
        @Override
        public void run() {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            swiping = false;
        }
    };
    /**
     * Saves the current order and then drops the flag. Each drag move removes it and reposts it
     * 500 ms later, so a run of moves 100 ms apart saves only once, 500 ms after the final move;
     * SortTask posts it 1000 ms out instead.
     */
    private Runnable clearReorderRunnable = new Runnable() {
        @Override
        public void run() {
            AlertStorage.saveAlerts(MainActivity.this);
            reordering = false;
        }
    };

    /**
     * Posted 750 ms after a swipe delete, which gives the removal time to finish before
     * MessageHandler releases queued row updates.
     */
    private Runnable clearDeleteRunnable = new Runnable() {
        @Override
        public void run() {
            deleting = false;
        }
    };
    /**
     * If any of these four is true, isBusy returns true, and that holds messages in MessageHandler
     * until all are false again.
     */
    private boolean reordering = false;
    private boolean swiping = false;
    private boolean deleting = false;
    private boolean refreshSuppressed = false;
    /**
     * True from the fab tap until the reveal animation ends; while it is set, further fab taps and
     * the back button are ignored.
     */
    private boolean revealing = false;
    /**
     * Kept as a field so onActivityResult can call its swipe handler directly for the beacon
     * returned from the details screen.
     */
    private ItemTouchHelper.Callback swipeCallback;
    /**
     * Full-screen view grown from the fab by the circular reveal before BrowsingActivity starts;
     * onResume hides it again.
     */
    private RelativeLayout transitionBackground;
    /**
     * Each reference is non-null only while its tutorial is live; the tutorial's markSeen nulls
     * it. onConfigurationChanged and the tutorial chain use null to decide what to rebuild or show
     * next.
     */
    private TapTargetView createTutorial, firstBeaconTutorial, sortTutorial;

    /**
     * Checks all enabled beacons.
     */
    private void checkAllBeacons() {
        // Shared by pull-to-refresh and the check-all menu item; when no beacon has notifications
        // enabled it only shows a toast and BeaconCommander is never called.
        if (!beaconManager.anyNotificationsEnabled()) {
            Toast.makeText(this, "No enabled beacons to check", Toast.LENGTH_SHORT).show();
        } else {
            beaconCommander.checkAll();
        }
    }

    /**
     * Sets up the recycler view.
     */
    private void setupRecyclerView() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        recyclerView.getItemAnimator().setChangeDuration(0L);
        // Listen for scroll state
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    setRefreshSuppressed(false);
                } else {
                    setRefreshSuppressed(true);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Swiping
        swipeCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 turns off both dragging and swiping for holders that have lost their
                // adapter position or whose item is pending. A pending item therefore reaches the
                // swipe handler only through a direct call such as the one in onActivityResult.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION ||
                        alertAdapter.isPending(viewHolder.getAdapterPosition())) {
                    return 0;
                } else {
                    // Any other card gets the non-zero movement flags, so it can take part in the
                    // swipe and move handling that follows.
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Fixed cards can't be dismissed
                if (!(viewHolder instanceof AlertAdapter.FabSpaceViewHolder) && viewHolder != null) {
                    // The swipe direction is sent as the event label, so a direction value of 16
                    // is logged as "16".
                    AnalyticsTracker.sendEventWithLabel("Beacon list", "swipe", "" + swipeDir);
                    // The flag goes up and any pending clear is cancelled, so the flag cannot drop
                    // while the background toggle below is still running.
                    swiping = true;
                    messageHandler.removeCallbacks(clearSwipeRunnable);

                    // The position is captured on the main thread before the task starts, because
                    // the holder may be rebound to another item by the time doInBackground runs.
                    final int position = viewHolder.getAdapterPosition();
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            // NO_POSITION means the holder was already detached, so nothing
                            // changes; otherwise the swipe toggles the item, resolving it if
                            // already pending and marking it pending if not.
                            if (position != RecyclerView.NO_POSITION) {
                                if (alertAdapter.isPending(position)) {
                                    alertAdapter.cancelRemoval(position);
                                } else {
                                    alertAdapter.scheduleRemoval(position);
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(true);
                            alertAdapter.notifyItemChanged(position);
                            messageHandler.removeCallbacks(clearSwipeRunnable);
                            messageHandler.postDelayed(clearSwipeRunnable, 500);

                        }
                    }.execute();

                }
            }

            @Override
            public void onChildDraw(
                    Canvas canvas,
                    RecyclerView recyclerView,
                    RecyclerView.ViewHolder viewHolder,
                    float dX,
                    float dY,
                    int actionState,
                    boolean isCurrentlyActive) {
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                // Fades the card in step with its horizontal offset: on a 1080 px wide card
                // dragged 540 px either way, alpha is 1 - 540/1080 = 0.5, and at the full width it
                // reaches 0.
                float alpha = 1 - (Math.abs(dX) / viewHolder.itemView.getWidth());
                viewHolder.itemView.setAlpha(alpha);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Fixed cards skip the super call and the flag handling. For other cards a swipe
                // state raises swiping for the whole gesture and cancels any clear already queued.
                if (!(viewHolder instanceof AlertAdapter.FabSpaceViewHolder)) {
                    super.onSelectedChanged(viewHolder, actionState);
                    switch (actionState) {
                        case ItemTouchHelper.ACTION_STATE_SWIPE:
                            messageHandler.removeCallbacks(clearSwipeRunnable);
                            swiping = true;
                            break;
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The flag clear is rescheduled 500 ms after this call, so it always follows the
                // last swipe event rather than an earlier one.
                super.clearView(recyclerView, viewHolder);
                messageHandler.removeCallbacks(clearSwipeRunnable);
                messageHandler.postDelayed(clearSwipeRunnable, 500);
                fab.show();
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Starts as true so a normal move is accepted; dropping onto a fixed card returns
                // false and the list does not move.
                boolean moved = true; // Prevent drags onto fixed cards

                if (target instanceof AlertAdapter.FabSpaceViewHolder) {
                    moved = false;
                } else {
                    // A manual move overrides any saved sort. KEY_SORT -1 makes the sort dialog
                    // preselect nothing and matches no case in sortBeacons, so onResume keeps the
                    // hand-made order instead of re-sorting it.
                    AnalyticsTracker.sendTimedEvent("Beacon list", "move", null, 1L);
                    reordering = true;
                    messageHandler.removeCallbacks(clearReorderRunnable);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefs.edit().putInt("KEY_SORT", -1).commit();

                    // The move is forwarded to the adapter only while the target still has a
                    // position; a target without one leaves the list as it is.
                    if (target.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        alertAdapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    }

                    // The save is debounced: the runnable removed above is reposted, so only the
                    // last move in a quick series writes to storage.
                    messageHandler.postDelayed(clearReorderRunnable, 500);
                }

                return moved;

            }
        };


        // Set up helper which does the work
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        // Attaching connects the callback above to this list, so its flags, swipe and move
        // overrides govern every row.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Shows request for battery optimizations if appropriate.
     */
    private void requestBatteryOptimization() {

        // Applies only on API 23 and up, and only until "confirmed_optimization" is stored. The
        // settings screen returns through request code 3, where onActivityResult decides whether
        // to ask again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            boolean confirmed = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("confirmed_optimization", false);

            if (!confirmed) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The "package:" URI names this app, so the system prompt is about exempting this
                // package alone.
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent, 3);

            }

        }

    }

    /**
     * Shows permission request for overlays for Marshmallow and up.
     */
    private void requestOverlayPermission() {

        // Applies only on API 23 and up while overlay permission is missing. The result comes back
        // on request code 2, where onActivityResult keeps asking until the permission is granted
        // or the user quits.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Determines if the service is running giving a service to search for.
     *
     * @param serviceClass Class of service to check running state of.
     * @return True if running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        boolean running = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Matches running services by fully qualified class name against BeaconService; the first
        // match ends the loop, and false is returned if none matches.
        for (ActivityManager.RunningServiceInfo runningService : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningService.service.getClassName())) {
                running = true;
                break;
            }
        }

        return running;
    }

    /**
     * Handles the start of the beacon details activity
     *
     * @param id       Id of the beacon
     * @param view     View of the beacon
     */
    private void openBeaconDetails(int id, View view) {
        // The value is treated as a beacon id, not a list index. Ids missing from getBeaconIds are
        // ignored, and request code 1 lets onActivityResult act on the "id" the details screen
        // sends back.
        if (BeaconManager.getInstance().getBeaconIds().contains(id)) {
            Intent intent = new Intent(this, AlertDetailsActivity.class);
            intent.putExtra("id", id);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Checks if the app is doing something disruptive like swiping.
     *
     * @return True if busy.
     */
    private boolean isBusy() {
        // For example, while a list is settling after a fling, refreshSuppressed alone makes this
        // true, so a row update sent through onBeaconChanged waits until scrolling stops.
        return reordering || deleting || swiping || refreshSuppressed;
    }

    /**
     * Displays policy agreement.
     */
    private void showPolicyDialog() {
        boolean policiesAgreed = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("policy", false);

        // Shown once. "Got it" stores "policy" and starts the create tutorial, so the tutorial
        // first appears from here; "Quit" finishes the activity, and the dialog cannot be
        // cancelled otherwise.
        if (!policiesAgreed) {

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Policy agreement")
                    .setMessage("By using SylaZo you agree to its policies.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            showCreateTutorial();
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .edit()
                                    .putBoolean("policy", true)
                                    .commit();
                        }
                    })
                    .setNeutralButton("Policies", null) // Set up the listener below
                    .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();

            // The neutral button's listener is replaced after the dialog is shown, because
            // getButton returns null before show. A listener set on the button this way does not
            // dismiss the dialog, so it stays up while the policies are displayed.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    Button neutralButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEUTRAL);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((AnalyticsApplication) getApplication()).showPolicies();
                        }
                    });
                }
            });

            dialog.show();

        }
    }

    /**
     * Shows a tutorial and focus to add a beacon, if it hasn't been seen already.
     */
    private void showCreateTutorial() {
        boolean tutorialSeen = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("tutorialCreate", false);

        // Runs only while "tutorialCreate" is unset, so it is shown after the policy dialog and
        // again on rotation until it is marked seen.
        if (!tutorialSeen) {
            // If building the tutorial throws, the key is stored as seen and a plain dialog gives
            // the same hint, so neither appears again.
            try {
                // Operational tutorial
                createTutorial = TapTargetView.showFor(
                        this, TapTarget.forView(findViewById(R.id.fab), "Create your first beacon", "Tap the button to get started\nor tap outside to close")
                                .outerCircleColor(R.color.changeColourLight)
                                .targetCircleColorInt(Color.WHITE)
                                .titleTextSize(20)
                                .descriptionTextSize(15)
                                .textColorInt(Color.WHITE)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .cancelable(true)
                                .transparentTarget(true)
                                .targetRadius(60),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView tapTargetView) {
                                super.onTargetClick(tapTargetView);

                                markSeen();
                                // Tapping the target acts as tapping the button itself
                                fab.performClick();
                            }

                            @Override
                            public void onTargetDismissed(TapTargetView tapTargetView, boolean outside) {
                                super.onTargetDismissed(tapTargetView, outside);

                                // A tap outside also counts as seen; any other way of closing
                                // leaves the key unset, so the tutorial returns the next time this
                                // method runs.
                                if (outside) {
                                    markSeen();
                                }
                            }

                            /**
                             * Marks the tutorial as seen.
                             */
                            private void markSeen() {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                        .edit()
                                        .putBoolean("tutorialCreate", true)
                                        .commit();

                                // Clearing the reference stops onConfigurationChanged from
                                // rebuilding a tutorial that is already finished.
                                createTutorial = null;
                            }
                        }
                );
            } catch (Exception e) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tutorialCreate", true).commit();

                new AlertDialog.Builder(this)
                        .setTitle("Getting started")
                        .setMessage("To create a beacon, tap the + action button at the bottom of the screen.")
                        .setPositiveButton("Got it", null)
                        .show();
            }
        }
    }

    /**
     * Shows the tutorial for when their first beacon is created, if it hasn't been seen already
     */
    private void showFirstBeaconTutorial() {
        Boolean firstBeaconTutorialSeen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstBeacon", false);

        // Shown only when exactly one beacon exists and "firstBeacon" is unset. The 200 ms delay
        // lets the list lay out its first row before that row's view is looked up.
        if (beaconManager.getBeaconCount() == 1 && !firstBeaconTutorialSeen) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The tutorial targets the view of the holder returned for 0, the first
                        // row of the list.
                        View view = recyclerView.findViewHolderForAdapterPosition(0).itemView;
                        firstBeaconTutorial = TapTargetView.showFor(
                                MainActivity.this,
                                TapTarget.forView(view, "Success!", "Well done on creating your first beacon. Tap the beacon to access its menu or swipe left to delete it.")
                                        .outerCircleColor(R.color.changeColourLight)
                                        .targetCircleColorInt(Color.WHITE)
                                        .titleTextSize(20)
                                        .descriptionTextSize(15)
                                        .textColorInt(Color.WHITE)
                                        .textTypeface(Typeface.SANS_SERIF)
                                        .drawShadow(true)
                                        .cancelable(true)
                                        .transparentTarget(true)
                                        .targetRadius(70),
                                new TapTargetView.Listener() {
                                    @Override
                                    public void onTargetClick(TapTargetView tapTargetView) {
                                        super.onTargetClick(tapTargetView);
                                        markSeen();
                                    }

                                    @Override
                                    public void onTargetDismissed(TapTargetView tapTargetView, boolean outside) {
                                        super.onTargetDismissed(tapTargetView, outside);

                                        if (outside) {
                                            markSeen();
                                        }
                                    }

                                    @Override
                                    public void onTargetCancel(TapTargetView tapTargetView) {
                                        super.onTargetCancel(tapTargetView);
                                        markSeen();
                                    }

                                    /**
                                     * Marks the tutorial as seen.
                                     */
                                    private void markSeen() {
                                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("firstBeacon", true).commit();
                                        firstBeaconTutorial = null;
                                        // Finishing this tutorial leads into the sort tutorial
                                        // unless one is already showing, so the two run one after
                                        // the other.
                                        if (sortTutorial == null) {
                                            showSortTutorial();
                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // The fallback marks the tutorial seen and shows the same message as a
                        // dialog, so a failure never blocks the list.
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("firstBeacon", true).commit();
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Success!")
                                .setMessage("Well done on creating your first beacon. Tap the beacon to access its menu, swipe left to delete it, or drag the 3 bars up or down to move it.")
                                .setPositiveButton("Got it", null)
                                .show();
                    }
                }
            }, 200);
        }
    }

    /**
     * Shows the tutorial highlighting the drag up handle for reordering and sorting
     */
    private void showSortTutorial() {
        // Posted with no delay so it runs after the current message, for example after the
        // first-beacon tutorial's callback returns. It checks no preference itself and writes
        // "browseTutorial" when finished.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = recyclerView.findViewHolderForAdapterPosition(0).itemView;
                // The target is the drag handle inside the first row, so the highlight lands on
                // the control used for reordering.
                View moveView = view.findViewById(R.id.imageViewHandle);
                sortTutorial = TapTargetView.showFor(
                        MainActivity.this,
                        TapTarget.forView(moveView, "Sorting", "Drag this handle up or down to reorder\nyour beacons, or sort them from the\ntoolbar")
                                .outerCircleColor(R.color.changeColourLight)
                                .targetCircleColorInt(Color.WHITE)
                                .titleTextSize(20)
                                .descriptionTextSize(15)
                                .textColorInt(Color.WHITE)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .cancelable(true)
                                .transparentTarget(true)
                                .targetRadius(40),
                        new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView tapTargetView) {
                                super.onTargetClick(tapTargetView);
                                markSeen();
                            }

                            @Override
                            public void onTargetDismissed(TapTargetView tapTargetView, boolean outside) {
                                super.onTargetDismissed(tapTargetView, outside);
                                if (outside) {
                                    markSeen();
                                }
                            }

                            @Override
                            public void onTargetCancel(TapTargetView tapTargetView) {
                                super.onTargetCancel(tapTargetView);
                                markSeen();
                            }

                            /**
                             * Marks the tutorial as seen.
                             */
                            private void markSeen() {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("browseTutorial", true).commit();
                                sortTutorial = null;

                            }
                        }
                );
            }
        }, 0);
    }

    /**
     * Starts up the background service
     */
    private void startService() {
        // Callers decide whether starting makes sense: the menu items check beacon count and
        // enabled notifications, and onCreate checks "pref_service_on".
        beaconCommander.startAll();
    }

    /**
     * Called on drawer events firing to allow selections to remain after closing menu
     *
     * @param menuItem Item selected
     */
    public void onDrawerItemSelected(MenuItem menuItem) {
        // Only records the choice; the drawer-toggle override in setupDrawer performs it and
        // resets the id to -1.
        drawerLayout.closeDrawer(navigationView);
        pendingNavItemId = menuItem.getItemId();
    }

    /**
     * Removes the notification from view, if it displayed
     */
    private void dismissSnackbar() {
        // Null until the first snackbar is shown, so the check keeps early calls from onPause or
        // the drawer harmless.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * Setsup the drawer and navigation
     */
    private void setupDrawer() {
        // Disables the header view from displaying on top of the navigation drawer items
        navigationView.getHeaderView(0).setVisibility(View.GONE);

        // Passing 0 for both description resources gives the toggle no accessibility strings of
        // its own.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                0,
                0
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Besides the super call, this hides any snackbar and rebuilds the options menu,
                // so the service item's title is current.
                super.onDrawerOpened(drawerView);
                dismissSnackbar();
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // The fab is disabled as soon as the drawer moves at all. Alpha follows 1 - offset
                // only below 0.7, so an offset of 0.25 gives 0.75, and past 0.7 the last value
                // set, a little above 0.3, stays.
                if (slideOffset > 0) {
                    fab.setEnabled(false);
                } else {
                    fab.setEnabled(true);
                }

                if (slideOffset < 0.7f) {
                    fab.setAlpha(1 - slideOffset);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Navigate only on close
                fab.setEnabled(true);
                // Acts on the choice stored by onDrawerItemSelected. Settings and feedback open
                // new screens, help is opened through UiUtils, and premium and rate go through the
                // application object.
                switch (pendingNavItemId) {

                    case R.id.nav_settings:
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
                        break;
                    case R.id.nav_help:
                        UiUtils.openHelp(MainActivity.this, "MainActivity");
                        break;
                    case R.id.nav_feedback:
                        startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
                        break;
                    case R.id.premium:
                        AnalyticsApplication application = (AnalyticsApplication) getApplication();
                        application.purchasePremium("MainActivity");
                        break;
                    case R.id.nav_rate:
                        AnalyticsTracker.sendEvent("Rate", "");
                        application = (AnalyticsApplication) getApplication();
                        application.rateApp();
                        break;
                }

                // Reset so a later close without a new pick repeats nothing.
                pendingNavItemId = -1;
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        // Premium users never see the purchase item in the drawer.
        if (AnalyticsApplication.isPremium()) {
            MenuItem premiumItem = navigationView.getMenu().findItem(R.id.premium);
            premiumItem.setVisible(false);
        }
    }

    /**
     * Shows the dialog chooser where the sort type can be changed
     */
    private void showSortDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved, 2 preselects the third choice. After a manual drag KEY_SORT is -1,
        // so no choice is preselected.
        final int sortMode = prefs.getInt("KEY_SORT", 2);
        new AlertDialog.Builder(this)
                .setTitle("Sort by")
                .setSingleChoiceItems(new CharSequence[]{"Alphabetical", "Newest", "Oldest"}, sortMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AnalyticsTracker.sendEventWithLabel("Options", "Sort", "" + i);
                        // The chosen index goes through sortBeacons. For example, "Alphabetical"
                        // is index 0, which calls sortByName, which runs SortTask(2), which
                        // calls beaconManager.sortByName.
                        sortBeacons(i);
                        prefs.edit().putInt("KEY_SORT", i).commit();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Confirms if they want to delete all beacons, and deletes them if so
     */
    private void confirmDeleteAll() {
        new AlertDialog.Builder(this)
                .setMessage("Delete all beacons? This cannot be undone.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removal and saving run off the main thread; the adapter refresh and
                        // snackbar wait for onPostExecute on the main thread, so the list only
                        // updates after the save.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                beaconManager.removeAllBeacons();
                                AlertStorage.saveAlerts(MainActivity.this);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Update view to show that we have removed them
                                alertAdapter.refresh();
                                snackbar = Snackbar.make(fab, "Beacons deleted", Snackbar.LENGTH_SHORT);
                                snackbar.getView().setBackgroundColor(
                                        ResourcesCompat.getColor(getResources(), R.color.detailsMenuColourDark, null));
                                snackbar.show();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends the current settings and beacon count to analytics
     */
    private void logSettings() {
        // Theme details are sent only for premium users, and day times only for the "Twilight"
        // theme. Defaults 6, 0, 22 and 0 give the labels "6:0" and "22:0", since minutes are not
        // zero-padded.
        AnalyticsTracker.sendScreenView("MainActivity");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (AnalyticsApplication.isPremium()) {
            String currentTheme = prefs.getString("KEY_THEME", "Day");
            AnalyticsTracker.sendEventWithLabel("Theme", "current theme", currentTheme);

            if (TextUtils.equals(currentTheme, "Twilight")) {
                int startHour = prefs.getInt("KEY_START_TIME_HOUR", 6);
                int startMinute = prefs.getInt("KEY_START_TIME_MINUTE", 0);
                int endHour = prefs.getInt("KEY_END_TIME_HOUR", 22);
                int endMinute = prefs.getInt("KEY_END_TIME_MINUTE", 0);

                AnalyticsTracker.sendEventWithLabel("Theme", "day start", startHour + ":" + startMinute);
                AnalyticsTracker.sendEventWithLabel("Theme", "day end", endHour + ":" + endMinute);
            }
        }

        AnalyticsTracker.sendEventWithLabel("Beacons", "number of beacons", "" + beaconManager.getBeaconCount());

    }

    /**
     * Sets up and populates the view
     */
    private void initViews() {
        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.alert_recycler_view);

        // The adapter is built from the manager's beacon list and also gets this activity as its
        // action and beacon listener.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        alertAdapter = new AlertAdapter(this, beaconManager.getBeacons(), this, this);
        alertAdapter.setHasStableIds(true);
        recyclerView.setAdapter(alertAdapter);

        // Leftside drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        // Swipe to refresh
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeColours.backgroundColour);
        refreshLayout.setColorSchemeColors(ThemeColours.accentColour);
        // The spinner is cleared at once; checks run through BeaconCommander without the refresh
        // waiting for them.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkAllBeacons();
                refreshLayout.setRefreshing(false);

            }
        });

        // A pull of 500 px is needed to trigger a refresh, which makes an accidental check while
        // scrolling less likely.
        refreshLayout.setDistanceToTriggerSync(500);
    }

    @Override
    public void onItemClick(int id, View view) {
        // Row taps pass a beacon id through openBeaconDetails, which ignores ids that are no
        // longer known.
        openBeaconDetails(id, view);
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        fab.hide();
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onBeaconChanged(int id, int state) {
        // States 0–2 queue a row update. The value is turned into a list index at once through
        // indexOfBeacon, so the index sent reflects the list at queue time, not when
        // MessageHandler finally delivers it.
        switch (state) {
            // Update the item once the list is no longer busy
            case 0:
            case 1:
            case 2:
                Message message = messageHandler.obtainMessage();
                message.what = 0;
                Bundle bundle = new Bundle();
                bundle.putInt("position", beaconManager.indexOfBeacon(id));

                message.setData(bundle);

                // MessageHandler handles this on its own thread and keeps resending it while
                // isBusy is true, so the row refresh never overlaps a swipe, drag, delete or
                // scroll.
                messageHandler.sendMessage(message);
                break;

            case 4:
                // State 4 with no beacons left stops the service and disables pull-to-refresh,
                // which matches the state onResume sets up for an empty list.
                if (beaconManager.getBeaconCount() == 0) {
                    Intent stopService = new Intent(this, BeaconService.class);
                    stopService(stopService);
                    refreshLayout.setEnabled(false);
                }
                break;

            default:
                // Any other state stops the service once no beacon has notifications enabled,
                // since it would have nothing to check.
                if (!beaconManager.anyNotificationsEnabled()) {
                    // Cancel the service since no beacons to check
                    Intent stopService = new Intent(this, BeaconService.class);
                    stopService(stopService);

                }
                break;
        }
    }

    @Override
    public void setEmptyViewVisibility(int visibility) {
        // The visibility value passed in is applied directly to the empty-list placeholder.
        findViewById(R.id.emptyPlaceholder).setVisibility(visibility);
    }

    @Override
    public void onSwipeStarted(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startSwipe(viewHolder);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Sets whether refresh is suppressed while the list is scrolling
     */
    public void setRefreshSuppressed(boolean suppressed) {
        // Called by the scroll listener in setupRecyclerView; its value is one of the four inputs
        // to isBusy.
        this.refreshSuppressed = suppressed;
    }

    @Override
    public void onItemSwipe(final int id) {

        // The value is a beacon id. onPreExecute cancels that beacon's running task before
        // anything else, and the real work happens in onPostExecute on the main thread, since
        // doInBackground does nothing.
        new AsyncTask<Void, Void, Void>() {
            Beacon beacon;
            int index;

            @Override
            protected void onPreExecute() {
                // Cancel any existing tasks using this index
                beaconCommander.cancelTask(id);
            }

            @Override
            protected Void doInBackground(Void... params) {

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                beacon = beaconManager.findBeacon(id);

                // A null result means the id is already gone, for example after a second swipe,
                // and then nothing is removed or saved.
                if (beacon != null) {
                    // The index is read before removal, because after removeBeacon the beacon can
                    // no longer be found in the list.
                    index = beaconManager.getBeacons().indexOf(beacon);
                    beaconManager.removeBeacon(beacon);
                    notificationHelper.cancelBeacon(beacon.getId());

                    AnalyticsTracker.sendEvent("Beacon", "Deleted");
                    AlertStorage.saveAlerts(MainActivity.this);
                    // The flag is raised before the adapter is told about the removal and is
                    // lowered 750 ms later by clearDeleteRunnable.
                    deleting = true;
                    alertAdapter.notifyItemRemoved(index);
                    alertAdapter.updateEmptyView();
                    messageHandler.postDelayed(clearDeleteRunnable, 750);
                }
            }
        }.execute();

    }

    /**
     * Applies the selected sorting
     */
    public void sortBeacons(int sortType) {
        // The index from the sort dialog, or the saved KEY_SORT, lands here. Values outside 0–2,
        // such as the -1 stored after a manual drag, match no case and leave the order as it is.
        switch (sortType) {
            case 0:
                sortByName();
                break;
            case 1:
                sortByNewest();
                break;
            case 2:
                sortByOldest();
                break;

        }
    }

    /**
     * Each wrapper runs a SortTask with its own mode: sortByNewest runs mode 0, which calls
     * beaconManager.sortByNewest; sortByOldest runs mode 1, which calls sortByDate; and
     * sortByName runs mode 2, which calls sortByName.
     */
    public void sortByNewest() {
        new SortTask(0).execute();
    }

    public void sortByOldest() {
        new SortTask(1).execute();
    }

    public void sortByName() {
        new SortTask(2).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 returns from the details screen, 2 from the overlay permission screen,
        // and 3 from the battery optimization prompt.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // The returned id is looked up as an item id after 100 ms, giving the list
                    // time to rebind on return. The holder found goes straight to the swipe
                    // handler, which ignores null and toggles the pending state otherwise.
                    final int id = data.getExtras().getInt("id");
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId((long) id);
                            swipeCallback.onSwiped(viewHolder, 0);
                        }
                    }, 100);
                }
                break;
            case 2:
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    // Overlay permission is still missing, so a dialog that cannot be cancelled
                    // offers only to ask again or quit, which repeats until the permission is
                    // granted.
                    if (!Settings.canDrawOverlays(this)) {
                        // Warn user that overlays are required
                        new AlertDialog.Builder(this)
                                .setTitle("Permission required")
                                .setMessage("Overlays are required for SylaZo to check in the background. Because this is critical to the function of the app, it is otherwise not useful without it and you cannot continue until it is enabled.")
                                .setPositiveButton("Enable overlays", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        requestOverlayPermission();
                                    }
                                })
                                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
                break;
            case 3:
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    // If the app is still optimized, the user must confirm. "Yes" stores the
                    // confirmation and then shows the follow-up notice built above, and "Go back"
                    // opens the system prompt again.
                    if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        final AlertDialog optimizationDialog =
                                new AlertDialog.Builder(this)

                                        .setMessage("SylaZo will not be able to reliably check when your device is asleep. If you wish to change this in the future, you will need to go to your device's settings and disable battery optimization for SylaZo.")
                                        .setPositiveButton("Got it", null)
                                        .create();


                        new AlertDialog.Builder(this)
                                .setTitle("Optimization not suggested")
                                .setMessage("If you do not disable optimization then your device will prevent SylaZo from properly checking in the background when your device enters doze mode, which happens sometime after it sleeps. This means the times that the checks occur are at the mercy of your device's power settings and will not follow the frequency you choose. \n\nIf you plan to do the checks yourself and don't need them to happen when your device's screen is off, or you don't need the checks to happen at reliable intervals then select YES. Otherwise GO BACK and disable the setting.")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                                .putBoolean("confirmed_optimization", true).commit();
                                        optimizationDialog.show();
                                    }
                                })
                                .setNegativeButton("Go back", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        requestBatteryOptimization();
                                    }
                                })
                                .show();

                    } else {
                        // Already exempt, so the confirmation is stored and
                        // requestBatteryOptimization will not prompt on later launches.
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                .putBoolean("confirmed_optimization", true).commit();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely during the fab reveal, so the activity cannot finish while
        // BrowsingActivity is about to start.
        if (!revealing) {
            if (drawerLayout.isDrawerOpen(navigationView)) {
                drawerLayout.closeDrawer(navigationView);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
        // Only the first non-null tutorial in this order is handled. Its reference gets a dismiss(false)
        // call and is then rebuilt by its show method, so the target is looked up again in the new
        // layout. The create tutorial is posted rather than run at once.
        if (createTutorial != null) {
            createTutorial.dismiss(false);

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showCreateTutorial();
                }
            });
        } else if (firstBeaconTutorial != null) {
            firstBeaconTutorial.dismiss(false);
            showFirstBeaconTutorial();
        } else if (sortTutorial != null) {
            sortTutorial.dismiss(false);
            showSortTutorial();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so the overlay settings screen is requested first on every
        // launch where the permission is missing.
        requestOverlayPermission();

        // Keep default values up to date with latest version
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // The first call reads its XML only once per install; the others pass true, so their files
        // are read on every launch and keys added later get defaults. Values the user already set
        // are never overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.pref_notifications, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_status_notifications, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_colour, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_actions, true);

        // Both helpers exist before super.onCreate runs, so anything that base code triggers can
        // already use them.
        notificationHelper = new NotificationHelper(this);
        beaconCommander = new BeaconCommander(this);

        super.onCreate(savedInstanceState);
        setThemeEnabled(true); // Indicate theme can be applied
        // The thread gives MessageHandler a looper off the main thread, so its resend loop does
        // not block the UI.
        HandlerThread thread = new HandlerThread("Main Activity");
        thread.start();
        messageHandler = new MessageHandler(thread.getLooper(), this);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Extras are read now but handled only after beacons are loaded, because openBeaconDetails
        // checks ids against the manager.
        Bundle activityBundle = getIntent().getExtras();
        openedFromNotification = activityBundle != null && activityBundle.getBoolean("notification", false);

        // Setup theme
        ThemeColours.loadThemeColours(this);
        // Disable problem layer which cuts off view
        RevealFrameLayout frameLayout = (RevealFrameLayout) findViewById(R.id.revealFrameLayout);
        disableHardwareAcceleration(frameLayout);

        transitionBackground = (RelativeLayout) findViewById(R.id.transitionBackground);
        // FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!revealing) {
                    revealing = true;
                    // The reveal starts at the fab's centre and grows to the view's diagonal, so
                    // every corner is covered. For a 1080×1920 view the end radius is about 2203
                    // px.
                    float endRadius = (float) Math.hypot(transitionBackground.getWidth(), transitionBackground.getHeight());
                    Animator animator = ViewAnimationUtils.createCircularReveal(transitionBackground,
                            (fab.getLeft() + fab.getRight()) / 2, (fab.getTop() + fab.getBottom()) / 2, 0, endRadius);
                    transitionBackground.setVisibility(View.VISIBLE);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            Intent intent = new Intent(getApplicationContext(), BrowsingActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            // The flag drops only when the animation ends, and onResume hides
                            // transitionBackground so the list shows again on return.
                            revealing = false;
                        }
                    });
                    animator.start();
                }
            }
        });

        beaconManager = BeaconManager.getInstance();
        // This activity listens to the singleton from creation; onPause removes the listener and
        // onResume adds it again.
        beaconManager.addListener(this);

        serviceStateReceiver = new ServiceStateReceiver();

        // Must come before the navigation listener and setupDrawer, which both use views looked up
        // here.
        initViews();

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        onDrawerItemSelected(menuItem);
                        return true;
                    }
                });

        // First setup drawer
        setupDrawer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setupRecyclerView();

        // Load beacons
        List<Beacon> alertList = AlertStorage.loadAlerts(this);

        // Loading happens after the adapter and swipe helper are in place, so any callbacks the
        // load makes find the list ready.
        beaconManager.loadBeacons(alertList, this);

        // Start the background service
        if (!openedFromNotification) {
            // The service is started only if it is not already running and "pref_service_on" is
            // stored as true.
            if (!isServiceRunning(BeaconService.class)) {
                boolean serviceOn = PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("pref_service_on", false);
                if (serviceOn) {
                    startService();
                }
            }
        }

        if (activityBundle != null) {
            openedFromNotification = activityBundle.getBoolean("notification", false);

            // A notification launch opens that beacon's details straight away and logs the event;
            // the flag is then cleared so it does not stay set.
            if (openedFromNotification) {
                openBeaconDetails(activityBundle.getInt("id"), null);
                AnalyticsTracker.sendEvent("Notification", "Open in app");
                openedFromNotification = false;

            }
        }

        AnalyticsTracker.initTracker(getApplication());

        setOptionalIconsVisible(true);

        // Start up crash reporting
        Fabric.with(this, new Crashlytics());

        // Request necessary permissions
        requestBatteryOptimization();
        // Both prompts are started here; the policy dialog then leads into the create tutorial.
        showPolicyDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        drawerLayout.closeDrawer(navigationView);

        switch (item.getItemId()) {

            // Turns on background checking
            case R.id.startAll:
                // Starting needs at least one beacon and one with notifications enabled; otherwise
                // a toast explains why nothing happened.
                if (beaconManager.getBeaconCount() == 0) {
                    Toast.makeText(this, "No beacons to start", Toast.LENGTH_SHORT).show();
                } else if (!beaconManager.anyNotificationsEnabled()) {
                    Toast.makeText(this, "No enabled beacons to start", Toast.LENGTH_SHORT).show();
                } else {
                    startService();
                    AnalyticsTracker.sendEvent("Beacons", "Start all");
                }
                break;

            // Sorts the beacons by their set mode
            case R.id.sort:
                // Sorting an empty list is refused with a toast; otherwise the sort dialog handles
                // the choice and the item is reported as consumed.
                if (beaconManager.getBeaconCount() == 0) {
                    Toast.makeText(this, "No beacons to sort", Toast.LENGTH_SHORT).show();
                } else {
                    showSortDialog();
                }
                return true;

            // Checks all beacons
            case R.id.checkAll:
                if (beaconManager.getBeaconCount() == 0) {
                    Toast.makeText(this, "No beacons to check", Toast.LENGTH_SHORT).show();
                } else {
                    checkAllBeacons();
                }
                return true;

            // Resets all beacons to unknown
            case R.id.resetAll:
                if (beaconManager.getBeaconCount() == 0) {
                    Toast.makeText(this, "No beacons to reset", Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage("Reset all beacon statuses?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    // Every beacon gets status 1 and a status-change notification
                                    // with 2 for its id, and the list is saved afterwards so the
                                    // reset survives a restart.
                                    for (Beacon beacon : beaconManager.getBeacons()) {
                                        beacon.setStatus(1);
                                        beaconManager.notifyStatusChanged(beacon.getId(), 2);
                                    }
                                    snackbar = Snackbar.make(fab, "Statuses reset", Snackbar.LENGTH_SHORT);
                                    snackbar.getView().setBackgroundColor(
                                            ResourcesCompat.getColor(getResources(), R.color.detailsMenuColourDark, null));
                                    snackbar.show();

                                    AlertStorage.saveAlerts(MainActivity.this);
                                    AnalyticsTracker.sendEvent("Beacons", "Reset status");
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                return true;

            // Deletes all beacons
            case R.id.deleteAll:
                // An empty list returns early with a toast; otherwise confirmDeleteAll asks first,
                // and the case falls through to the super call at the end.
                if (beaconManager.getBeaconCount() == 0) {
                    Toast.makeText(this, "No beacons to delete", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    confirmDeleteAll();
                }
                break;

            case R.id.stop_service:
                // Ensure service isn't started with nothing to check
                if (isServiceRunning(BeaconService.class)) {
                    Intent stopServiceIntent = new Intent(this, BeaconService.class);
                    stopService(stopServiceIntent);
                } else {
                    // Service isn't running so check whether we can start it
                    if (beaconManager.getBeaconCount() == 0) {
                        Toast.makeText(this, "No beacons to start", Toast.LENGTH_SHORT).show();
                    } else if (!beaconManager.anyNotificationsEnabled()) {
                        Toast.makeText(this, "No enabled beacons to start", Toast.LENGTH_SHORT).show();
                    } else {
                        startService();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only by cases that break out of the switch, such as startAll and deleteAll.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the adapter, hiding the snackbar and removing the manager listener undo the work
        // onResume sets up.
        alertAdapter.cancelPending();

        dismissSnackbar();
        beaconManager.removeListener(this);

        try {
            // Undoes the registration made in onResume, so the receiver is not left registered
            // while the screen is in the background.
            unregisterReceiver(serviceStateReceiver);
        } catch (Exception e) {
            //Receiver not registered
            IntentFilter filter = new IntentFilter();
            filter.addAction("service");
            registerReceiver(serviceStateReceiver, filter);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle once the saved drawer state has been restored, so the toolbar icon
        // matches it.
        drawerToggle.syncState();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cached for ServiceStateReceiver; the title is set here from the service's running state
        // each time the menu is prepared.
        stopServiceItem = menu.findItem(R.id.stop_service);

        if (isServiceRunning(BeaconService.class)) {
            stopServiceItem.setTitle(getString(R.string.service_stop));
        } else {
            stopServiceItem.setTitle(getString(R.string.service_start));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the reveal layer left from the fab transition, so returning from BrowsingActivity
        // shows the list.
        transitionBackground.setVisibility(View.INVISIBLE);
        logSettings();
        alertAdapter.refresh();
        invalidateOptionsMenu(); // Ensure menu state up to date
        ThemeManager.getInstance().addListener(this);
        beaconManager.addListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("service");
        // From Android 14 a receiver of an app's own broadcast must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serviceStateReceiver, filter);
        }

        // The service is stopped when no beacon has notifications enabled, or when it is running
        // and no beacon is active.
        if (!beaconManager.anyNotificationsEnabled() || (!beaconManager.hasActiveBeacon() && isServiceRunning(BeaconService.class))) {
            Intent stopService = new Intent(this, BeaconService.class);
            stopService(stopService);
        }

        // Pull-to-refresh is offered only while at least one beacon exists.
        if (beaconManager.getBeaconCount() == 0) {
            refreshLayout.setEnabled(false);
        } else {
            refreshLayout.setEnabled(true);
        }

        // The saved sort is applied again on every resume; with nothing saved, 2 runs
        // sortByOldest, which calls beaconManager.sortByDate.
        sortBeacons(PreferenceManager.getDefaultSharedPreferences(this).getInt("KEY_SORT", 2));
        // The first-beacon tutorial is tried on each resume unless one is already showing; its own
        // checks decide whether it appears.
        if (firstBeaconTutorial == null) {
            showFirstBeaconTutorial();
        }

    }

    /**
     * Receiver to indicate when the service is running or stopped to change menu items
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // A true "connection" extra offers stop, and false or a missing extra offers start.
            // The null check covers broadcasts that arrive before the menu has been prepared.
            boolean connected = intent.getBooleanExtra("connection", false);
            String title = connected ? getString(R.string.service_stop) : getString(R.string.service_start);

            if (stopServiceItem != null) {
                stopServiceItem.setTitle(title);
            }
        }
    }

    /**
     * Handler during certain transitions to allow operations to be deferred until animations etc are over
     */
    private static class MessageHandler extends Handler {
        /**
         * A weak reference, so a handler thread that outlives the activity does not keep it
         * reachable; messages that arrive after collection are dropped.
         */
        private WeakReference<MainActivity> activityRef;
        MainActivity activity;

        MessageHandler(Looper looper, MainActivity activity) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message message) {
            super.handleMessage(message);

            // Re-read on each message, so a collected activity is seen as null and the message is
            // ignored.
            activity = activityRef.get();
            if (activity != null) {
                // While isBusy is true, the same bundle is sent again as a new message, so the row
                // update keeps being retried on this thread until every flag is clear.
                if (!activity.isBusy()) {
                    final int position = message.getData().getInt("position");
                    activity.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread through uiHandler, with the index computed
                            // when onBeaconChanged queued the message.
                            activity.alertAdapter.notifyItemChanged(position);
                        }
                    });

                } else {
                    Message newMessage = obtainMessage();
                    newMessage.setData(message.getData());
                    sendMessage(newMessage);
                }
            }
        }
    }

    /**
     * Sorts the beacons into the specified mode of ordering.
     */
    private class SortTask extends AsyncTask<Void, Void, Void> {

        /**
         * Mode 0 sorts newest first, 1 by date and 2 by name; the sortBy wrappers on the activity
         * pass these values in.
         */
        private int sortMode;

        public SortTask(int sortMode) {
            this.sortMode = sortMode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Raising the flag holds queued row updates in MessageHandler until the reorder
            // runnable clears it after 1000 ms.
            reordering = true;
            switch (sortMode) {
                case 0:
                    beaconManager.sortByNewest();
                    break;
                case 1:
                    beaconManager.sortByDate();
                    break;
                case 2:
                    beaconManager.sortByName();
                    break;

            }
            // Once the adapter is told about the new order, the reorder runnable saves the sorted
            // list and lowers the flag.
            alertAdapter.notifyDataSetChanged();
            messageHandler.postDelayed(clearReorderRunnable, 1000);
        }
    }
}
