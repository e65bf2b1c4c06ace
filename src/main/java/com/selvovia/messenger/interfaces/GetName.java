/*
 * Single-method interface whose implementers return a String from getName.
 */
package com.selvovia.messenger.interfaces;

public interface GetName {
    String getName();
}
