/*
 * Shows a progress dialog from a String or int message, and hides it.
 */
package com.selvovia.messenger.interfaces;

public interface IDialogManager {
    void showProgressDialog(String message);

    void showProgressDialog(int message);

    void hideProgressDialog();
}
