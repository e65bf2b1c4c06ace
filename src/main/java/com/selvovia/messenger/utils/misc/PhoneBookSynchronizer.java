/*
 * Loads the phone book, stores its numbers, then matches the kept contacts against the XMPP server
 * and reports which matched users were already in the roster and which are new. A run goes from
 * synchronizeContacts to a background load and saveContacts, then to the connection callback. That
 * callback snapshots the roster into entries and starts a 30 second timeout before calling
 * connectAddressBookAsync. Search results reach connectionListener, which sorts users, stores them
 * and calls notifyListeners. isInProgress, guarded by SYNC_LOCK, lets one run at a time proceed,
 * and every ending of a run clears it and notifies all registered listeners.
 */
package com.selvovia.messenger.utils.misc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.loaders.LocalContactsPhonesLoader;
import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.model.PhoneItem;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnectionUtils;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

/**
 * This class represents a synchronizer for contacts
 */
public class PhoneBookSynchronizer {
    /**
     * Action of the broadcast sent after every notification, whether the run succeeded, failed or
     * timed out.
     */
    public static String ACTION_SYNCED = "synced";
    private static final Object INSTANCE_LOCK = new Object();
    private static final Object SYNC_LOCK = new Object();

    /**
     * True from an accepted synchronizeContacts call until the run ends by success, error, failed
     * connection, empty phone book or timeout; while true, further calls only register their
     * listener.
     */
    private boolean isInProgress = false;
    private static PhoneBookSynchronizer _instance;

    private final List<ISynchronizeListener> synchronizeListeners = new ArrayList<>();
    /**
     * Roster snapshot mapping lowercased JID to group names; a contact whose JID is absent here is
     * treated as a new friend.
     */
    private final HashMap<String, Collection<String> > entries = new HashMap<String, Collection<String> >();
    /**
     * Contacts of the current run, already narrowed by saveContacts, handed to the address book
     * search.
     */
    private List<LocalContact> contacts;
    private Collection<VCard> lastOldFriends;
    private Collection<VCard> lastNewFriends;
    /**
     * Pending 30 second timeout of the current run, cancelled when the search reports back.
     */
    private ScheduledFuture future;
    private XmppConnector.IGetConnectionListener callback = new XmppConnector.IGetConnectionListener() {
        @Override
        public void onConnectionEstablished(final XmppConnection connection,final XMPPException exc) {
            if (exc != null) {
                synchronized (SYNC_LOCK) {
                    isInProgress = false;
                }

                notifyListeners(null, null);
            } else {
                // Cleared first so users dropped from the roster since the last run are not
                // counted as old friends.
                entries.clear();

                final Collection<RosterEntry> entriesSet = connection.getRoster().getEntries();

                for (RosterEntry entry : entriesSet) {
                    entries.put(entry.getUser().toLowerCase(),
                            XmppConnectionUtils.convertGroups(entry));

                    Log.i(PhoneBookSynchronizer.class.getSimpleName(), "entry: " + entry.getUser());
                }

                // Only one timeout may be pending, so a timeout left from an earlier run is
                // cancelled before the new one is scheduled.
                if (future != null) {
                    future.cancel(true);
                }

                // Give up waiting for the server after a timeout
                future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SYNC_LOCK) {
                            isInProgress = false;
                        }

                        notifyListeners(null, null);
                    }
                }, 30, TimeUnit.SECONDS);

                // The answer arrives at connectionListener; if neither onMultipleSearch nor
                // onError cancels the timeout within 30 seconds, listeners get null results.
                connection.connectAddressBookAsync(contacts, connectionListener);
            }
        }
    };

    private XmppConnectionListener connectionListener = new XmppConnectionListener() {
        @Override
        public void onMultipleSearch(final Collection<LocalContact> holder) {
            ThreadSafeHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    UsersDAO uDao = new UsersDAO();
                    final Collection<VCard> newFriends = new ArrayList<>();
                    final Collection<VCard> oldFriends = new ArrayList<>();

                    for (LocalContact contact : holder) {
                        final String longJid = Helper.getLongJid(contact.ID);
                        // Lowercased to match the keys written from the roster.
                        final Collection<String> entryGroups = entries.get(longJid.toLowerCase());

                        // A stored user is reused so its saved fields survive; only when none
                        // exists is a fresh card built with the roster groups.
                        VCard vCard = uDao.getUser(longJid, true);

                        if (vCard == null) {
                            vCard = new VCard();
                            vCard.setJabberId(longJid);

                            if (entryGroups != null)
                                vCard.setUserGroups(entryGroups);
                        }

                        boolean isNewUser = false;

                        // Given Name "Ann" and an empty Surname, the format gives "Ann " and trim
                        // leaves "Ann".
                        vCard.setDisplayName(String.format("%s %s",
                            contact.Name,
                            contact.Surname).trim());

                        Log.i(PhoneBookSynchronizer.class.getSimpleName(), "display name: " + vCard.getDisplayName());

                        if (entryGroups != null) {
                            Log.i(PhoneBookSynchronizer.class.getSimpleName(), "oldFriend: " + longJid);

                            // The contains check keeps a card out of the result twice and stops it
                            // from being stored twice.
                            if (!oldFriends.contains(vCard)) {
                                oldFriends.add(vCard);
                                uDao.createUserIfNotExist(vCard, true);
                            }
                        } else {
                            Log.i(PhoneBookSynchronizer.class.getSimpleName(), "newFriend: "+ vCard.getJabberId());

                            // A user not in the roster is put in the "Friends" group and marked
                            // with a "both" subscription before being stored.
                            if (!vCard.getUserGroups().
                                    contains("Friends")) {
                                vCard.getUserGroups().add("Friends");
                            }

                            if (!newFriends.contains(vCard)) {
                                newFriends.add(vCard);

                                vCard.setField("subscription", RosterPacket.ItemType.both.name());

                                isNewUser = true;

                                uDao.createUserIfNotExist(vCard, true);
                            }
                        }

                        // Set only when the card was newly added to newFriends, so clients are
                        // notified once per card.
                        if (isNewUser) {
                            AnsaService.notifyClients(12, vCard);
                            AnsaService.notifyClients(41, vCard);
                        }
                    }

                    synchronized (SYNC_LOCK) {
                        // Without this, the timeout would fire later and notify listeners a second
                        // time with null results. Done before the flag is cleared, so a run started
                        // from a listener callback keeps its own timeout.
                        if (future != null) {
                            future.cancel(true);
                        }

                        isInProgress = false;
                    }

                    // Called outside the lock because notifyListeners takes SYNC_LOCK again on the
                    // UI thread.
                    notifyListeners(oldFriends, newFriends);

                    // The flag is written only on a successful search, never on error or timeout.
                    AnsaApplication.getUserPreferences().edit().putBoolean("is_address_book_connected", true).apply();
                }
            });
        }

        @Override
        public void onError(Exception e) {
            synchronized (SYNC_LOCK) {
                if (future != null) {
                    future.cancel(true);
                }

                isInProgress = false;
            }

            notifyListeners(null, null);
        }
    };

    /**
     * Gets instance of synchronizer
     * @return Instance of synchronizer
     */
    public static PhoneBookSynchronizer getInstance() {
        // Created on first use; the second check inside the lock stops two racing threads from
        // building two instances.
        if (_instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (_instance == null) {
                    _instance = new PhoneBookSynchronizer();
                }
            }
        }

        return _instance;
    }

    /**
     * Gets last list of new friends
     * @return Collection of VCard's
     */
    public Collection<VCard> getLastNewFriends() {
        return lastNewFriends;
    }

    /**
     * Removes a sync listener so it no longer gets sync results
     * @param listener Listener to remove
     */
    public void removeListener(ISynchronizeListener listener) {
        synchronized (SYNC_LOCK) {
            synchronizeListeners.remove(listener);
        }
    }

    /**
     * Synchronizes contacts
     * @param context Context to synchronize
     * @param listener Listener to handle synchronize result
     */
    public void synchronizeContacts(final Context context, final ISynchronizeListener listener) {
        synchronized (SYNC_LOCK) {
            // The listener is registered even while a run is in progress, so a late caller still
            // gets that run's result; listeners stay registered after being notified until
            // removeListener.
            if (listener != null && !synchronizeListeners.contains(listener)) {
                synchronizeListeners.add(listener);
            }

            if (isInProgress)
                return;

            isInProgress = true;
        }

        ThreadSafeHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                List<LocalContact> contacts = new LocalContactsPhonesLoader(
                        context, context.getContentResolver()).loadInBackground();

                // An empty or missing phone book ends the run with null results and opens no
                // connection.
                if (contacts == null || contacts.isEmpty()) {
                    synchronized (SYNC_LOCK) {
                        isInProgress = false;
                    }

                    notifyListeners(null, null);
                } else {
                    // Stored for the connection callback; saveContacts then narrows this same list
                    // in place, so the search sees only the kept contacts.
                    PhoneBookSynchronizer.this.contacts = contacts;

                    saveContacts(contacts);

                    XmppConnector.getConnection(callback);
                }
            }
        });
    }

    /**
     * Marks synchronization as not in progress
     */
    public void setNotInProgress() {
        // Leaves any pending timeout alone, so that timeout can still fire and notify listeners
        // with null results.
        isInProgress = false;
    }

    /**
     * Notifies all listeners about sync result
     * @param oldFriends List of old friends
     * @param newFriends List of new friends
     */
    private void notifyListeners(final Collection<VCard> oldFriends,
                                   final Collection<VCard> newFriends) {
        // Listeners are always called on the UI thread.
        ThreadSafeHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (SYNC_LOCK) {
                    for (ISynchronizeListener synchronizeListener : synchronizeListeners) {
                        if (synchronizeListener != null) {
                            // The last results change only when at least one non-null listener is
                            // registered, and a failed run overwrites earlier results with null.
                            lastOldFriends = oldFriends;
                            lastNewFriends = newFriends;

                            synchronizeListener.onContactsSynchronized(oldFriends, newFriends);
                        }
                    }
                }

                Log.d("sync", "onPhoneBookSynced");

                Intent syncedIntent = new Intent(ACTION_SYNCED);
                AnsaApplication.getInstance().sendBroadcast(syncedIntent);
            }
        });
    }

    /**
     * Saves contacts
     * @param contacts Contacts to save
     */
    private void saveContacts(List<LocalContact> contacts) {
        // vCardsContacts, phones and phoneNumbersOfContact grow together, one entry per valid
        // phone, so the same index refers to the same phone in each.
        List<VCard> vCardsContacts = new ArrayList<>();
        List<PhoneItem> phones = new ArrayList<>();
        int elementNumber = 0;
        ArrayList<Integer> phoneNumbersOfContact = new ArrayList<>();

        for (LocalContact contact : contacts) {
            int phoneCount = 0;

            for (String phone : contact.Phone) {
                if (Helper.isValidPhoneNumber(phone)) {
                    // Records which contact owns this card: contacts A with valid phones x and y
                    // and B with valid phone z give cards [A-x, A-y, B-z] and owners [0, 0, 1].
                    phoneNumbersOfContact.add(elementNumber);

                    VCard vCard = new VCard();

                    vCard.setJabberId(contact.ID);
                    vCard.setFirstName(contact.Name);
                    vCard.setField("TEL", phone);
                    // Counts only valid phones, so a contact with phones [invalid, valid] gets
                    // phone_id 0 for the valid one.
                    vCard.setField("phone_id", "" + (phoneCount));
                    vCard.setAvatarUri(contact.Photo == null ? "" : contact.Photo.toString());

                    vCardsContacts.add(vCard);
                    phones.add(new PhoneItem(phoneCount, contact.ID, phone));

                    phoneCount++;
                }
            }

            elementNumber++;
        }

        final AllContactsDao aDao = new AllContactsDao();
        List<VCard> currentUpdatedUsers = aDao.addContacts(vCardsContacts, phones, 3);

        AnsaService.notifyClients(191, null);

        // Keep only the contacts that belong to the updated users
        final List<LocalContact> keptContacts = new ArrayList<>();

        // Each returned card is found by indexOf in vCardsContacts and mapped to its owner; with
        // the example above, a returned A-y has index 1 and owner 0, so A is kept once even if A-x
        // also comes back.
        for (int i = 0; i < currentUpdatedUsers.size(); i++) {
            if (!keptContacts.contains(contacts.get(phoneNumbersOfContact.get(vCardsContacts.indexOf(currentUpdatedUsers.get(i)))))) {
                keptContacts.add(contacts.get(phoneNumbersOfContact.get(vCardsContacts.indexOf(currentUpdatedUsers.get(i)))));
            }
        }

        // Changed in place so the list the caller holds is narrowed as well.
        contacts.clear();
        contacts.addAll(keptContacts);
    }

    /**
     * Resets sync results
     */
    public void resetResults() {
        this.lastOldFriends = null;
        this.lastNewFriends = null;
    }

    /**
     * Checks whether synchronization is in progress
     * @return True if synchronization is in progress, otherwise false
     */
    public boolean isOngoing() {
        return isInProgress;
    }

    /**
     * Called when sync are done
     */
    public interface ISynchronizeListener {
        /**
         * Called when sync are done
         * @param oldFriends Old contacts
         * @param newFriends New contacts
         */
        void onContactsSynchronized(Collection<VCard> oldFriends, Collection<VCard> newFriends);
    }
}
