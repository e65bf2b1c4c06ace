/*
 * Swaps a null Callback for one shared no-op stub, so callers can call onComplete and onError
 * without null checks.
 */
package com.selvovia.messenger.utils.misc;

import com.selvovia.messenger.interfaces.Callback;

public class CallbackHelper {

	private static final Callback CALLBACK_STUB = new Callback() {
		@Override
		public void onComplete(Object o) {

		}

		@Override
		public void onError(Object o) {

		}
	};

	public static <T, E> Callback<T, E> getNotNullCallback (Callback<T, E> callback) {
		return callback == null ? CALLBACK_STUB : callback;
	}
}
