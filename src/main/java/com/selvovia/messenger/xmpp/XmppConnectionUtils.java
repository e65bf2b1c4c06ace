/*
 * Dispatches connection events to a listener on the UI thread and converts roster groups to names.
 * notify maps an integer code to one listener callback and casts the optional payload to that
 * callback's parameter type; codes without a case are ignored. convertGroups returns the group
 * names of a roster entry and gives an empty list when there are none.
 */
package com.selvovia.messenger.xmpp;

import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.VCard;

public abstract class XmppConnectionUtils {

    /**
     * Shortcut for callbacks that take no payload; passes null as the payload.
     */
    public static void notify(final int what, final XmppConnection.IXmppConnectionListener listener) {
        notify(what, null, listener);
    }

    /**
     * Returns at once; the switch runs later on the UI thread, so the payload is read then and any
     * changes made in between are seen. The payload must match the type the code's callback takes,
     * or a ClassCastException is thrown on the UI thread rather than in the caller. Example:
     * notify(-1, e, l) calls l.onError(e), and notify(24, "name", l) calls l.onGetLogin("name").
     */
    public static <T> void notify(final int what, final T t, final XmppConnection.IXmppConnectionListener listener) {
        ThreadSafeHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case 3:
                        listener.onRegister();
                        break;
                    case 4:
                        listener.onLogin();
                        break;
                    case 5:
                        listener.onLogout();
                        break;
                    case 7:
                        listener.onRemoveUser((ArrayList<String>) t);
                        break;
                    case 1:
                        listener.onLoadingStarted();
                        break;
                    case 15:
                        listener.onChangePassword();
                        break;
                    case 10:
                        listener.onSearchUser((ArrayList<VCard>) t);
                        break;
                    case 2:
                        listener.onLoadingFinished();
                        break;
                    case 8:
                        listener.onBlockUser((ArrayList<String>) t);
                        break;
                    case 9:
                        listener.onUnblockUser((ArrayList<String>) t);
                        break;
                    case -1:
                        listener.onError((Exception) t);
                        break;
                    case 12:
                        listener.onUploadAvatar();
                        break;
                    case 13:
                        listener.onChangeEmail();
                        break;
                    case 14:
                        listener.onChangeName();
                        break;
                    case 16:
                        listener.onChangeFacebookId();
                        break;
                    case 17:
                        listener.onUserOffTheRecord((ArrayList<String>) t);
                        break;
                    case 18:
                        listener.onUserOnTheRecord((ArrayList<String>) t);
                        break;
                    case 19:
                        // The Integer is unboxed, so a null payload with code 19 throws
                        // NullPointerException inside the runnable.
                        listener.onResetPassword((Integer) t);
                        break;
                    case 20:
                        listener.onChangePhone((Packet) t);
                        break;
                    case 21:
                        listener.onDeleteAccount();
                        break;
                    case 22:
                        listener.onMultipleSearch((Collection<LocalContact>) t);
                        break;
                    case 23:
                        listener.onUpdateAvatar((VCard) t);
                        break;
                    case 24:
                        listener.onGetLogin((String) t);
                        break;
                    case 25:
                        // Same unboxing for code 25: the Boolean payload must not be null.
                        listener.onPhoneChecked((Boolean) t);
                        break;
                    case 26:
                        listener.onSmsCodeRequested((XMPPError) t);
                        break;
                    case 27:
                        listener.onSmsCodeVerified((XMPPError) t);
                        break;
                    case 28:
                        listener.onCallRequested((XMPPError) t);
                        break;
                    // Codes without a case, such as 0, 6 or 11, end here and no callback runs.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Never returns null and builds a new list on each call. A null entry, null groups or an empty
     * group set all give an empty list. Otherwise names come in the order getGroups returns them.
     */
    public static Collection<String> convertGroups(RosterEntry entry) {
        final Collection<String> userGroups;
        if (entry == null) {
            userGroups = new ArrayList<>(0);
        } else {
            final Collection<RosterGroup> rosterGroups = entry.getGroups();
            if (rosterGroups == null || rosterGroups.isEmpty()) {
                userGroups = new ArrayList<>(0);
            } else {
                // Sized to the group count because each group adds exactly one name.
                userGroups = new ArrayList<>(rosterGroups.size());
                for (RosterGroup g : rosterGroups) {
                    userGroups.add(g.getName());
                }
            }
        }
        return userGroups;
    }

}
