/*
 * Stand-in for the CircularReveal library's io.codetail.animation.ViewAnimationUtils (not served by
 * any registry). On API 21+ the platform does the reveal, so it hands on to
 * android.view.ViewAnimationUtils.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
