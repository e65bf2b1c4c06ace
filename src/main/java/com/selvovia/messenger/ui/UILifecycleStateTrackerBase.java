/*
 * Keeps a volatile int of state bits that callers read and update through masks.
 */
package com.selvovia.messenger.ui;

public class UILifecycleStateTrackerBase {
    private volatile int state = 0;

    public void setState(int state, int mask) {
        this.state = (this.state & mask) | state;
    }

    public int getState(int mask) {
        return state & mask;
    }

    public boolean isInState(int state, int mask) {
        // Compares the masked bits as a number, not bit by bit.
        return getState(mask) >= state;
    }
}
