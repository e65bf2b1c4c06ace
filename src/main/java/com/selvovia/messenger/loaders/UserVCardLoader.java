/*
 * Loads one user's VCard. For another user it prefers the copy stored in UsersDAO; otherwise it
 * loads the card over the XMPP connection and saves it, then fills missing roster groups and
 * updates the stored record. For the signed-in user it asks the connection to refresh the
 * application's current user and returns that object.
 */
package com.selvovia.messenger.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class UserVCardLoader extends AsyncTaskLoader<VCard>
{
    private String mJid;
    private XmppConnection mConnection;

    public UserVCardLoader(Context context, String jid, XmppConnection connection)
    {
        super(context);
        // Kept in short form so it can be compared with the current user's short JID and used as
        // the database key; the network load converts it back to the long form.
        mJid = Helper.getShortJid(jid);
        mConnection = connection;
    }

    @Override
    public VCard loadInBackground()
    {
        VCard user = null;
        if (!mJid.equals(Helper.getShortJid(Helper.getCurrentUserJid()))) // not current user
        {
            UsersDAO dao = new UsersDAO();
            user = dao.getUser(mJid); // checking if we already have this vcard in db
            if (user == null) // no vcard found in db
            {
                String longJid = Helper.getLongJid(mJid);
                try
                {
                    // user is assigned before load runs, so if load throws, user still holds this
                    // VCard object and the group step below receives it.
                    user = new VCard();
                    user.load(mConnection, longJid);
                    // Falls back to the requested long JID when the loaded card carries none, so
                    // the roster lookup below has a key.
                    if (TextUtils.isEmpty(user.getJabberId()))
                    {
                        user.setJabberId(longJid);
                    }
                    user.setInfoLoaded(true);
                    dao.createUserIfNotExist(user);
                }
                catch (XMPPException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
            // Groups are only filled in when the card has none: the roster entry's group names are
            // added, and the record is written back even when no connection was available.
            if (user != null && (user.getUserGroups() == null || user.getUserGroups().isEmpty()))
            {
                if (mConnection == null)
                {
                    mConnection = XmppConnector.getConnection();
                }
                if (mConnection != null)
                {
                    RosterEntry rosterEntry = mConnection.getRoster().getEntry(user.getJabberId());
                    if (rosterEntry != null)
                    {
                        for (RosterGroup group : rosterEntry.getGroups())
                        {
                            user.getUserGroups().add(group.getName());
                        }
                    }
                }
                dao.updateUser(user);
            }
        }
        else
        {
            // canUseConnection is only checked on a connection fetched here; without a usable one
            // the cached current user is returned unrefreshed.
            if (mConnection == null)
            {
                mConnection = XmppConnector.getConnection();
                if (mConnection == null || !mConnection.canUseConnection())
                {
                    return AnsaApplication.getCurrentUser();
                }
            }
            mConnection.fillCurrentUser();
            user = AnsaApplication.getCurrentUser();
        }
        return user;
    }
}
