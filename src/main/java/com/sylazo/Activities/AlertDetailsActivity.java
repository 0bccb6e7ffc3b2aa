/*
 * Shows one beacon's details over a background WebView. The details are its status, the next check
 * time, a grid of actions and a floating action button, and the WebView holds the latest stored
 * page with the watched element highlighted. onCreate finds the beacon from the intent extras or
 * the saved state and wires up the views. onResume registers the activity as a BeaconListener, so
 * onBeaconChanged callbacks update progress, status text and the page until onPause unregisters it.
 * Grid taps and the FAB both go through onMenuAction's integer codes. The page is shown or hidden
 * by sliding the detail panel away and back, and a debounced PageLoadHandler runs the highlight
 * script once a load settles.
 */
package com.sylazo.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.BeaconCommander;
import com.sylazo.BeaconManager;
import com.sylazo.AlertStorage;
import com.sylazo.CustomLayoutManager;
import com.sylazo.R;
import com.sylazo.StatusText;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.adapters.GridAdapter;
import com.sylazo.listeners.BeaconListener;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Show alert details, handle menu actions etc
 */
public class AlertDetailsActivity extends BaseActivity implements BeaconListener {
    /**
     * The beacon on screen, set in onCreate; almost every method dereferences it, so it must be
     * found before onResume runs.
     */
    private Beacon alert;
    /**
     * Shared singleton that supplies beacon state (status, last-checked value) and the listener
     * events this activity receives.
     */
    private BeaconManager beaconManager = BeaconManager.getInstance();
    private TextView statusTextView;
    private TextView timeTextView;
    private TextView nameTextView;
    private Toast toast;
    private ImageView icon;
    private WebView webView;
    private BeaconCommander scheduler;
    private FloatingActionButton fab;
    private View linearLayout;
    private AlertDetailsActivity.FlingListener gestureListener;
    private Button enabledButton;
    private RecyclerView recyclerView;
    private GridAdapter adapter;
    /**
     * Kept so a second click on the enable button can remove a toggle that was posted but has not
     * run yet.
     */
    private Runnable pendingToggle;
    private RevealFrameLayout appBarFrame;
    private AppBarLayout fakeAppBar;
    private SharedPreferences prefs;
    /**
     * Saved in onCreateOptionsMenu; showWebView and hideWebView retitle an item in it, so they
     * need the options menu to exist first.
     */
    private Menu menu;
    /**
     * Progress bar params captured in onResume; hideWebView puts them back after showWebView
     * replaced them.
     */
    private CoordinatorLayout.LayoutParams webViewLayoutParams;
    private View noWebViewPlaceHolder;
    private ProgressBar progressBar;
    private ProgressBar webViewProgressBar;

    private GestureDetectorCompat gestureDetector;
    private View divider;

    private AlertDetailsActivity.PageLoadHandler handler;

    /**
     * Used for next-check times under a week away, e.g. "Mon, 12:00 PM"; dateTimeFormat adds month
     * and day for longer waits.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, h:mm a");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE MMM dd, h:mm a");

    /**
     * True while the page is uncovered; saved and restored across recreation, and checked by back,
     * fling and menu handling.
     */
    private boolean webViewShown = false;
    /**
     * True when the beacon has a stored page entry; showDim and hideDim do nothing while it is
     * false.
     */
    private boolean hasPage = false;
    /**
     * Key of the entry last loaded into the WebView, compared in loadPageIfChanged so the same
     * entry is not reloaded.
     */
    private String lastUrl = "";
    /**
     * Mirrors whether the error dialog is open so onSaveInstanceState can record it and the dialog
     * is reopened after recreation.
     */
    private boolean errorDialogShowing = false;

    /**
     * AlphaAnimation alone leaves the view's visibility unchanged, so with no listener the default
     * one hides the view at the end. A caller that passes its own listener must hide the view
     * itself, as loadPageIfChanged does.
     */
    private void fadeOut(final View view, int duration, Animation.AnimationListener listener) {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(duration);


        if (listener == null) {
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            fadeOutAnimation.setAnimationListener(listener);
        }
        view.startAnimation(fadeOutAnimation);
    }

    private void configureWebView(WebView webView) {
        webView.setHapticFeedbackEnabled(false);
        // Returning true consumes long presses, so the page never gets the long-press behaviour;
        // haptic feedback is off to match.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // This listener replaces the fling listener set in onCreate, so flings do not toggle the
        // page while it is shown.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On lift the event's x is moved to twice the view width, past its right edge.
                // Returning false still lets the WebView handle every event, so scrolling keeps
                // working.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    event.setLocation(webView.getWidth()*2, event.getY());
                }
                return false;
            }
        });
    }

    private void showWebView(final WebViewCallback callback) {
        // The flag is set first so back, fling and menu handlers see the new state at once.
        webViewShown = true;
        icon.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        menu.findItem(R.id.openWebView).setTitle("Show menu");

        // change layout params of the webview progress bar

        CoordinatorLayout.LayoutParams newParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        newParams.setAnchorId(R.id.webView);
        newParams.anchorGravity = Gravity.CENTER;

        // The page progress bar gets fresh wrap-content params that refer to the WebView id with
        // centre gravity. hideWebView later restores the params captured in onResume.
        webViewProgressBar.setLayoutParams(newParams);

        // The panel slides down by its own height over 500 ms, uncovering the page. The callback
        // fires only when the slide ends, and openAutomaticBrowse relies on that to start its
        // activity after the panel is gone.
        ViewPropertyAnimator animator = linearLayout.animate().translationY(linearLayout.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fab.hide();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) callback.onShown();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();

        // The dim overlay fades out at the same time so the page is seen at full brightness.
        hideDim();
        webView.setVerticalScrollBarEnabled(true);

        // Scrollbars come on and the touch handling switches from fling detection to normal page
        // interaction.
        configureWebView(webView);

        // A white-tinted cross is built here; hideWebView does the same with the back arrow.
        Drawable crossDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        crossDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(crossDrawable);
    }

    /**
     * Only the time part is coloured with the secondary text colour; the "Next check: " label
     * keeps the view's default colour.
     */
    private void setNextCheckText(String time) {
        SpannableString styledTime = new SpannableString(time);
        styledTime.setSpan(new ForegroundColorSpan(ThemeColours.secondaryTextColour), 0,
                time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeTextView.setText(TextUtils.concat("Next check: ", styledTime));
    }

    /**
     * Maps an action label stored in preferences to an onMenuAction code. Any label not listed
     * falls back to 4, the logbook. For example "Check now" gives 2, which onMenuAction sends to
     * checkNow.
     */
    private int actionCode(String actionString) {
        int action = 4;
        switch (actionString) {
            case "Automatic browse":
                action = 5;
                break;
            case "Edit":
                action = 1;
                break;
            case "Logbook":
                action = 4;
                break;
            case "View in browser":
                action = 3;
                break;
            case"Check now":
                action =  2;
                break;
        }
        return action;
    }

    private void fadeIn(final View view, int duration, Animation.AnimationListener listener) {
        // Opposite of fadeOut: the alpha runs from 0 to 1.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setAnimationListener(listener);


        // The view is made visible before the animation starts, or the fade would not be drawn;
        // with a null listener nothing runs at the end.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fadeInAnimation);
    }

    /**
     * Puts the fling-detecting touch listener back on the WebView field, so a gesture on the
     * background page opens it again, and hides the scrollbar.
     */
    private void setWebViewTouchListener(WebView view) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return gestureDetector.onTouchEvent(event);
            }
        });
        webView.setVerticalScrollBarEnabled(false);
    }

    private void hideWebView(final WebViewCallback callback) {
        // Cleared first so back and fling handling treat the page as covered from now on.
        webViewShown = false;
        // Fades the dim back in over 500 ms, but only when a page exists (hasPage).
        showDim(500);
        setWebViewTouchListener(webView);
        menu.findItem(R.id.openWebView).setTitle("Show web page");

        // Restores the params captured in onResume, undoing the ones set in showWebView.
        webViewProgressBar.setLayoutParams(webViewLayoutParams);

        // Made visible before sliding back to 0 so the panel is drawn during the slide.
        linearLayout.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = linearLayout.animate().translationY(0).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The icon and divider, hidden by showWebView, come back as the slide begins.
                fab.show();
                icon.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener is cleared from the panel's animator so later animations of the
                // panel do not run this callback again.
                linearLayout.animate().setListener(null);
                if (callback != null) callback.onHidden();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        webView.setVerticalScrollBarEnabled(false);
        animator.start();

        // Builds the white back arrow again, reversing the cross chosen in showWebView.
        Drawable backArrowDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_24px, null);
        backArrowDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(backArrowDrawable);
    }

    private void showDim(int duration) {
        if (hasPage) {
            fadeIn(findViewById(R.id.bac_dim_layout), duration, null);
        }
    }

    /**
     * Progress is reset to 0 so that a later switch back to determinate mode starts from an empty
     * bar.
     */
    private void showIndeterminateProgress(int colour) {
        progressBar.getIndeterminateDrawable().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
    }

    /**
     * Status text is coloured by its label: "No change" gets the secondary colour, "Change" the
     * change colour, and anything else the error colour. The error-info view is hidden for status
     * 0 or 1 and shown otherwise; tapping it opens showErrorDialog.
     */
    private void updateStatusText() {
        String status = beaconManager.getStatusString(alert.getStatus());
        int color = TextUtils.equals(status, "No change") ? ThemeColours.secondaryTextColour : TextUtils.equals(status, "Change") ? ThemeColours.changeColour : ThemeColours.errorColour;
        SpannableString statusText = new SpannableString(status);
        statusText.setSpan(new ForegroundColorSpan(color), 0, beaconManager.getStatusString(alert.getStatus()).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        statusTextView.setText(TextUtils.concat("Status of last check: ", statusText));

        if (alert.getStatus() == 0 || alert.getStatus() == 1) {
            findViewById(R.id.errorInfo).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.errorInfo).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preference defaults to true, so the dialog appears on first open and on every recreation
     * until "Got it" is pressed. commit writes the flag synchronously.
     */
    private void showMenuTutorial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("menuTutorial", true)) {
            new AlertDialog.Builder(this)
                    .setTitle("Viewing the background")
                    .setMessage("If a web page is displayed in the background then you can view it by using a fling gesture. Simply swipe in any direction and lift your finger in one smooth motion. You can also open it from the toolbar.")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager
                                    .getDefaultSharedPreferences(AlertDetailsActivity.this)
                                    .edit()
                                    .putBoolean("menuTutorial", false)
                                    .commit();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * StatusText.describeStatus returns a name at index 0 and a description at index 1, which fill
     * the inflated layout.
     */
    private void showErrorDialog() {
        errorDialogShowing = true;
        View view = getLayoutInflater().inflate(R.layout.error_dialog, null, false);
        ((TextView)view.findViewById(R.id.errorName)).setText(StatusText.describeStatus(alert.getStatus())[0]);
        ((TextView)view.findViewById(R.id.errorDescription)).setText(StatusText.describeStatus(alert.getStatus())[1]);
        // Close, dismiss and cancel all clear errorDialogShowing, so every way of closing the
        // dialog resets the flag saved in onSaveInstanceState.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle("Error info")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorDialogShowing = false;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        errorDialogShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        errorDialogShowing = false;

                    }
                })
                .create();
        // Only status 2 gets a "Help" button. Its view is looked up once the dialog is shown and
        // given a click listener that opens the "Navigation problem" help topic.
        if (alert.getStatus() == 2) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Help", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiUtils.openHelp(AlertDetailsActivity.this, "Navigation problem");
                        }
                    });
                }
            });
        }
        dialog.show();
    }

    /**
     * The label names the action a click will perform: "Disable" while notifications are on,
     * "Enable" while they are off.
     */
    private void updateEnabledButton() {
        String s;
        if (alert.isNotificationsEnabled()) {
            s = "Disable";
        } else {
            s = "Enable";
        }

        enabledButton.setText(s);
    }

    private void hideDim() {
        if (hasPage) {
            fadeOut(findViewById(R.id.bac_dim_layout), 500, null);
        }
    }

    /**
     * Prepares the toolbar inside the reveal frame before it is first revealed. Its menu is
     * replaced, help is tinted, restart is hidden, stop is shown and a white cross is set as
     * navigation icon. concealAppBar resets the stop title and toolbar title after each run.
     */
    private void setupFakeToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.fakeToolbar);
        toolbar.setTitle("Auto-browsing");
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_auto_browse);
        toolbar.getMenu().findItem(R.id.help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.getMenu().findItem(R.id.restart).setVisible(false);
        toolbar.getMenu().findItem(R.id.stop).setVisible(true);
        Drawable crossDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        crossDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(crossDrawable);
}

    /**
     * Circular reveal from the bar's centre. The end radius is the half-diagonal, so the circle
     * reaches the corners; a 1080×168 bar gives centre (540, 84) and radius about 546.5.
     */
    private void revealAppBar() {
        int centerX = fakeAppBar.getWidth() / 2;
        int centerY = fakeAppBar.getHeight() / 2;

        float radius = (float) Math.hypot(centerX, centerY);

        Animator anim = ViewAnimationUtils.createCircularReveal(fakeAppBar, centerX, centerY, 0, radius);
        // Visibility is set before start so the growing circle is drawn.
        fakeAppBar.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Runs the reveal in reverse, from the half-diagonal radius down to 0.
     */
    private void concealAppBar() {
        int centerX = fakeAppBar.getWidth() / 2;
        int centerY = fakeAppBar.getHeight() / 2;

        float radius = (float) Math.hypot(centerX, centerY);

        Animator anim = ViewAnimationUtils.createCircularReveal(fakeAppBar, centerX, centerY, radius, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After the shrink the bar is hidden and the labels set by onActivityResult go
                // back to "STOP" and "Auto-browsing". The activity's own toolbar then goes back
                // through the same calls onCreate makes.
                fakeAppBar.setVisibility(View.INVISIBLE);
                ((Toolbar)findViewById(R.id.fakeToolbar)).getMenu().findItem(R.id.stop).setTitle("STOP");
                ((Toolbar)findViewById(R.id.fakeToolbar)).setTitle("Auto-browsing");
                Toolbar toolbar = (Toolbar)AlertDetailsActivity.this.findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        });
        anim.start();
    }

    /**
     * The maximum is set to the beacon's duration only in determinate mode. The bar then animates
     * linearly over 500 ms to the getLastChecked value, cast to int. With a 3,600,000 ms duration
     * and a value of 900,000 the bar ends a quarter full.
     */
    private void updateProgress() {
        if (!progressBar.isIndeterminate()) progressBar.setMax(alert.getDurationMillis());
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", (int) beaconManager.getLastChecked(alert.getId()));
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
    }

    /**
     * The getLastChecked value is read here as milliseconds until the next check, and the display
     * is chosen by the manager's status for this beacon.
     */
    private void updateNextCheck() {
        long timeToNextCheck = beaconManager.getLastChecked(alert.getId());
        switch (beaconManager.getStatus(alert.getId())) {
            case 0:
                progressBar.setIndeterminate(false);
                Calendar nextCheck = Calendar.getInstance();
                // The next check is now plus the value. For a 7,200,000 ms value at Monday 10:00
                // this gives Mon 12:00, shown with timeFormat as "Mon, 12:00 PM".
                nextCheck.add(Calendar.MILLISECOND, (int) timeToNextCheck);
                if (timeToNextCheck > 0) {
                    // A week or more ahead also shows month and day; zero or a negative value
                    // shows "N/A".
                    if (timeToNextCheck >= DateUtils.WEEK_IN_MILLIS) {
                        setNextCheckText(dateTimeFormat.format(nextCheck.getTime()));
                    } else {
                        setNextCheckText(timeFormat.format(nextCheck.getTime()));
                    }
                } else {
                    setNextCheckText("N/A");
                }
                break;

            // Statuses 1 and 2 switch the bar to indeterminate, tinted accent or error, and show
            // "N/A".
            case 1:
                showIndeterminateProgress(ThemeColours.accentColour);
               setNextCheckText("N/A");
                break;

            case 2:
                showIndeterminateProgress(ThemeColours.errorColour);
              setNextCheckText("N/A");
                break;

            // Status 3 resets the stored value to 0 as well as showing "N/A"; any other status
            // leaves the display unchanged.
            case 3:
                progressBar.setIndeterminate(false);
                beaconManager.setLastChecked(alert.getId(), 0);
                setNextCheckText("N/A");
                break;
        }
    }

    /**
     * Shares the activity lock with onBeaconChanged and loadPageIfChanged, and Java locks are
     * reentrant, so these nested calls do not block. Only status 0 refreshes the grid and checks
     * for a new page.
     */
    private synchronized void onAlertChecked() {
        updateStatusText();
        if (alert.getStatus() == 0) {
            adapter.notifyDataSetChanged();
            loadPageIfChanged();
        }
    }

    /**
     * Reloads the page only when the latest entry exists and its key differs from lastUrl. lastUrl
     * is updated before the load starts, so a repeated call with the same key does nothing. With
     * no entry, the spinner is hidden and the placeholder shown.
     */
    private synchronized void loadPageIfChanged() {
        if (alert.getLatestEntry().exists()) {
            if (!lastUrl.equals(alert.getLatestEntry().getFilePath())) {
                lastUrl = alert.getLatestEntry().getFilePath();
                // A visible page first fades out over 250 ms; the WebView is only hidden and the
                // new file loaded after the fade ends.
                if (webView.getVisibility() == View.VISIBLE) {
                    fadeOut(webView, 250, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            webView.setVisibility(View.INVISIBLE);
                            webViewProgressBar.setVisibility(View.VISIBLE);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-arms PageLoadHandler's one-shot gate so the debounced
                                    // load message for this page runs the highlight step once.
                                    handler.ready = true;
                                    hasPage = true;
                                    webView.loadUrl("file://" + alert.getLatestEntry().getFilePath());
                                    noWebViewPlaceHolder.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    // An already-hidden WebView skips the fade and loads straight away, on a later
                    // pass of the handler's queue.
                    webViewProgressBar.setVisibility(View.VISIBLE);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.ready = true;
                            hasPage = true;
                            webView.loadUrl("file://" + alert.getLatestEntry().getFilePath());
                            noWebViewPlaceHolder.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

        } else {
            webViewProgressBar.setVisibility(View.INVISIBLE);
            noWebViewPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the entry's stored offset, converted from dp to pixels; below API 21 nothing is
     * scrolled.
     */
    private void scrollWebViewToTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.scrollTo(0, UiUtils.dipToPixels(alert.getLatestEntry().getScroll(), this));
        }
    }

    /**
     * Chooses the FAB's action, icon and colours from preferences. With status actions off, the
     * primary action is always shown on white with the themed icon colour. With them on, status 1
     * looks the same, status 0 uses the change action on the change colour, and any other status
     * uses the error action on the error colour with a white icon.
     */
    private void setupFab() {
        int status = alert.getStatus();
        String action = "Logbook";
        int icon = R.drawable.ic_book_24px;
        int foregroundColour = Color.WHITE;
        int backgroundColour = ResourcesCompat.getColor(getResources(), R.color.alertMenuLightThemeIconColour, null);
        boolean enabled = prefs.getBoolean("pref_status_actions_on", false);

        if (enabled) {
            if (status == 1) {
                action = prefs.getString("pref_primary_action", "Logbook");
                backgroundColour = Color.WHITE;
                foregroundColour = ResourcesCompat.getColor(getResources(), R.color.alertMenuLightThemeIconColour, null);
            } else if (status == 0) {
                action = prefs.getString("pref_primary_action_change", "View in browser");
                backgroundColour = ThemeColours.changeColour;
            } else {
                action = prefs.getString("pref_primary_action_error", "Automatic browse");
                backgroundColour = ThemeColours.errorColour;
            }
        } else {
            action = prefs.getString("pref_primary_action", "Logbook");
            backgroundColour = Color.WHITE;
            foregroundColour = ResourcesCompat.getColor(getResources(), R.color.alertMenuLightThemeIconColour, null);
        }

        // Labels not listed keep the book icon, and actionCode also maps them to the logbook, so
        // icon and action stay consistent.
        switch (action) {
            case "Automatic browse":
                icon = R.drawable.ic_visibility_24px;
                break;
            case "Edit":
                icon = R.drawable.ic_mode_edit_24px;
                break;
            case "Logbook":
                icon = R.drawable.ic_book_24px;
                break;
            case "View in browser":
                icon = R.drawable.ic_language_24px;
                break;
            case"Check now":
                icon = R.drawable.ic_refresh_24px;
                break;
        }

        fab.setImageResource(icon);
        fab.getDrawable().setColorFilter(foregroundColour, PorterDuff.Mode.SRC_IN);
        fab.setBackgroundTintList(ColorStateList.valueOf(backgroundColour));

        // Copied to a final local so the anonymous click listener can capture it.
        final String fabAction = action;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuAction(actionCode(fabAction));
                // The event label joins status text, action and switch state, e.g. "No change,
                // Edit, true".
                AnalyticsTracker.sendEventWithLabel("Beacon Menu", "Pressed FAB", beaconManager.getStatusString(status) + ", " + fabAction + ", " + enabled);
            }
        });
    }

    /**
     * Returns a script that defines highlight() and calls it at once. The function finds the first
     * element matching the selector, sets its background colour and outline, and scrolls it into
     * view.
     */
    public String buildHighlightScript(String selector, String background, String outline) {
        // escape the selector so it stays inside its JavaScript string literal
        String escapedSelector = selector == null ? null : selector.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. For example a[title='x'] becomes a[title=\'x\'].
        return "function highlight(){ var elem = document.querySelector('" + escapedSelector + "');"
            + "elem.style.backgroundColor = '" + background + "';"
            + "elem.style.outline=\"" + outline + "\";"
            + "elem.scrollIntoView()}"
            + "highlight();";
    }

    /**
     * Events for other beacons are ignored. Code 0 animates progress, 1 refreshes the next-check
     * text, 2 handles a finished check and 7 handles a failed check; any other code is ignored.
     */
    @Override
    public synchronized void onBeaconChanged(int alertId, int status) {
        if (alertId == alert.getId()) {
            switch (status) {
                case 0:
                    updateProgress();
                    break;

                case 1:
                    updateNextCheck();
                    break;

                case 2:
                    onAlertChecked();
                    // Without status actions the FAB never changes by status, so it is left alone.
                    if (!prefs.getBoolean("pref_status_actions_on", false)) break;
                    // With the panel up, setupFab runs inside a
                    // FloatingActionButton.OnVisibilityChangedListener callback, so the new look
                    // is applied on a visibility change; with the page shown it runs at once.
                    if (!webViewShown) {
                        fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                            @Override
                            public void onHidden(FloatingActionButton fab) {
                                super.onHidden(fab);
                                setupFab();
                                fab.show();

                            }
                        });
                    } else {
                        setupFab();
                    }
                    break;

                case 7:
                    // Only when recovery on error is turned off, the button label is forced to
                    // "ENABLE" and a toast says the beacon was disabled.
                    if (!prefs.getBoolean("pref_key_recover_on_error", true)) {
                        enabledButton.setText("ENABLE");
                        Toast.makeText(this, "Check failed. Beacon disabled.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Required by BeaconListener; this screen needs no work on refresh.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Passes the beacon id as "alert_id".
     */
    public void openLogbook(int alertId) {
        Intent intent = new Intent(AlertDetailsActivity.this, LogbookActivity.class);
        intent.putExtra("alert_id", alertId);
        startActivity(intent);
    }

    /**
     * "creating" false tells the edit screen it is changing an existing beacon.
     */
    public void openEditAlert(int alertId) {
        Intent intent = new Intent(AlertDetailsActivity.this, CreateAlertActivity.class);
        intent.putExtra("alert_id", alertId);
        intent.putExtra("creating", false);
        startActivity(intent);
    }

    /**
     * If the beacon is disabled, the enable button's click is simulated first. That click only
     * posts the toggle, so checkSingle runs before the toggle and its startSingle, which happen on
     * a later pass of the main loop.
     */
    public void checkNow(int alertId) {
        if (!alert.isNotificationsEnabled()) {
            enabledButton.performClick();
        }
        scheduler.checkSingle(alertId);
    }

    /**
     * Notifications are turned on, the fake app bar is revealed and the panel slides away.
     * AutomaticBrowseActivity starts for result with request code 0 only once the slide ends, with
     * a fade transition.
     */
    public void openAutomaticBrowse(int alertId) {
        alert.setNotificationsOn(true);
        final Intent intent = new Intent(AlertDetailsActivity.this, AutomaticBrowseActivity.class);
        intent.putExtra("alert_id", alertId);
        revealAppBar();
        showWebView(new WebViewCallback() {
            @Override
            public void onShown() {
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
            }

            @Override
            public void onHidden() {

            }
        });
    }

    /**
     * The URL comes from the note of the beacon found by id; the intent is started in a new task.
     */
    public void openInBrowser(int alertId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(beaconManager.findBeacon(alertId).getNote()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Codes come from GridAdapter taps and, through actionCode, from the FAB: 0 delete, 1 edit, 2
     * check now, 3 view in browser, 4 logbook, 5 automatic browse. Other codes do nothing.
     */
    public void onMenuAction(int actionCode) {
        int alertId = alert.getId();
        switch (actionCode) {
            case 0:
                deleteAlert();
                AnalyticsTracker.sendEvent("Beacon Menu", "Delete");
                break;

            case 1:
                openEditAlert(alertId);
                break;

            case 2:
                checkNow(alertId);
                AnalyticsTracker.sendEvent("Beacon Menu", "Check now");
                break;

            case 3:
                openInBrowser(alertId);
                AnalyticsTracker.sendEvent("Beacon Menu", "View in browser");
                break;

            case 4:
                openLogbook(alertId);
                break;

            case 5:
                openAutomaticBrowse(alertId);
                break;

        }
    }

    /**
     * The beacon is not removed here; its id is returned under result code 1 for the starting
     * activity, and this one finishes.
     */
    public void deleteAlert() { // called by menu delete option
        Intent intent = new Intent();
        intent.putExtra("id", alert.getId());
        setResult(1, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        // A result code of 0 ends automatic browsing. The "text" and "title" extras label the fake
        // bar's stop item and title, then the bar is concealed and the panel slides back.
        if (resultCode == RESULT_CANCELED) {
            fakeAppBar.setVisibility(View.VISIBLE);
            ((Toolbar)findViewById(R.id.fakeToolbar)).getMenu().findItem(R.id.stop).setTitle(returnIntent.getStringExtra("text"));
            ((Toolbar)findViewById(R.id.fakeToolbar)).setTitle(returnIntent.getStringExtra("title"));
            concealAppBar();
            hideWebView(null);

        }
    }

    @Override
    public void onBackPressed() {
        // Back first covers the page again and only leaves the activity when the panel is already
        // up; the toolbar's home button uses this too.
        if (webViewShown) {
            hideWebView(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_details);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Details");
        toolbar.setTitleTextColor(ThemeColours.toolbarTextColour);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gestureListener = new AlertDetailsActivity.FlingListener();
        gestureDetector = new GestureDetectorCompat(this, gestureListener);

        linearLayout = findViewById(R.id.linearLayout);
        // Posted so the scroll reset happens after the first layout pass.
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                linearLayout.scrollTo(0, 0);
            }
        });
        scheduler = new BeaconCommander(this);

        // Created on the main thread, so its messages, and the WebView calls they make, run there.
        handler = new AlertDetailsActivity.PageLoadHandler();

        icon = (ImageView)findViewById(R.id.icon);
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        timeTextView = (TextView)findViewById(R.id.timeTextView);
        statusTextView = (TextView)findViewById(R.id.statusTextView);
        webViewProgressBar = (ProgressBar)findViewById(R.id.webViewProgressBar);
        noWebViewPlaceHolder = findViewById(R.id.noWebViewPlaceHolder);
        fakeAppBar = (AppBarLayout)findViewById(R.id.fakeAppBar);
        divider = findViewById(R.id.divider);

        appBarFrame = (RevealFrameLayout)findViewById(R.id.appBarFrame);
        disableHardwareAcceleration(appBarFrame);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(ThemeColours.accentColour, PorterDuff.Mode.SRC_IN);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The beacon id comes from the "id" extra. If the manager does not have that beacon, all
        // beacons are loaded from storage, the lookup is repeated and the analytics tracker is
        // initialised.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            alert = beaconManager.findBeacon(extras.getInt("id"));

            if (alert == null) {
                List<Beacon> newBeacons = AlertStorage.loadAlerts(this);
                beaconManager.loadBeacons(newBeacons, this);
                alert = beaconManager.findBeacon(extras.getInt("id"));
                AnalyticsTracker.initTracker(getApplication());
            }
        } else {
            // Without extras the id saved by onSaveInstanceState is used.
            alert = beaconManager.findBeacon(savedInstanceState.getInt("id"));
        }
        findViewById(R.id.errorInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showErrorDialog();
            }
        });
        webView = (WebView)findViewById(R.id.webView);
        // Page touches feed the fling detector, so any fling over the covered page opens it.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return gestureDetector.onTouchEvent(event);
            }
        });
        webView.setVerticalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        if (settings != null) {
            // Network loads are blocked, so only the stored local file's own content renders.
            // JavaScript stays on for the highlight script.
            settings.setBlockNetworkLoads(true);
            settings.setJavaScriptEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient() {

            // Stays false until the first onPageFinished, so resource loads before that schedule
            // nothing.
            boolean loaded = false;

            @Override
            public void onLoadResource(WebView view, String url) {
                // assume the page is loaded once no resource has loaded for a second
                if (loaded) {
                    // Each new resource load cancels any queued message and restarts the
                    // one-second wait.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Finishing the page arms the resource debounce and starts the first one-second
                // wait for message 0.
                loaded = true;
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        });

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // Grid taps pass their action code straight to onMenuAction.
        adapter = new GridAdapter(alert);
        adapter.setListener(new GridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int actionCode) {
                onMenuAction(actionCode);
            }
        });

        recyclerView.setAdapter(adapter);
        // Three columns, laid out by CustomLayoutManager.
        recyclerView.setLayoutManager(new CustomLayoutManager(this, 3));

        enabledButton = (Button)findViewById(R.id.enabledButton);
        enabledButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels a toggle still waiting in the queue before posting a new one.
                enabledButton.removeCallbacks(pendingToggle);
                pendingToggle = new Runnable() {
                    @Override
                    public void run() {
                        // Flips notifications, then updates toast, label and the disabled icon.
                        alert.setNotificationsOn(!alert.isNotificationsEnabled());
                        toast = Toast.makeText(AlertDetailsActivity.this, "Beacon " + (alert.isNotificationsEnabled() ? "enabled" : "disabled"), Toast.LENGTH_SHORT);
                        toast.show();
                        updateEnabledButton();

                        if (alert.isNotificationsEnabled()) {
                            // Enabling starts scheduling. Disabling cancels the task, sets status
                            // 3 and a last-checked value of 0, which updateNextCheck shows as
                            // "N/A".
                            scheduler.startSingle(alert.getId());
                            findViewById(R.id.disabled).setVisibility(View.GONE);
                        } else {
                            scheduler.cancelTask(alert.getId());
                           BeaconManager.getInstance().setStatus(alert.getId(), 3);
                           BeaconManager.getInstance().setLastChecked(alert.getId(), 0);
                            findViewById(R.id.disabled).setVisibility(View.VISIBLE);
                        }
                        // Every change is persisted at once with all beacons.
                        AlertStorage.saveAlerts(AlertDetailsActivity.this);
                    }
                };
                enabledButton.postDelayed(pendingToggle, 0);
            }
        });
        // The icon keeps its layout image when the beacon has no screenshot.
        if (alert.getScreenshot() != null) icon.setImageBitmap(alert.getScreenshot());

        nameTextView.setText(alert.getName());

        linearLayout.setOnTouchListener(null);

        // Runs once after layout: the listener removes itself first, then centerSpace grows by
        // scrollLayout's height minus the panel's height. With 1600 and 1200 px it grows by 400.
        findViewById(R.id.centerSpace).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                findViewById(R.id.centerSpace).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                findViewById(R.id.centerSpace).getLayoutParams().height += findViewById(R.id.scrollLayout).getHeight() - linearLayout.getHeight();
            }
        });

        ((ImageView)findViewById(R.id.disabled)).getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);

        // setupFakeToolbar runs now so the bar is ready before any reveal.
        showMenuTutorial();
        setupFakeToolbar();

        // Cancels the notification whose id equals this beacon's id.
        NotificationManagerCompat.from(this).cancel(alert.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alert_details, menu);
        // The menu is saved for showWebView and hideWebView. A page left open before recreation is
        // shown again here, because showWebView needs the menu.
        super.onCreateOptionsMenu(menu);

        menu.findItem(R.id.openWebView).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        this.menu = menu;

        if (webViewShown) {
            showWebView(null);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Every item returns true, handled or not.
            case android.R.id.home :
                onBackPressed();
                break;

            // Toggles the page and logs that the menu, not a fling, did it.
            case R.id.openWebView :
                if (webViewShown) {
                    hideWebView(null);
                } else {
                    showWebView(null);
                }
                AnalyticsTracker.sendEventWithLabel("Beacon menu", "Toggled webview", "menu");
                break;

            case R.id.help:
                UiUtils.openHelp(this, "AlertDetailsActivity");
                break;
        }
        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops onBeaconChanged callbacks while the activity is not in the
        // foreground; onResume registers again.
        beaconManager.removeListener(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the flag is restored here; onCreateOptionsMenu uncovers the page.
            webViewShown = savedInstanceState.getBoolean("webview");
            showMenuTutorial();

            // The error dialog is reopened if it was open when state was saved.
            errorDialogShowing = savedInstanceState.getBoolean("errorDialog");
            if (errorDialogShowing) {
                showErrorDialog();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.sendScreenView("AlertDetailsActivity");
        // Registers for events, then refreshes progress, next-check text, FAB, status, grid and
        // the enable label from current state.
        beaconManager.addListener(this);
        updateProgress();
        updateNextCheck();
        setupFab();

        nameTextView.setText(alert.getName());
        updateStatusText();
        adapter.notifyDataSetChanged();
        webViewLayoutParams = (CoordinatorLayout.LayoutParams)webViewProgressBar.getLayoutParams();

        // hasPage is set before loadPageIfChanged, which also sets it to true when it starts a
        // load.
        hasPage = alert.getLatestEntry().exists();
        loadPageIfChanged();
        updateEnabledButton();

        if (alert.isNotificationsEnabled()) {
            findViewById(R.id.disabled).setVisibility(View.GONE);
        } else {
            findViewById(R.id.disabled).setVisibility(View.VISIBLE);
        }

        // With a page, the dim is shown only while the panel is up. Without one, the WebView is
        // hidden and the placeholder shown.
        if (hasPage) {
            if (!webViewShown) {
              findViewById(R.id.bac_dim_layout).setVisibility(View.VISIBLE);
            }
        } else {
            webView.setVisibility(View.INVISIBLE);
            noWebViewPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the id that onCreate reads when there are no extras, plus the page and dialog
        // flags.
        outState.putInt("id", alert.getId());
        outState.putBoolean("webview", webViewShown);
        outState.putBoolean("errorDialog", errorDialogShowing);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the page on a fling in any direction; onDown returns true so the detector keeps the
     * gesture it needs to recognise a fling.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (!webViewShown) {
                AnalyticsTracker.sendEventWithLabel("Alert menu", "Opened webview", "fling");
                showWebView(null);
            }
            return true;
        }
    }

    /**
     * onShown fires after the panel slides away, and onHidden after it slides back.
     */
    private interface WebViewCallback {
        void onShown();
        void onHidden();
    }

    /**
     * Handles the debounced message sent after a page load. ready is a one-shot gate:
     * loadPageIfChanged sets it before each load, and the first message clears it. Later messages
     * from late resource loads then do nothing.
     */
    private class PageLoadHandler extends Handler {
        public boolean ready = true;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (ready) {
                ready = false;

                // Acts only while the WebView is hidden, i.e. during a fresh load, so the page is
                // scrolled and highlighted before it fades in.
                if (webView.getVisibility() != View.VISIBLE) {
                    scrollWebViewToTop();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // These defaults apply when the colour, width and style preferences are unset.
                    int backgroundColour = prefs.getInt("pref_background_colour", -5383962);
                    int outlineColour = prefs.getInt("pref_border_colour", Color.RED);
                    String outlineWidth = prefs.getString("pref_border_width", "thin");
                    String outlineStyle = prefs.getString("pref_border_style", "solid");

                    // The selector is the last entry of the beacon's URL list. The outline becomes
                    // "<css colour> <width> <style>", e.g. with defaults "… thin solid".
                    webView.evaluateJavascript(buildHighlightScript(alert.getUrls().get(alert.getUrls().size() - 1), UiUtils.colorToCss(backgroundColour), UiUtils.colorToCss(outlineColour) + " " + outlineWidth + " " + outlineStyle), new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object value) {
                            onEvaluated((String) value);
                        }

                        public void onEvaluated(String result) {
                            // 150 ms after the script returns, the spinner fades out over 500 ms
                            // and the page fades in over 1 s. The dim is restored while the panel
                            // is up.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fadeOut(webViewProgressBar, 500, null);
                                    fadeIn(webView, 1000, null);
                                    if (!webViewShown) findViewById(R.id.bac_dim_layout).setVisibility(View.VISIBLE);
                                }
                            }, 150);
                        }
                    });
                }
            }
        }
    }
}
