package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.ATTACH_CONTACT;
import static com.selvovia.messenger.media.MediaTestSupport.answer;
import static com.selvovia.messenger.media.MediaTestSupport.attach;
import static com.selvovia.messenger.media.MediaTestSupport.awaitPeerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.myJid;
import static com.selvovia.messenger.media.MediaTestSupport.openChat;
import static com.selvovia.messenger.media.MediaTestSupport.startSession;
import static com.selvovia.messenger.media.MediaTestSupport.tapMenu;
import static com.selvovia.messenger.media.MediaTestSupport.tapMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.ListView;

import com.google.gson.Gson;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.contacts.PhoneBook;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.model.PhoneContact;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.ContactPreviewActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A contact card from the friends list (ManagerActivity mode 14) or from the phone's
 * contacts (ContactPreviewActivity mode 2, choosing what to send) goes to the peer; a card the
 * peer sends opens in mode 1, dials and is added to the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
    private Peer peer;
    private PhoneBook book;

    @Before
    public void setUp() throws Exception {
        book = PhoneBook.install();
        peer = startSession("card");
    }

    @After
    public void tearDown() {
        peer.close();
        AppTestSupport.closeSession();
    }

    @Test
    public void friendsCardIsSentFromTheFriendsList() throws Exception {
        Peer friend = Peer.registered(AppTestSupport.uniqueName("friend"));
        try {
            Friends.make(friend);
            ChatActivity chat = openChat(peer.jid()).get();
            Intent choose = attach(chat, ATTACH_CONTACT);
            assertEquals(14, choose.getIntExtra("mode_key", -1));

            ManagerActivity friends = Robolectric.buildActivity(ManagerActivity.class, choose).setup().get();
            final ListView list = (ListView) friends.findViewById(R.id.contacts_list);
            AppTestSupport.idleUntil("friend listed", 15000, () -> rowOf(list, friend.user) >= 0);
            int row = rowOf(list, friend.user);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
            assertTrue(friends.isFinishing());
            answer(chat, choose, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());

            Message card = awaitPeerMessage(peer, "ansa_contact_message");
            JSONObject json = new JSONObject(EncryptionHelper.decrypt(null, card.getBody()));
            assertTrue(json.toString(), json.toString().contains(friend.user));
        } finally {
            friend.close();
        }
    }

    @Test
    public void phoneContactIsSentWithTheChosenDetails() throws Exception {
        long ada = book.addContact("Ada", "Lovelace", "1815-12-10",
                "+14155550101", "+14155550102", "ada@example.com", "ada@work.example");
        ChatActivity chat = openChat(peer.jid()).get();
        Intent choose = attach(chat, ATTACH_CONTACT);
        // The friends list answers a phone-book entry (2004) with its contact id.
        answer(chat, choose, Activity.RESULT_OK,
                new Intent().putExtra("common_contact_key", 2004).putExtra("jid_key", String.valueOf(ada)));

        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactPreviewActivity.class.getName(), preview.getComponent().getClassName());
        ContactPreviewActivity contact = Robolectric.buildActivity(ContactPreviewActivity.class, preview).setup().get();
        final ListView list = (ListView) contact.findViewById(R.id.contact_preview_list);
        // header, two phones, two e-mails, birthday footer
        AppTestSupport.idleUntil("contact shown", 10000, () -> list.getAdapter().getCount() == 6);
        // Leave out the second phone and the work e-mail; the birthday stays chosen.
        tap(list, 2);
        tap(list, 4);
        tapMenu(contact, R.id.menu_contact_action);
        assertTrue(contact.isFinishing());
        answer(chat, preview, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());

        Message card = awaitPeerMessage(peer, "contact_message");
        PhoneContact sent = new Gson().fromJson(EncryptionHelper.decrypt(null, card.getBody()), PhoneContact.class);
        assertEquals(1, sent.getPhones().size());
        assertEquals("+14155550101", sent.getPhones().get(0).getValue());
        assertEquals(1, sent.getEmails().size());
        assertEquals("ada@example.com", sent.getEmails().get(0).getValue());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("1815-12-10").getTime(), (long) sent.getBirthday());
    }

    @Test
    public void receivedCardIsDialledAndAddedToContacts() throws Exception {
        // The phone has a Google account for new contacts, and a dialer.
        shadowOf(AccountManager.get(AnsaApplication.getInstance())).addAccount(new Account("me@example.com", "com.google"));
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        IntentFilter dials = new IntentFilter(Intent.ACTION_DIAL);
        dials.addCategory(Intent.CATEGORY_DEFAULT);
        dials.addDataScheme("tel");
        shadowOf(AnsaApplication.getInstance().getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(AnsaApplication.getInstance().getPackageManager()).addIntentFilterForActivity(dialer, dials);
        String json = "{\"given\":\"Grace\",\"family\":\"Hopper\",\"phones\":[{\"value\":\"+14155550199\",\"type\":1}],"
                + "\"emails\":[{\"value\":\"grace@example.com\",\"type\":3}]}";
        // Sent as the app sends it: encrypted (default key), with the plain text's checksum.
        Message sent = Message.getContactMessage(peer.jid(), myJid(), EncryptionHelper.encrypt(null, json), false);
        sent.addExtension(new Message.ChecksumExtension(EncryptionHelper.getMd5Checksum(json)));
        peer.connection.sendPacket(sent);
        final String id = sent.getPacketID();
        AppTestSupport.idleUntil("card stored", 15000, () -> new MessagesDAO().getMessage(id) != null);

        ChatActivity chat = openChat(peer.jid()).get();
        tapMessage(chat, id);
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("contact_preview_mode_key", -1));
        ContactPreviewActivity contact = Robolectric.buildActivity(ContactPreviewActivity.class, open).setup().get();
        final ListView list = (ListView) contact.findViewById(R.id.contact_preview_list);
        AppTestSupport.idleUntil("card shown", 10000, () -> list.getAdapter().getCount() == 4);

        // Tapping the number dials it.
        tap(list, 1);
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+14155550199", dial.getData().getSchemeSpecificPart());

        // Add to contacts: a raw contact with the name and the number.
        tapMenu(contact, R.id.menu_contact_action);
        assertEquals("null|Grace|Hopper\n", book.rows(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("+14155550199|" + Phone.TYPE_MOBILE + "|null\n", book.rows(Phone.CONTENT_ITEM_TYPE));
        assertFalse("added once", contact.getToolbar().getMenu().findItem(R.id.menu_contact_action).isEnabled());
        awaitPeerMessage(peer, "read", id);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** The list position of the row showing this user, or -1. */
    private static int rowOf(ListView list, String user) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof org.jivesoftware.smackx.packet.VCard
                    && String.valueOf(((org.jivesoftware.smackx.packet.VCard) item).getJabberId()).startsWith(user + "@")) {
                return i;
            }
        }
        return -1;
    }
}
