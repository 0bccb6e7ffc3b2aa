/*
 * An integer preference edited with a NumberPicker in a dialog, whose range and optional labels
 * come from XML attributes and whose default is the device's processor count. The constructor
 * reads the attributes once; each bind reloads the stored value and configures the picker; a
 * neutral "Default" button moves the picker to the processor count without closing the dialog. On
 * a positive close the value is offered to the change listener, then persisted and shown as the
 * summary.
 */
package com.sylazo.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;

public class NumberPickerPreference extends MaterialDialogPreference {

    /**
     * defaultValue is the processor count, used both when nothing is stored and as the fallback
     * for the XML default attribute.
     */
    private int currentValue, defaultValue, minValue, maxValue;
    private String[] displayedValues;
    private NumberPicker picker;

    public NumberPickerPreference(Context context) {
        this(context, null);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        // The platform attribute id is resolved by name at run time; if it is not found,
        // getIdentifier returns 0 and no default style attribute is applied.
        this(context, attrs, Resources.getSystem().getIdentifier("dialogPreferenceStyle", "attr", "android"));
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleAttr and defStyleRes are used only for reading this class's attributes below,
        // not passed to the superclass.
        super(context, attrs);

        // For example, on an eight-core device defaultValue is 8.
        defaultValue = Runtime.getRuntime().availableProcessors();

        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, defStyleAttr, defStyleRes);

        // Indexes 0, 3 and 4 are read by position in R.styleable.NumberPickerPreference;
        // reordering that array changes what is read here. Missing min or max attributes give 0,
        // which leaves a 0 to 0 range.
        final CharSequence[] nonLocalizedVals = a.getTextArray(0);
        minValue = a.getInt(3, 0);
        maxValue = a.getInt(4, 0);

        if (nonLocalizedVals != null) {
            // The labels are copied into a String array because NumberPicker.setDisplayedValues
            // takes String[].
            final String values[] = new String[nonLocalizedVals.length];
            int counter = 0;
            for (final CharSequence val : nonLocalizedVals) values[counter++] = val.toString();
            displayedValues = values;
        }

        notifyChanged();
        // The typed array is recycled only after every value has been read from it.
        a.recycle();

        setDialogLayoutResource(R.layout.number_picker_preference);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // The neutral button exists only after super.showDialog has built the dialog, and only
        // because onPrepareDialogBuilder added it.
        Button defaultButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);

        // A listener set directly on the button replaces the dialog's own handler, so pressing
        // "Default" changes the picker but does not dismiss the dialog or persist anything.
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset the picker value to reflect the default
                picker.setValue(Runtime.getRuntime().availableProcessors());
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The listener is null here because the real one is attached in showDialog.
        builder.setNeutralButton("Default", null);
    }

    @Override
    protected void onBindDialogView(View view) {
        // This is necessary to manually initialize "currentValue" field with current preference value
        onSetInitialValue(true, null);

        // With displayed values set, the picker shows displayedValues[value - minValue]; for
        // example, with a minimum of 1, value 1 shows label index 0.
        picker = (NumberPicker) view.findViewById(R.id.numberPicker);
        if (displayedValues != null) {
            picker.setDisplayedValues(displayedValues);
        }
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(currentValue);

        // Coloring number picker
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UiUtils.setNumberPickerColor(picker, ThemeColours.accentColour);
        }

        // The superclass is called last, after the picker has been fully configured.
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The change listener is asked first; a veto leaves the stored value and summary as they
        // were.
        if (positiveResult && callChangeListener(picker.getValue())) {
            persistInt(picker.getValue());
            // The summary shows the raw number, not the matching display label.
            setSummary(picker.getValue()+"");
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the XML default attribute is absent, the processor count is used.
        return a.getInt(index, defaultValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            currentValue = getPersistedInt(this.defaultValue);
        } else {
            // The cast expects the Integer produced by onGetDefaultValue.
            currentValue = (Integer) defaultValue;
            persistInt(currentValue);
        }
    }
}
