/*
 * Handles uncaught exceptions: it writes them to the app log through Helper, runs each registered
 * custom handler in order, and then passes the exception to the default handler that was installed
 * when this instance was created.
 */
package com.selvovia.messenger.utils.misc;

import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExceptionHandler implements UncaughtExceptionHandler {

	private final static List<UncaughtExceptionHandler> CUSTOM_HANDLERS = new ArrayList<UncaughtExceptionHandler>();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Helper.writeLog(ex);

		try {
			// If the AsyncTask class cannot be loaded, the method returns right after logging, so
			// neither the custom handlers nor the default handler run.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {
			Log.e("Ansa", "asynctask class not found");
			return;
		}
		for (Iterator<UncaughtExceptionHandler> iterator = CUSTOM_HANDLERS.iterator(); iterator.hasNext(); ) {
			UncaughtExceptionHandler uncaughtExceptionHandler = iterator.next();
			if (uncaughtExceptionHandler == null) {
				iterator.remove();
			} else {
				uncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		}

		// last: the platform's default handler ends the process
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * This is captured at construction, so the instance must be created before it is set as the
	 * default handler, or it would call itself.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public static void addHandler(UncaughtExceptionHandler customHandler) {
		synchronized (CUSTOM_HANDLERS) {
			// Null handlers and handlers already registered, compared with equals, are ignored.
			if (customHandler != null && !CUSTOM_HANDLERS.contains(customHandler)) {
				CUSTOM_HANDLERS.add(customHandler);
			}
		}
	}

	public static void removeHandler (UncaughtExceptionHandler customHandler) {
		synchronized (CUSTOM_HANDLERS) {
			if (customHandler != null) {
				CUSTOM_HANDLERS.remove(customHandler);
			}
		}
	}
}
