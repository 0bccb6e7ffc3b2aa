/*
 * A compound view that inflates the pref_checkbox layout into itself and exposes its title,
 * summary and checkbox through pass-through getters and setters. XML attributes, when present,
 * supply the initial title, summary and checked state. setEnabled is applied to all three
 * children.
 */
package com.sylazo.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylazo.R;

/**
 * A view holding a checkbox with a title and a summary
 */
public class CheckBoxTextView extends RelativeLayout {

    /**
     * These are found in initViews and are non-null afterwards as long as the layout contains all
     * three ids.
     */
    private AppCompatCheckBox checkBox;
    private TextView summaryView, titleView;

    public CheckBoxTextView(Context context) {
        super(context);
        initViews(context, null);
    }

    public CheckBoxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public CheckBoxTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    //////////////
    ////PRIVATE///
    //////////////

    private void initViews(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the layout's children directly to this view, and the
        // returned view is this, so the lookups below search those children.
        View view = inflate(getContext(), R.layout.pref_checkbox, this);
        titleView = (TextView) view.findViewById(R.id.title);
        summaryView = (TextView) view.findViewById(R.id.summary);
        checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkBox);

        // A view created from code with the one-argument constructor passes null and keeps
        // whatever the layout defines.
        if (attrs != null) {
            // Title, summary and the initial checked state, read from R.styleable.CheckBoxTextView.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.CheckBoxTextView, 0, 0);
            titleView.setText(a.getString(R.styleable.CheckBoxTextView_title));
            summaryView.setText(a.getString(R.styleable.CheckBoxTextView_summary));
            // If the checked attribute is missing, the box starts unchecked; a missing title or
            // summary sets empty text.
            checkBox.setChecked(a.getBoolean(R.styleable.CheckBoxTextView_checked, false));
            a.recycle();
        }
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public AppCompatCheckBox getCheckBox() {
        return checkBox;
    }

    public String getSummary() {
        // TextView.getText is never null, so this returns "" for empty text.
        return summaryView.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled is not called, so only the three children change; the layout's own
        // enabled flag stays as it was.
        titleView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // CompoundButton calls the listener for both user taps and setChecked, but only when the
        // state actually changes.
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
