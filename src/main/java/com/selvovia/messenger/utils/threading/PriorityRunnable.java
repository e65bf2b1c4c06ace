package com.selvovia.messenger.utils.threading;

import android.os.Process;

/**
 * Android API to set the thread priority does not have small intervals as
 * documented in http://developer.android.com/reference/java/lang/Thread.html
 * (setPriority() API that is inherited from Java). Following is the thread
 * priority convention used in Android API:
 * <p/>
 * THREAD_PRIORITY_AUDIO -16
 * THREAD_PRIORITY_BACKGROUND 10
 * THREAD_PRIORITY_DEFAULT 0
 * THREAD_PRIORITY_DISPLAY -4
 * THREAD_PRIORITY_FOREGROUND -2
 * THREAD_PRIORITY_LESS_FAVORABLE 1
 * THREAD_PRIORITY_LOWEST 19
 * THREAD_PRIORITY_MORE_FAVORABLE -1
 * THREAD_PRIORITY_URGENT_AUDIO -19
 * THREAD_PRIORITY_URGENT_DISPLAY -8
 * <p/>
 * To be consistent in the way we set thread priority, it is recommended to use
 * the above convention.
 */
public abstract class PriorityRunnable implements Runnable
{
    /**
     * Background priority unless the constructor is given another value.
     */
    private int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;

    public PriorityRunnable() { }
    public PriorityRunnable(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    @Override
    public void run() {
        // Sets the priority of whichever thread runs this, and nothing restores it. A pooled or
        // calling thread keeps this priority for later work.
        Process.setThreadPriority(this.threadPriority);
        this.runImpl();
    }

    protected abstract void runImpl();
}
