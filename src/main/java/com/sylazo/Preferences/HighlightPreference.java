/*
 * A colour preference whose dialog shows a small WebView preview beside the inherited colour
 * picker. The key selects both the default colour and the preview: a background preview for
 * "pref_background_colour" and an outline preview for "pref_border_colour". Each colour change
 * runs a short script that restyles the first div of the preview page. When the page finishes
 * loading, a theme script is run and the preview is made visible only after it completes. On a
 * positive close, the picked colour is reported to analytics.
 */
package com.sylazo.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.UiUtils;

/**
 * A Material Dialog preference for choosing colours
 */
public class HighlightPreference extends ColourPickerPreference {
    private WebView webView;
    private int selectedColour;
    private int defaultColour;

    public HighlightPreference(Context context, AttributeSet set) {
        super(context, set);
        setDialogLayoutResource(R.layout.colour_picker_webview);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon((Drawable) null);
        setDialogTitle((CharSequence) null);

        // Switching on a String throws NullPointerException if getKey() returns null, so this
        // preference needs a key. Any key other than the two listed leaves defaultColour at 0.
        switch(getKey()){
            case "pref_background_colour":
                defaultColour = 0xFFADD8E6; // light blue background
                break;
            case "pref_border_colour":
                defaultColour = 0xFFFF0000; //red border
                break;
        }
    }


    private void setUpPicker(){
        // The preview is made visible in the script's callback, so it only appears after the theme
        // script has finished running.
        webView.evaluateJavascript(UiUtils.buildThemeScript(getContext()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onColorChanged(int color) {
        // Each picker change restyles the live preview; keys other than the two listed change
        // nothing.
        switch(getKey()){
            case "pref_background_colour":
                webView.evaluateJavascript(buildBackgroundScript(color), null);
                break;
            case "pref_border_colour":
                webView.evaluateJavascript(buildOutlineScript(color), null);
                break;
        } }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reloads the persisted colour into selectedColour before the picker is set to it.
        onSetInitialValue(true, null);
        webView = (WebView) view.findViewById(R.id.webViewColourPreview);
        // JavaScript must be on for the evaluateJavascript calls in setUpPicker and onColorChanged
        // to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setUpPicker();
            }
        });


        switch(getKey()){
            case "pref_background_colour":
                webView.loadData(UiUtils.wrapHtml("Background preview"), "text/html", "UTF-8");
                break;
            case "pref_border_colour":
                webView.loadData(UiUtils.wrapHtml("Outline preview"), "text/html", "UTF-8");
                break;
        }

        // Starts the picker on the stored colour, or on the key's default when nothing is
        // persisted.
        getPicker().setColor(selectedColour);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            switch(getKey()){
                case "pref_background_colour":
                    // The picker holds the newly picked colour, which super has just stored.
                    AnalyticsTracker.sendEventWithLabel("Preference", "Highlight colour", getPicker().getColor()+"");
                    break;
                case "pref_border_colour":
                    AnalyticsTracker.sendEventWithLabel("Preference", "Border colour", getPicker().getColor()+"");
                    break;
            }
        }
    }

    /**
     * Builds the script that sets the preview's background colour
     */
    public String buildBackgroundScript(int color){
        // querySelector('div') targets only the first div of the preview page. The outer braces
        // wrap the statement in a block.
        return "{document.querySelector('div').style.backgroundColor = '" + UiUtils.colorToCss(color) + "';}";
    }

    /**
     * Builds the script that sets the preview's outline colour
     */
    public String buildOutlineScript(int color){
        return "{document.querySelector('div').style.outlineColor = '" + UiUtils.colorToCss(color) + "';}";
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultColour);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring falls back to the key-based defaultColour when nothing is persisted.
            selectedColour = getPersistedInt(defaultColour);
        }
        else{
            selectedColour = (int) defaultValue;
            persistInt(selectedColour);
        }
    }
}
