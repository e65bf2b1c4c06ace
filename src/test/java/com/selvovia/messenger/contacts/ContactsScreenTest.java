/*
 * Opens the contacts screen after placing one row of each kind. The kinds are an incoming request,
 * sent as a subscribe presence and waited for in the request table, a friend, and a phone-book
 * contact synchronized into an invite. A stranger who is not listed gets a vCard with an avatar.
 * The test then checks the row order by section, the local filter and a server search that finds
 * the stranger with its avatar. Finally it clears the search, and a tap on the friend's row starts
 * ChatActivity for that user.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The contacts screen — sections, local filter, search by username, tap to chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.tearDown();
        }
    }

    @Test
    public void sectionsFilterSearchAndTapToChat() throws Exception {
        session = new ContactsTestSupport("cs");
        final Peer friend = session.peer("bfriend");
        Friends.make(friend);
        final Peer asker = session.peer("ask");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(session.myJid());
        subscribe.addExtension(new Presence.InvitationTextExtension("add me"));
        asker.connection.sendPacket(subscribe);
        // The request is stored asynchronously after the presence arrives, so the screen is opened
        // only once it exists.
        AppTestSupport.idleUntil("stored request", 10000, () -> new FriendRequestsDAO().getRequest(asker.user) != null);
        PhoneBook.install().add(1, "Zoe Phonebook", "+14155550123");
        final boolean[] synced = {false};
        // The callback only flips a flag, held in an array so the lambda can change it; the sync
        // may take up to 35 seconds.
        PhoneBookSynchronizer.getInstance().synchronizeContacts(AnsaApplication.getInstance(), (o, n) -> synced[0] = true);
        AppTestSupport.idleUntil("address-book sync", 35000, () -> synced[0]);
        Peer stranger = session.peer("str");
        VCard card = new VCard();
        card.setAvatar(TestImages.jpeg());
        // The stranger is never made a friend, so it appears only through the search, with this
        // avatar to load.
        card.save(stranger.connection);

        ContactsActivity activity = session.start(ContactsActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        // Three rows, one per section, in the order request, friend, invite.
        AppTestSupport.idleUntil("three sections", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ListAdapter adapter = list.getAdapter();
        assertEquals(asker.jid(), ((VCard) adapter.getItem(0)).getJabberId());
        assertEquals(friend.jid(), ((VCard) adapter.getItem(1)).getJabberId());
        // An invite row has no jid to compare, so it is identified by its TEL field.
        assertEquals("+14155550123", ((VCard) adapter.getItem(2)).getField("TEL"));

        ContactsTestSupport.search(activity, "zo");
        AppTestSupport.idleUntil("filtered to the phone-book contact", 5000, () -> list.getAdapter().getCount() == 1);
        assertEquals("+14155550123", ((VCard) list.getAdapter().getItem(0)).getField("TEL"));

        // The stranger has no local row, so the find area shows up only after the server search
        // answers.
        ContactsTestSupport.search(activity, stranger.user);
        final View add = activity.findViewById(R.id.findImage);
        AppTestSupport.idleUntil("found " + stranger.user, 10000, () -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.findLayout).getVisibility());
        final ImageView avatar = (ImageView) activity.findViewById(R.id.avatar_user_find);
        AppTestSupport.idleUntil("avatar from /api/getAvatar", 10000, () -> avatar.getDrawable() != null);

        ContactsTestSupport.search(activity, "");
        AppTestSupport.idleUntil("unfiltered", 5000, () -> list.getAdapter().getCount() == 3);
        // Row 1 is the friend, as checked above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent chat = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The extra carries the bare user name, not the full jid.
        assertEquals(friend.user, chat.getStringExtra("jid_key"));
    }
}
