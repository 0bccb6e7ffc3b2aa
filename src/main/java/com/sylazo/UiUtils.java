/*
 * Groups static helpers for screen units, CSS colour strings, cleanup of number text, the soft
 * keyboard, the help screen, HTML and script for a themed page, and picker divider colours.
 * wrapHtml and buildThemeScript work as a pair: the wrapper div encloses the given fragment, so it
 * comes first in document order and is the element that querySelector('div') styles.
 */
package com.sylazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.sylazo.Activities.HelpActivity;

import java.lang.reflect.Field;

public class UiUtils {

    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        // Scales by display density and truncates to an int, so 10 dp at density 1.5 gives 15 px;
        // dipToPixels computes the same value.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int isLandscape(Context context) {
        // Returns 1 or 0 from the is_landscape resource rather than a boolean.
        return context.getResources().getBoolean(R.bool.is_landscape) ? 1 : 0;
    }

    public static String colorToCss(int c) {
        int red = Color.red(c);
        int green = Color.green(c);
        int blue = Color.blue(c);
        int alpha = Color.alpha(c);
        // Alpha becomes a fraction of 255: 0x80FF0000 gives "rgba(255,0,0,0.5019607843137255)".
        return "rgba(" + red + "," + green + "," + blue + "," + (((double) alpha) / 255) + ")";
    }

    public static String rgbaString(int red, int green, int blue, float alpha) {
        // The float is printed as Java text, so 0.5f yields "0.5".
        return "rgba(" + red + "," + green + "," + blue + "," + alpha + ")";
    }

    public static String formatNumber(String num) {
        String result;
        // stripLeadingZeros leaves "-0" as "-0", so that case is handled first. Otherwise "007."
        // becomes "7." and then "7".
        if (num.equals("-0")) {
            result = "0";
        } else {
            result = UiUtils.stripLeadingZeros(num);
            if (result.endsWith("."))
                result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus
        View currentFocusedView = activity.getCurrentFocus();
        // When no view has focus, a new unattached View is created so that there is always a view
        // to pass.
        if (currentFocusedView == null)
            currentFocusedView = new View(activity);
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null)
            currentFocusedView = new View(activity);
        inputManager.showSoftInput(currentFocusedView, 0);
    }

    public static void openHelp(Context context, String sectionId) {
        final Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("CALLER_ID", sectionId);
        context.startActivity(intent);
    }

    /**
     * Centres the fragment in a single div inside a minimal HTML document.
     */
    public static String wrapHtml(String html) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<body>\n" +
                "\n" +
                "\n" +
                "<div align=\"center\">" + html + "</div>\n" +
                "\n" +
                "</body>\n" +
                "</html>";
    }

    public static void setNumberPickerColor(NumberPicker picker, int color) {
        try {
            // getDeclaredField looks only at the picker's exact class, so a NumberPicker subclass
            // fails the lookup. That failure, a null picker or any other exception is logged as a
            // warning, and the picker is left as it is.
            Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
            selectionDivider.setAccessible(true);
            Drawable drawable = (Drawable) selectionDivider.get(picker);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception ex) {
            Log.w("setNumberPickerTextColor", ex);
        }
    }

    public static void setTimePickerColor(TimePicker timePicker, int color) {
        // Finds the hour, minute and AM/PM pickers by the platform's id names; a picker that is
        // not found reaches setNumberPickerColor as null and is only logged.
        int hourNumberPickerId = Resources.getSystem().getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = Resources.getSystem().getIdentifier("minute", "id", "android");
        int amPmPickerId = Resources.getSystem().getIdentifier("amPm", "id", "android");
        NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(hourNumberPickerId);
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteNumberPickerId);
        NumberPicker amPmPicker = (NumberPicker) timePicker.findViewById(amPmPickerId);

        UiUtils.setNumberPickerColor(hourPicker, color);
        UiUtils.setNumberPickerColor(minutePicker, color);
        UiUtils.setNumberPickerColor(amPmPicker, color);
    }

    public static int dipToPixels(int dips, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    public static String buildThemeScript(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int backgroundColor = prefs.getInt("pref_background_colour", Color.parseColor("#ffadd8e6"));
        int borderColor = prefs.getInt("pref_border_colour", Color.parseColor("#ffff0000"));
        String borderStyle = prefs.getString("pref_border_style", "solid");
        String borderWidth = prefs.getString("pref_border_width", "thin");

        // Styles the first div with the background colour and an outline built from colour, width
        // and style, for example "rgba(255,0,0,1.0) thin solid" for an opaque red border.
        return "{var elem = document.querySelector('div');" +
                "elem.style.backgroundColor = '" + colorToCss(backgroundColor) + "';" +
                "elem.style.outline = '" + colorToCss(borderColor) + " " + borderWidth + " " + borderStyle + "';" +
                '}';
    }

    public static String stripLeadingZeros(String input) {
        // A string of one character comes back unchanged, and null throws.
        if (input.length() > 1) {
            boolean negative = false;
            if (input.startsWith("-")) {
                input = input.substring(1);
                negative = true;
            }
            // Stops at one character or before a zero followed by a point, so "000" gives "0" and
            // "-00.5" gives "-0.5".
            while (input.length() > 1 && input.startsWith("0") && !input.substring(1, 2).equals(".")) {
                input = input.substring(1);
            }
            if (negative) {
                input = "-" + input;
            }

        }
        return input;
    }
}
