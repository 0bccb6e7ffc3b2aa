/*
 * Builds the app's help screens as HTML strings, one static method per screen, each filling a
 * fresh StringBuilder and returning its contents. Methods that show icons first call
 * loadAssetAsDataUri for each PNG asset and embed the result as a base64 data URI, so the page
 * needs no image files beside it. Status words are coloured with ThemeColours values passed
 * through UiUtils.colorToCss, so a page reflects whatever those colours hold when it is built.
 * Some paragraphs carry onclick handlers that call methods on a JavaScript object named android,
 * which the hosting WebView must provide. No state is shared between calls, and the methods may be
 * called in any order.
 */
package com.sylazo;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no fields, so every method's output depends only on its arguments, the assets it reads and
 * the current ThemeColours values.
 */
public class HelpPages {
    /**
     * Needs no Context or theme because the page embeds no icons, only coloured text. Its headings
     * carry id attributes such as STATUS_ID, so a viewer can target a single section with a
     * fragment like #STATUS_ID.
     */
    public static String getSettingsHelpHtml(){
        // A new builder on each call keeps separate calls from mixing their output.
        StringBuilder html = new StringBuilder();
        // This first chain ends after the status section's paragraph; the statement below appends
        // the rest of the page to the same builder, so the two parts come out as one document.
        html.append("<!DOCTYPE html>\n")
        .append("\n")
        .append("<html>\n")
        .append("\n")
        .append("<head>\n")
        .append("\n")
        .append("</head>\n")
        .append("\n")
        .append("<body>\n")
        .append("<h2 id='HIGHLIGHT_ID'>Highlight settings</h2>")
        .append("<ul>")
        .append("<li>When you create a beacon, you highlight the element of the page that you want to watch. ")
        .append("These settings allow you to customize what that highlight effect looks like.</li>")
        .append("<li>When selecting a colour, drag around the circle to choose a colour, then use the sliders below ")
        .append("to adjust saturation and opacity</li>")
        .append("<li>There is also an option to return to the default settings in the toolbar</li>")
        .append("</ul>")
        .append("<h2 id='NOTIFICATIONS_ID'>Notifications</h2>")
        .append("<ul>")
        .append("<li>Allows you to customize the notifications that are sent when your beacon has completed its check</li>")
        .append("<li>When selecting the light colour, drag around the circle to choose a colour, then use the sliders below ")
        .append("to adjust saturation and opacity</li>")
        .append("</ul>")
        .append("<h2 id='STATUS_ID'>Status notifications</h2>")
        .append("<p>You may want notifications for things other than simple changes to a ")
        .append("web page, such as if the watched content could not be found, so you may do so here.</p>");
        // Each coloured status word is built from three appends: an opening span whose style
        // attribute stays open, the CSS colour text, and then the quote that closes the attribute.
        // Removing the middle append would leave a span with an empty colour. The last paragraph's
        // onclick calls window.android.showButtonDialog(), which works only if the host WebView
        // exposes an object named android with that method; return false cancels the tap's default
        // action.
        html.append("<h2>Internet setting</h2>")
        .append("<ul>")
        .append("<li><b>Wifi only</b> - Only use wifi data. If wifi is lost while beacons are checking, ")
        .append("they will cancel with a <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.errorColour))
        .append("'><b>No internet</b></span> status</li>")
        .append("<li><b>Wifi and mobile</b> - Use mobile data if there is no wifi connection</li>")
        .append("</ul>")
        .append("<h2>Beacon Frequency</h2>")
        .append("<p>Determines how often your beacon will perform a check.<p>")
        .append("<p><b>Note:</b> The beacon will wait until it is finished before starting another check.</p>")
        .append("<p><b>Note:</b> This is considered the default setting and is what your beacon will default to ")
        .append("when it is created. If you want to change the frequency for an individual beacon then you ")
        .append("will need to do so in that beacon’s settings.</p>")
        .append("<h2>Logbook web pages</h2>")
        .append("<ul>")
        .append("<li><b>Keep all</b> - Save a new web page whenever a <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.changeColour))
        .append("'><b>Change</b></span> is found and keep all previous web pages</li>")
        .append("<li><b>Keep newest only</b> - Save a new web page whenever a <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.changeColour))
        .append("'><b>Change</b></span> is found and delete all previous web pages</li>")
        .append("</ul>")
        .append("<p><b>Note: </b>This is only referring to the web pages that are saved. This will not delete the log entries themselves. ")
        .append("That can be done by going to an individual beacon's <b>Logbook</b> and selecting <b>Settings</b> in the toolbar</p>")
        .append("<p><b>Note: </b>This is considered the default setting and is what your beacon will default to when it is created. ")
        .append("If you want to change this setting for an individual beacon then you will need to go to the <b>Logbook</b> for that beacon and select <b>Settings</b> in the toolbar.</p>")
        .append("<h2>Simultaneous checks</h2>")
        .append("<p>Your device will use resources that are proportional to the number of beacons that are checking at the same time. ")
        .append("More checks at the same time means more resource usage. This value is optimized for your device, but if you ")
        .append("find that it’s still too much, or that your device can handle more, then change this value. If you don’t have ")
        .append("many beacons or they aren’t checking at the same time then changing this option provides no benefit.</p>")
        .append("<h2 id='ACTION_ID'>Status actions</h2>")
        .append("<p>When viewing a beacon’s menu, you will see a round coloured button with an icon beside the web page icon. ")
        .append("Pressing this button allows you to quickly initiate an action depending on the status of the beacon, which you can specify: ")
        .append("</p>")
        .append("<p><b>Default status action</b> - This the is action that shows up when your beacon has a <b>No change</b> status, or it will always appear if you have status actions turned off</p>")
        .append("<p><b>Status actions</b> - Allows you to quickly initiate an action depending on the status of your beacon. The button will turn blue if there was a <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.changeColour))
        .append("'><b>Change</b></span>, orange if there was an <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.errorColour))
        .append("'><b>Error</b></span>, or white if there was <b>No change</b>.</p>")
        .append("<p onclick=\"window.android.showButtonDialog();return false;\"><b><u>Tap here to see button examples</u></b></p>")
        .append("</body>\n").append("\n").append("</html>");

        // Returns the whole page as one string, ready to be loaded into a WebView as inline HTML.
        return html.toString();
    }

    public static String getWhitelistHelpHtml(Context context) {
        StringBuilder html = new StringBuilder();

        return html.toString();
    }

    /**
     * The theme argument is compared with the resource id R.style.LightTheme. On a match this
     * method uses the asset files named "_dark_"; any other value, 0 included, selects the
     * "_light_" files.
     */
    public static String getBeaconInfoHelpHtml(Context context, int theme){
        String menu, lock;
        // Both icons are chosen under one condition, so the menu handle and lock icon always come
        // from the same variant.
        if(theme == R.style.LightTheme){
            menu = loadAssetAsDataUri(context, "ic_menu_dark_24dp.png");
            lock = loadAssetAsDataUri(context, "ic_lock_dark_24dp.png");
        }
        else{
            // The else branch also covers themes other than LightTheme and DarkTheme, so an
            // unknown theme id still produces a page with icons.
            menu = loadAssetAsDataUri(context, "ic_menu_light_24dp.png");
            lock = loadAssetAsDataUri(context, "ic_lock_light_24dp.png");
        }
        // The menu icon string is read once and appended twice, in the info list and in the manual
        // sorting steps. This saves a second asset read and base64 encoding.
        StringBuilder html = new StringBuilder();
        // Icons are written as "<img src= " followed by the data URI with no quotes around it.
        // This works because the encoded string contains no spaces or quotes, which would
        // otherwise end an unquoted attribute value. Both onclick links in this page depend on the
        // same window.android bridge described for the settings page. Here the second link calls
        // showLoadDialog() rather than showButtonDialog().
        html.append("<!DOCTYPE html>\n").append("<html>\n").append("<body>\n\n").append("<h2>Beacon Info</h2>\n")
                .append("<p>Each beacon displays various information about its progress and status:</p> \n")
                .append("<ul>\n")
                .append("<li>The name of the beacon</li>\n")
                .append("<li>A countdown timer that indicates when the next check will occur</li>\n")
                .append("<li>Its current status</li>\n")
                .append("<li>The number of changes that have occurred since you last opened its logbook</li>\n")
                .append("<li>A handle that can be used to move the beacon to a new location ")
                .append("<img src= ").append(menu).append(">")
                .append("</li>\n")
                .append("<li>An icon taken from the watched website</li>\n")
                .append("<li>An icon to indicate if the beacon is disabled ")
                .append("<img src= ").append(lock).append(">")
                .append("</li>\n").append("</ul>\n\n")
                .append("<p>When your beacon’s status changes, the handle and status will change colour ")
                .append("depending on the status.</p> \n\n")
                .append("<h2>Beacon statuses</h2>")
                .append("<p>Whenever one of your beacons finishes its check, it updates its status to one ")
                .append("of the following:</p>")
                .append("<p><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.changeColour))
                .append("'><b>Change</b></span> – The watched content was found and has changed according to your beacon settings</p>")
                .append("<p><b>No change</b> – The watched content was found but has not changed according to your beacon settings</p>")
                .append("<p><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.errorColour))
                .append("'><b>Not found</b></span> - The web page was reached, but the watched content was not found</p>")
                .append("<p><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.errorColour))
                .append("'><b>Unreachable</b></span> - A web page along the way could not establish a connection</p>")
                .append("<p><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.errorColour))
                .append("'><b>No internet</b></span> - The internet connection was lost along the way</p>")
                .append("<p><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.errorColour))
                .append("'><b>Error</b></span> - A web error has occurred. See the beacon's menu for more details.</p>")
                .append("<p>There are 3 colours associated with these statuses:</p>")
                .append("<ol>")
                .append("<li><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.changeColour))
                .append("'><b>Blue</b></span> for changes</li>")
                .append("<li><b>Grey/White</b> for no changes (depending on theme)</li>")
                .append("<li><span style='color:")
                .append(UiUtils.colorToCss(ThemeColours.errorColour))
                .append("'><b>Orange</b></span> for errors</li>")
                .append("</ol>")
                .append("<h2>Beacon timers</h2>")
                .append("<p>Each of your beacons has its own timer indicating when it will check next. There are three stages to these timers:</p>")
                .append("<ol>")
                .append("<li><b>Countdown</b> – The timer displays a countdown animation and is ")
                .append("waiting to start its next check, given the frequency you selected</li>")
                .append("<li><b>Queued</b> – The timer will turn orange and display a rapid loading animation. ")
                .append("This means your beacon is waiting for others to finish before starting.</li>")
                .append("<li><b>Checking</b> – The timer will turn blue and display a rapid loading animation. ")
                .append("The beacon is now proceeding with its check.</li>")
                .append("</ol>")
                .append("<p onclick=\"window.android.showLoadDialog();return false;\"><b><u>Tap here to see the timer animations</u></b></p>")
                .append("<h2>Starting and stopping your beacons</h2>")
                .append("<p>This app runs a service in the background in order to check your beacons and continue checking even if you ")
                .append("have closed the app. Starting and stopping the service is as simple as pressing the <b>Start</b>/<b>Stop</b> button ")
                .append("in the toolbar at the top of the screen. You can also tap the notification in your device’s notification drawer to stop it.</p>")
                .append("<h2>Deleting beacons</h2>")
                .append("<p>There are a few methods to delete your beacons:</p>")
                .append("<ul>")
                .append("<li>Swipe left on the beacon you wish to delete. You will then have a few seconds to undo the deletion by tapping the beacon.</li>")
                .append("<li>Tap the beacon to open up its details menu and delete it using the option there. You will once again be given an opportunity to undo the deletion.</li>")
                .append("<li>Delete all beacons at once:</li>")
                .append("<ol>")
                .append("<li>Open the overflow menu in the toolbar</li>")
                .append("<li>Select <b>Delete all</b></li>")
                .append("<li>Select <b>Yes</b></li>")
                .append("</ol>")
                .append("</ul>")
                .append("<h2>Sorting beacons</h2>")
                .append("<h3>Sorting manually</h3>")
                .append("<ol>")
                .append("<li>Touch the handle of the beacon you wish to move ")
                .append("<img src= ").append(menu).append(">")
                .append("</li>")
                .append("<li>Drag the beacon up or down to your desired location</li>")
                .append("</ol>")
                .append("<h3>Sorting through the menu</h3>")
                .append("<ol>")
                .append("<li>Open the overflow menu in the toolbar</li>")
                .append("<li>Select <b>Sort beacons</b></li>")
                .append("</ol>")
                .append("<p>This sorting option will be saved and your beacons will stay sorted in this manner until you either pick a new option or manually sort. ")
                .append("Once you manually sort, new beacons will be put at the bottom of the list unless you once again choose a sorting option.</p>")
                .append("<h2>Toolbar options</h2>")
                .append("<ul>")
                .append("<li><b>Sort beacons</b> - Changes the order your beacons are displayed in</li>")
                .append("<li><b>Check all</b> - All beacons will begin their checks unless disabled. This can also be achieved by refreshing the beacon list by swiping down on it.</li>")
                .append("<li><b>Start all</b> - All beacons will activate their timers and begin counting down, unless disabled or already started</li>")
                .append("<li><b>Reset statuses</b> - Returns all beacons to a <b>No change</b> status</li>")
                .append("<li><b>Delete all</b> - Deletes all beacons after confirmation</li>")
                .append("</ul>")
                .append("<h2>Gestures</h2>")
                .append("<ul>")
                .append("<li>Swiping left on an beacon will delete it</li>")
                .append("<li>By swiping down on the beacon list, you can refresh it which will begin ")
                .append("the checks for all of your beacons</li>")
                .append("<li>Swiping from the side of the screen to open the navigation drawer</li>")
                .append("</ul>")
                .append("</body>\n")
                .append("</html>");

        // Each call returns a new string, so a change to ThemeColours or to the theme appears the
        // next time the page is built.
        return html.toString();
    }

    /**
     * Reads a PNG from the app's assets and returns it as a base64 data URI for use in an img tag.
     */
    private static String loadAssetAsDataUri(Context context, String assetFileName) {
        // Declared outside the try so that the read loop below can use the stream opened inside
        // it. A failure to open is caught here and its stack trace is printed.
        InputStream inputStream = null;
        try {
            // The asset name is taken relative to the root of the app's assets folder, so callers
            // pass plain file names such as "ic_lock_dark_24dp.png".
            inputStream = context.getAssets().open(assetFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stream is copied in chunks of up to 8192 bytes, so the whole file never has to fit
        // one fixed array. For example, a 20,000-byte asset needs at least three reads: 8192, 8192
        // and 3616 bytes.
        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        // Grows as needed, so the asset's size need not be known before reading.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // read returns -1 only at end of stream. Writing just bytesRead bytes matters because
            // a short final read leaves older bytes at the end of the buffer. In the 20,000-byte
            // example the last write copies 3616 bytes, not 8192.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Holds every byte copied before the loop ended. If an IOException stops the copy partway,
        // the encoded image contains only the bytes read up to that point.
        byte[] bytes = output.toByteArray();

        // The MIME type is always image/png whatever the file holds, so only PNG assets should be
        // passed in. Base64.NO_WRAP keeps the output on one line, since the img tags place this
        // value directly after "src= " without quotes.
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Plain text only: no icons, colours or script hooks, so it needs no arguments.
     */
    public static String getAutomaticBrowserHelpHtml(){
        StringBuilder html = new StringBuilder();
        // Repeats the same head and body skeleton as the other text pages; the head is empty, so
        // the viewer's default styles apply.
        html.append("<!DOCTYPE html>\n")
        .append("\n")
        .append("<html>\n")
        .append("\n")
        .append("<head>\n")
        .append("\n")
        .append("</head>\n")
        .append("\n")
        .append("<body>\n")
        .append("<p>The automatic browser automatically navigates to the watched content and displays ")
        .append("every step along the way so you can see exactly what the beacon is doing. ")
        .append("Besides scrolling the page, the browser is otherwise unusable.</p>\n")
        .append("<h2>Stopping the session</h2>")
        .append("<p>To stop the session you can:</p>")
        .append("<ul>")
        .append("<li>Select <b>Stop</b> in the toolbar</li>")
        .append("<li>Back out of the screen. When you back out the beacon will restart its timer.</li>")
        .append("</ul>")
        .append("<h2>Restarting the session</h2>")
        .append("<p>To restart the session you can:</p>")
        .append("<ul>")
        .append("<li>Select the <b>Restart</b> option in the toolbar if the session has completed</li>")
        .append("<li><b>Stop</b> the current session and then select <b>Restart</b></li>")
        .append("</ul>")
        .append("</body>\n").append("\n").append("</html>");

        // Returns the finished page; nothing in it varies between calls.
        return html.toString();
    }

    public static String getBlacklistHelpHtml(Context context) {
        StringBuilder html = new StringBuilder();

        return html.toString();
    }

    /**
     * Loads only the lock icon, and it follows the same mapping as getBeaconInfoHelpHtml. A
     * LightTheme id selects the "_dark_" file, and every other id selects the "_light_" one.
     */
    public static String getActionButtonHelpHtml(Context context, int theme){
        String lock;
        // The resource id must match exactly; a theme that only derives from LightTheme has its
        // own id and falls to the else branch.
        if(theme == R.style.LightTheme){
            lock = loadAssetAsDataUri(context, "ic_lock_dark_24dp.png");
        }
        else{
            lock = loadAssetAsDataUri(context, "ic_lock_light_24dp.png");
        }
        // The lock data URI is inserted once, beside the description of the disable icon.
        StringBuilder html = new StringBuilder();
        // Blue and orange are drawn from ThemeColours.changeColour and errorColour, while "White"
        // stays uncoloured text. The page has two tap targets, showButtonDialog() and
        // showLoadDialog(), and both depend on the window.android bridge in the host WebView.
        html.append("<!DOCTYPE html>\n")
        .append("\n")
        .append("<html>\n")
        .append("\n")
        .append("<head>\n")
        .append("\n")
        .append("</head>\n")
        .append("\n")
        .append("<body>\n")
        .append("<h2>The action button</h2>\n")
        .append("<p>The action button changes colours and icons depending on the status of your beacon:</p>")
        .append("<ul>")
        .append("<li><span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.changeColour))
        .append("'><b>Blue</b></span> for changes</li>")
        .append("<li><span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.errorColour))
        .append("'><b>Orange</b></span> for errors</li>")
        .append("<li>White for the <b>No change</b> status</li>")
        .append("</ul>")
        .append("Each status can have one of the following actions:")
        .append("<ul>")
        .append("<li>Edit</li>")
        .append("<li>Check now</li>")
        .append("<li>View in browser</li>")
        .append("<li>Logbook</li>")
        .append("<li>Automatic browse</li>")
        .append("</ul>")
        .append("<p><b>Note:</b> These actions can be changed or disabled by going to <b>Beacons</b>-><b>Settings</b>-><b>Status actions</b>.</p>")
        .append("<p onclick=\"window.android.showButtonDialog();return false;\"><b><u>Tap here to see button examples</u></b></p>")

        .append("<h2>Beacon timer</h2>")
        .append("<p>The beacon has its own timer indicating when it will check next. ")
        .append("The timer has 3 stages:</p>")
        .append("<ol>")
        .append("<li><b>Countdown</b> – The timer displays a countdown animation and is ")
        .append("waiting to start its next check, given the frequency you selected</li>")
        .append("<li><b>Queued</b> – The timer will turn orange and display a rapid loading animation. This means the ")
        .append("beacon is waiting for others to finish before starting.</li>")
        .append("<li><b>Checking</b> – The timer will turn blue and display a rapid loading animation. ")
        .append("The beacon is now proceeding with its check.</li>")
        .append("</ol>")
        .append("<p onclick=\"window.android.showLoadDialog();return false;\"><b><u>Tap here to see the timer animations</u></b></p>")
        .append("<h2>Disabling the beacon</h2>")
        .append("<p>Selecting the <b>Disable</b> option:</p>")
        .append("<ul>")
        .append("<li>Stops its current timer</li>")
        .append("<li>Cancels any current check</li>")
        .append("<li>Prevents it from starting its timer when the service is started in the <b>Beacons</b> screen</li>")
        .append("<li>Displays an icon over the timer ")
        .append("<img src= ").append(lock).append(">")
        .append("</li>")
        .append("</ul>")
        .append("<p><b>Note:</b> If you use the options <b>Check now</b> or <b>Automatic browse</b>, the beacon will be re-enabled. ")
        .append("Enabling an beacon will automatically start its timer.</p>")
        .append("<h2>The web page in the background</h2>")
        .append("<p>If the latest log entry has a saved web page available then this will be displayed in ")
        .append("the back. The watched content will also be highlighted if possible. You can use a fling gesture (swipe then lift ")
        .append("your finger in one quick and smooth motion) to open it, or open it from the toolbar.</p>")
                .append("</ul>\n")
        .append("</body>\n")
        .append("\n")
        .append("</html>");

        // Returns the assembled action button page.
        return html.toString();
    }

    /**
     * Static text combining the frequency note and the change watched page instructions, so it
     * needs no Context or theme.
     */
    public static String getChangeWatchedPageHelpHtml(){
        StringBuilder html = new StringBuilder();
        // The frequency paragraphs repeat the wording used in getSettingsHelpHtml; a change to one
        // does not update the other.
        html.append("<!DOCTYPE html>\n")
        .append("\n")
        .append("<html>\n")
        .append("\n")
        .append("<head>\n")
        .append("\n")
        .append("</head>\n")
        .append("\n")
        .append("<body>\n")
        .append("<h2>Beacon Frequency</h2>")
        .append("<p>Determines how often the beacon will perform a check.<p>")
        .append("<p><b>Note:</b> The beacon will wait until it is finished before starting another check.</p>\n")
        .append("<h2>Change watched page</h2>")
        .append("<p>This works exactly the same as creating a beacon. Starting from your watched ")
        .append("page, navigate to the new content, even if it’s on another page, and once you finish ")
        .append("viewing the preview, you will be brought back to the settings page.<p><p><b>Note:</b> Once you select <b>Finish</b> in the preview, your logbook will be wiped and replaced with a new entry for the new content.</p>")
        .append("</body>\n")
        .append("\n")
        .append("</html>");

        // Returns the page; no shared state is touched.
        return html.toString();
    }

    public static String getNumberWatcherHelpHtml(Context context){
        StringBuilder html = new StringBuilder();

        return html.toString();
    }

    /**
     * Chooses four view icons by theme. Unlike getBeaconInfoHelpHtml and getActionButtonHelpHtml,
     * the LightTheme branch here loads the files named "_light_", and other themes get the
     * "_dark_" files. Swapping asset names therefore has to follow each method's own mapping.
     */
    public static String getLogbookHelpHtml(Context context, int theme){
        String text_fields, web, split, diff;
        if(theme == R.style.LightTheme){
            // Each variable ends up with exactly one data URI from one branch, so no icon in the
            // page can come from the other variant.
            text_fields = loadAssetAsDataUri(context, "ic_text_fields_light_24dp.png");
            web = loadAssetAsDataUri(context, "ic_web_light_24dp.png");
            split = loadAssetAsDataUri(context, "ic_view_stream_light_24dp.png");
            diff = loadAssetAsDataUri(context, "ic_format_strikethrough_light_24dp.png");
        }
        else{
            // Any theme id other than R.style.LightTheme lands here, including unknown ids.
            text_fields = loadAssetAsDataUri(context, "ic_text_fields_dark_24dp.png");
            web = loadAssetAsDataUri(context, "ic_web_dark_24dp.png");
            split = loadAssetAsDataUri(context, "ic_view_stream_dark_24dp.png");
            diff = loadAssetAsDataUri(context, "ic_format_strikethrough_dark_24dp.png");
        }
        // Each of the four icons appears once, next to the view or function it names.
        StringBuilder html = new StringBuilder();
        // The diff legend uses fixed colours, Color.RED and the literal ARGB value 0xffadd8e6, for
        // background highlights. These do not follow ThemeColours, so a theme change leaves them
        // the same. The logbook web pages list uses ThemeColours.changeColour like the settings
        // page, so both pages show the same Change colour. The LOGBOOK_SETTINGS_ID heading gives a
        // target for jumping straight to the settings section.
        html.append("<!DOCTYPE html>\n")
        .append("\n")
        .append("<html>\n")
        .append("\n")
        .append("<head>\n")
        .append("\n")
        .append("</head>\n")
        .append("\n")
        .append("<body>\n")
        .append("<h2>Logbook entry</h2>")
        .append("<p>Each logbook entry contains info about the following:</p>\n")
        .append("<ul>")
        .append("<li>The text content you are watching</li>")
        .append("<li>The web page of the content you are watching ")
        .append("(including highlighted content)</li>")
        .append("<li>The text and web pages of the previous entry for quick comparison</li>")
        .append("<li>The difference between the previous entry and current entry</li>")
        .append("<li>The date and time the change was found</li>")
        .append("<li>Line numbers for the text</li>")
        .append("</ul>")
        .append("<p>The logbook has 2 ways of viewing its entries:</p>\n")
        .append("<ul>")
        .append("<li><b>Text view</b> ")
        .append("<img src= ").append(text_fields).append(">")
        .append(" - The text of the watched content</li>")
        .append("<li><b>Web view</b> ")
        .append("<img src= ").append(web).append(">")
        .append(" - The web page of the watched content, if available</li>").append("</ul>")
        .append("<p><b>Note:</b> If you are in <b>Web view</b> and the log entry does not have a web page, ")
        .append("then you will instead be shown the <b>Text view</b> of that entry</p>\n")
        .append("<h2>The Split function</h2> ")
        .append("<img src= ").append(split).append(">")
        .append("<p>The <b>Split</b> function puts the current entry at the top and the previous entry, ")
        .append("if available, at the bottom (left and right if your device is in landscape mode). ")
        .append("If you are in <b>Text view</b> then you will see the texts of both entries. If are in ")
        .append("<b>Web view</b> and both entries have web pages then you will see those.</p>\n")
        .append("<h2>The Diff function</h2> ")
        .append("<img src= ").append(diff).append(">")
        .append("<p>The <b>Diff</b> function shows you the exact difference ")
        .append("between the text of the current entry and the text of the previous entry.</p>\n")
        .append("<ul>")
        .append("<li><span style='background-color:")
        .append(UiUtils.colorToCss(Color.RED))
        .append("'><b><strike>Red strikethrough text</strike></b></span> is text that ")
        .append("was in the previous entry, but is not in the current entry</li>")
        .append("<li><span style='background-color:")
        .append(UiUtils.colorToCss(0xffadd8e6))
        .append("'><b>Blue highlighted text</b></span> is text that ")
        .append("was not in the previous entry, but is in the current entry</li>")
        .append("<li>Text with no highlight was found in the current and previous entries, meaning it hasn't changed</li>")
        .append("</ul>")

        .append("<h2>Not enough space</h2>")
        .append("<p>There are 2 things that can be done to increase space:</p>\n")
        .append("<ul>")
        .append("<li>Select the <b>Fullscreen</b> option in the toolbar</li>")
        .append("<li>If you have <b>Split</b> enabled then rotate your device to modify the layout of the logbook</li>")
        .append("</ul>")
        .append("<h2>Gestures</h2>")
        .append("<ul>")
        .append("<li>You can swipe between log entries, as well as selecting the tab of the entry you want to see</li>")
        .append("<li>Scroll the tabs along the top by swiping them</li>")
        .append("<li>Pinch to zoom</li>")
        .append("</ul>")
        .append("<h2>The swipe enabled option</h2>")
        .append("<p>This option allows you to disable the swipe gesture for switching between log entries. ")
        .append("If you have a web page that you want to scroll horizontally then sometimes you will have trouble ")
        .append("because the logbook will think you want to swipe between entries instead. Disable the swipe gesture ")
        .append("and you will be able to scroll normally.</p>\n")
        .append("<h2 id='LOGBOOK_SETTINGS_ID'>Logbook settings</h2>")
        .append("<h3>Logbook web pages</h3>")
        .append("<ul>")
        .append("<li><b>Keep all</b> - Save a new web page whenever a <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.changeColour))
        .append("'><b>Change</b></span> is found and keep all previous web pages</li>")
        .append("<li><b>Keep newest only</b> - Save a new web page whenever a <span style='color:")
        .append(UiUtils.colorToCss(ThemeColours.changeColour))
        .append("'><b>Change</b></span> is found and delete all previous web pages</li>")
        .append("</ul>")
        .append("<p><b>Note: </b>This is only referring to the html pages that are saved. This will not delete the log entries themselves. Refer to <b>Deleting log entries</b> below for information about that.</p>")
        .append("<h3>Deleting log entries</h3>")
        .append("<p>To delete the logbook entries</p>")
        .append("<ol>")
        .append("<li>From the logbook select <b>Settings</b></li>")
        .append("<li>Select <b>Delete log entries</b></li>")
        .append("<li>Select <b>Yes</b></li>")
        .append("<p><b>Note:</b> This will delete every entry except the newest one, which cannot be deleted, however you can delete its web page.</p>")
        .append("</ol>")
        .append("<h3>Deleting web pages</h3>")
        .append("<p>To delete a single entry's web page:</p>")
        .append("<ol>")
        .append("<li>From your logbook switch to <b>Web view</b></li>")
        .append("<li>Select <b>Delete this web page</b> in the toolbar</li>")
        .append("<p><b>Note:</b> This option only shows up if there is a web page available for the current entry.</p>")
        .append("<li>Select <b>Yes</b></li>")
        .append("</ol>")
        .append("<p>To delete all web pages:</p>")
        .append("<ol>")
        .append("<li>From the logbook select <b>Settings</b></li>")
        .append("<li>Select <b>Delete web pages</b></li>")
        .append("<li>Select <b>Yes</b></li>")
        .append("</ol>")
        .append("</body>\n")
        .append("\n")
        .append("</html>");

        // Returns the full logbook page; with all four icons inlined it is much longer than the
        // text-only pages.
        return html.toString();
    }

    /**
     * Loads five icons the same way for every theme, and uses the theme only for the two star
     * icons and the restore icon. Every call reads and encodes all eight assets before any HTML is
     * built.
     */
    public static String getCreatingBeaconHelpHtml(Context context, int theme) {
        // The asset names here do not depend on theme, so both branches below share these five
        // icons.
        String select = loadAssetAsDataUri(context, "ic_find_in_page_white_24dp.png");
        String expand = loadAssetAsDataUri(context, "ic_unfold_more_white_24dp.png");
        String confirm = loadAssetAsDataUri(context, "ic_check_white_24dp.png");
        String cancel = loadAssetAsDataUri(context, "ic_clear_white_24dp.png");
        // The delete icon is used only in the bookmarks section at the end of the page.
        String delete = loadAssetAsDataUri(context, "ic_clear_delete_24dp.png");
        String star1, star2, restore;
        // Same mapping as getBeaconInfoHelpHtml: LightTheme takes the restore icon named "_dark_",
        // and other themes take the "_light_" one. The star icons follow their own names per
        // branch.
        if(theme == R.style.LightTheme){
            star1 = loadAssetAsDataUri(context, "ic_star_border_light_24dp.png");
            star2 = loadAssetAsDataUri(context, "ic_star_white_24dp.png");
            restore = loadAssetAsDataUri(context, "ic_restore_page_dark_24dp.png");
        }
        else{
            // Reached for every theme id except R.style.LightTheme.
            star1 = loadAssetAsDataUri(context, "ic_star_border_dark_24dp.png");
            star2 = loadAssetAsDataUri(context, "ic_star_dark_24dp.png");
            restore = loadAssetAsDataUri(context, "ic_restore_page_light_24dp.png");
        }
        // The expand icon is appended twice, in the creation steps and in the options list, but it
        // is loaded only once above.
        StringBuilder html = new StringBuilder();
        // The EFFECTIVE_NAVIGATION_ID id is written without quotes; this still parses because the
        // value has no spaces. The restore icon uses "src=" without the space that the other img
        // tags have, and both forms parse the same way. BOOKMARKS_ID lets the bookmarks section be
        // targeted on its own.
        html.append("<!DOCTYPE html>\n")
        .append("\n")
        .append("<html>\n")
        .append("\n")
        .append("<head>\n")
        .append("\n")
        .append("</head>\n")
        .append("\n")
        .append("<body>\n")
        .append("<h2>How it works</h2>")
        .append("<p>The browser is where you will navigate to the watched content so that the beacon may ")
        .append("do so automatically in the background later. As you navigate to your desired web page, the browser ")
        .append("records as much information as needed in order to navigate back to it later. This includes taps on ")
        .append("the screen as well as any input.</p>\n")
        .append("<h2>Creating a beacon</h2>")
        .append("<ol>")
        .append("<li>Open the browser by selecting the action button from the <b>Beacons</b> screen</li>")
        .append("<li>Navigate to the web page that has the content you want to watch</li>")
        .append("<li>Scroll to the content if necessary</li>")
        .append("<li>Enter selection mode ")
        .append("<img src= ")
        .append(select).append(">")
        .append("</li>")
        .append("<li>Highlight the content by tapping on it or watch the whole page by selecting nothing</li>")
        .append("<li>Expand the selection if necessary ")
        .append("<img src= ").append(expand).append(">")
        .append("</li>")
        .append("<li>Confirm the selection ")
        .append("<img src= "). append(confirm)
        .append(">")
        .append("</li>")
        .append("<li>Preview the content you are watching. If you need to make changes go back to the browser</li>")
        .append("<li>Choose any additional settings</li>")
        .append("<li>Save</li>")
        .append("</ol>")

        .append("<h3 id=EFFECTIVE_NAVIGATION_ID>Effective navigation</h3>")
        .append("<ul>")
        .append("<li>Unless intentional, make sure the content you are watching is in a place where it ")
        .append("is not likely to be moved. For example if you are watching a product’s price, go to that ")
        .append("product’s specific page, not the search results page which is subject to frequent change.</li>")
        .append("<li>Avoid having autocomplete results or any kind of search results in your navigation. These ")
        .append("kinds of results are subject to frequent change and your beacon is unlikely to find them again. ")
        .append("However, feel free to use search results to initially navigate to your content, but then reset ")
        .append("your navigation history as described in the next point. </li>")
        .append("<li>Make your navigation path as short as possible by resetting your navigation history before selecting the content. ")
        .append("There are two ways to do this: ")
        .append("<ul>")
        .append("<li>Entering a url into the search bar will reset your history so if you ")
        .append(" have a direct url to the content then simply enter it and search.</li>")
        .append("<li>If you have navigated to the content through various unrelated web pages then you can select the restore icon to reset your navigation history and refresh the page ")
        .append("<img src=").append(restore).append(">")
        .append("</li>")
        .append("<p><b>Note:</b> Using either of these options will also delete your cookies and refresh the page meaning you will need to redo certain actions such as logging in.</p>")
        .append("</ul>")
        .append("</ul>")
        .append("<h2>Options</h2>")
        .append("<ul>")
        .append("<li>Bookmark the page by selecting the star ")
                .append("<img src= ").append(star1).append(">")
                .append("</li>")
        .append("<li>A filled in star means the page has already been bookmarked ")
                .append("<img src= ").append(star2).append(">")
                .append("</li>")
        .append("<li>While in selection mode you can hide or show the action menu ")
        .append("by selecting <b>Hide menu</b> or <b>Show menu</b> in the toolbar</li>")
        .append("<li>While in selection mode, if you have highlighted some content, you can attempt to ")
        .append("expand it to include surrounding content ")
                .append("<img src= ").append(expand).append(">")
                .append("</li>")
        .append("<li>Exit selection mode with the cancel button ")
                .append("<img src= ").append(cancel).append(">")
                .append("</li>")
        .append("</ul>")
        .append("<h2>Gestures</h2>")
        .append("<ul>")
        .append("<li>Swipe down to refresh the page</li>")
        .append("<li>When you tap on the page, your device will briefly vibrate to let ")
        .append("you know that it has recorded your press</li>")
        .append("</ul>")
        .append("<h2 id='BOOKMARKS_ID'>Bookmarks</h2>")
        .append("<ul>")
        .append("<li>Open a bookmark in the browser by tapping it</li>")
        .append("<li>Delete a bookmark by swiping left/right, or selecting ")
                .append("<img src= ").append(delete).append(">")
                .append("</li>")
        .append("</ul>")
        .append("</body>\n")
        .append("\n")
        .append("</html>");

        // Returns the creating beacon page with all its inlined icons.
        return html.toString();
    }
}
