package com.selvovia.messenger.utils.threading;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * AsyncTask that runs on an executor (the thread pool executor by default)
 * on API 11 and above, and is always started from the UI thread.
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> 
{
    // The native executor
    private Executor exe;

    // Ctors
    public AsyncTaskEx() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) exe = AsyncTask.THREAD_POOL_EXECUTOR; }

    /**
     * A null executor falls back to the thread pool executor. Below Honeycomb the executor stays
     * null and execute() is used instead.
     */
    protected AsyncTaskEx(Executor _exe) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            exe = _exe != null ? _exe : AsyncTask.THREAD_POOL_EXECUTOR;
    }

    // Basic method to execute passing function
    private AsyncTaskEx<Params, Progress, Result> executeExSafe(Params... params) {
        // Pre-Honeycomb, the executor is not in the prototype
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? 
                (AsyncTaskEx<Params, Progress, Result>)super.executeOnExecutor(exe, params) : 
                (AsyncTaskEx<Params, Progress, Result>)super.execute(params); 
    }

    /**
     * Always starts the task from the main thread. From the main thread it starts before this
     * returns, from any other thread it is posted.
     */
    public void executeEx(final Params... params) { 
        ThreadSafeHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executeExSafe(params);
            }
        });
    }
}
