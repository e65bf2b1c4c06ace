package com.selvovia.messenger.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.selvovia.messenger.adapters.ContactsAdapter;
import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The contacts screen: friends (contacts), pending friend requests (requests, "request_flag"
 * "true" for incoming, "false" for outgoing) and phone-book contacts to invite (invites).
 */
public class ContactsLoader extends BaseAsyncTaskLoader<ContactsLoader.LoaderResults> {

    /**
     * Order of contacts within a section; the adapter's comparator (short jid, else full name).
     */
    public static final Comparator<VCard> CONTACTS_COMPARATOR = ContactsAdapter.CONTACTS_COMPARATOR;

    public ContactsLoader(Context context) {
        super(context);
    }

    @Override
    public LoaderResults loadInBackground() {
        LoaderResults res = new LoaderResults();
        res.contacts.addAll(loadFriends());

        List<FriendRequest> requests = new FriendRequestsDAO().getAllRequests();
        if (requests != null) {
            UsersDAO usersDAO = new UsersDAO();
            for (FriendRequest request : requests) {
                VCard user = usersDAO.getUser(Helper.getShortJid(request.getJid()), false);
                if (user == null) {
                    user = new VCard();
                    user.setJabberId(Helper.getLongJid(request.getJid()));
                }
                user.setField("request_flag", Boolean.toString(request.isIncoming()));
                user.setField("request_text", request.getRequestText());
                res.requests.add(user);
            }
        }

        List<VCard> invites = new AllContactsDao().getAllUsers();
        if (invites != null) {
            res.invites.addAll(invites);
        }

        Collections.sort(res.requests, CONTACTS_COMPARATOR);
        Collections.sort(res.invites, CONTACTS_COMPARATOR);
        return res;
    }

    /**
     * Stored users in "Friends" that the user has not blocked, sorted, each with "isOnline" set
     * from the roster presence when connected. Users who blocked the user stay in the list; the
     * adapters show them hidden.
     */
    static List<VCard> loadFriends() {
        List<VCard> friends = new UsersDAO().getAllUsers();
        if (friends == null) {
            return new ArrayList<>();
        }
        XmppConnection connection = XmppConnector.getConnection();
        for (Iterator<VCard> it = friends.iterator(); it.hasNext(); ) {
            VCard user = it.next();
            if (!user.getUserGroups().contains("Friends") || user.getUserGroups().contains("2_blocked")
                    || TextUtils.isEmpty(user.getJabberId())) {
                it.remove();
            } else if (connection != null) {
                Presence presence = connection.getRoster().getPresence(user.getJabberId());
                user.setField("isOnline", Boolean.toString(presence != null && presence.isAvailable()));
            }
        }
        Collections.sort(friends, CONTACTS_COMPARATOR);
        return friends;
    }

    public static class LoaderResults {
        public final List<VCard> contacts = new ArrayList<>();
        public final List<VCard> invites = new ArrayList<>();
        public final List<VCard> requests = new ArrayList<>();
    }
}
