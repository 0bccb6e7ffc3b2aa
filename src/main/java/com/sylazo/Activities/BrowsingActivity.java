/*
 * Runs an in-app browser where the user navigates to a page and then picks one element of it to
 * watch. While browsing, taps, form input, keyboard submits and back presses are appended to the
 * shared history list, which loadUrl clears on each new load. The action button switches the
 * WebView into selection mode, where touches go to injected scripts that report an element's CSS
 * path, and handleSelection highlights it using the selection and previousSelection styles. The
 * check button gathers the element's data and scroll offset in openCreateAlert and hands them,
 * with the history, to CreateAlertActivity or, when editing, to a preview fragment. Results come
 * back through onActivityResult or openFragment, which archive the page and finish.
 */
package com.sylazo.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionMenu;
import com.sylazo.AlertStorage;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.BeaconService;
import com.sylazo.BookmarkStore;
import com.sylazo.ColorStyle;
import com.sylazo.KeyboardResizer;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;
import com.sylazo.Views.CustomWebView;
import com.sylazo.fragments.FabFragment;
import com.sylazo.fragments.SuggestionsFragment;
import com.sylazo.c.fragments.DataPreviewFragment;
import com.sylazo.scripts.JsLibrary;
import com.sylazo.scripts.JsScripts;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Single screen that owns the WebView, the search bar with its suggestions fragment, and the
 * floating buttons; it also receives callbacks from the suggestions list and from the data preview
 * fragment.
 */
public class BrowsingActivity extends BaseActivity implements DataPreviewFragment.PreviewListener, SuggestionsFragment.SuggestionListener {

    /**
     * URL most recently reported by onPageStarted or onPageFinished; empty until the first page
     * starts. Bookmarking, the search bar text and the final_url extra all read it.
     */
    private String currentUrl = "";

    /**
     * Set while the action button or the menu is animating into or out of selection mode. The
     * enter handler and cancelSelecting both return early while it is true, and visibility
     * callbacks clear it when the animation ends.
     */
    private boolean selecting;
    /**
     * CustomWebView rather than a plain WebView because setupWebView installs its editor-action
     * callback.
     */
    private CustomWebView webView;
    private EditText searchBar;
    private ImageView faviconView;
    private ProgressBar loadingSpinner;
    private ProgressBar progressBar;
    private GestureDetector gestureDetector;
    private GestureListener gestureListener;
    private Vibrator vibrator;
    private FloatingActionButton fab;
    private com.github.clans.fab.FloatingActionButton cancelFab;
    private com.github.clans.fab.FloatingActionButton expandFab;
    private FloatingActionMenu fabMenu;
    private Animation menuButtonHideAnimation;
    /**
     * Style for the element currently chosen. Its name is the element's CSS path, with an empty
     * name meaning nothing is chosen. Its colour and description hold the highlight colours read
     * from preferences.
     */
    private ColorStyle selection = new ColorStyle();
    /**
     * The element last passed through handleSelection, with the colour and description the page
     * reported for it. Passing it to the highlight script is how an old highlight is cleared, and
     * the expand button climbs from its name.
     */
    private ColorStyle previousSelection = new ColorStyle();
    /**
     * Background circle that grows when selection mode starts and shrinks when it ends.
     */
    private View transitionBackground;
    private RelativeLayout searchBarLayout;
    /**
     * True from the moment the action button enters selection mode until cancelSelecting;
     * onBackPressed uses it to leave selection mode before going back in page history.
     */
    private boolean selectionMode = false;
    /**
     * Layout params the search bar container has in the inflated layout. They are captured in
     * onCreate before enterSearchMode replaces them with match-parent params, and exitSearchMode
     * puts them back.
     */
    private RelativeLayout.LayoutParams searchBarParams;
    /**
     * URL the user asked for, through loadUrl or the start URL when editing. It differs from
     * currentUrl, which follows redirects, and it is sent as the url extra.
     */
    private String requestedUrl = "";
    private SwipeRefreshLayout swipeRefresh;
    private String pageTitle = "";
    /**
     * Flat list of recorded steps, each a keyword followed by its arguments: click and a path;
     * input, a path and a value; enter; back; and a single data entry with the chosen path. It is
     * appended to from the JavaScript bridge as well as from UI callbacks, and cleared by loadUrl.
     */
    private List<String> history = new ArrayList<>();
    /**
     * Built by openCreateAlert. openFragment later adds the archive file name to it and returns it
     * as the activity result, so openCreateAlert must have run first.
     */
    private Intent resultIntent;
    private MenuItem bookmarkMenuItem;
    private BookmarkStore bookmarkStore;
    /**
     * Each tutorial field is non-null while its overlay is showing and is reset by that tutorial's
     * finish code; onConfigurationChanged checks them to re-show the one on screen.
     */
    private TapTargetView browseTutorial;
    private TapTargetView selectTutorial;
    private final int initialMode = 2;
    private TapTargetView menuTutorial;
    /**
     * Read from the launching intent. When true, the browser starts at the passed url, and the
     * chosen data is shown in a preview fragment instead of starting CreateAlertActivity.
     */
    private boolean editing;
    /**
     * False from the start of each navigation until its first onPageFinished. That first finish
     * injects the path-finder script and shows the action button; after it, every loaded resource
     * re-runs the input listener script.
     */
    private boolean pageLoaded = false;
    /**
     * Set only by onReceivedIcon and reset on each new load, so the favicon extra is added only
     * when the current page actually sent one.
     */
    private boolean faviconReceived = false;
    private boolean isLandscape;

    /**
     * From API 22, cookies are removed with the asynchronous removeAllCookies and then flushed to
     * storage. Older versions clear all cookies and session cookies inside a CookieSyncManager
     * sync. The method runs at start-up and before every load, so each browsing session starts
     * without cookies.
     */
    private static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Saves the current page as a web archive in the app's private files directory. The file is
     * named from the beacon id followed by a literal 0, so an id of 7 gives 70.mht. WebView passes
     * the written path, or null on failure, to the callback.
     */
    private void saveArchive(Beacon beacon, ValueCallback<String> callback) {
        String beaconFilepath = getFilesDir().getAbsolutePath() + File.separator + beacon.getId() + 0 + ".mht";
        webView.saveWebArchive(beaconFilepath, false, callback);
    }

    /**
     * Asks for a bookmark name prefilled with the page title, then stores a bookmark for
     * currentUrl with the WebView's favicon.
     */
    private void showBookmarkDialog(String title) {
        View dialogView = getLayoutInflater().inflate(R.layout.edit_text, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.editText);
        input.setText(title);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Bookmark name")
                .setView(dialogView)
                .setPositiveButton("Bookmark", null)
                .setNegativeButton("Cancel", null)
                .show();
        // The positive button is fetched after show(), because the dialog has no buttons before
        // then. Its click handler is replaced so the dialog stays open when the name is rejected.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = input.getText().toString();
                // A name made only of spaces is refused with an inline error rather than closing
                // the dialog.
                if (name.trim().length() > 0) {
                    bookmarkStore.createBookmark(name, currentUrl, webView.getFavicon());
                    Snackbar.make(webView, "Page bookmarked", Snackbar.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Refreshes the star so it shows filled for the page just bookmarked.
                    updateBookmarkIcon(currentUrl);
                    AnalyticsTracker.sendEventWithLabel("Browsing", "Added bookmark", currentUrl);
                } else {
                    input.setError("Enter a name");
                }
            }
        });
    }

    private String toFullUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.contains(".") && !url.contains(" ")) {
                url = "http://" + url;
            } else {
                url = "https://www.google.com/?gws_rd=ssl#q=" + url;
            }
        }
        return url;
    }

    /**
     * Shows a filled star when the store holds a bookmark for the URL, and an outline otherwise.
     * It does nothing before onCreateOptionsMenu has stored the item. The white filter is applied
     * in both branches because setIcon swaps in a new drawable.
     */
    private void updateBookmarkIcon(String newUrl) {
        if (bookmarkMenuItem != null) {
            if (bookmarkStore.hasBookmark(newUrl)) {
                bookmarkMenuItem.setIcon(R.drawable.ic_star_24px);
                bookmarkMenuItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                bookmarkMenuItem.setIcon(R.drawable.ic_star_border_24px);
                bookmarkMenuItem.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * evaluateJavascript hands back its result as JSON text, so a JS string arrives quoted and
     * escaped; this unwraps it, turning the quoted text "div;red" into div;red. JSON null,
     * numbers, objects or a read error give null.
     */
    private String parseJsonString(String jsonString) {
        JsonReader reader = new JsonReader(new StringReader(jsonString));
        // Lenient mode is needed because Android's JsonReader otherwise accepts only an object or
        // an array at the top level, and the result here is a bare string.
        reader.setLenient(true);
        String result = null;
        try {
            if (reader.peek() != JsonToken.NULL) {
                if (reader.peek() == JsonToken.STRING) {
                    result = reader.nextString();
                }
            }
        } catch (IOException e) {
            Log.e("TAG", "MainActivity: IOException", e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    private void setSearchText(String url) {
        searchBar.setText(url);
    }

    /**
     * Shows the browse tutorial once, remembered under the browseTutorial preference. If
     * TapTargetView throws while building the overlay, a dialog with the same instructions is
     * shown instead.
     */
    private void showBrowseTutorial() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        if (!defaults.getBoolean("browseTutorial", false)) {
            boolean success = true;
            try {
                browseTutorial = TapTargetView.showFor(this,
                        TapTarget.forView(findViewById(R.id.fab),
                                "Watch this page",
                                "Tap this button once you reach the\n" +
                                        "page you want to watch")
                                .outerCircleColor(R.color.changeColourLight)
                                .targetCircleColorInt(Color.WHITE)
                                .titleTextSize(20)
                                .descriptionTextSize(15)
                                .textColor(android.R.color.white)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .cancelable(true)
                                .transparentTarget(true)
                                .targetRadius(60),
                        new TapTargetView.Listener() {

                            // Records the tutorial as seen, gives focus back to the page, and
                            // clears the field so onConfigurationChanged will not re-show it. The
                            // menu tutorial follows unless one is already up.
                            private void finishTutorial() {
                                PreferenceManager.getDefaultSharedPreferences(BrowsingActivity.this).edit().putBoolean("browseTutorial", true).commit();
                                webView.requestFocus();
                                browseTutorial = null;
                                if (menuTutorial == null) {
                                    showMenuTutorial();
                                }
                            }

                            @Override
                            public void onTargetClick(TapTargetView tapTarget) {
                                super.onTargetClick(tapTarget);
                                finishTutorial();
                            }

                            @Override
                            public void onTargetDismissed(TapTargetView tapTarget, boolean userInitiated) {
                                super.onTargetDismissed(tapTarget, userInitiated);
                                // Only a dismissal by the user finishes the tutorial here; one from
                                // code does not.
                                if (userInitiated == true) {
                                    finishTutorial();
                                }
                            }

                            @Override
                            public void onTargetCancel(TapTargetView tapTarget) {
                                super.onTargetCancel(tapTarget);
                                finishTutorial();
                            }
                        });
            } catch (Exception e) {
                success = false;
            }
            // The fallback dialog cannot be cancelled, so it closes only through a button, and
            // both buttons record the preference.
            if (!success) {
                new AlertDialog.Builder(this)
                        .setTitle("Browse")
                        .setMessage("Tap the action button at the bottom of the screen when you reach the page you want to watch.\n\nIt is highly recommended that you visit the help page in the toolbar to learn how to navigate effectively to greatly improve your beacon's success when navigating on its own in the background.")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(BrowsingActivity.this).edit().putBoolean("browseTutorial", true).commit();
                            }
                        })
                        .setNegativeButton("Help", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UiUtils.openHelp(BrowsingActivity.this, "Navigation problem");
                                PreferenceManager.getDefaultSharedPreferences(BrowsingActivity.this).edit().putBoolean("browseTutorial", true).commit();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Points at the toolbar's help item. If building that target throws, the overflow button is
     * found by its content description and targeted instead. If that also fails, including when no
     * view matches and get(0) throws, the tutorial is skipped with a log line. No preference is
     * stored, so it appears after each browse tutorial finish and again after a configuration
     * change while it is showing.
     */
    private void showMenuTutorial() {
        TapTarget builder;
        try {
            builder = TapTarget.forView(findViewById(R.id.toolbar).findViewById(R.id.help),
                    "Navigation", "Check out the help page to learn how to use this app effectively");
        } catch (Exception e) {
            try {
                ArrayList<View> overflow = new ArrayList<>();
                findViewById(R.id.toolbar).findViewsWithText(overflow, getString(R.string.abc_action_menu_overflow_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                builder = TapTarget.forView(overflow.get(0), "Navigation", "Check out the help page to learn how to use this app effectively");
            } catch (Exception e2) {
                Log.e("BrowsingActivity", "error showing menu tutorial");
                return;
            }
        }
        try {
            menuTutorial = TapTargetView.showFor(this,
                    builder
                            .outerCircleColor(R.color.changeColourLight)
                            .targetCircleColorInt(Color.WHITE)
                            .titleTextSize(20)
                            .descriptionTextSize(15)
                            .textColorInt(Color.WHITE)
                            .textTypeface(Typeface.SANS_SERIF)
                            .drawShadow(true)
                            .cancelable(true)
                            .transparentTarget(true)
                            .targetRadius(35),
                    new TapTargetView.Listener() {

                        // Unlike the other tutorials, finishing this one writes no preference; it
                        // only returns focus and clears the field.
                        private void finishTutorial() {
                            webView.requestFocus();
                            menuTutorial = null;
                        }

                        @Override
                        public void onTargetClick(TapTargetView tapTarget) {
                            super.onTargetClick(tapTarget);
                            finishTutorial();
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView tapTarget, boolean userInitiated) {
                            super.onTargetDismissed(tapTarget, userInitiated);
                            if (userInitiated == true) {
                                finishTutorial();
                            }
                        }

                        @Override
                        public void onTargetCancel(TapTargetView tapTarget) {
                            super.onTargetCancel(tapTarget);
                            finishTutorial();
                        }
                    });
        } catch (Exception e) {
            Log.e("BrowsingActivity", "error showing menu tutorial");
        }
    }

    /**
     * Shows the selection tutorial once, remembered under selectTutorial, pointing at the menu's
     * check button. The target radius is 45, or 60 below API 21.
     */
    private void showSelectTutorial() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        if (!defaults.getBoolean("selectTutorial", false)) {
            boolean success = true;
            int offset = 45;
            if (Build.VERSION.SDK_INT < 21) {
                offset = 60;
            }
            try {
                selectTutorial = TapTargetView.showFor(this,
                        TapTarget.forView(fabMenu.getMenuIconView(),
                                "Select content",
                                "Tap the content you want to watch then tap this button to preview your choice. Selecting nothing will watch the entire page.")
                                .outerCircleColor(R.color.browserSecondaryColourLight)
                                .targetCircleColorInt(Color.WHITE)
                                .titleTextSize(20)
                                .descriptionTextSize(15)
                                .textColorInt(Color.BLACK)
                                .textTypeface(Typeface.SANS_SERIF)
                                .drawShadow(true)
                                .cancelable(true)
                                .transparentTarget(true)
                                .targetRadius(offset),
                        new TapTargetView.Listener() {

                            private void finishTutorial() {
                                PreferenceManager.getDefaultSharedPreferences(BrowsingActivity.this).edit().putBoolean("selectTutorial", true).commit();
                                webView.requestFocus();
                                selectTutorial = null;
                            }

                            @Override
                            public void onTargetClick(TapTargetView tapTarget) {
                                super.onTargetClick(tapTarget);
                                finishTutorial();
                            }

                            @Override
                            public void onTargetDismissed(TapTargetView tapTarget, boolean userInitiated) {
                                super.onTargetDismissed(tapTarget, userInitiated);
                                if (userInitiated == true) {
                                    finishTutorial();
                                }
                            }

                            @Override
                            public void onTargetCancel(TapTargetView tapTarget) {
                                super.onTargetCancel(tapTarget);
                                finishTutorial();
                            }
                        });
            } catch (Exception e) {
                success = false;
            }
            // Same fallback as the browse tutorial: a non-cancellable dialog whose only button
            // records the preference.
            if (!success) {
                new AlertDialog.Builder(this)
                        .setTitle("Select")
                        .setMessage("Now select the content you want to watch by tapping on it, or watch the entire page by not selecting anything. You can expand your selection using the arrows.\n\nWhen you're satisfied with your selection, tap the check mark button to preview the content.")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(BrowsingActivity.this).edit().putBoolean("selectTutorial", true).commit();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Reloads the text in the search bar through loadUrl, which clears cookies and the recorded
     * history. The warning is shown only while the restoreDialog preference is true, its default;
     * otherwise the restore runs at once.
     */
    private void showRestoreDialog() {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        boolean show = defaults.getBoolean("restoreDialog", true);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_checkbox, null);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) dialogView.findViewById(R.id.dialog_checkbox_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox stores the inverse of its state. Ticking it sets restoreDialog to
                // false so later restores skip the dialog; unticking turns the dialog back on.
                PreferenceManager.getDefaultSharedPreferences(BrowsingActivity.this).edit().putBoolean("restoreDialog", !isChecked).commit();
            }
        });
        TextView restoreWarning = (TextView) dialogView.findViewById(R.id.message);
        restoreWarning.setText("Restoring the page will refresh the current web page, clear your cookies, and reset anything the browser has tracked so far. Restore the current page?");
        if (show) {
            new AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setTitle("Restore page")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.sendEvent("Browsing", "Restore");
                            loadUrl(searchBar.getText().toString());
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            AnalyticsTracker.sendEvent("Browsing", "Restore");
            loadUrl(searchBar.getText().toString());
        }
    }

    /**
     * Leaves selection mode and returns to browsing. The selecting guard blocks re-entry while the
     * animations run, and it is cleared once the action button has finished showing.
     */
    private void cancelSelecting() {
        if (!selecting) {
            AnalyticsTracker.sendEventWithLabel("Browsing", "Selecting", "FABCancel");
            selecting = true;
            selectionMode = false;
            // If an element is highlighted, the previous element's saved style is handed to the
            // highlight script, the same call handleSelection uses to clear an old highlight.
            if (previousSelection.isEnabled()) {
                webView.evaluateJavascript(JsScripts.highlightScript(previousSelection), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String ignore) {
                        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        int backgroundColour = defaults.getInt("pref_background_colour", 0xffadd8e6);
                        int selectionColour = defaults.getInt("pref_border_colour", 0xffff0000);
                        String selectionWidth = defaults.getString("pref_border_width", "thin");
                        String selectionStyle = defaults.getString("pref_border_style", "solid");
                        // After that script returns, selection's name is emptied and its colours
                        // are reloaded from preferences with the same defaults as setupWebView.
                        // previousSelection is then replaced by a fresh style, so the expand
                        // button starts from nothing.
                        selection.setName("");
                        selection.setColour(UiUtils.colorToCss(backgroundColour));
                        selection.setDescription(UiUtils.colorToCss(selectionColour) + " " + selectionWidth + " " + selectionStyle);
                        previousSelection = new ColorStyle();
                    }
                });
            }
            // Touches go back to the gesture detector, so taps on the page are recorded as clicks
            // again.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            // When the menu is already hidden, the action button is shown straight away. Otherwise
            // a listener on the menu's hide animation shows it when that animation ends.
            if (fabMenu.isMenuHidden()) {
                fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                    @Override
                    public void onShown(FloatingActionButton fab) {
                        super.onShown(fab);
                        selecting = false;
                    }
                });
            } else {
                menuButtonHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                            @Override
                            public void onShown(FloatingActionButton fab) {
                                super.onShown(fab);
                                selecting = false;
                            }
                        });
                        // The listener removes itself, so later hides of the menu, such as the
                        // Hide menu option, do not show the action button.
                        menuButtonHideAnimation.setAnimationListener(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            fabMenu.hideMenu(true);
            searchBarLayout.setVisibility(View.VISIBLE);
            // Shrinks the selection-mode background away and re-enables pull-to-refresh, undoing
            // what the action button's click set up.
            hideTransition();
            swipeRefresh.setEnabled(true);
            getSupportActionBar().setTitle("Browse");
        }
    }

    /**
     * Adds the suggestions fragment under the SuggestionsFragment tag only if it is not already
     * there. It is put on the back stack so hideSuggestions can remove it by popping.
     */
    private void showSuggestions() {
        if (getSupportFragmentManager().findFragmentByTag("SuggestionsFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.suggestion_fragment_container, SuggestionsFragment.newInstance(), "SuggestionsFragment")
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    /**
     * Pops the top back stack entry, the one showSuggestions added, only while the suggestions
     * fragment is present.
     */
    private void hideSuggestions() {
        if (getSupportFragmentManager().findFragmentByTag("SuggestionsFragment") != null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Runs when the search bar gains focus. It stretches the bar's container to fill its parent,
     * shows the dim overlays, and hides the open button and the favicon. It fills in the current
     * URL fully selected so typing replaces it, hides the action button, and brings up
     * suggestions.
     */
    private void enterSearchMode() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        findViewById(R.id.searchBarUrl).setLayoutParams(params);
        findViewById(R.id.bac_dim_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.bac_dim_layout_top).setVisibility(View.VISIBLE);
        findViewById(R.id.bac_dim_layout_status).setVisibility(View.VISIBLE);
        findViewById(R.id.button_open_url).setVisibility(View.GONE);
        findViewById(R.id.imageView2).setVisibility(View.GONE);
        searchBar.setText(currentUrl);
        searchBar.selectAll();
        fab.setVisibility(View.INVISIBLE);
        showSuggestions();
    }

    /**
     * Runs when the search bar loses focus; it puts back the layout params saved in onCreate and
     * undoes enterSearchMode. The text is reset to currentUrl, discarding anything typed but not
     * loaded.
     */
    private void exitSearchMode() {
        hideSuggestions();
        findViewById(R.id.searchBarUrl).setLayoutParams(searchBarParams);
        findViewById(R.id.bac_dim_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.bac_dim_layout_top).setVisibility(View.INVISIBLE);
        findViewById(R.id.bac_dim_layout_status).setVisibility(View.INVISIBLE);
        searchBar.setText(currentUrl);
        // Colours the first five characters, the https prefix, in the accent colour; the same span
        // is applied in onPageStarted and onPageFinished.
        if (currentUrl.startsWith("https")) {
            searchBar.getEditableText().setSpan(new ForegroundColorSpan(ThemeColours.accentColour), 0, "https".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        findViewById(R.id.button_open_url).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
        // The action button returns only once a page has started loading and currentUrl is set.
        if (!TextUtils.isEmpty(currentUrl)) {
            fab.show();
        }
    }

    /**
     * Grows a circle from the centre of the background out to the distance of its corners. For a
     * 1080 by 1920 view, cx is 540, cy is 960, and the final radius is about 1101. The view is
     * made visible before the animation starts so the circle is drawn.
     */
    private void revealTransition() {
        int cx = transitionBackground.getWidth() / 2;
        int cy = transitionBackground.getHeight() / 2;
        float finalRadius = (float) Math.hypot(cx, cy);
        Animator anim =
                ViewAnimationUtils.createCircularReveal(transitionBackground, cx, cy, 0, finalRadius);
        transitionBackground.setVisibility(View.VISIBLE);
        anim.start();
    }

    /**
     * Reverses revealTransition, shrinking from the corner radius down to zero. The view is hidden
     * only when the animation ends, since hiding it first would cut the animation off.
     */
    private void hideTransition() {
        int cx = transitionBackground.getWidth() / 2;
        int cy = transitionBackground.getHeight() / 2;
        float initialRadius = (float) Math.hypot(cx, cy);
        Animator anim =
                ViewAnimationUtils.createCircularReveal(transitionBackground, cx, cy, initialRadius, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                transitionBackground.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
    }

    /**
     * Clearing focus fires the search bar's focus listener, which calls exitSearchMode; focus then
     * moves to the page.
     */
    private void dismissSearch() {
        UiUtils.hideKeyboard(BrowsingActivity.this);
        searchBar.clearFocus();
        webView.requestFocus();
    }

    /**
     * Wires the views, sets up the WebView and its clients, and then either loads the URL of the
     * beacon being edited or focuses the search bar. setupWebView runs before the start URL is
     * loaded, so its clients see that first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browsing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Browse");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);
        searchBar = (EditText) findViewById(R.id.browser_search_bar);
        searchBarParams = (RelativeLayout.LayoutParams) findViewById(R.id.searchBarUrl).getLayoutParams();

        searchBar.bringToFront();
        // The Go key loads the text through toFullUrl. Returning true consumes every editor
        // action, not only Go.
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadUrl(toFullUrl(searchBar.getText().toString()));
                    AnalyticsTracker.sendEventWithLabel("Browsing", "Opened url", "Editor");
                }
                return true;
            }
        });
        KeyboardResizer.assistActivity(this);
        ((ImageButton) findViewById(R.id.button_open_url)).getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
        // Focus drives search mode: gaining focus enters it and losing focus leaves it.
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    exitSearchMode();
                } else {
                    enterSearchMode();
                }
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters the suggestions list while the fragment is showing.
                SuggestionsFragment fragment = (SuggestionsFragment) getSupportFragmentManager().findFragmentByTag("SuggestionsFragment");
                if (fragment != null) {
                    fragment.filterSuggestions(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping either dim area leaves search mode.
        findViewById(R.id.bac_dim_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSearch();
            }
        });
        findViewById(R.id.bac_dim_layout_top).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSearch();
            }
        });
        findViewById(R.id.button_open_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadUrl(toFullUrl(searchBar.getText().toString()));
            }
        });
        loadingSpinner = (ProgressBar) findViewById(R.id.progressBar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_horizontal);
        progressBar.getProgressDrawable().setColorFilter(
                ThemeColours.progressBarColour, PorterDuff.Mode.SRC_IN);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(ThemeColours.accentColour);
        swipeRefresh.setProgressBackgroundColorSchemeColor(ThemeColours.backgroundColour);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        cancelFab = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.fabCancel);
        expandFab = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.fabExpand);
        searchBarLayout = (RelativeLayout) findViewById(R.id.searchBarLayout);
        expandFab.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        cancelFab.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
        expandFab.setColorNormal(ThemeColours.browserSecondaryColour);
        cancelFab.setColorNormal(ThemeColours.browserSecondaryColour);
        Drawable cancelIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        cancelIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        cancelFab.setImageDrawable(cancelIcon);
        Drawable expandIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_unfold_more_24px, null);
        expandIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        expandFab.setImageDrawable(expandIcon);
        ((RelativeLayout) findViewById(R.id.searchBarLayout)).getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        ((RelativeLayout) findViewById(R.id.searchBarLayout)).getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        ((RelativeLayout) findViewById(R.id.searchBarLayout)).getLayoutTransition().setDuration(LayoutTransition.APPEARING, 0);
        ((RelativeLayout) findViewById(R.id.browserLayout)).getLayoutTransition().setStartDelay(LayoutTransition.APPEARING, 0);
        ((RelativeLayout) findViewById(R.id.browserLayout)).getLayoutTransition().setStartDelay(LayoutTransition.DISAPPEARING, 0);
        ((LinearLayout) findViewById(R.id.dimLayout)).getLayoutTransition().setStartDelay(LayoutTransition.APPEARING, 0);
        ((LinearLayout) findViewById(R.id.dimLayout)).getLayoutTransition().setStartDelay(LayoutTransition.DISAPPEARING, 0);
        ((RelativeLayout) findViewById(R.id.contentLayout)).getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        ((RelativeLayout) findViewById(R.id.contentLayout)).getLayoutTransition().setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        ((RelativeLayout) findViewById(R.id.contentLayout)).getLayoutTransition().setDuration(LayoutTransition.APPEARING, 0);

        // The floating menu holds the check button plus the expand and cancel mini buttons. Its
        // hide animation is kept in a field because cancelSelecting listens for that animation's
        // end.
        fabMenu = (FloatingActionMenu) this.findViewById(R.id.fab_menu);
        fabMenu.setMenuButtonColorNormal(ThemeColours.browserSecondaryColour);
        menuButtonHideAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_scale_down);
        fabMenu.setMenuButtonHideAnimation(menuButtonHideAnimation);
        // Enters selection mode. Touches are redirected so each press asks the page, through
        // elementAtPointScript, which element lies under the finger, and the answer goes to
        // handleSelection.
        View.OnClickListener fabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selecting) {
                    selecting = true;
                    selectionMode = true;
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_DOWN triggers a lookup, passing the touch point with the
                            // view's height and width. The listener returns true for every event,
                            // so the WebView itself never receives these touches and the page can
                            // neither scroll nor follow links.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                String script = JsScripts.elementAtPointScript(event.getX(), event.getY(), webView.getHeight(), webView.getWidth());
                                webView.evaluateJavascript(script, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        handleSelection(parseJsonString(s));
                                    }
                                });
                            }
                            return true;
                        }
                    });
                    // Once the action button has hidden, the menu is shown and opened and the
                    // selecting guard is released.
                    fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                        @Override
                        public void onHidden(FloatingActionButton fab) {
                            super.onHidden(fab);
                            fab.setVisibility(View.INVISIBLE);
                            fabMenu.showMenu(true);
                            fabMenu.open(true);
                            selecting = false;
                        }
                    });
                    // Pull-to-refresh is disabled and the search bar removed for the length of
                    // selection mode; cancelSelecting restores both.
                    swipeRefresh.setEnabled(false);
                    searchBarLayout.setVisibility(View.GONE);
                    revealTransition();
                    // The expand button stays hidden until handleSelection shows it.
                    expandFab.setVisibility(View.GONE);
                    UiUtils.hideKeyboard(BrowsingActivity.this);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showSelectTutorial();
                        }
                    }, 300);
                }
            }
        };
        // Toolbar used during selection; its close icon leaves selection mode.
        final Toolbar selectionToolbar = (Toolbar) findViewById(R.id.selectionToolbar);
        Drawable clearDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        clearDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        selectionToolbar.setNavigationIcon(clearDrawable);
        selectionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelecting();
            }
        });
        // Toggles the floating menu. Its title flips between Hide menu and Show menu to describe
        // what the next tap will do.
        final MenuItem hideFabOption = selectionToolbar.getMenu().add("Hide Menu");
        hideFabOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        hideFabOption.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (fabMenu.isOpened()) {
                    menuItem.setTitle("Show menu");
                    fabMenu.hideMenu(true);
                    AnalyticsTracker.sendEvent("Browsing", "Hid menu");
                } else {
                    menuItem.setTitle("Hide menu");
                    // With nothing selected, the expand button is hidden before the menu reopens.
                    if (!selection.isEnabled()) {
                        expandFab.setVisibility(View.GONE);
                    }
                    fabMenu.showMenu(true);
                    fabMenu.open(true);
                    AnalyticsTracker.sendEvent("Browsing", "Showed menu");
                }
                return true;
            }
        });
        final MenuItem helpOption = selectionToolbar.getMenu().add("Help");
        helpOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable helpDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_help_24px, null);
        helpDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        helpOption.setIcon(helpDrawable);
        helpOption.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                UiUtils.openHelp(BrowsingActivity.this, "BrowsingActivity");
                return true;
            }
        });
        // The open-URL button asks whether to restore the page before reloading it.
        findViewById(R.id.button_open_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestoreDialog();
            }
        });
        // The check button collects the chosen element's data. With no element chosen, the path
        // becomes html so the whole page is watched. The script's result is unwrapped and passed
        // to openCreateAlert.
        View.OnClickListener menuButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = selection.getName();
                if (path.equals("")) {
                    path = "html";
                    selection.setName("html");
                }
                webView.evaluateJavascript(JsScripts.elementDataScript(path), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String data) {
                        openCreateAlert(parseJsonString(data));
                    }
                });
            }
        };
        fab.setOnClickListener(fabClickListener);
        Drawable fabDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_24px, null);
        fabDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        fabMenu.getMenuIconView().setImageDrawable(fabDrawable);
        fabMenu.setOnMenuButtonClickListener(menuButtonListener);
        fabMenu.setIconAnimated(false);
        // Widens the selection to the parent of previousSelection by feeding the parent's data
        // through handleSelection. At html there is no parent, so a toast is shown instead.
        expandFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.sendEventWithLabel("Browsing", "Selecting", "FABExpand");
                if (TextUtils.equals(previousSelection.getName(), "html")) {
                    Toast.makeText(BrowsingActivity.this, "Cannot expand any further", Toast.LENGTH_SHORT).show();
                } else {
                    webView.evaluateJavascript(JsScripts.parentElementScript(previousSelection), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            handleSelection(parseJsonString(s));
                        }
                    });
                }
            }
        });
        cancelFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelecting();
            }
        });
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        disableHardwareAcceleration((RevealFrameLayout) findViewById(R.id.revealFrameLayout));
        transitionBackground = findViewById(R.id.transitionBackground);
        webView = (CustomWebView) findViewById(R.id.webViewBrowser);
        webView.bringToFront();
        findViewById(R.id.fragment_container).bringToFront();
        WebSettings websettings = webView.getSettings();
        faviconView = (ImageView) findViewById(R.id.imageView2);
        // Cookies are cleared before the first page, as loadUrl does for later ones.
        clearCookies(this);
        String startUrl = "";
        // JavaScript must be on for every injected script and for the bridge. Form data saving is
        // off, while DOM storage, databases and the app cache in the cache directory are on.
        if (websettings != null) {
            websettings.setJavaScriptEnabled(true);
            websettings.setLoadWithOverviewMode(true);
            websettings.setUseWideViewPort(true);
            websettings.setSupportZoom(true);
            websettings.setBuiltInZoomControls(true);
            websettings.setDisplayZoomControls(false);
            websettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            websettings.setAllowFileAccess(true);
            websettings.setAppCacheEnabled(true);
            websettings.setDatabaseEnabled(true);
            websettings.setDomStorageEnabled(true);
            websettings.setSaveFormData(false);
        }
        // History, cache and form data from earlier sessions are wiped, so each browse starts with
        // nothing stored.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearFormData();
        // Favicons need the icon database only up to Jelly Bean MR2; later WebViews fetch them
        // themselves.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        }
        // The listener starts a background handler thread, which onDestroy stops.
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(this, gestureListener);
        setupWebView();
        // When editing, the start URL comes from the url extra. Otherwise the search bar takes
        // focus, which enters search mode with suggestions.
        editing = getIntent().getBooleanExtra("editing", false);
        if (editing) {
            startUrl = getIntent().getExtras().getString("url");
            webView.loadUrl(startUrl);
        } else {
            searchBar.requestFocus();
        }
        // requestedUrl stays empty when not editing until loadUrl sets it.
        requestedUrl = startUrl;
        // Exposed to page scripts as window.android; the func injected in onPageFinished calls its
        // inputChanged.
        webView.addJavascriptInterface(new JavaScriptBridge(), "android");
        setSupportProgressBarVisibility(false);
        isLandscape = UiUtils.isLandscape(this) == 1;
    }

    /**
     * Installs the touch listener, the WebView and Chrome clients, and the refresh and editor
     * callbacks, then loads the selection colours. The favicon starts as a blank 100 by 100
     * alpha-only bitmap, the same placeholder used whenever a new load starts.
     */
    private void setupWebView() {
        faviconView.setImageBitmap(Bitmap.createScaledBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8), 100, 100, false));
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                if (pageLoaded) {
                    webView.evaluateJavascript(JsScripts.inputListenerScript(), null);
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {

                super.onPageFinished(view, url);
                updateBookmarkIcon(url);
                if (!pageLoaded) {
                    pageLoaded = true;
                    webView.loadUrl("javascript:" + JsLibrary.cssPathFinderScript() + ";" +
                            "function func(){" +
                            "   window.android.inputChanged(cssPathFinder(this) + \";\" + this.value);" +
                            "}");
                    // The action button is shown only when search mode is closed and the menu is
                    // not open; the browse tutorial follows once the button is visible.
                    if (findViewById(R.id.bac_dim_layout).getVisibility() != View.VISIBLE && !fabMenu.isOpened()) {
                        fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                            @Override
                            public void onShown(FloatingActionButton fab) {
                                super.onShown(fab);
                                showBrowseTutorial();
                            }
                        });
                    }
                }
                // The input listener script also runs on every finish, not only the first.
                webView.evaluateJavascript(JsScripts.inputListenerScript(), null);
                loadingSpinner.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.INVISIBLE);
                // The search bar text is replaced only while the bar is not focused, so a URL the
                // user is typing is not overwritten.
                currentUrl = url;
                if (!searchBar.hasFocus()) {
                    setSearchText(url);
                    if (currentUrl.startsWith("https")) {
                        searchBar.getEditableText().setSpan(new ForegroundColorSpan(ThemeColours.accentColour), 0, "https".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Any chosen path belonged to the previous page, so it is dropped.
                selection.setName("");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                updateBookmarkIcon(url);
                loadingSpinner.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                currentUrl = url;
                if (!searchBar.hasFocus()) {
                    setSearchText(url);
                    if (currentUrl.startsWith("https")) {
                        searchBar.getEditableText().setSpan(new ForegroundColorSpan(ThemeColours.accentColour), 0, "https".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                selection.setName("");
                pageLoaded = false;
                fab.hide();
                faviconReceived = false;
                faviconView.setImageBitmap(Bitmap.createScaledBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8), 100, 100, false));
            }

            // Returning false lets the WebView load the link itself. Both overloads, the request
            // one used from API 24 and the older string one, also reset the selection and
            // pageLoaded.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                selection.setName("");
                pageLoaded = false;
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                selection.setName("");
                pageLoaded = false;
                return false;
            }
        });
        WebChromeClient client =
                new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Progress runs from 0 to 100; onPageFinished resets the bar to 0 and
                        // hides it.
                        progressBar.setProgress(progress);
                        super.onProgressChanged(view, progress);
                    }

                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        super.onReceivedIcon(view, icon);
                        // Icons are scaled to 100 by 100 whatever their size.
                        faviconView.setImageBitmap(Bitmap.createScaledBitmap(icon, 100, 100, false));
                        faviconReceived = true;
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        // The title becomes the default beacon name and the prefilled bookmark
                        // name.
                        pageTitle = title;
                    }
                };
        webView.setWebChromeClient(client);
        // A pull reloads the page and stops the refresh indicator at once; the spinner and
        // progress bar show the load instead.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                swipeRefresh.setRefreshing(false);
            }
        });
        // Handles keyboard actions inside page fields. Go, Search and Send are recorded as an
        // enter step; any other action only hides the keyboard.
        webView.setOnEditorActionListener(new CustomWebView.OnEditorActionListener() {
            @Override
            public void onEditorAction(int id) {
                if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_SEND) {
                    history.add("enter");
                } else {
                    UiUtils.hideKeyboard(BrowsingActivity.this);
                }
            }
        });
        webView.requestFocus();
        // Initial highlight colours come from preferences, defaulting to 0xffadd8e6 for the
        // background, 0xffff0000 for the border, thin and solid. The description joins border
        // colour, width and style with spaces, as cancelSelecting does.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int backgroundColour = defaults.getInt("pref_background_colour", 0xffadd8e6);
        int selectionColour = defaults.getInt("pref_border_colour", 0xffff0000);
        String selectionWidth = defaults.getString("pref_border_width", "thin");
        String selectionStyle = defaults.getString("pref_border_style", "solid");
        selection.setColour(UiUtils.colorToCss(backgroundColour));
        selection.setDescription(UiUtils.colorToCss(selectionColour) + " " + selectionWidth + " " + selectionStyle);
        previousSelection = new ColorStyle();
    }

    @Override
    public void openFragment(FabFragment fragment, String tag, boolean addToBackStack) {
        Beacon beacon = BeaconManager.getInstance().findBeacon(getIntent().getIntExtra("alertId", -1));
        Intent serviceIntent = new Intent(this, BeaconService.class);
        serviceIntent.putExtra("action", "COMMAND_CANCEL_TASK");
        serviceIntent.putExtra("id", beacon.getId());
        startService(serviceIntent);
        beacon.getLog().setEdited(true);
        saveArchive(beacon, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String filepath) {
                resultIntent.putExtra("filename", filepath);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Bridge object bound as window.android. WebView calls its JavascriptInterface methods on its
     * own background thread, not the UI thread.
     */
    public class JavaScriptBridge {

        public JavaScriptBridge() {

        }

        @JavascriptInterface
        public synchronized void inputChanged(String cssPathAndValue) {
            int pos = cssPathAndValue.indexOf(";");
            String path = cssPathAndValue.substring(0, pos);
            String value = cssPathAndValue.substring(pos + 1);
            history.add("input");
            history.add(path);
            history.add(value);
        }
    }

    /**
     * Loads a web page into the webview
     *
     * @param newUrl the page url
     */
    public void loadUrl(String newUrl) {
        // Blank input only shows a toast and loads nothing.
        if (newUrl.trim().length() == 0) {
            Toast.makeText(this, "Enter a URL", Toast.LENGTH_SHORT).show();
        } else {
            AnalyticsTracker.sendEventWithLabel("Browsing", "Opened url", "Button");
            // A new load starts without cookies, favicon, action button or recorded history.
            clearCookies(this);
            faviconView.setImageBitmap(Bitmap.createScaledBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8), 100, 100, false));
            fab.hide();
            requestedUrl = newUrl;
            webView.requestFocus();
            UiUtils.hideKeyboard(this);
            loadingSpinner.setVisibility(View.VISIBLE);
            pageLoaded = false;
            // The page title is kept only when reloading the URL already shown, so the default
            // beacon name survives a restore.
            if (!TextUtils.equals(newUrl, currentUrl)) {
                pageTitle = "";
            }
            faviconReceived = false;
            // The snackbar warns only when there were steps to lose.
            if (history.size() > 0) {
                Snackbar.make(findViewById(R.id.snackbarAnchor), "Reset input history", Snackbar.LENGTH_SHORT).show();
            }
            history.clear();
            webView.loadUrl(newUrl);
        }
    }

    /**
     * Turns single taps in browsing mode into recorded clicks. Each tap goes as a message to a
     * background handler thread. That thread posts back to the WebView to run clickedElementScript
     * at the tap point and pass the unwrapped path to recordClick.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Started in the constructor and quit in onDestroy; gestureHandler runs on its looper.
         */
        HandlerThread gestureThread;
        Handler gestureHandler;

        @SuppressLint("HandlerLeak")
        private GestureListener() {
            gestureThread = new HandlerThread("gestures");
            gestureThread.start();
            gestureHandler = new Handler(gestureThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Message 2 carries the tap coordinates in its bundle under x and y; other
                    // codes are ignored.
                    switch (msg.what) {
                        case 2: {
                            final Bundle data = msg.getData();
                            // WebView methods, evaluateJavascript included, must be called on the
                            // UI thread, so the work is posted to the WebView.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript(JsScripts.clickedElementScript(data.getFloat("x"), data.getFloat("y"), webView.getHeight(), webView.getWidth()), new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            recordClick(parseJsonString(value));
                                        }
                                    });
                                }
                            });
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Each tap vibrates for 30 ms before being queued.
            vibrator.vibrate(30);
            Bundle data = new Bundle();
            data.putFloat("x", e.getX());
            data.putFloat("y", e.getY());
            Message message = gestureHandler.obtainMessage(2);
            message.setData(data);
            gestureHandler.sendMessage(message);
            // The default onSingleTapConfirmed returns false, so the touch listener does not
            // consume the tap and the page still handles the click.
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Toggles the highlight for element data returned by the page, which must hold at least three
     * semicolon-separated fields: path, colour and description. A null result from parseJsonString
     * is ignored.
     */
    public void handleSelection(final String selectionData) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (selectionData != null) {
                    String[] pathArray = selectionData.split(";");
                    String path = pathArray[0];
                    selection.setName(path);
                    String script = "";
                    // A different element: the previous one is un-highlighted if it was on, the
                    // expand button hides, and the new element is highlighted with selection's
                    // style.
                    if (!selection.getName().equals(previousSelection.getName())) {
                        if (previousSelection.isEnabled()) {
                            webView.evaluateJavascript(JsScripts.highlightScript(previousSelection), null);
                        }
                        hideExpandButton();
                        selection.setEnabled(true);
                        script = JsScripts.highlightScript(selection);
                    } else {
                        if (selection.isEnabled()) {
                            showExpandButton();
                            selection.setName("");
                        } else {
                            hideExpandButton();
                        }
                        script = JsScripts.highlightScript(previousSelection);
                        selection.setEnabled(!selection.isEnabled());
                    }
                    webView.evaluateJavascript(script, null);
                    // previousSelection ends up naming the tapped element, with the colour and
                    // description the page returned for it.
                    previousSelection.setName(path);
                    previousSelection.setEnabled(selection.isEnabled());
                    previousSelection.setColour(pathArray[1]);
                    previousSelection.setDescription(pathArray[2]);
                    ColorStyle colourStyle = new ColorStyle();
                    colourStyle.setName(path);
                    colourStyle.setColour(pathArray[1]);
                    colourStyle.setDescription(pathArray[2]);
                }
            }
        });
    }

    /**
     * Prepares the result for the chosen element; a null text becomes empty.
     */
    public void openCreateAlert(final String elementText) {
        final String data = elementText == null ? "" : elementText;
        webView.post(new Runnable() {
            @Override
            public void run() {
                // At most one "data" pair is kept: if one was added before, it is removed where it
                // stands, since steps may have been recorded after it.
                if (history.contains("data")) {
                    int index = history.indexOf("data");
                    history.remove(index + 1);
                    history.remove(index);
                }
                // The data entry records which element was chosen, as the last pair of the
                // history.
                history.add("data");
                history.add(selection.getName());
                // The extras carry url (what the user asked for) and final_url (where the WebView
                // ended). They also hold the element path and text, the user agent, the history,
                // and a name that falls back to the URL when the page has no title.
                resultIntent = new Intent(getApplicationContext(), CreateAlertActivity.class);
                resultIntent.putExtra("url", requestedUrl);
                resultIntent.putExtra("path", selection.getName());
                resultIntent.putExtra("data", data);
                resultIntent.putExtra("final_url", currentUrl);
                resultIntent.putExtra("user_agent", webView.getSettings().getUserAgentString());
                resultIntent.putStringArrayListExtra("history", (ArrayList<String>) history);
                if (pageTitle.trim().length() == 0) {
                    resultIntent.putExtra("name", currentUrl);
                } else {
                    resultIntent.putExtra("name", pageTitle);
                }
                // The favicon is added only when the current page sent one.
                if (faviconReceived) {
                    resultIntent.putExtra("favicon", webView.getFavicon());
                }
                // the selector is passed as a quoted JS string literal
                webView.evaluateJavascript("function func(){var elem = document.querySelector(" + JSONObject.quote(selection.getName()) + ");var position = window.pageYOffset;\n\n" +
                        "function getElemDistance( elem ) {\n" +
                        "    var location = 0;\n" +
                        "    if (elem.offsetParent) {\n" +
                        "        do {\n" +
                        "            location += elem.offsetTop;\n" +
                        "            elem = elem.offsetParent;\n" +
                        "        } while (elem);\n" +
                        "    }\n" +
                        "    return location >= 0 ? location : 0;\n" +
                        "}" +
                        "return getElemDistance(elem);" +
                        "}func();", new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String distance) {
                        // The script returns the element's distance from the top of the page. It
                        // sums offsetTop up the offsetParent chain and clamps negatives to zero,
                        // so an offset of 120 inside a parent at 800 gives 920. A fractional
                        // result is truncated, so 920.5 becomes 920.
                        try {
                            int pos = (int) Float.parseFloat(distance);
                            resultIntent.putExtra("scroll", pos);
                        } catch (Exception e) {
                            // No offset (the element is gone): the beacon opens at the top.
                            resultIntent.putExtra("scroll", 0);
                        }
                        // Editing shows the data in a preview fragment placed on the back stack as
                        // data preview. Otherwise CreateAlertActivity is started with request code
                        // 1, and its answer is handled in onActivityResult.
                        if (editing) {
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_container, DataPreviewFragment.newInstance(data), "data preview")
                                    .addToBackStack("data preview")
                                    .commit();
                        } else {
                            startActivityForResult(resultIntent, 1);
                        }
                    }
                });
            }
        });
    }

    /**
     * Appends a click step; a null path from parseJsonString is stored as is.
     */
    public void recordClick(String cssPath) {
        history.add("click");
        history.add(cssPath);
    }

    /**
     * On suggestion selected from drop-down
     *
     * @param text the suggestions text
     */
    @Override
    public void onSuggestionSelected(String text) {
        // The suggestion text goes to loadUrl unchanged, without toFullUrl.
        searchBar.setText(text);
        loadUrl(text);
    }

    /**
     * Puts the suggestion's text into the search bar
     *
     * @param text the suggestions text
     */
    @Override
    public void onSuggestionFill(String text) {
        searchBar.setText(text);
    }

    public void showExpandButton() {
        expandFab.show(true);
    }

    public void hideExpandButton() {
        expandFab.hide(true);
    }

    /**
     * Called when the preview fragment is done; performs the default back action.
     */
    @Override
    public void onPreviewDone() {
        // Calls the base back handling directly, skipping this class's onBackPressed. The preview
        // fragment is therefore popped, and search, selection and page history are left alone.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_FIRST_USER: {
                final Beacon beacon = BeaconManager.getInstance().getBeacon(BeaconManager.getInstance().getBeaconCount() - 1);
                saveArchive(beacon, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String filepath) {
                        beacon.getLogEntry(0).setFilePath(filepath);
                        AlertStorage.saveAlerts(getApplicationContext());
                        finish();
                    }
                });
                break;
            }
            case RESULT_CANCELED: {
                if (data != null) {
                    loadUrl(data.getStringExtra("url"));
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.bac_dim_layout).getVisibility() == View.VISIBLE) {
            dismissSearch();
        } else {
            FragmentManager manager = getSupportFragmentManager();
            int size = manager.getBackStackEntryCount();
            if (size > 0) {
                FabFragment fragment = (FabFragment) getSupportFragmentManager().findFragmentByTag(manager.getBackStackEntryAt(size - 1).getName());
                fragment.onFabDetached();
            } else {
                if (selectionMode) {
                    cancelSelecting();
                } else {
                    if (webView.canGoBack()) {
                        history.add("back");
                        webView.goBack();
                    } else {
                        webView.stopLoading();
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (browseTutorial != null) {
            browseTutorial.dismiss(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBrowseTutorial();
                }
            }, 100);
        } else if (menuTutorial != null) {
            menuTutorial.dismiss(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMenuTutorial();
                }
            }, 100);
        } else if (selectTutorial != null) {
            selectTutorial.dismiss(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSelectTutorial();
                }
            }, 100);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_browsing_activity, menu);
        super.onCreateOptionsMenu(menu);
        bookmarkMenuItem = menu.findItem(R.id.bookmarkPage);
        updateBookmarkIcon(webView.getUrl());
        for (int i = 0; i < menu.size(); i++) {
            final Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.help:
                UiUtils.openHelp(this, "BrowsingActivity");
                break;
            case R.id.bookmarks:
                startActivityForResult(new Intent(this, BookmarksActivity.class), 0);
                break;
            case R.id.bookmarkPage:
                if (!bookmarkStore.hasBookmark(currentUrl)) {
                    showBookmarkDialog(pageTitle);
                } else {
                    Toast.makeText(this, "Page already bookmarked", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.refreshWebView:
                webView.reload();
                AnalyticsTracker.sendEvent("Browsing", "Refresh");
                break;
            default:
                used = super.onOptionsItemSelected(item);
                break;
        }
        return used;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        AnalyticsTracker.sendScreenView("BrowsingActivity");
        bookmarkStore = BookmarkStore.getInstance(this);
        updateBookmarkIcon(currentUrl);
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gestureListener.gestureThread.quit();
    }

}
