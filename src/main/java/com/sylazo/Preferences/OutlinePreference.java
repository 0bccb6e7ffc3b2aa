/*
 * A list preference for an outline style or an outline width, chosen by its key
 * "pref_border_style" or "pref_border_width", whose dialog pairs a single-choice list with a
 * WebView preview. On bind, the stored value is loaded, JavaScript is enabled and a small HTML
 * page is loaded; when that page finishes, a theme script runs and the WebView is made visible.
 * Each tap on a list item records selectedIndex and runs a script that sets the page's first div
 * outline style or width to that entry's value. "Set" sends an analytics event, then goes through
 * the normal positive click so that onDialogClosed stores the value and the summary. selectedIndex
 * is the state shared by the builder, both listeners and onDialogClosed.
 */
package com.sylazo.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylazo.AnalyticsTracker;
import com.sylazo.R;
import com.sylazo.UiUtils;

public class OutlinePreference extends MaterialListPreference {
    
    /**
     * This is an index into getEntryValues(). It is set from the current value when the dialog is
     * prepared and on each tap, and read by "Set" and onDialogClosed.
     */
    private int selectedIndex;
    private WebView webView;

    public OutlinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.border_picker);
        setNegativeButtonText(android.R.string.cancel);
        // With no icon and no title, the dialog holds only the list, the preview and the buttons.
        setDialogIcon((Drawable) null);
        setShouldDisableView(true);
        setDialogTitle((CharSequence) null);
    }

    //////////////
    ////PRIVATE///
    //////////////
    
    private String outlineStyleScript(String value) {
        // The value is placed inside a single-quoted JavaScript string; for example, "dotted"
        // gives document.querySelector('div').style.outlineStyle = 'dotted', which changes the
        // first div of the preview page.
        return "{document.querySelector('div').style.outlineStyle = '" + value + "';}";
    }

    private String outlineWidthScript(String value) {
        return "{document.querySelector('div').style.outlineWidth = '" + value + "';}";
    }

    private int findSelectedIndex() {
        // If the current value is not among the entry values, findIndexOfValue returns -1, which
        // setSingleChoiceItems treats as no item checked.
        return findIndexOfValue(getValue());
    }

    /**
     * Applies the theme script and shows the WebView once it has run
     */
    private void applyPreview() {
        // The WebView becomes visible only in the result callback, so the preview is shown after
        // the theme script has run. evaluateJavascript needs API 19 or later.
        webView.evaluateJavascript(UiUtils.buildThemeScript(getContext()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String o) {
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    //////////
    ///MISC///
    //////////

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        selectedIndex = findSelectedIndex();
        builder.setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                // Keys other than the two handled here only update selectedIndex, without changing
                // the preview.
                switch (getKey()) {
                    case "pref_border_style":
                        webView.evaluateJavascript(outlineStyleScript((String) getEntryValues()[which]), null);
                        break;
                    case "pref_border_width":
                        webView.evaluateJavascript(outlineWidthScript((String) getEntryValues()[which]), null);
                        break;
                }
            }
        });

        // Providing a custom positive listener replaces the preference's own handler, so it must
        // call onClick with BUTTON_POSITIVE itself; that is what makes onDialogClosed receive
        // true.
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (getKey()) {
                    case "pref_border_style":
                        // The event label is the entry value, not the displayed entry text.
                        AnalyticsTracker.sendEventWithLabel("Preference", "outline style", "" + getEntryValues()[selectedIndex]);
                        break;
                    case "pref_border_width":
                        AnalyticsTracker.sendEventWithLabel("Preference", "outline width", "" + getEntryValues()[selectedIndex]);
                        break;
                }
                OutlinePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        webView = (WebView) view.findViewById(R.id.webViewBorderPreview);
        // JavaScript must be enabled, or the theme and outline scripts run through
        // evaluateJavascript have no effect.
        webView.getSettings().setJavaScriptEnabled(true);

        // Load the persisted value before the dialog is shown
        onSetInitialValue(true, "");

        // WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                applyPreview();
            }
        });

        // Both keys load the same page; any other key loads nothing, so the theme script never
        // runs and the preview stays hidden.
        switch (getKey()) {
            case "pref_border_style":
                webView.loadData(UiUtils.wrapHtml("Outline preview"), "text/html", "UTF-8");
                break;
            case "pref_border_width":
                webView.loadData(UiUtils.wrapHtml("Outline preview"), "text/html", "UTF-8");
                break;
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The summary shows the raw entry value rather than the entry's display text.
            setValue(getEntryValues()[selectedIndex].toString());
            setSummary(getEntryValues()[selectedIndex]);
        }
    }

    /**
     * Loads the persisted value, falling back to the default for this key
     */
    public void applyPersistedValue() {
        // Any other key leaves the current value unchanged.
        switch (getKey()) {
            case "pref_border_style":
                // "solid" and "thin" are the per-key fallbacks used when nothing has been stored
                // yet.
                super.setValue(getPersistedString("solid"));
                break;
            case "pref_border_width":
                super.setValue(getPersistedString("thin"));
                break;
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both branches ignore the defaultValue argument; the value always comes from
        // applyPersistedValue's per-key fallbacks.
        if (restoreValue) {
            // Restore existing state
            applyPersistedValue();
        } else {
            // Persist the currently selected entry value
            applyPersistedValue();
            // Writes the per-key default just applied, so the stored and in-memory values agree.
            persistString(getValue());
        }
    }
}
