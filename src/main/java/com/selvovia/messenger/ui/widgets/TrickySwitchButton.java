/*
 * Extends the switch with a flag telling whether its latest change came from the user. Any touch
 * event or performClick sets the flag, and callers can clear it with setUserTriggered before
 * changing the switch from code.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.kyleduo.switchbutton.SwitchButton;

public class TrickySwitchButton extends SwitchButton {
    /**
     * Starts true in every constructor, and after setUserTriggered(false) stays false until the
     * next touch or click.
     */
    private boolean isUserTriggered;

    public TrickySwitchButton(Context context) {
        super(context);
        this.isUserTriggered = true;
    }

    public TrickySwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.isUserTriggered = true;
    }

    public TrickySwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.isUserTriggered = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        isUserTriggered = true;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        isUserTriggered = true;
        return super.performClick();
    }

    public boolean isUserTriggered() {
        return isUserTriggered;
    }

    public void setUserTriggered(boolean userTriggered) {
        isUserTriggered = userTriggered;
    }
}
