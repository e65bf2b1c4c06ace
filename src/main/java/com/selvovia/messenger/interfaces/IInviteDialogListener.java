/*
 * Receives a Dialog through onDialogCreated once it has been created.
 */
package com.selvovia.messenger.interfaces;

import android.app.Dialog;

public interface IInviteDialogListener {
    void onDialogCreated(Dialog dialog);
}
