/*
 * Stand-in for the CircularReveal library's arc animator (shrunk to io.codetail.a.a; not served by
 * any registry). It is a nineoldandroids Animator that moves a view's centre along a circular arc
 * of the given degrees to an end point in its parent, the arc bending to the given side.
 */
package io.codetail.a;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class a extends Animator {
    private final ValueAnimator progress = ValueAnimator.ofFloat(0, 1);

    private a(final View view, int endX, int endY, float degree, d side) {
        final float startX = (view.getLeft() + view.getRight()) / 2f + view.getTranslationX();
        final float startY = (view.getTop() + view.getBottom()) / 2f + view.getTranslationY();
        // The arc bulges to the LEFT of the direction of travel (the only side there is), so its
        // centre lies on the chord's perpendicular bisector, to the right.
        double sweep = Math.toRadians(degree);
        double chordX = endX - startX, chordY = endY - startY;
        double half = Math.hypot(chordX, chordY) / 2;
        final double radius = half / Math.sin(sweep / 2);
        double toCentre = radius * Math.cos(sweep / 2) / Math.max(half * 2, 1);
        final double centreX = startX + chordX / 2 - chordY * toCentre;
        final double centreY = startY + chordY / 2 + chordX * toCentre;
        final double startAngle = Math.atan2(startY - centreY, startX - centreX);
        double turn = Math.atan2(endY - centreY, endX - centreX) - startAngle;
        final double signedSweep = Math.atan2(Math.sin(turn), Math.cos(turn)) > 0 ? sweep : -sweep;
        final float baseX = view.getTranslationX() - startX, baseY = view.getTranslationY() - startY;

        progress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double angle = startAngle + signedSweep * animation.getAnimatedFraction();
                view.setTranslationX(baseX + (float) (centreX + radius * Math.cos(angle)));
                view.setTranslationY(baseY + (float) (centreY + radius * Math.sin(angle)));
            }
        });
        progress.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimatorListener l : listeners()) l.onAnimationStart(a.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (AnimatorListener l : listeners()) l.onAnimationEnd(a.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (AnimatorListener l : listeners()) l.onAnimationCancel(a.this);
            }
        });
    }

    private java.util.List<AnimatorListener> listeners() {
        return getListeners() == null ? new java.util.ArrayList<AnimatorListener>()
                : new java.util.ArrayList<>(getListeners());
    }

    /** Arc animator for view, ending with its centre at (endX, endY). */
    public static a a(View view, int endX, int endY, float degree, d side) {
        return new a(view, endX, endY, degree, side);
    }

    @Override
    public void start() {
        progress.start();
    }

    @Override
    public void cancel() {
        progress.cancel();
    }

    @Override
    public void end() {
        progress.end();
    }

    @Override
    public long getStartDelay() {
        return progress.getStartDelay();
    }

    @Override
    public void setStartDelay(long startDelay) {
        progress.setStartDelay(startDelay);
    }

    @Override
    public a setDuration(long duration) {
        progress.setDuration(duration);
        return this;
    }

    @Override
    public long getDuration() {
        return progress.getDuration();
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        progress.setInterpolator(interpolator);
    }

    @Override
    public boolean isRunning() {
        return progress.isRunning();
    }
}
