/*
 * Holds the app's colours as static fields: fixed tints, a six-entry chart palette exposed to the
 * colour picker through colourAdapter, and theme-dependent colours that loadThemeColours reads
 * from a Context. The theme-dependent fields stay 0 until loadThemeColours runs and then reflect
 * the context passed last. durationForName maps three duration names to numbers.
 */
package com.sylazo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public abstract class ThemeColours {

    // Predefined colours
    public static final int lightRedColour = Color.rgb(255, 230, 230);
    public static final int lightGreenColour = Color.rgb(230, 255, 230);

    /**
     * Rebuilds each palette entry with Color.rgb, which forces alpha to 0xFF, and compares it to
     * rgb, so rgb must be fully opaque to match; e.g. Color.rgb(127,0,255) gives 3. An unmatched
     * colour also returns 0, the same index as red.
     */
    public static int indexOfColour(int rgb) {
        for(int i=0;i<chartColours.length;i++){
            if(Color.rgb(Color.red(chartColours[i]),Color.green(chartColours[i]),Color.blue(chartColours[i]))==rgb){
                return i;
            }
        }
        return 0;
    }

    /**
     * Reordering this array changes which colour each index names, both for indexOfColour and for
     * the picker's positions.
     */
    public static final int[] chartColours = {
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.rgb(127,0,255),
            Color.MAGENTA,
            Color.CYAN
    };


    /**
     * Unknown names return 0, and a null name throws NullPointerException from the string switch.
     */
    public static long durationForName(String name) {
        switch (name) {
            case "Short":
                return 500;
            case "Medium":
                return 1000;
            case "Long":
                return 1500;
        }
        return 0;
    }

    // Theme dependent colours
    public static int primaryColour;
    public static int primaryTextColour;
    public static int secondaryTextColour;
    public static int errorColour;
    public static int neutralColour;
    public static int changeColour;
    public static int toolbarTextColour;
    public static int accentColour;
    public static int backgroundColour;
    public static int whitelistSecondaryColour;
    public static int browserSecondaryColour;
    public static int logbookDividerColour;
    public static int progressBarColour;
    public static int iconTint;
    public static int logbookTabSelectedColour;





    /**
     * Each attribute is fetched in its own lookup and read with getColor, which falls back to 0
     * when the attribute is not defined.
     */
    public static void loadThemeColours(Context context){
        TypedValue typedValue = new TypedValue();
        TypedArray a;

        // Accent, primary and the custom colours resolve through the app's R class, while text and
        // background colours use the platform's android.R.attr.
        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        accentColour = a.getColor(0, 0);


        a = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.textColorPrimary });
        primaryTextColour = a.getColor(0, 0);


        a = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.textColorSecondary });
        secondaryTextColour = a.getColor(0, 0);


        a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.errorColour});
        errorColour = a.getColor(0, 0);


        a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.neutralColour});
        neutralColour = a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.changeColour });
        changeColour = a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.toolbarTextColour });
        toolbarTextColour = a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorBackground});
        backgroundColour  = a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.whitelistSecondaryColour });
        whitelistSecondaryColour= a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.browserSecondaryColour });
        browserSecondaryColour= a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.logbookDividerColour });
        logbookDividerColour= a.getColor(0, 0);
        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.iconTint });
        iconTint= a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.logbookTabSelectedColour });
        logbookTabSelectedColour= a.getColor(0, 0);
        a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorPrimary });
        primaryColour= a.getColor(0, 0);

        a = context.obtainStyledAttributes(typedValue.data,new int []{R.attr.progressBarColour});
        progressBarColour=a.getColor(0,0);
        a.recycle();
    }

    /**
     * Supplies the chart colours to the picker; shades always returns 0 and color
     * ignores its second argument.
     */
    public final static com.larswerkman.lobsterpicker.ColorAdapter colourAdapter =
            new com.larswerkman.lobsterpicker.ColorAdapter() {

                @Override
                public int size() {
                    // Tying size to chartColours.length keeps every picker position a valid index
                    // into the palette.
                    return ThemeColours.chartColours.length;
                }

                @Override
                public int shades(int position) {
                    return 0;
                }

                @Override
                public int color(int position, int shade) {
                    // An out-of-range position throws ArrayIndexOutOfBoundsException.
                    return ThemeColours.chartColours[position];
                }
            };
}
