/*
 * A colour preference for the notification light, built on a LobsterPicker fed by a shared adapter
 * of theme colours. Binding the dialog reloads the persisted colour, moves the picker to that
 * colour's position and shows it in the history slot. While the user drags, the history follows
 * each new colour. A positive close stores the picker's colour and sets the summary to a small
 * swatch of it. The fallback colour is the first entry of ThemeColours.chartColours.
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

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.sylazo.R;
import com.sylazo.ThemeColours;

/**
 * A Material Dialog preference for choosing colours
 */
public class NotificationLightPreference extends MaterialDialogPreference implements OnColorListener {
    private LobsterPicker colourPicker;

    private int colour;

    public NotificationLightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.lobster_picker);
        setNegativeButtonText(android.R.string.cancel);
        setPositiveButtonText("Set");
    }

    /**
     * Prepare the colour picker
     */
    protected void setupPicker(){
        // The starting position comes from ThemeColours.indexOfColour on the stored colour, so the
        // picker opens on the saved choice.
        colourPicker.setColorPosition(ThemeColours.indexOfColour(colour));
        colourPicker.setColorHistoryEnabled(true);
        // The history slot shows the stored colour before any change is made.
        colourPicker.setHistory(colour);
        colourPicker.addOnColorListener(this);
        colourPicker.setColorAdapter(ThemeColours.colourAdapter);
    }

    @Override
    public void onColorSelected(int color) {}

    @Override
    public void onColorChanged(int color) {
        // Keeps the history slot matching the latest colour as the user moves through the picker.
        colourPicker.setHistory(color);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reloads the persisted colour before setupPicker reads the colour field.
        onSetInitialValue(true, null);
        colourPicker = (LobsterPicker) view.findViewById(R.id.picker);
        setupPicker();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistInt(colourPicker.getColor());
            // The two-letter text is drawn transparent over a background of the chosen colour, so
            // the summary shows only a coloured block.
            Spannable spanText = new SpannableString("EX");
            spanText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, spanText.length(), 0);
            spanText.setSpan(new BackgroundColorSpan(colourPicker.getColor()), 0, spanText.length(), 0);
            // The summary goes to the preference registered under this one's key in the preference
            // manager.
            getPreferenceManager().findPreference(getKey()).setSummary(spanText);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, ThemeColours.chartColours[0]);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring falls back to the first chart colour, the same default onGetDefaultValue
            // uses.
            colour = getPersistedInt(ThemeColours.chartColours[0]);
        }
        else{
            colour = (int) defaultValue;
            persistInt(colour);
        }
    }
}
