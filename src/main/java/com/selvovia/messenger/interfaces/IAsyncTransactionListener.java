package com.selvovia.messenger.interfaces;

/**
 * Receives the result of a database task on the main thread.
 */
public interface IAsyncTransactionListener<T> {
    void onTransactionComplete(T result);
}
