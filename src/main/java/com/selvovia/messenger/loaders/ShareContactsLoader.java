/*
 * Loads the two lists used for sharing a contact: roster users that qualify as share targets, and
 * all entries from AllContactsDao as invites. The users are filtered in place through an iterator,
 * then each list is sorted with its own comparator.
 */
package com.selvovia.messenger.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

public class ShareContactsLoader extends ContactsLoader
{
    private ContentResolver mResolver;
    /**
     * Orders cards by lower-cased display name, with empty or null names last; "bob", "", "Alice"
     * sorts to Alice, bob, then the empty one.
     */
    public static final Comparator<VCard> SHARE_CONTACTS_COMPARATOR = new Comparator<VCard>()
    {
        @Override
        public int compare(VCard lhs, VCard rhs)
        {
            int res = 0;
            String nameL = lhs.getDisplayName();
            String nameR = rhs.getDisplayName();
            if (TextUtils.isEmpty(nameL))
            {
                res = TextUtils.isEmpty(nameR) ? 0 : 1;
            }
            else if (TextUtils.isEmpty(nameR))
            {
                res = -1;
            }
            else
            {
                nameL = nameL.toLowerCase();
                nameR = nameR.toLowerCase();
                res = nameL.compareTo(nameR);
            }
            return res;
        }
    };

    public ShareContactsLoader(Context context, ContentResolver resolver)
    {
        super(context);
        mResolver = resolver;
    }

    @Override
    public LoaderResults loadInBackground()
    {
        List<VCard> contactList = new AllContactsDao().getAllUsers();
        List<VCard> usersList = new UsersDAO().getAllUsers();
        XmppConnection connection = XmppConnector.getConnection();

        if (usersList != null)
        {
            // Removal goes through the iterator so the list can be pruned while it is traversed.
            for (Iterator<VCard> it = usersList.iterator(); it.hasNext(); ) {
                VCard user = it.next();

                // A user is dropped if blocked by us, not in Friends, marked as having blocked us,
                // or absent from the live roster. The roster test is skipped when there is no
                // connection, so offline only the group markers decide.
                if (user.getUserGroups().contains("2_blocked") ||
                        !user.getUserGroups().contains("Friends") ||
                        (connection != null && connection.getRoster().getEntry(user.getJabberId()) == null) ||
                        user.getUserGroups().contains("has_blocked_me")) {
                    it.remove();
                }
            }
        }

        LoaderResults res = new LoaderResults();
        if (usersList != null)
        {
            res.contacts.addAll(usersList);
        }
        if (contactList != null)
        {
            // Invites are taken unfiltered from AllContactsDao.
            res.invites.addAll(contactList);
        }
        Collections.sort(res.invites, SHARE_CONTACTS_COMPARATOR);

        Collections.sort(res.contacts, CONTACTS_COMPARATOR);
        return res;
    }
}
