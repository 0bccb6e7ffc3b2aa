package com.sylazo.Preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * ListPreference whose dialog is a support AlertDialog. Title, negative button and the optional
 * layout are set before onPrepareDialogBuilder, where subclasses add their items and positive
 * button.
 */
public class MaterialListPreference extends ListPreference {
    private AlertDialog dialog;

    public MaterialListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    }

    protected void onShowDialog(Bundle state) {
    }

    @Override
    protected void showDialog(Bundle state) {
        // Closing without a button (back, outside touch) counts as negative, as in DialogPreference.
        onClick(null, DialogInterface.BUTTON_NEGATIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getDialogTitle())
                .setIcon(getDialogIcon())
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = getDialogLayoutResource() == 0 ? null
                : LayoutInflater.from(builder.getContext()).inflate(getDialogLayoutResource(), null);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        }

        onPrepareDialogBuilder(builder);

        dialog = builder.create();
        // DialogPreference.onDismiss calls onDialogClosed with the button that was clicked.
        dialog.setOnDismissListener(this);
        dialog.show();

        onShowDialog(state);
    }
}
