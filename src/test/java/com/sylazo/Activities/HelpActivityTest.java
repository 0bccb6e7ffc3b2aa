/*
 * Robolectric tests cover HelpActivity, opened with a CALLER_ID naming the screen that asked for
 * help, and LicenseActivity, reached from its menu. The drawer caller gets a topic list that opens
 * a page on a tap, while a screen caller goes straight to its page in a WebView, revealed only
 * after a script scrolls it to an anchor. Tests read ShadowWebView for the loaded HTML, the
 * evaluated script and the "android" JavaScript interface, whose methods they invoke by reflection
 * as the page would. Icons are checked by matching Base64 of asset files inside the HTML for each
 * theme, and the paid flag, reset after every test, changes the topic count.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.TestBilling;
import com.sylazo.HelpPages;
import com.sylazo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/** Help and licences, opened with CALLER_ID as the drawer and the screens' help items open them. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Robolectric provides a fresh application for each test, which the intents, assets and
     * preferences here use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpay() {
        TestBilling.setPaid(false);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<HelpActivity> open(String caller) {
        Intent intent = new Intent(app, HelpActivity.class).putExtra("CALLER_ID", caller);
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        // 100 ms of looper time lets fragment transactions and page loading posted during setup
        // run.
        idle(100);
        return c;
    }

    private static ShadowWebView page(HelpActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView));
    }

    /** The page calls the app's bridge. */
    private static void callBridge(HelpActivity a, String method) throws Exception {
        // Returns the object the activity registered under the name "android", the same one the
        // page's script calls.
        Object bridge = page(a).getJavascriptInterface("android");
        // getMethod finds only public methods, here with no arguments; setAccessible lets invoke
        // succeed even when the bridge's class is not public.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    private String icon(String name) throws Exception {
        // Reads the whole asset 4096 bytes at a time; NO_WRAP keeps the Base64 on one line, so it
        // can match the image data inlined in the page.
        InputStream in = app.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void clickNavigation(Toolbar toolbar) {
        // The support Toolbar holds its navigation icon as an ImageButton child, so clicking every
        // such child presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void drawerHelpListsTopicsAndATapShowsTheThemedPage() throws Exception {
        HelpActivity a = open("MainActivity").get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        // A free drawer caller gets seven topics and no WebView until one is chosen.
        assertEquals(7, list.getAdapter().getItemCount());
        assertNull(a.findViewById(R.id.webView));

        list.getChildAt(0).performClick();
        idle(100);
        assertEquals("Help - Beacons", a.getSupportActionBar().getTitle());
        // The default light theme embeds the dark menu icon in the page.
        assertTrue(page(a).getLastLoadData().data.contains(icon("ic_menu_dark_24dp.png")));
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle(100);
        assertNull(a.findViewById(R.id.webView));
        // Up from a page returns to the topic list instead of finishing.
        assertFalse(a.isFinishing());

        TestBilling.setPaid(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_theme_top", R.style.DarkTheme).commit();
        a = open("MainActivity").get();
        list = (RecyclerView) a.findViewById(R.id.recyclerView);
        // A paid user sees ten topics.
        assertEquals(10, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        idle(100);
        // With the dark theme stored in preferences, the page embeds the light icon instead.
        assertTrue(page(a).getLastLoadData().data.contains(icon("ic_menu_light_24dp.png")));
    }

    @Test
    public void screenHelpOpensItsPageAtItsAnchorOnce() {
        ActivityController<HelpActivity> c = open("NotificationsPreferenceFragment");
        HelpActivity a = c.get();
        // A screen caller skips the list and opens its own page with a matching title.
        assertEquals("Help - Settings", a.getSupportActionBar().getTitle());
        ShadowWebView web = page(a);
        assertTrue(web.getLastLoadData().data.contains("id='NOTIFICATIONS_ID'"));
        // The shadow never loads pages, so onPageFinished is called by hand; it evaluates the
        // scroll script and keeps the WebView invisible until the script reports back.
        web.getWebViewClient().onPageFinished((WebView) a.findViewById(R.id.webView), null);
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementById('NOTIFICATIONS_ID').scrollIntoView()"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.webView).getVisibility());
        // The script's callback reveals the page and hides the progress bar, so the reader never
        // sees the unscrolled top.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.webView).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar).getVisibility());

        // After recreation the page fragment is restored instead of added again, leaving exactly
        // one with the tag.
        c.recreate();
        idle(100);
        int pages = 0;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            pages += "Help fragment".equals(f.getTag()) ? 1 : 0;
        }
        assertEquals(1, pages);
    }

    @Test
    public void pageBridgeOpensTheExampleDialogs() throws Exception {
        HelpActivity a = open("AlertDetailsActivity").get();
        // Each bridge method shows an example dialog: one with a countdown bar, the other with an
        // error action.
        callBridge(a, "showLoadDialog");
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.progressBarCountdown));

        callBridge(a, "showButtonDialog");
        idle(100);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.errorAction));
    }

    @Test
    public void timerDialogsCountdownStopsWhenDismissed() throws Exception {
        HelpActivity a = open("AlertDetailsActivity").get();
        callBridge(a, "showLoadDialog");
        // Step until the countdown starts at 10000; the frames would run it to its end at once.
        ProgressBar countdown = null;
        // runOneTask steps the looper one task at a time until the dialog exists and its bar holds
        // a value, because idle() would also run every frame of the countdown.
        while (countdown == null || countdown.getProgress() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            countdown = dialog == null ? null : (ProgressBar) dialog.findViewById(R.id.progressBarCountdown);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds after dismissal the countdown from 10000 must have moved by less than 100.
        idle(2000);
        assertTrue("stopped within a frame of 10000", countdown.getProgress() > 9900);
    }

    @Test
    public void menuShowsPoliciesAndOpensLicences() {
        HelpActivity a = open("MainActivity").get();
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // performIdentifierAction returns true when the item was handled; in this environment the
        // policy item answers with a toast.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.policy, 0));
        idle(100);
        assertEquals(app.getString(R.string.policies_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.licenses, 0));
        assertEquals(LicenseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licencesListTheShippedLibrariesAndShowEachText() {
        HelpActivity help = open("MainActivity").get();
        ((Toolbar) help.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.licenses, 0);
        // The licence screen is built from the exact intent HelpActivity started.
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
        idle(100);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recyclerView);
        // Eleven libraries are listed, with the colour picker library at row 3.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("HoloColorPicker", ((TextView) list.getChildAt(3)).getText().toString());

        list.getChildAt(3).performClick();
        idle(100);
        View licence = a.getSupportFragmentManager().findFragmentByTag("License fragment").getView();
        assertEquals("HoloColorPicker", ((Toolbar) licence.findViewById(R.id.toolbar)).getTitle());
        String text = ((TextView) licence.findViewById(R.id.textView)).getText().toString();
        // The licence text names the library's artifact and its licence.
        assertTrue(text.contains("com.larswerkman:HoloColorPicker:1.5") && text.contains("Apache License 2.0"));

        // The licence toolbar's navigation removes the licence fragment and returns to the list
        // without finishing the activity.
        clickNavigation((Toolbar) licence.findViewById(R.id.toolbar));
        idle(100);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("License fragment"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void everyThemedPageFindsAllItsIcons() {
        // A missing asset throws while its page is built.
        for (int theme : new int[]{R.style.LightTheme, R.style.DarkTheme}) {
            // Each page builder runs once per theme; the test passes if none throws while looking
            // up its icons.
            HelpPages.getBeaconInfoHelpHtml(app, theme);
            HelpPages.getActionButtonHelpHtml(app, theme);
            HelpPages.getLogbookHelpHtml(app, theme);
            HelpPages.getCreatingBeaconHelpHtml(app, theme);
        }
    }
}
