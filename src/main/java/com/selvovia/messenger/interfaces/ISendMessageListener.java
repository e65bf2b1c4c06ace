/*
 * Single callback, onButtonClick, that takes no arguments and returns nothing.
 */
package com.selvovia.messenger.interfaces;

public interface ISendMessageListener {
    void onButtonClick();
}
