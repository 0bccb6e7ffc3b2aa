/*
 * A TextView that forwards each selection change to one optional listener, splitting the changes
 * into a cleared case, where start and end are both 0, and every other range.
 */
package com.sylazo.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for letting you watch the user's selection
 */
public class WatcherTextView extends TextView {
    
    public interface SelectionListener {
        /**
         * Called when the selection collapses to the start of the text
         */
        void onSelectionCleared();

        /**
         * Called when the selection changes to any other range
         */
        void onSelectionRangeChanged(int selStart, int selEnd);
    }

    private SelectionListener selectionListener;

    public WatcherTextView(Context context) {
        super(context);
    }

    public WatcherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatcherTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WatcherTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // defStyleRes is accepted but not passed on to TextView.
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // TextView handles the change first, so its selection state is already updated when the
        // listener runs.
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null) {
            // A caret at position 0 (0, 0) counts as cleared, while a caret at 5 (5, 5) goes to
            // onSelectionRangeChanged with equal ends.
            if (selStart == 0 && selEnd == 0) {
                selectionListener.onSelectionCleared();
            } else {
                selectionListener.onSelectionRangeChanged(selStart, selEnd);
            }
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        // Only one listener is kept: a new one replaces the old, and null stops the callbacks.
        this.selectionListener = selectionListener;
    }
}
