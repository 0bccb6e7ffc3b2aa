/*
 * A dialog preference that lets the user pick an ARGB colour on a wheel with saturation/value and
 * opacity bars, stores it as an int, and shows it as a coloured swatch in the summary. Each time
 * the dialog view is bound, the stored value is read into colour, the three picker widgets are
 * looked up and wired together, and the picker starts at that colour. When the dialog closes with
 * the positive button, the picker's current colour is persisted and the summary is rebuilt from
 * it.
 */
package com.sylazo.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.sylazo.R;

public class ColourPickerPreference extends MaterialDialogPreference implements ColorPicker.OnColorChangedListener {

    /**
     * Loaded from storage on every bind and used only to seed the picker; changes made on the
     * wheel are not copied back here.
     */
    private int colour;
    private ColorPicker picker;
    private SVBar svBar;
    private OpacityBar opacityBar;

    public ColourPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.colour_picker);
        setNegativeButtonText(android.R.string.cancel);
        setPositiveButtonText("Set");
    }

    //////////////
    ////PRIVATE///
    //////////////

    private void setUpPicker() {
        // The picker, svBar and opacityBar fields must already be set, so this runs only after the
        // lookups in onBindDialogView.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setColor(colour);
        // With the old-colour half hidden, the centre of the wheel shows only the colour being
        // chosen.
        picker.setShowOldCenterColor(false);
        picker.setOnColorChangedListener(this);
    }

    //////////
    ///MISC///
    //////////

    protected ColorPicker getPicker() {
        return picker;
    }

    @Override
    public void onColorChanged(int c) {
        // The colour is read from the picker when the dialog closes
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // This is necessary to manually initialize "colour" field with current preference value
        onSetInitialValue(true, null);

        // These three views come from R.layout.colour_picker, set in the constructor.
        picker = (ColorPicker) view.findViewById(R.id.picker);
        svBar = (SVBar) view.findViewById(R.id.svbar);
        opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);

        setUpPicker();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A negative or cancelled close skips this block, so the stored colour and the summary
            // stay as they were.
            persistInt(picker.getColor());
            // The text is made transparent so that only the background span shows, turning the
            // summary into a small block of the chosen colour.
            Spannable spannable = new SpannableString("EX");
            spannable.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, spannable.length(), 0);
            spannable.setSpan(new BackgroundColorSpan(picker.getColor()), 0, spannable.length(), 0);
            // The preference is looked up through its manager by its own key, and the swatch is
            // set as that preference's summary.
            getPreferenceManager().findPreference(getKey()).setSummary(spannable);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The fixed fallback is used when the XML default attribute is absent.
        return a.getInt(index, 0xffadd8e6);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // The same fallback applies when nothing has been stored under this key yet.
            colour = getPersistedInt(0xffadd8e6);
        } else {
            // The cast expects the Integer produced by onGetDefaultValue.
            colour = (Integer) defaultValue;
            persistInt(colour);
        }
    }
}
