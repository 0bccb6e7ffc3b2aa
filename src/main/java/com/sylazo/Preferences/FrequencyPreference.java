/*
 * A dialog preference that lets the user pick an alert interval and stores it as one
 * comma-separated string in the order seconds, minutes, hours, days. When the dialog binds, the
 * stored string is reloaded, split by parseFrequency and spread over four number pickers.
 * getValueString reassembles the string when the dialog closes with a positive result. Premium
 * users get all four pickers at full resolution. Other users see only hours and minutes, with
 * minutes limited to steps of five and a positive button that refuses an all-zero choice.
 */
package com.sylazo.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.sylazo.AnalyticsApplication;
import com.sylazo.AnalyticsTracker;
import com.sylazo.Duration;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;

/**
 * A preference for choosing the alert frequency in seconds, minutes, hours and days
 */
public class FrequencyPreference extends MaterialDialogPreference {
    private String frequency;
    /**
     * Fallback when nothing is persisted yet: zero seconds, zero minutes, one hour and zero days.
     */
    private String defaultValue = "0,0,1,0";
    private NumberPicker hoursPicker, minutesPicker, secondsPicker, daysPicker;

    /**
     * Rebuilds the stored form from the pickers in seconds, minutes, hours, days order. In the
     * free layout the minutes picker holds an index, so index 3 is written as 15 minutes.
     */
    private String getValueString() {
        if (AnalyticsApplication.isPremium()) {
            return secondsPicker.getValue() + "," + minutesPicker.getValue() + "," + hoursPicker.getValue() + "," + daysPicker.getValue();
        } else {
            return secondsPicker.getValue() + "," + minutesPicker.getValue() * 5 + "," + hoursPicker.getValue() + "," + daysPicker.getValue();
        }
    }

    public FrequencyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.fragment_frequency);
    }

    private void setupPicker(NumberPicker picker, int min, int max, int val) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(val);
        // The picker colour helper is only applied from API 21 upward; older devices keep the
        // default picker look.
        if(Build.VERSION.SDK_INT>=21) {
            UiUtils.setNumberPickerColor(picker, ThemeColours.accentColour);
        }
    }

    /**
     * The free layout shows minutes as the labels "0", "5", … "55", one per index 0 to 11, so the
     * picker's range must be set to 0–11 to match these twelve labels.
     */
    private void setMinuteValues(){
        String[] nums = new String[12];
        for(int i=0; i<nums.length; i++)
            nums[i] = (i*5) +"";
        minutesPicker.setDisplayedValues(nums);
    }

    @Override
    protected void onShowDialog(Bundle state) {
        super.onShowDialog(state);
        AlertDialog dialog = (AlertDialog) getDialog();
        // Setting a listener on the button itself keeps the standard dialog handler from running,
        // so Reset zeroes every picker and leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hoursPicker.setValue(0);
                secondsPicker.setValue(0);
                daysPicker.setValue(0);
                minutesPicker.setValue(0);
            }
        });
        if(!AnalyticsApplication.isPremium()) {
            // The positive button is taken over for free users so an all-zero interval can be
            // rejected. On a valid choice it stores the value itself and then closes the dialog by
            // hand.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(hoursPicker.getValue()!=0||minutesPicker.getValue()!=0) {
                        onDialogClosed(true);
                        getDialog().dismiss();
                    }
                    else{
                        Toast.makeText(getContext(), "Enter a non-zero frequency \nor purchase Premium", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // The null listener is a placeholder; the real Reset behaviour is attached in onShowDialog
        // once the button exists.
        builder.setNeutralButton("Reset", null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Reloads the persisted string so the pickers start from the latest saved value and not
        // from one cached earlier.
        onSetInitialValue(true, null);

        hoursPicker = (NumberPicker) view.findViewById(R.id.numberPickerHours);
        minutesPicker = (NumberPicker) view.findViewById(R.id.numberPickerMinutes);
        secondsPicker = (NumberPicker) view.findViewById(R.id.numberPickerSeconds);
        daysPicker = (NumberPicker) view.findViewById(R.id.numberPickerDays);

        // For the default "0,0,1,0" this yields seconds 0, minutes 0, hours 1 and days 0.
        int[] values = parseFrequency(frequency);
        if(AnalyticsApplication.isPremium()) {
            setupPicker(daysPicker, 0, 13, values[3]);
            setupPicker(secondsPicker, 0, 59, values[0]);
            setupPicker(minutesPicker, 0, 59, values[1]);
            setupPicker(hoursPicker, 0, 23, values[2]);
        }
        else{
            daysPicker.setVisibility(View.GONE);
            secondsPicker.setVisibility(View.GONE);
            view.findViewById(R.id.daysText).setVisibility(View.GONE);
            view.findViewById(R.id.secondsText).setVisibility(View.GONE);
            setMinuteValues();
            // Converts stored minutes to a label index by integer division, e.g. 17 minutes gives
            // index 3, which is shown as "15".
            setupPicker(minutesPicker, 0, 11, values[1]/5);
            setupPicker(hoursPicker, 0, 23, values[2]);

            // Blocking descendant focus keeps the soft keyboard from opening on the pickers, so
            // free users cannot type a minute value outside the five-minute labels.
            minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String frequency = getValueString();
            persistString(frequency);
            String[] fString = frequency.split(",");
            // The summary is rebuilt from the same split parts that were just persisted.
            setSummary(Duration.formatDuration(fString));
            // The analytics label is whatever Duration.parseSeconds returns for those parts,
            // turned into text.
            AnalyticsTracker.sendEventWithLabel("Preference", "AlertFrequency", Duration.parseSeconds(fString)+"");
        }
    }

    /**
     * Parses a comma separated frequency string into its numbers
     */
    public int[] parseFrequency(String value){
        // Every comma-separated part must be an integer; otherwise Integer.parseInt throws
        // NumberFormatException. The result has one entry per part, in stored order.
        String[] values = value.split(",");
        int[] arr = new int[values.length];
        int i=0;
        for(String one: values){
            arr[i] = Integer.parseInt(one);
            i++;
        }
        return arr;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restoring reads the persisted string and falls back to the field defaultValue, not
            // the method parameter, which is null when called from onBindDialogView.
            frequency = getPersistedString(this.defaultValue);
        }
        else{
            frequency = defaultValue.toString();
            persistString(frequency);
        }
    }
}
