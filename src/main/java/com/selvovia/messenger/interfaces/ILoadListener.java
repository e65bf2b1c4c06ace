/*
 * Receives an untyped Object result through done, which callers must cast.
 */
package com.selvovia.messenger.interfaces;

public interface ILoadListener {
    void done(Object result);
}
