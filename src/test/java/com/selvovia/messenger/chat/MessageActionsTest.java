/*
 * Drives one chat's selection menu against a live peer: copy to the clipboard, edit, resend after
 * a failure, and delete in both directions. Each step long-presses a row by packet id and clicks a
 * menu item through Robolectric's activity shadow. It then waits for the peer to receive the
 * matching packet and for the stored message to reach the expected Message.Status. The steps run
 * in order on shared ids, so the delete step acts on the message that was already edited. Before
 * each step that awaits a packet type the peer may already hold, the peer's received list is
 * cleared.
 */
package com.selvovia.messenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.utils.misc.Helper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Copy, edit, delete and resend messages from the chat's selection menu. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    /**
     * A fresh friend for each test; setUp creates it and tearDown closes its connection.
     */
    private ChatPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = ChatPeer.friendOfNewAccount("acts");
    }

    @After
    public void tearDown() {
        peer.close();
    }

    @Test
    public void copyEditDeleteAndResend() {
        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        // The key exchange must finish before the first send, because later steps decrypt what the
        // peer receives.
        peer.awaitSecret();
        chat.send("frist words");
        Message sent = peer.await("text_message");
        String id = sent.getPacketID();
        // Waiting for SENT makes sure the row is stored before the long-press below.
        ChatScreen.awaitStored(id, Message.Status.SENT);

        // copy
        chat.longPress(id);
        assertTrue(chat.menuItem(R.id.chat_menu_copy).isVisible());
        // Repeat stays hidden for a message sent without error; it shows only once the row is in
        // ERROR, as checked further down.
        assertFalse(chat.menuItem(R.id.chat_menu_repeat).isVisible());
        shadowOf(chat.activity).clickMenuItem(R.id.chat_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("frist words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // edit: the same message goes again with the new text and its original time
        chat.longPress(id);
        shadowOf(chat.activity).clickMenuItem(R.id.chat_menu_edit);
        // Edit puts the old text back in the input, so the next send replaces that message's body
        // instead of starting a new message.
        assertEquals("frist words", chat.input().getText().toString());
        peer.peer.received.clear();
        chat.send("first words");
        Message edit = peer.await("edit");
        assertEquals(id, edit.getPacketID());
        assertEquals("first words", peer.decrypt(edit));
        // The edit keeps both the id and the timestamp of the first send, not new ones.
        assertEquals(sent.getTimestamp(), edit.getTimestamp());
        assertEquals("first words", ChatScreen.awaitStored(id, Message.Status.EDITED).getBody());

        // the peer cannot read the next one: it fails, and resend sends it again
        peer.peer.received.clear();
        chat.send("second");
        Message second = peer.await("text_message");
        String id2 = second.getPacketID();
        // The peer answers the second message with a decryption-failed notice, which is what turns
        // its row to ERROR.
        peer.peer.connection.sendPacket(Message.getDecryptionFailedMessage(second));
        AppTestSupport.idleUntil("row failed", 20000, () -> chat.row(id2).getStatus() == Message.Status.ERROR);
        peer.peer.received.clear();
        chat.longPress(id2);
        assertTrue(chat.menuItem(R.id.chat_menu_repeat).isVisible());
        shadowOf(chat.activity).clickMenuItem(R.id.chat_menu_repeat);
        Message again = peer.await("text_message");
        assertEquals("second", peer.decrypt(again));
        ChatScreen.awaitStored(id2, Message.Status.SENT);
        // The peer's receipt for the resent packet moves id2 from SENT to DELIVERED, so the resend
        // reused the same id.
        peer.deliver(again);
        ChatScreen.awaitStored(id2, Message.Status.DELIVERED);

        // delete: the row says deleted and the peer is told
        chat.longPress(id);
        shadowOf(chat.activity).clickMenuItem(R.id.chat_menu_delete);
        // Delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(id, peer.await("manual_delete").getPacketID());
        ChatScreen.awaitStored(id, Message.Status.DELETED);

        // the peer deletes its own message: it goes here too
        Message theirs = peer.sendText(Helper.getCurrentUserJid(), "oops");
        chat.awaitRow("oops");
        // The peer deletes its own message here, not one sent from this account, so the app must
        // apply a delete it did not start.
        peer.peer.connection.sendPacket(Message.getDeleteMessage(Helper.getCurrentUserJid(), theirs, true));
        ChatScreen.awaitStored(theirs.getPacketID(), Message.Status.DELETED);
        AppTestSupport.idleUntil("their row deleted", 5000,
                () -> chat.row(theirs.getPacketID()).getStatus() == Message.Status.DELETED);
    }
}
