/*
 * Provides a printStackTrace hook whose body is empty, so calls to it have no effect.
 */
package com.selvovia.messenger.utils.misc;

public abstract class DebugHelper {

	public static void printStackTrace(Throwable t) {
	}
}
