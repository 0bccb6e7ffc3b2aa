/*
 * A vibration-pattern list preference that plays a preview each time an entry is tapped in a
 * single-choice dialog. The dialog starts on the persisted value; taps update selectedIndex and
 * trigger the preview. The "Set" button routes through the preference's own click handler. On
 * close, any running vibration is stopped, and a positive result stores the chosen entry value and
 * updates the summary.
 */
package com.sylazo.Preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

/**
 * A MaterialDialog list preference for vibrations
 */
public class MaterialVibrate extends MaterialListPreference {
    private Vibrator vibrator;
    private int selectedIndex;
    private String storedValue;

    public MaterialVibrate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShouldDisableView(true);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void previewVibration(){
        long duration;
        // Chooses the vibration by the entry value, not the shown label. Any value other than
        // Short, Medium or Long stops vibration and plays nothing.
        switch(getEntryValues()[selectedIndex].toString()){
            case "Short":
                duration = 500l;
                break;
            case "Medium":
                duration = 1000l;
                break;
            case "Long":
                duration = 1500l;
                break;
            default:
                vibrator.cancel();
                return;
        }
        // Pattern: start at once, vibrate for duration, pause 200 ms, vibrate again; -1 means no
        // repeat. For "Medium" that is 1000 + 200 + 1000 = 2.2 seconds.
        vibrator.vibrate(new long[] {0, duration, 200, duration}, -1);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        onSetInitialValue(true, null);
        // If the stored value is not among the entry values, findIndexOfValue returns -1 and the
        // list opens with no item checked.
        selectedIndex = findIndexOfValue(storedValue);

        // Single choice item array
        builder.setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                previewVibration();
            }
        });

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Forwards to the preference's own onClick so the positive button counts as the
                // chosen result when the dialog closes.
                MaterialVibrate.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistString(getEntryValues()[selectedIndex].toString());
            // The summary is set on the preference found under "pref_notification_vibration" in
            // the hierarchy and shows the stored entry value.
            findPreferenceInHierarchy("pref_notification_vibration").setSummary(getEntryValues()[selectedIndex]);
        }

        // Runs on every close, positive or not, so a preview still playing does not outlast the
        // dialog.
        vibrator.cancel();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // "Medium" is the fallback when nothing has been persisted.
            storedValue = getPersistedString("Medium");
        }
        else{
            storedValue = defaultValue.toString();
            persistString(storedValue);
        }
    }
}
