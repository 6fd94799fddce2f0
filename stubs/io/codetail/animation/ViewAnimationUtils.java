/*
 * Stand-in: a small stand-in for the io.codetail CircularReveal library, which cannot be had here
 * (see the README). It is written from the app's callers and has only the members they use.
 */
package io.codetail.animation;

import android.view.View;

/**
 * Creates circular reveals by handing on to the framework's android.view.ViewAnimationUtils.
 */
public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(
                view, centerX, centerY, startRadius, endRadius));
    }
}
