/*
 * GestureDetector calls onTap with the event of each single tap.
 */
package com.selvovia.messenger.interfaces;

import android.view.MotionEvent;

public interface IGestureListener {
    void onTap(MotionEvent event);
}
