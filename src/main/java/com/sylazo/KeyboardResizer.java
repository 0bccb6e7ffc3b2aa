/*
 * Tracks the bottom of the window's visible area and sets the content view's height to it whenever
 * that bottom moves. assistActivity only constructs the object; the global layout listener it
 * registers keeps it alive.
 */
package com.sylazo;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {


    // Resizes the activity's content view to the visible area whenever
    // the global layout changes, e.g. when the soft keyboard shows or hides.

    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;
    private int previousVisibleBottom;

    private KeyboardResizer(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeContent();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();

    }

    private void possiblyResizeContent() {
        int visibleBottom = computeVisibleBottom();
        // previousVisibleBottom starts at 0, so the first layout pass always resizes; the check
        // also stops the requestLayout below from looping, since the next pass sees the same
        // bottom.
        if (visibleBottom != previousVisibleBottom) {
            int originalHeight = contentView.getRootView().getHeight();
            int heightDifference = originalHeight - visibleBottom;
            // Both branches set the height to visibleBottom: with a root 1920 high and a visible
            // bottom of 1100, the difference 820 exceeds 480 and the height becomes 1920 - 820 =
            // 1100.
            if (heightDifference > (originalHeight / 4)) {
                // Keyboard probably just became visible
                contentLayoutParams.height = originalHeight - heightDifference;
            } else {
                // Keyboard probably just became hidden
                contentLayoutParams.height = visibleBottom;
            }
            contentView.requestLayout();
            previousVisibleBottom = visibleBottom;
        }
    }

    public static void assistActivity(Activity activity) {
        new KeyboardResizer(activity);
    }

    private int computeVisibleBottom() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
