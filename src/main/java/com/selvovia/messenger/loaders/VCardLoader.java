/*
 * Loads VCards from the XMPP server on a shared executor and reports each result through a
 * callback. A static list of JIDs currently loading, guarded by synchronized static methods, stops
 * the same user from being fetched twice at once; a second request for a JID still loading gets
 * null and therefore an error callback. Each loaded card takes its groups from the roster entry
 * and keeps a locally stored display name over the server's.
 */
package com.selvovia.messenger.loaders;

import android.text.TextUtils;

import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.utils.misc.CallbackHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class VCardLoader {

    /**
     * Shared by all callers through the class lock of startLoading and stopLoading; entries are
     * normalized with Helper.getLongJidWithoutHash so both methods compare the same form.
     */
    private final static List<String> usersToLoad = new ArrayList<String>();
    private final static VCardLoader instance = new VCardLoader();

    /**
     * Pairs the submitted task's Future with the JID it loads.
     */
    public class FutureWrapper {
        private Future future;
        private String jid;

        public FutureWrapper(Future future, String jid) {
            this.future = future;
            this.jid = jid;
        }
    }

    /**
     * Tries to put the jid (without hash) to the loading list, returns true if it was not there yet
     */
    private static synchronized boolean startLoading(String shortJid) {
        boolean result = false;
        shortJid = Helper.getLongJidWithoutHash(shortJid);
        if (!usersToLoad.contains(shortJid)) {
            usersToLoad.add(shortJid);
            result = true;
        }
        return result;
    }

    /**
     * Removes the jid (without hash) from the loading list
     */
    private static synchronized void stopLoading(String shortJid) {
        shortJid = Helper.getLongJidWithoutHash(shortJid);
        if (usersToLoad.contains(shortJid)) {
            usersToLoad.remove(shortJid);
        }
    }

    public static VCardLoader getInstance() {
        return instance;
    }

    /**
     * Returns null when no usable connection exists, when the JID is already loading, or when the
     * server load throws XMPPException.
     */
    private VCard loadUserVCard(String longJid, XmppConnection connection) {
        if (connection == null) {
            connection = XmppConnector.getConnection();
        }

        VCard user = null;
        // startLoading is evaluated last, so a JID is only marked once a usable connection is
        // known. The finally block then unmarks it even if a runtime exception escapes, so later
        // requests are not blocked.
        if (connection != null && connection.canUseConnection() && startLoading(longJid)) {
            String jid = Helper.getLongJidWithoutHash(longJid);
            user = new VCard();
            try {
                user.load(connection, jid);

                Roster roster = connection.getRoster();
                if (roster != null)
                {
                    RosterEntry rosterEntry = roster.getEntry(user.getJabberId());
                    if (rosterEntry != null)
                    {
                        // The card's groups are reset and rebuilt from the roster entry's group
                        // names; with no roster or no entry, the groups from the loaded card stay.
                        user.setUserGroups(null);
                        Collection<RosterGroup> groups = rosterEntry.getGroups();

                        for (RosterGroup group : groups) {
                            user.getUserGroups().add(group.getName());
                        }
                    }
                }

                UsersDAO dao = new UsersDAO();
                // A display name saved locally overrides the server's; an empty saved name leaves
                // the server's value.
                VCard savedUser = dao.getUser(Helper.getShortJid(longJid, true), false);

                if (savedUser != null)
                {
                    String displayName = savedUser.getDisplayName();
                    if (!TextUtils.isEmpty(displayName))
                    {
                        user.setDisplayName(displayName);
                    }
                }
            }
            catch (XMPPException e)
            {
                e.printStackTrace();
                user = null;
            }
            finally
            {
                stopLoading(longJid);
            }
        }
        return user;
    }

    public FutureWrapper loadUserVCardAsync(final String longJid, final XmppConnection connection,
                                            Callback<VCard, Void> callback) {
        // Wrapped so a null callback can be passed without a null check inside the task.
        final Callback<VCard, Void> callbackInner = CallbackHelper.getNotNullCallback(callback);
        Future future = ThreadSafeHelper.VCARD_EXECUTOR.submit(new PriorityRunnable() {
            @Override
            public void runImpl() {
                VCard user = loadUserVCard(longJid, connection);
                if (user != null) {
                    callbackInner.onComplete(user);
                } else {
                    // onError gets null, so callers cannot tell a failed load from a skipped
                    // duplicate or a missing connection.
                    callbackInner.onError(null);
                }
            }
        });
        return new FutureWrapper(future, longJid);
    }
}
