/*
 * Lets the user pick a check interval as seconds, minutes, hours and days in a dialog, then
 * reports the choice to the host through FrequencyPickerListener. The starting values arrive as an
 * int array in the arguments, ordered seconds, minutes, hours, days. Premium users get all four
 * pickers in single-unit steps. Other users see only hours and minutes, with minutes in steps of
 * five, and the picker index is scaled back to minutes before it is reported. A Reset button
 * zeroes the pickers, and non-premium users cannot apply a zero interval.
 */
package com.sylazo.c.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.sylazo.AnalyticsApplication;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.UiUtils;

/**
 * Use the {@link FrequencyDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FrequencyDialogFragment extends DialogFragment {
    private NumberPicker daysPicker;
    private NumberPicker hoursPicker;
    private NumberPicker secondsPicker;
    private NumberPicker minutesPicker;
    /**
     * Seconds, minutes, hours and days, in that order. onCreateDialog indexes all four entries, so
     * the array must hold at least four values before it runs.
     */
    int[] frequencyValues;

    private FrequencyPickerListener listener;

    /**
     * Values go out as seconds, minutes, hours, days. Without Premium the minutes picker holds a
     * step index, so it is multiplied by 5; for example, index 3, shown as '15', is sent as 15
     * minutes.
     */
    private void applyFrequency() {
        if (AnalyticsApplication.isPremium()) {
            listener.onFrequencySet(secondsPicker.getValue(), minutesPicker.getValue(), hoursPicker.getValue(), daysPicker.getValue());
        } else {
            listener.onFrequencySet(secondsPicker.getValue(), minutesPicker.getValue() * 5, hoursPicker.getValue(), daysPicker.getValue());
        }
    }

    /**
     * Twelve labels, 0, 5 and so on up to 55, shown in place of indexes 0 to 11. The picker range
     * is set to match in onCreateDialog.
     */
    private void populateMinutes() {
        String[] values = new String[12];
        for(int i = 0; i < values.length; i++) {
            values[i] = "" + i * 5;
        }
        minutesPicker.setDisplayedValues(values);
    }

    /**
     * Factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param frequencyParts Parameters.
     * @return A new instance of FrequencyDialogFragment.
     */
    public static FrequencyDialogFragment newInstance(int[] frequencyParts) {
        FrequencyDialogFragment fragment = new FrequencyDialogFragment();
        Bundle args = new Bundle();
        // Stored under 'param1', the same key that onCreate reads back.
        args.putIntArray("param1", frequencyParts);
        fragment.setArguments(args);
        return fragment;
    }

    public FrequencyDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Sets min and max before the value, so the value falls inside the new range. The accent tint
     * is applied only from Lollipop on.
     */
    private void setupPicker(NumberPicker picker, int min, int max, int value) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UiUtils.setNumberPickerColor(picker, ThemeColours.accentColour);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FrequencyDialogFragment.FrequencyPickerListener) {
            listener = (FrequencyDialogFragment.FrequencyPickerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, frequencyValues stays null.
        if (getArguments() != null) {
            frequencyValues = getArguments().getIntArray("param1");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_frequency, null);

        secondsPicker = (NumberPicker) view.findViewById(R.id.numberPickerSeconds);
        minutesPicker = (NumberPicker) view.findViewById(R.id.numberPickerMinutes);
        hoursPicker =   (NumberPicker) view.findViewById(R.id.numberPickerHours);
        daysPicker =   (NumberPicker) view.findViewById(R.id.numberPickerDays);

        if(AnalyticsApplication.isPremium()) {
            // Premium ranges are days 0 to 13, seconds and minutes 0 to 59, and hours 0 to 23.
            setupPicker(daysPicker, 0, 13, frequencyValues[3]);
            setupPicker(secondsPicker, 0, 59, frequencyValues[0]);
            setupPicker(minutesPicker, 0, 59, frequencyValues[1]);
            setupPicker(hoursPicker, 0, 23, frequencyValues[2]);
        } else {
            // Hides the days and seconds pickers and their labels, leaving hours and five-minute
            // steps.
            daysPicker.setVisibility(View.GONE);
            secondsPicker.setVisibility(View.GONE);
            view.findViewById(R.id.daysText).setVisibility(View.GONE);
            view.findViewById(R.id.secondsText).setVisibility(View.GONE);

            populateMinutes();
            // The start value rounds down to a whole step; for example, 17 minutes gives index 3,
            // shown as 15.
            setupPicker(minutesPicker, 0, 11, frequencyValues[1] / 5);
            setupPicker(hoursPicker, 0, 23, frequencyValues[2]);

            // Blocking focus on the pickers' inner views stops the numbers being typed, so every
            // value is one of the listed steps.
            minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            hoursPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }

        final AlertDialog frequencyPicker = new AlertDialog.Builder(getActivity())
                .setTitle("Frequency")
                .setView(view)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        applyFrequency();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The host is told about the cancel before the dialog is dismissed.
                        listener.onFrequencyCancel();
                        getDialog().dismiss();
                    }
                })
                .setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Listener is set in onShow override below
                    }
                })
                .create();

        frequencyPicker.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Reset gets a View click listener on the button itself, so pressing it changes
                // the pickers and leaves the dialog open.
                Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // All four pickers go to 0, including the ones hidden without Premium. For
                        // the minutes picker, index 0 also means 0 minutes.
                        daysPicker.setValue(0);
                        hoursPicker.setValue(0);
                        secondsPicker.setValue(0);
                        minutesPicker.setValue(0);
                    }
                });

                if(!AnalyticsApplication.isPremium()) {
                    // Without Premium the positive button is rebound so that a zero interval can
                    // be refused. Premium users keep the listener given to the builder.
                    Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Zero means hours 0 and minutes index 0. For example, 0 h 5 min is
                            // applied, while 0 h 0 min shows a toast and leaves the dialog open.
                            if(hoursPicker.getValue() == 0 && minutesPicker.getValue() == 0) {
                                Toast.makeText(getActivity(), "Enter a non-zero frequency \nor purchase Premium", Toast.LENGTH_LONG).show();
                            } else {
                                applyFrequency();
                                // Dismissed explicitly because this listener replaces the button's
                                // earlier click handling.
                                getDialog().dismiss();
                            }
                        }
                    });
                }
            }
        });

        return frequencyPicker;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface FrequencyPickerListener {
        /**
         * Each value is in its own unit, and minutes are already scaled from the step index when
         * Premium is off.
         */
        void onFrequencySet(int seconds, int minutes, int hours, int days);
        void onFrequencyCancel();
    }
}
