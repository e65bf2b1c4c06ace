package com.selvovia.messenger.interfaces;

public interface IBackPressable {
    /**
     * @return true when the back press was handled here and must not go further
     */
    boolean onBackPressed();
}
