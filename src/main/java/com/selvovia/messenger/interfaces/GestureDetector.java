package com.selvovia.messenger.interfaces;

import android.view.MotionEvent;

/**
 * Gesture callbacks for android.view.GestureDetector that pass a single tap on to the
 * IGestureListener; every other gesture is ignored.
 */
public class GestureDetector implements android.view.GestureDetector.OnGestureListener {

    private final IGestureListener listener;

    public GestureDetector(IGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true so the detector keeps following the gesture up to the tap.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            listener.onTap(e);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
