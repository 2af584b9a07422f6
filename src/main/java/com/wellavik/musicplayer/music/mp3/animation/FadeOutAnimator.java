package com.wellavik.musicplayer.music.mp3.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades a view from one alpha to another, then hides it and puts the start alpha back for the
 * next time it is shown.
 */
public class FadeOutAnimator {
    private final ObjectAnimator animator;

    public FadeOutAnimator(final View view, long duration, final float fromAlpha, float toAlpha, Animator.AnimatorListener listener) {
        animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setAlpha(fromAlpha);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
    }

    public void start() {
        animator.start();
    }
}
