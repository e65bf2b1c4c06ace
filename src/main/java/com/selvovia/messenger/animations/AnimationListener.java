package com.selvovia.messenger.animations;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation listener bound to the view it animates. Subclasses override only the *Impl hooks
 * they need; the view's visibility is left to them (a view that is shown by the animation is made
 * visible in onAnimationStartImpl, one that is hidden stays visible until onAnimationEndImpl).
 */
public abstract class AnimationListener implements Animation.AnimationListener {

    private final View view;

    public AnimationListener(View view) {
        this.view = view;
    }

    /**
     * Starts the animation on the view with this object as its listener.
     */
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(this);
        view.startAnimation(animation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        onAnimationStartImpl(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        onAnimationEndImpl(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        onAnimationRepeatImpl(animation);
    }

    protected void onAnimationStartImpl(Animation animation) {
    }

    protected void onAnimationEndImpl(Animation animation) {
    }

    protected void onAnimationRepeatImpl(Animation animation) {
    }
}
