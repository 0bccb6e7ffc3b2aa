/*
 * Stand-in for the CircularReveal library's io.codetail.widget.RevealFrameLayout (not served by any
 * registry). The platform reveal needs no clipping parent, so a plain FrameLayout does.
 */
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {
    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
