/*
 * Robolectric tests for the browser screen. The ArchivingWebView shadow supplies the WebView
 * behaviour the tests rely on. The helpers type into the URL bar, finish page loads through the
 * WebViewClient, answer the callback of the last evaluated script, and send touch events. The
 * tests cover navigation and suggestions, bookmarks, the recording of steps into the "history"
 * list sent to CreateAlertActivity, selection mode with highlight, expand and cancel, editing an
 * existing beacon, refresh and restore, and the tutorials. open() sets the activity and web fields
 * used by every helper, and setUp resets the shared stores and the tutorial flags.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionMenu;
import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.BookmarkStore;
import com.sylazo.R;
import com.sylazo.Snapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The browser as the main screen's fab (and the beacon menu's "change page") starts it. The test
 * plays the page: it finishes loads and answers the app's scripts and bridge calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowsingActivityTest.ArchivingWebView.class)
public class BrowsingActivityTest {

    /**
     * The WebView engine's part: saveWebArchive writes the page and answers its path, the view
     * takes focus and size as a View does, and a focused page field offers an input connection.
     */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        @ForType(View.class)
        interface ViewFocus {
            @Direct
            boolean requestFocus(int direction, Rect previouslyFocusedRect);

            @Direct
            void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }

        /**
         * Lets layout give the WebView real bounds.
         */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFocus.class, realView).setFrame(left, top, right, bottom);
        }

        /**
         * A minimal connection (fullEditor false) on which the test calls performEditorAction, as
         * a keyboard would for a focused field in the page.
         */
        @Implementation
        protected InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            return new BaseInputConnection(realView, false);
        }

        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            reflector(ViewFocus.class, realView).onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return reflector(ViewFocus.class, realView).requestFocus(direction, previouslyFocusedRect);
        }

        /**
         * Calls back at once with the requested basename as the saved path and ignores autoname,
         * so the activity stores the path it asked for.
         */
        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            callback.onReceiveValue(basename);
        }
    }

    /**
     * Assigned by open(); the helpers below assume it has run.
     */
    private Application app;
    private BrowsingActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Resets the bookmark singleton and the beacon list. Both tutorial flags are set so that
        // no TapTargetView overlay covers the views; tutorialsShowOnce clears them again.
        ReflectionHelpers.setStaticField(BookmarkStore.class, "instance", null);
        BeaconManager.getInstance().setBeacons(new ArrayList<Beacon>());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("browseTutorial", true).putBoolean("selectTutorial", true).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private BrowsingActivity open(Intent intent) {
        activity = Robolectric.buildActivity(BrowsingActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.webViewBrowser);
        idle();
        return activity;
    }

    private ShadowWebView page() {
        return shadowOf(web);
    }

    /** Types into the URL bar and presses Go. */
    private void go(String typed) {
        // Focus comes first, as for a user, since the bar's focus decides whether suggestions show
        // and whether Go clears the focus.
        EditText bar = activity.findViewById(R.id.browser_search_bar);
        bar.requestFocus();
        bar.setText(typed);
        // IME_ACTION_GO runs the bar's editor-action handling as the keyboard's Go key would.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** The page loads url to the end. */
    private void load(String url) {
        // Calling started and then finished through the activity's own WebViewClient stands for
        // one complete load of url.
        page().getWebViewClient().onPageStarted(web, url, null);
        page().getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /** The page answers the last script the app ran. */
    private void answer(String json) {
        // This is the callback given with the latest evaluateJavascript call. The value is JSON as
        // a page would return it, so a string answer carries its own quotes, for example
        // "\"#go\"".
        page().getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        idle();
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event whose down time and event time are the same instant, with meta
        // state 0.
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap in browse mode; GestureListener asks the page, from its own thread, what was hit. */
    private void tapPage(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Polls for up to 300 × 10 ms until the gesture thread has evaluated the getClickedElement
        // script, idling each round so that its main-thread posts run.
        for (int i = 0; i < 300 && !String.valueOf(page().getLastEvaluatedJavascript()).contains("getClickedElement"); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * The menu's own toggle is taken to be the FloatingActionButton child with no id; the test
     * fails if there is none.
     */
    private View menuButton() {
        FloatingActionMenu menu = activity.findViewById(R.id.fab_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof com.github.clans.fab.FloatingActionButton && child.getId() == View.NO_ID) {
                return child;
            }
        }
        throw new AssertionError("no menu button");
    }

    @Test
    public void browsesByTypedUrlSuggestionAndBookmark() {
        BookmarkStore.getInstance(app).createBookmark("Example", "https://www.example.org/", null);
        open(new Intent(app, BrowsingActivity.class));
        EditText bar = activity.findViewById(R.id.browser_search_bar);
        assertTrue("starts in the URL bar", bar.hasFocus());
        RecyclerView suggestions = activity.findViewById(R.id.suggestionRecyclerView);
        // The single bookmark is suggested for an empty bar and for "exa"; "news today" matches
        // nothing.
        assertEquals(1, suggestions.getAdapter().getItemCount());
        bar.setText("exa");
        assertEquals(1, suggestions.getAdapter().getItemCount());
        bar.setText("news today");
        assertEquals(0, suggestions.getAdapter().getItemCount());

        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("https://www.google.com/?gws_rd=ssl#q=news today", page().getLastLoadedUrl());
        assertFalse(bar.hasFocus());
        go("example.com");
        assertEquals("http://example.com", page().getLastLoadedUrl());

        bar.requestFocus();
        bar.setText("");
        idle();
        suggestions = activity.findViewById(R.id.suggestionRecyclerView);
        View row = suggestions.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("example.org/", ((TextView) row.findViewById(R.id.url)).getText().toString());
        row.findViewById(R.id.fillButton).performClick();
        assertEquals("https://www.example.org/", bar.getText().toString());
        idle();
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("https://www.example.org/", page().getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.bookmarks);
        ShadowActivity.IntentForResult bookmarks = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BookmarksActivity.class.getName(), bookmarks.intent.getComponent().getClassName());
        // The browser reads the URL from a RESULT_CANCELED result, which matches what
        // BookmarksActivity returns on a row tap.
        shadowOf(activity).receiveResult(bookmarks.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("url", "https://b.example/"));
        idle();
        assertEquals("https://b.example/", page().getLastLoadedUrl());
    }

    @Test
    public void recordsTheStepsSelectsAndCreatesTheBeacon() throws Exception {
        open(new Intent(app, BrowsingActivity.class));
        go("example.com");
        load("http://example.com/");
        // The page's input listener and a tap on a link
        ((BrowsingActivity.JavaScriptBridge) page().getJavascriptInterface("android")).inputChanged("#q;a;b");
        InputConnection keyboard = web.onCreateInputConnection(new EditorInfo());
        // These two editor actions leave a single "enter" step in the history.
        keyboard.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tapPage(30, 40);
        // Answering the tap's script with "#go" records "click", "#go". The back press that
        // follows calls goBack once and records "back".
        answer("\"#go\"");
        page().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        // This later load becomes "final_url", while "url" keeps the first URL as typed.
        load("http://example.com/list");

        // Selection mode: a tap highlights, a second tap on it offers expand, expand takes the parent
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_menu).getVisibility());
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        assertTrue(page().getLastEvaluatedJavascript().contains("elementFromPoint"));
        answer("\"#a>p;rgba(0, 0, 0, 0);none\"");
        // The selected element gets fixed highlight values for its background and outline, and
        // expand stays hidden after the first tap.
        assertTrue(page().getLastEvaluatedJavascript().contains("querySelector('#a>p');elem.style.backgroundColor = 'rgba(173,216,230,1.0)';elem.style.outline=\"rgba(255,0,0,1.0) thin solid\""));
        View expand = activity.findViewById(R.id.fabExpand);
        assertTrue(expand.getVisibility() != View.VISIBLE);
        // A second tap on the same selector puts back the element's own background from the answer
        // and shows expand.
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        answer("\"#a>p;rgba(0, 0, 0, 0);none\"");
        assertTrue("restores the element's own style", page().getLastEvaluatedJavascript().contains("backgroundColor = 'rgba(0, 0, 0, 0)'"));
        assertEquals(View.VISIBLE, expand.getVisibility());
        // Expand asks for getElementParent; the answer "#a;..." makes the parent the selection.
        expand.performClick();
        assertTrue(page().getLastEvaluatedJavascript().contains("getElementParent"));
        answer("\"#a;rgb(255, 255, 255);none\"");

        // The menu button reads the text of the selected element and then the scroll position.
        // "160.0" arrives as the int 160, and the activity starts CreateAlertActivity with request
        // code 1. The name is the final URL, and the history ends with "data" and the selected
        // path.
        menuButton().performClick();
        assertTrue(page().getLastEvaluatedJavascript().contains("querySelector('#a')"));
        answer("\"Price\\n42 EUR\"");
        answer("160.0");
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CreateAlertActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(1, create.requestCode);
        assertEquals("http://example.com", create.intent.getStringExtra("url"));
        assertEquals("http://example.com/list", create.intent.getStringExtra("final_url"));
        assertEquals("#a", create.intent.getStringExtra("path"));
        assertEquals("Price\n42 EUR", create.intent.getStringExtra("data"));
        assertEquals(160, create.intent.getIntExtra("scroll", 0));
        assertEquals("http://example.com/list", create.intent.getStringExtra("name"));
        assertEquals(Arrays.asList("input", "#q", "a;b", "enter", "click", "#go", "back", "data", "#a"),
                create.intent.getStringArrayListExtra("history"));

        // CreateAlertActivity saved the new beacon: its first logbook page is this page's archive
        Beacon beacon = new Beacon("n", "http://example.com", new ArrayList<String>(), "", "");
        BeaconManager.getInstance().addBeacon(beacon);
        beacon.getLog().addSnapshot(new Snapshot(new Date(), "Price\n42 EUR", null));
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_FIRST_USER, null);
        idle();
        File archive = new File(app.getFilesDir(), beacon.getId() + "0.mht");
        assertEquals(archive.getAbsolutePath(), beacon.getLogEntry(0).getFilePath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectingAgainAfterBrowsingOnKeepsTheLaterSteps() throws Exception {
        open(new Intent(app, BrowsingActivity.class));
        go("example.com");
        load("http://example.com/");
        // The page's root selected: it has no parent to expand to
        activity.findViewById(R.id.fab).performClick();
        idle();
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // "html" is the page root: expand shows a toast and evaluates no getElementParent script.
        answer("\"html;rgba(0, 0, 0, 0);none\"");
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        answer("\"html;rgba(0, 0, 0, 0);none\"");
        activity.findViewById(R.id.fabExpand).performClick();
        assertEquals("Cannot expand any further", ShadowToast.getTextOfLatestToast());
        assertFalse(page().getLastEvaluatedJavascript().contains("getElementParent"));
        menuButton().performClick();
        answer("\"All of it\"");
        answer("0");
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        // A preview of the root records only "data", "html".
        assertEquals(Arrays.asList("data", "html"), preview.intent.getStringArrayListExtra("history"));

        // Back out of the preview, cancel, follow a link, select again
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.fabCancel).performClick();
        idle();
        tapPage(30, 40);
        answer("\"#next\"");
        activity.findViewById(R.id.fab).performClick();
        idle();
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        answer("\"#price;rgb(1, 2, 3);none\"");
        menuButton().performClick();
        answer("\"42 EUR\"");
        answer("0");
        assertEquals(Arrays.asList("click", "#next", "data", "#price"),
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("history"));
    }

    @Test
    public void cancellingTheSelectionRestoresThePageAndBrowsing() throws Exception {
        open(new Intent(app, BrowsingActivity.class));
        go("example.com");
        load("http://example.com/");
        activity.findViewById(R.id.fab).performClick();
        idle();
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        answer("\"#a>p;rgb(1, 2, 3);none\"");
        activity.findViewById(R.id.fabCancel).performClick();
        // Cancel writes back the background the element had before highlighting. After the page
        // answers, the fab returns, the menu hides and the title is "Browse" again.
        assertTrue(page().getLastEvaluatedJavascript().contains("backgroundColor = 'rgb(1, 2, 3)'"));
        answer("null");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertTrue(activity.findViewById(R.id.fab_menu).getVisibility() != View.VISIBLE);
        assertEquals("Browse", activity.getSupportActionBar().getTitle());
        tapPage(50, 60);
        // With selection mode off, a tap evaluates getClickedElement again rather than
        // elementFromPoint.
        assertTrue("taps are clicks again", page().getLastEvaluatedJavascript().contains("getClickedElement"));
    }

    @Test
    public void closingTheBrowserEndsItsGestureThread() throws Exception {
        ActivityController<BrowsingActivity> browser = Robolectric.buildActivity(BrowsingActivity.class, new Intent(app, BrowsingActivity.class)).setup();
        // Reads the private gestureThread of the private gestureListener by reflection; after
        // destroy the thread must end within 2 s.
        Thread gestures = ReflectionHelpers.getField(ReflectionHelpers.getField(browser.get(), "gestureListener"), "gestureThread");
        browser.pause().stop().destroy();
        gestures.join(2000);
        assertFalse(gestures.isAlive());
    }

    @Test
    public void changingThePageFinishesWithTheNewPageAndClearsTheLogbook() throws Exception {
        Beacon beacon = new Beacon("Prices", "https://example.org/", new ArrayList<>(Arrays.asList("data", "#price")), "42 EUR", "agent");
        BeaconManager.getInstance().addBeacon(beacon);
        File old = new File(app.getFilesDir(), "old.mht");
        assertTrue(old.createNewFile());
        beacon.getLog().addSnapshot(new Snapshot(new Date(), "42 EUR", old.getAbsolutePath()));
        // With "editing" set, the activity loads the beacon's URL at once.
        open(new Intent(app, BrowsingActivity.class).putExtra("editing", true)
                .putExtra("alertId", beacon.getId()).putExtra("url", "https://example.org/"));
        assertEquals("https://example.org/", page().getLastLoadedUrl());
        load("https://example.org/");

        // Nothing selected watches the whole page; back from the preview and preview again
        activity.findViewById(R.id.fab).performClick();
        idle();
        menuButton().performClick();
        idle();
        answer("\"All of it\"");
        answer("0");
        assertEquals("All of it", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        // Back from the preview returns to the page, so the preview's continue button is gone.
        activity.onBackPressed();
        idle();
        assertNull(activity.findViewById(R.id.continueButton));
        menuButton().performClick();
        idle();
        answer("\"All of it\"");
        // A null scroll answer, because the element is gone, is sent on as scroll 0.
        answer("null");
        Button finish = activity.findViewById(R.id.continueButton);
        assertEquals("Finish", finish.getText().toString());
        // Finish cancels the beacon's task, clears its logbook and deletes the old archive file.
        // It then returns RESULT_OK with the new page, data, scroll and a new <id>0.mht archive
        // path.
        finish.performClick();
        idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("COMMAND_CANCEL_TASK", service.getStringExtra("action"));
        assertEquals(beacon.getId(), service.getIntExtra("id", -1));
        assertEquals("old logbook cleared", 0, beacon.getLog().getSize());
        assertFalse(old.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("https://example.org/", result.getStringExtra("url"));
        assertEquals(Arrays.asList("data", "html"), result.getStringArrayListExtra("history"));
        assertEquals("All of it", result.getStringExtra("data"));
        assertEquals("the element is gone: top of the page", 0, result.getIntExtra("scroll", -1));
        assertEquals(new File(app.getFilesDir(), beacon.getId() + "0.mht").getAbsolutePath(), result.getStringExtra("filename"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookmarksThePageOnce() {
        open(new Intent(app, BrowsingActivity.class));
        go("example.com");
        load("http://example.com/");
        page().getWebChromeClient().onReceivedTitle(web, "Example Domain");
        MenuItem star = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.bookmarkPage);
        // An outlined star shows while the page is not bookmarked; the dialog is prefilled with
        // the title the page reported.
        assertEquals(R.drawable.ic_star_border_24px, shadowOf(star.getIcon()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.bookmarkPage);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText);
        assertEquals("Example Domain", name.getText().toString());
        // A name of only whitespace sets an error on the field and keeps the dialog open.
        name.setText(" ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a name", name.getError());
        assertTrue(dialog.isShowing());
        name.setText("Example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The bookmark is stored under the loaded URL, with its trailing slash, and the star
        // becomes filled.
        assertEquals("Example", BookmarkStore.getInstance(app).findBookmark("http://example.com/").title);
        assertEquals(R.drawable.ic_star_24px, shadowOf(star.getIcon()).getCreatedFromResId());

        // A second bookmark attempt on the same page shows a toast and adds nothing.
        shadowOf(activity).clickMenuItem(R.id.bookmarkPage);
        assertEquals("Page already bookmarked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, BookmarkStore.getInstance(app).getBookmarks().size());
    }

    @Test
    public void refreshRestoreAndHelp() {
        open(new Intent(app, BrowsingActivity.class));
        go("example.com");
        load("http://example.com/");
        shadowOf(activity).clickMenuItem(R.id.refreshWebView);
        // Refresh reloads the WebView once; help starts HelpActivity with CALLER_ID naming this
        // screen.
        assertEquals(1, page().getReloadInvocations());
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("BrowsingActivity", help.getStringExtra("CALLER_ID"));

        // Restore reloads the typed URL with no cookies and no recorded steps
        CookieManager.getInstance().setCookie("http://example.com/", "session=1");
        ((BrowsingActivity.JavaScriptBridge) page().getJavascriptInterface("android")).inputChanged("#q;x");
        EditText bar = activity.findViewById(R.id.browser_search_bar);
        bar.setText("http://example.com/a");
        activity.findViewById(R.id.button_open_url).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().startsWith("Restoring the page will refresh"));
        ((CompoundButton) dialog.findViewById(R.id.dialog_checkbox_checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://example.com/a", page().getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie("http://example.com/"));
        // Restore loads the bar's URL with the cookies removed and the recorded steps reset.
        assertEquals("Reset input history", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // "Don't ask again": the next restore loads at once; a blank bar is refused
        bar.setText("http://example.com/b");
        activity.findViewById(R.id.button_open_url).performClick();
        idle();
        assertEquals("http://example.com/b", page().getLastLoadedUrl());
        // No new dialog was created: the latest one is still the first.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        // A blank bar gives a toast and leaves the last loaded URL unchanged.
        bar.setText(" ");
        activity.findViewById(R.id.button_open_url).performClick();
        assertEquals("Enter a URL", ShadowToast.getTextOfLatestToast());
        assertEquals("http://example.com/b", page().getLastLoadedUrl());
    }

    /**
     * Returns the first TapTargetView attached to the decor view, or null when no tutorial is
     * showing.
     */
    private TapTargetView tutorial() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The user backs out of a tutorial. */
    private static void cancel(TapTargetView tutorial) {
        // Back down and up on the tutorial view dismisses it, as a user's back press would.
        tutorial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tutorial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void tutorialsShowOnce() {
        // Turns both tutorials back on. Each run opens a new activity: the first run shows the
        // browse tutorial, then the help tutorial, then the selection tutorial after the fab; the
        // second run shows none of them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("browseTutorial", false).putBoolean("selectTutorial", false).commit();
        for (int run = 0; run < 2; run++) {
            open(new Intent(app, BrowsingActivity.class));
            go("example.com");
            load("http://example.com/");
            TapTargetView browse = tutorial();
            assertEquals(run == 0, browse != null);
            if (browse != null) {
                cancel(browse);
                TapTargetView menu = tutorial();
                assertTrue("the help tutorial follows", menu != null && menu != browse);
                cancel(menu);
                assertNull(tutorial());
            }
            activity.findViewById(R.id.fab).performClick();
            idle();
            TapTargetView select = tutorial();
            assertEquals(run == 0, select != null);
            if (select != null) {
                cancel(select);
            }
        }
    }
}
