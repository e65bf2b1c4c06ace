/*
 * Tracks dialogs reported through onDialogCreated and passes events on to them: service messages
 * go to every live dialog that implements IServiceListener, while hideDialog dismisses showing
 * AvatarDisplayDialog instances whose short jid matches. Dialogs are held through weak references,
 * and each pass over the list drops entries whose dialog has been collected, so the list is pruned
 * only while it is being walked.
 */
package com.selvovia.messenger.ui.misc;

import android.app.Dialog;
import android.text.TextUtils;

import com.selvovia.messenger.interfaces.IInviteDialogListener;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.ui.dialogs.AvatarDisplayDialog;
import com.selvovia.messenger.utils.misc.Helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DialogHelper implements IInviteDialogListener, IServiceListener {
    /**
     * Grows in onDialogCreated and shrinks only inside iterateThroughList, through the iterator,
     * so removing entries during the walk is allowed.
     */
    private List<WeakReference<Dialog>> inviteDialogReferences = new ArrayList<>();

    public DialogHelper() {

    }

    @Override
    public void onDialogCreated(Dialog dialog) {
        inviteDialogReferences.add(new WeakReference<>(dialog));
    }

    @Override
    public <T> void handleMessageFromService(int what, T payload) {
        iterateThroughList(what, payload, true, null);
    }

    public <T> void hideDialog(int what, T payload, String jid) {
        iterateThroughList(what, payload, false, jid);
    }

    private <T> void iterateThroughList(int what, T payload, boolean isIntentServiceMsg, String jid) {
        // A what of -1 skips the whole pass, including the pruning of cleared references.
        if (what == -1) {
            return;
        }

        Iterator<WeakReference<Dialog>> iterator = inviteDialogReferences.iterator();

        WeakReference<Dialog> dialogRef;
        Dialog dialog;

        while (iterator.hasNext()) {
            dialogRef = iterator.next();
            if (dialogRef != null && (dialog = dialogRef.get()) != null) {
                if (isIntentServiceMsg) {
                    if (dialog instanceof IServiceListener) {
                        ((IServiceListener) dialog).handleMessageFromService(what, payload);
                    }
                } else {
                    if (dialog instanceof AvatarDisplayDialog) {
                        String retrievedJid = ((AvatarDisplayDialog) dialog).getJid();
                        retrievedJid = Helper.getShortJid(retrievedJid);
                        // Both jids are reduced to short form before comparing, and
                        // TextUtils.equals also treats two null values as equal.
                        if (dialog.isShowing() && TextUtils.equals(retrievedJid, Helper.getShortJid(jid))) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                                // dialog is no longer attached to a window
                            }
                        }
                    }
                }
            } else {
                iterator.remove();
            }
        }
    }
}
