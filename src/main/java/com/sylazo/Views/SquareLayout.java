/*
 * A LinearLayout subclass that adds only constructors and an onMeasure that defers unchanged to
 * LinearLayout.
 */
package com.sylazo.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that currently measures like a plain LinearLayout
 */
public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes is accepted but not passed on, so only defStyleAttr affects styling.
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The override only delegates to LinearLayout, so width and height are measured
        // independently, with no equal-size rule applied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
