/*
 * Runnable that starts an animation on a view when run, skipping it if the view has been
 * garbage-collected, the animation is null, or the view is GONE.
 */
package com.lordalio.suarahantuseramoffline;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts the given animation on the given view.
 */
final class AnimationStarter implements Runnable {
    /**
     * Held weakly so a pending runnable never keeps the view from being collected.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        if (view == null || animation == null) {
            return;
        }
        // Views that are gone are not animated
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.startAnimation(animation);
    }
}
