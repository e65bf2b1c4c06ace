/*
 * Logs in a new account with a phone number set, opens ManagerActivity and waits for the alert
 * that ends the contact sync. PhoneBook puts contacts in the phone, and peerWithPhone registers
 * server accounts whose vCard holds a phone number, so a contact with that number can be matched.
 * The first test checks the dialog, the single listed friend shown under the phone's name and the
 * stored Friends group. It then adds a contact, notifies the contacts URI and starts the watcher
 * and focus services, waiting for a second sync to store that account. The second test shows that
 * a phone book with no valid number ends with contacts_not_sync.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.services.ContactsChangeWatcherService;
import com.selvovia.messenger.ui.activities.ManagerActivity;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The phone's contacts are matched on the server (setmany) and registered ones become
 * Friends, listed by ConnectAddressBookFragment; ContactsChangeWatcherService syncs again when the
 * contacts change.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookSyncTest {

    /**
     * Every peer created is kept here so tearDown can close it after the services and the activity
     * are gone.
     */
    private final List<Peer> peers = new ArrayList<Peer>();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private ActivityController<ManagerActivity> controller;

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Peer peer : peers) {
            peer.close();
        }
        AppTestSupport.closeSession();
    }

    @Test
    public void registeredContactsBecomeFriends() throws Exception {
        PhoneBook phoneBook = PhoneBook.install();
        String friendPhone = randomPhone();
        final Peer friend = peerWithPhone(friendPhone);
        // a contact without a valid number, sorted first, does not shift the others
        phoneBook.add(4, "Aaa Short", "12345");
        // Written in local form without the country code: "+16502123456" becomes "(650) 212-3456",
        // from substrings 2–5, 5–8 and 8 onward.
        phoneBook.add(1, "Ann Friend", "(" + friendPhone.substring(2, 5) + ") "
                + friendPhone.substring(5, 8) + "-" + friendPhone.substring(8));
        // A fresh random number given to no peer, so this contact stays unmatched.
        phoneBook.add(2, "Bob Stranger", randomPhone());

        AlertDialog dialog = syncFromTheFriendsScreen();
        final ListView list = (ListView) controller.get().findViewById(R.id.common_list);
        // The quantity string for 1 shows that exactly one contact was matched.
        assertEquals(controller.get().getResources().getQuantityString(R.plurals.contacts_synchronized, 1, 1),
                shadowOf(dialog).getMessage().toString());
        assertEquals(controller.get().getString(R.string.invite_contacts),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(friend.jid(), ((VCard) list.getAdapter().getItem(0)).getJabberId());
        assertEquals("Ann Friend", ((VCard) list.getAdapter().getItem(0)).getDisplayName());
        assertTrue(new UsersDAO().getUser(friend.jid()).getUserGroups().contains("Friends"));

        // a contact added later: the watcher syncs when the app is (or comes) in the foreground
        String laterPhone = randomPhone();
        final Peer later = peerWithPhone(laterPhone);
        // The watcher is created before the change so it is already observing when notifyChange
        // fires.
        services.add(Robolectric.buildService(ContactsChangeWatcherService.class).create());
        phoneBook.add(3, "Cid Later", laterPhone);
        phoneBook.getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The focus service is started after the change, so the re-sync has to wait until the app
        // counts as in the foreground.
        services.add(Robolectric.buildService(AppFocusService.class).create());
        AppTestSupport.idleUntil("re-sync", 35000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                VCard stored = new UsersDAO().getUser(later.jid());
                return stored != null && stored.getUserGroups().contains("Friends");
            }
        });
    }

    @Test
    public void phoneBookWithoutValidNumbersEndsTheSync() {
        PhoneBook.install().add(1, "Aaa Short", "12345");
        AlertDialog dialog = syncFromTheFriendsScreen();
        assertEquals(controller.get().getString(R.string.contacts_not_sync), shadowOf(dialog).getMessage().toString());
    }

    /** Logs in a fresh account with a verified phone, opens the friends screen; returns its sync result. */
    private AlertDialog syncFromTheFriendsScreen() {
        String user = AppTestSupport.uniqueName("ab");
        AppTestSupport.registerAndLogin(user, "secret12", user + "@mail.example");
        AnsaApplication.getCurrentUser().setField("TEL", randomPhone()); // a verified phone
        Intent intent = new Intent(AnsaApplication.getInstance(), ManagerActivity.class).putExtra("mode_key", 2);
        controller = Robolectric.buildActivity(ManagerActivity.class, intent).setup();
        // Any alert ends the wait, since the sync shows one whether or not it matched anyone.
        AppTestSupport.idleUntil("sync result", 35000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Peer peerWithPhone(String phone) throws Exception {
        Peer peer = Peer.registered(AppTestSupport.uniqueName("abp"));
        peers.add(peer);
        VCard card = new VCard();
        card.setField("TEL", phone);
        // The vCard is saved on the server so that the sync there can match the number.
        card.save(peer.connection);
        return peer;
    }

    private static String randomPhone() {
        Random random = new Random();
        // "+1650", then one digit from 2 to 9 (nextInt(8) + 2), then six zero-padded digits, for
        // example "+16502003456".
        return "+1650" + (2 + random.nextInt(8)) + String.format("%06d", random.nextInt(1000000));
    }
}
