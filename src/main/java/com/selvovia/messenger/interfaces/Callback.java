package com.selvovia.messenger.interfaces;

/**
 * Result of an asynchronous operation: onComplete with the result, or onError with what went wrong.
 * E is left unbounded because some callers report no error object (Void).
 */
public interface Callback<T, E> {
    void onComplete(T result);

    void onError(E error);
}
