package com.selvovia.messenger;

import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Friendship between the app's logged-in user and a Peer, as an accepted friend request leaves it:
 * the app's roster set with the groups and force_both that InviteDialog's accept sends (the server
 * makes the subscription mutual on both sides), then the app's roster listener stores the peer.
 */
public final class Friends {

    private Friends() {
    }

    /** Makes them friends; returns the peer as the app stored it (subscription both, group Friends). */
    public static VCard make(final Peer peer) {
        try {
            XmppConnector.getConnection().createUser(peer.jid(), peer.user,
                    Arrays.asList(ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT, "Friends"),
                    RosterPacket.ItemType.force_both);
        } catch (XMPPException e) {
            throw new AssertionError(e);
        }
        AppTestSupport.idleUntil("app stores " + peer.user + " as a friend", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return isFriend(peer.user);
            }
        });
        return new UsersDAO().getUser(peer.user);
    }

    /** Whether the app holds this user as a friend: stored, in Friends, subscription both. */
    public static boolean isFriend(String user) {
        VCard stored = new UsersDAO().getUser(user);
        return stored != null && stored.getUserGroups().contains("Friends")
                && "both".equals(stored.getField("subscription"));
    }
}
