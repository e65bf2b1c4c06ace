package com.selvovia.messenger.ui.activities;

import com.selvovia.messenger.ui.UILifecycleStateTrackerBase;

/**
 * Follows an activity through its lifecycle. The low three bits hold the lifecycle step, built up
 * one bit per step so the values are ordered: created 1, started 3, resumed 7. A separate bit
 * marks that the instance state has been saved, which is when fragment transactions and back
 * presses are no longer safe.
 */
public class ActivityLifecycleStateTracker extends UILifecycleStateTrackerBase {

    private static final int MASK_LIFECYCLE = 7;
    private static final int MASK_SAVED = 8;

    private static final int STATE_DESTROYED = 0;
    private static final int STATE_CREATED = 1;
    private static final int STATE_STARTED = 3;
    private static final int STATE_RESUMED = 7;

    public void reportStateCreated() {
        setLifecycleState(STATE_CREATED);
        setSaved(false);
    }

    /**
     * A started activity may take transactions again, so the saved mark is dropped.
     */
    public void reportStateStarted() {
        setLifecycleState(STATE_STARTED);
        setSaved(false);
    }

    public void reportStateResumed() {
        setLifecycleState(STATE_RESUMED);
        setSaved(false);
    }

    /**
     * Pausing steps back to started; the saved mark is kept.
     */
    public void reportStatePaused() {
        setLifecycleState(STATE_STARTED);
    }

    public void reportStateStopped() {
        setLifecycleState(STATE_CREATED);
    }

    public void reportStateDestroyed() {
        setLifecycleState(STATE_DESTROYED);
    }

    public void reportStateSaved() {
        setSaved(true);
    }

    public void reportStateRestored() {
        setSaved(false);
    }

    public boolean isInSavedState() {
        return getState(MASK_SAVED) != 0;
    }

    private void setLifecycleState(int state) {
        // Keeps every bit outside the lifecycle bits, then puts the new step in.
        setState(state, ~MASK_LIFECYCLE);
    }

    private void setSaved(boolean saved) {
        setState(saved ? MASK_SAVED : 0, ~MASK_SAVED);
    }
}
