/*
 * Feeds each touch event into a platform GestureDetector, whose inner listener turns horizontal
 * flings into onSwipeRight or onSwipeLeft calls; onTouch returns the detector's verdict, so a
 * recognized swipe consumes the event.
 */
package com.selvovia.messenger.interfaces;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings as swipes. Subclasses override onSwipeRight and
 * onSwipeLeft.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Distance in pixels along x that a fling must exceed; the velocity bound below is in pixels
     * per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final android.view.GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new android.view.GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    private final class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event; without it the detector never reports the
            // later fling.
            return true;
        }

        /**
         * A fling counts as a swipe when it moved more sideways than up or down, far enough and
         * fast enough.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // When either event is null, no swipe is reported.
            if (e1 == null || e2 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // For example, dx=-150, dy=40 at velocityX=-800 passes all three tests, and since dx
            // is negative it calls onSwipeLeft.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
