/*
 * Holds the app's shared thread pools and small helpers that move work between the main thread and
 * background threads. runInBackground and runOnUiThread both compare the current thread with the
 * main looper's thread. Background work requested from a background thread runs inline, and UI
 * work requested from the main thread runs at once. Otherwise the work is submitted to a pool or
 * posted to the lazily created main-thread handler.
 */
package com.selvovia.messenger.utils.threading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.utils.misc.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class ThreadSafeHelper {
	/**
	 * Sized from the core count: with 4 cores this pool has 8 threads and RANDOM_THREAD_EXECUTOR
	 * has 16.
	 */
	public static final ExecutorService NETWORK_EXECUTOR = Executors.newFixedThreadPool(Constants.DEVICE_NUMBER_OF_CORES * 2);
	public static final ExecutorService RANDOM_THREAD_EXECUTOR = Executors.newFixedThreadPool(Constants.DEVICE_NUMBER_OF_CORES * 4);
	/**
	 * Single thread, so uploads run one at a time in submission order; the same holds for
	 * XMPP_CONNECTOR_EXECUTOR.
	 */
	public static final ExecutorService AMAZON_UPLOAD_SERVICE = Executors.newSingleThreadExecutor();
	public static final ExecutorService AMAZON_DOWNLOAD_SERVICE = Executors.newFixedThreadPool(4);
	public static final ExecutorService VCARD_EXECUTOR = Executors.newFixedThreadPool(4);
    /**
     * Keeps 128 core threads for scheduled tasks.
     */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(128);
    public static final ExecutorService XMPP_CONNECTOR_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Not final, because restoreDatabaseExecutor swaps in a new cached pool; read this field at
     * each use rather than holding on to an earlier instance.
     */
    public static ExecutorService DATABASE_EXECUTOR = Executors.newCachedThreadPool();

    public static void restoreDatabaseExecutor() { DATABASE_EXECUTOR = Executors.newCachedThreadPool(); }

	public static void runOnUiThread(Activity activity, Runnable runnable) {
		// A null activity silently drops the runnable.
		if (activity != null)
			activity.runOnUiThread(runnable);
	}

    public static void broadcastToast(int id, int toast_duration) {
        broadcastToast(AnsaApplication.getInstance().getString(id), toast_duration);
    }

	public static void broadcastToast(String toast_text, int toast_duration) {
        Context context = AnsaApplication.getInstance();
        // Broadcast with this action and the extras toast_text and toast_duration; nothing is
        // shown unless a receiver is registered for the action.
        Intent intent = new Intent("com.selvovia.messenger.BaseActivity.TOAST");
        intent.putExtra("toast_text", toast_text);
        intent.putExtra("toast_duration", toast_duration);
        context.sendBroadcast(intent);
	}
    
	public static Future runInBackground(Runnable runnable){
        return runInBackground(runnable, true);
	}

    /**
     * Returns null when the runnable runs inline, so callers must not assume a Future; with the
     * flag false the work always goes to RANDOM_THREAD_EXECUTOR.
     */
    public static Future runInBackground(Runnable runnable, boolean onCurrentThreadIfBackgroundAlready){
        if (onCurrentThreadIfBackgroundAlready && !Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            runnable.run();
            return null;
        }
        else {
            return RANDOM_THREAD_EXECUTOR.submit(runnable);
        }
	}

    /**
     * The holder class defers creating the main-thread handler until getMainHandler is first
     * called, and class initialization guarantees it is created only once.
     */
    private static final class MainThreadHandlerHolder {
        public static final Handler INSTANCE = new Handler(Looper.getMainLooper());
    }

    public static Handler getMainHandler() { return MainThreadHandlerHolder.INSTANCE; }

    public static void runOnUiThread(final Runnable r) {
        // On the main thread the runnable finishes before this returns; from other threads it is
        // posted and runs later, so the caller does not wait.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
            r.run();
        else
            ThreadSafeHelper.getMainHandler().post(r);
    }
}
