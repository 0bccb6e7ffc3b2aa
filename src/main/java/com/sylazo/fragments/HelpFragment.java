/*
 * Shows the help page for the screen that opened it: the screen name given to newInstance selects
 * the HTML, the toolbar title and the id of the section to scroll to. The HTML is loaded into a
 * WebView with JavaScript enabled. When loading finishes, the progress view is hidden and injected
 * script applies the theme's background and text colours and scrolls to that section; only after
 * that script runs is the WebView made visible. Page scripts can call an object named "android" to
 * open two example dialogs, one with a looping countdown animation and one with coloured action
 * buttons. The hosting context must implement HelpListener, which receives home-item navigation.
 */
package com.sylazo.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sylazo.Activities.BaseActivity;
import com.sylazo.HelpPages;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HelpFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpFragment extends Fragment {
    /**
     * Kept as a field because the JavaScript bridge methods and the page callbacks all reach the
     * WebView through it.
     */
    private WebView webView;

    private HelpListener listener;
    /**
     * Set in onCreate from the Bundle returned by getArguments(). loadHelpHtml switches on it, and
     * a switch on a null String throws NullPointerException, so this value must be present.
     */
    private String pageName;
    /**
     * Kept when loadHelpHtml takes its default branch; every named case overwrites it.
     */
    private String title = "Help";
    /**
     * Id of the element scrolled into view after loading; cases that set no anchor, such as
     * "MainActivity" or "Whitelist", leave it at "html".
     */
    private String anchorId = "html";

    public HelpFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param pageName name of the screen that the help is for
     * @return A new instance of fragment HelpFragment.
     */
    public static HelpFragment newInstance(String pageName) {
        // The key "param1" must match the one onCreate reads back into pageName.
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString("param1", pageName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the HTML for pageName and, as side effects, overwrites title and usually anchorId,
     * so it must run before either is used. Several screens share one page and differ only in
     * anchor: "ThemePreferenceActivity" and "NotificationsPreferenceFragment" both get the
     * settings page but scroll to THEME_ID and NOTIFICATIONS_ID respectively. Cases that pass a
     * theme id cast the result of getActivity() to BaseActivity, which throws ClassCastException
     * for any other type.
     */
    private String loadHelpHtml(String pageName) {
        String htmlData;
        switch (pageName) { // Load html for the page
            case "MainActivity":
                title = "Help - Beacons";
                htmlData = HelpPages.getBeaconInfoHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            case "SettingsPreferenceFragment":
                title = "Help - Settings";
                htmlData = HelpPages.getSettingsHelpHtml();
                break;
            case "BrowsingActivity":
                title = "Help - Beacon creation";
                htmlData = HelpPages.getCreatingBeaconHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            case "BookmarksActivity":
                title = "Help - Beacon creation";
                // Same page as "BrowsingActivity", but scrolls to the bookmarks section.
                anchorId = "BOOKMARKS_ID";
                htmlData = HelpPages.getCreatingBeaconHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            case "AlertDetailsActivity":
                title = "Help - Beacon menu";
                htmlData = HelpPages.getActionButtonHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            case "AutomaticBrowseActivity":
                title = "Help - Automatic Browsing";
                htmlData = HelpPages.getAutomaticBrowserHelpHtml();
                break;
            case "LogbookActivity":
                title = "Help - Logbook";
                htmlData = HelpPages.getLogbookHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            case "EditAlertMenuFragment":
                title = "Help - Beacon settings";
                htmlData = HelpPages.getChangeWatchedPageHelpHtml();
                break;
            case "Whitelist":
                title = "Help - Whitelist";
                htmlData = HelpPages.getWhitelistHelpHtml(getActivity());
                break;
            case "Blacklist":
                title = "Help - Blacklist";
                htmlData = HelpPages.getBlacklistHelpHtml(getActivity());
                break;
            case "NumberListActivity":
                title = "Help - Number watchers";
                htmlData = HelpPages.getNumberWatcherHelpHtml(getActivity());
                break;
            case "ThemePreferenceActivity": // Handle settings menu fragments
                anchorId = "THEME_ID";
                title = "Help - Settings";
                htmlData = HelpPages.getSettingsHelpHtml();
                break;
            case "ColourPickerPreferenceFragment":
                anchorId = "HIGHLIGHT_ID";
                title = "Help - Settings";
                htmlData = HelpPages.getSettingsHelpHtml();
                break;
            case "NotificationsPreferenceFragment":
                anchorId = "NOTIFICATIONS_ID";
                title = "Help - Settings";
                htmlData = HelpPages.getSettingsHelpHtml();
                break;
            case "StatusNotificationsPreferenceFragment":
                anchorId = "STATUS_ID";
                title = "Help - Settings";
                htmlData = HelpPages.getSettingsHelpHtml();
                break;
            case "ActionPreferenceFragment":
                anchorId = "ACTION_ID";
                title = "Help - Settings";
                htmlData = HelpPages.getSettingsHelpHtml();
                break;
            case "StatusNotificationsFragment": // Alert fragment menu
                anchorId = "STATUS_ID";
                title = "Help - Alert settings";
                htmlData = HelpPages.getChangeWatchedPageHelpHtml();
                break;
            case "AlertNotificationSettingsFragment":
                anchorId = "NOTIFICATIONS_ID";
                title = "Help - Alert settings";
                htmlData = HelpPages.getChangeWatchedPageHelpHtml();
                break;
            case "Regex tester - whitelist": // Handle regex tester help sections
                anchorId = "REGEX_TESTER_ID";
                title = "Help - Whitelist";
                htmlData = HelpPages.getWhitelistHelpHtml(getActivity());
                break;
            case "Regex tester - blacklist":
                anchorId = "REGEX_TESTER_ID";
                title = "Help - Blacklist";
                htmlData = HelpPages.getBlacklistHelpHtml(getActivity());
                break;
            case "GeneralWatcherFragment":
                anchorId = "GENERAL_WATCHER_ID";
                title = "Help - Number watchers";
                htmlData = HelpPages.getNumberWatcherHelpHtml(getActivity());
                break;
            case "PreciseWatcherFragment":
                anchorId = "PRECISE_WATCHER_ID";
                title = "Help - Number watchers";
                htmlData = HelpPages.getNumberWatcherHelpHtml(getActivity());
                break;
            case "LogbookSettingsActivity":
                anchorId = "LOGBOOK_SETTINGS_ID";
                title = "Help - Logbook";
                htmlData = HelpPages.getLogbookHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            case "Navigation problem":
                anchorId = "EFFECTIVE_NAVIGATION_ID";
                title = "Help - Beacon creation";
                htmlData = HelpPages.getCreatingBeaconHelpHtml(getActivity(), ((BaseActivity) getActivity()).getThemeId());
                break;
            default: // No specific help page
                // An unknown name shows only the text "Help" and keeps the current title and
                // anchorId.
                htmlData = "Help";
                break;
        }
        return htmlData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_help, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_24px, null);
        // SRC_IN keeps the drawable's shape but replaces its colours with white.
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);

        // Visible while the page loads; hidden in onPageFinished.
        final View progressView = v.findViewById(R.id.progressBar);

        webView = (WebView) v.findViewById(R.id.webView);
        // Needed both for the styling script run after loading and for page scripts calling the
        // "android" bridge.
        webView.getSettings().setJavaScriptEnabled(true);

        // Show dialog with animations
        final View dialogView = inflater.inflate(R.layout.progress_dialog, container, false);
        // The countdown bar is animated below; the other two bars are only tinted, with the accent
        // and error colours.
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBarCountdown);
        // Set progress bar colours
        progressBar.getIndeterminateDrawable().setColorFilter(ThemeColours.accentColour, PorterDuff.Mode.SRC_IN);
        ((ProgressBar) dialogView.findViewById(R.id.progressBarChecking)).getIndeterminateDrawable().setColorFilter(ThemeColours.accentColour, PorterDuff.Mode.SRC_IN);
        ((ProgressBar) dialogView.findViewById(R.id.progressBarQueued)).getIndeterminateDrawable().setColorFilter(ThemeColours.errorColour, PorterDuff.Mode.SRC_IN);

        progressBar.setMax(10000);
        // Progress runs from 10000 down to 0 over 20000 ms at a linear rate, 500 units per second,
        // so it reads 5000 after 10 seconds. It then jumps back to 10000 and repeats without end.
        final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 10000, 0);
        animation.setDuration(20000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(ValueAnimator.RESTART);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        // Both dialogs are built here with their layouts and are shown only later, when the page
        // calls the bridge.
        final AlertDialog timerDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Timer animations")
                .setView(dialogView)
                .setPositiveButton("Got it", null)
                .create();

        final View actionView = inflater.inflate(R.layout.button_view, container, false);
        final FloatingActionButton noChangeButton = (FloatingActionButton) actionView.findViewById(R.id.noChangeAction);
        final FloatingActionButton changeButton = (FloatingActionButton) actionView.findViewById(R.id.changeAction);
        final FloatingActionButton errorButton = (FloatingActionButton) actionView.findViewById(R.id.errorAction);
        noChangeButton.getDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.alertMenuLightThemeIconColour, null), PorterDuff.Mode.SRC_IN);
        // The no-change button gets a white fill with a tinted icon; the other two use the theme's
        // change and error colours.
        noChangeButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        changeButton.setBackgroundTintList(ColorStateList.valueOf(ThemeColours.changeColour));
        errorButton.setBackgroundTintList(ColorStateList.valueOf(ThemeColours.errorColour));
        final AlertDialog actionDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Action buttons")
                .setView(actionView)
                .setPositiveButton("Got it", null)
                .create();

        // Set up embedded example animations
        // Start animation on dialog show event
        timerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Starting on each show restarts the countdown from 10000 every time the dialog
                // opens.
                animation.start();
            }
        });
        // Stopped when the dialog goes, as the animation repeats without end.
        timerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                animation.cancel();
            }
        });

        // Js interface that shows the example dialogs
        webView.addJavascriptInterface(new Object()
        {
            // Page scripts reach these methods as android.showLoadDialog() and
            // android.showButtonDialog(); only methods with this annotation are exposed.
            @JavascriptInterface
            public void showLoadDialog()
            {
                // Bridge methods are called on a WebView background thread, not the UI thread, so
                // the dialog show is posted through webView.post to run on the UI thread.
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timerDialog.show();
                    }
                });
            }

            @JavascriptInterface
            public void showButtonDialog()
            {
                webView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        actionDialog.show();
                    }
                });
            }
        }, "android");

        // Load help html for the page and display it
        final String htmlData = loadHelpHtml(pageName);

        // Set before loadData so onPageFinished fires for this load; it reads anchorId, which
        // loadHelpHtml set just above.
        webView.setWebViewClient(new WebViewClient() {
            // Apply theme colours and scroll to the anchored section
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressView.setVisibility(View.INVISIBLE);
                // The script sets the html element's inline style to the theme background and text
                // colours as CSS, then scrolls the element whose id is anchorId into view.
                // anchorId sits inside a single-quoted JavaScript string, so it must not contain a
                // quote.
                webView.evaluateJavascript("(function(){document.querySelector('html').style = '" +
                        "background-color:" + UiUtils.colorToCss(ThemeColours.backgroundColour) +
                        "; color:" + UiUtils.colorToCss(ThemeColours.primaryTextColour) + "';" +
                        "document.getElementById('" + anchorId + "').scrollIntoView();})() ", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The WebView is revealed only after the script has run, so the page is
                        // never seen in default colours or before the scroll.
                        webView.setVisibility(View.VISIBLE);

                        // Removing the client stops onPageFinished from restyling or touching the
                        // progress view on any later navigation in this WebView.
                        webView.setWebViewClient(null);
                    }
                });
            }
        });
        // No encoding argument is given; the charset travels in the MIME type instead.
        webView.loadData(htmlData, "text/html; charset=UTF-8", null);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HelpListener) {
            // A host that does not implement HelpListener fails here with a RuntimeException
            // rather than later, at the first home-item tap.
            listener = (HelpListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageName = getArguments().getString("param1");
        }

        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item; only android.R.id.home does anything, forwarding to the
        // listener.
        switch (item.getItemId()) {
            case android.R.id.home:
                listener.onBackRequested();
                break;
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference taken in onAttach.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface HelpListener {
        /**
         * Called when the menu item android.R.id.home is selected.
         */
        void onBackRequested();
    }
}
