package com.sylazo.Preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * DialogPreference whose dialog is a support AlertDialog. Subclasses add to the builder in
 * onPrepareDialogBuilder and reach the shown dialog in onShowDialog.
 */
public class MaterialDialogPreference extends DialogPreference {
    private AlertDialog dialog;

    public MaterialDialogPreference(Context context, AttributeSet attrs) {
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
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = getDialogLayoutResource() == 0 ? null
                : LayoutInflater.from(builder.getContext()).inflate(getDialogLayoutResource(), null);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage(getDialogMessage());
        }

        onPrepareDialogBuilder(builder);

        dialog = builder.create();
        // DialogPreference.onDismiss calls onDialogClosed with the button that was clicked.
        dialog.setOnDismissListener(this);
        dialog.show();

        onShowDialog(state);
    }
}
