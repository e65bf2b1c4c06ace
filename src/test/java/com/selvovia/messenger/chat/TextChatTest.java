/*
 * Runs a one-to-one text chat with a live peer over the key exchanged beforehand. The first test
 * follows an outgoing text through SENT, DELIVERED and READ. It then checks the peer's typing row,
 * and that an incoming text is shown, stored decrypted and answered with a receipt and a read
 * notice. It also checks that a third account's text shows as a banner and not as a row. The
 * second test stores 25 old messages, checks that only the newest 20 load until a pull, then
 * checks that a draft survives closing and reopening. The third test lets the peer start the key
 * exchange and uses the key in both directions.
 */
package com.selvovia.messenger.chat;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.utils.misc.Helper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A text chat between the app's account and a friend, encrypted with the exchanged key. */
@RunWith(RobolectricTestRunner.class)
public class TextChatTest {
    private ChatPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = ChatPeer.friendOfNewAccount("chat");
    }

    @After
    public void tearDown() {
        peer.close();
    }

    @Test
    public void sendAndReceiveWithReceiptsTypingAndKey() throws Exception {
        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        peer.awaitSecret();

        chat.send("hello friend");
        Message sent = peer.await("text_message");
        assertEquals("hello friend", peer.decrypt(sent));
        // The input is emptied once the text is sent.
        assertEquals("", chat.input().getText().toString());
        // the peer's receipt, then its read notice
        ChatScreen.awaitStored(sent.getPacketID(), Message.Status.SENT);
        peer.deliver(sent);
        ChatScreen.awaitStored(sent.getPacketID(), Message.Status.DELIVERED);
        peer.peer.connection.sendPacket(Message.getReadMessage(sent));
        ChatScreen.awaitStored(sent.getPacketID(), Message.Status.READ);
        AppTestSupport.idleUntil("row shows read", 5000,
                () -> chat.row(sent.getPacketID()).getStatus() == Message.Status.READ);

        // the peer types, then its text arrives: shown, stored decrypted, and read back
        peer.peer.connection.sendPacket(Message.getComposingMessage(Helper.getCurrentUserJid(), true));
        // Typing shows as a row whose body is the typing string.
        chat.awaitRow(chat.activity.getString(R.string.message_typing));
        Message incoming = peer.sendText(Helper.getCurrentUserJid(), "hi there");
        Message row = chat.awaitRow("hi there");
        assertEquals(incoming.getPacketID(), row.getPacketID());
        assertEquals("hi there", new MessagesDAO().getMessage(incoming.getPacketID()).getBody());
        // The app's receipt names the incoming packet id in its delivered id.
        AppTestSupport.idleUntil("receipt to the peer", 20000, () -> peer.peer.received.stream().anyMatch(
                p -> p instanceof Message && incoming.getPacketID().equals(((Message) p).getDeliveredId())));
        // With the chat open, the app also sends a read notice carrying the same id.
        Message read = peer.await("read");
        assertEquals(incoming.getPacketID(), read.getPacketID());

        // someone else writes meanwhile: a banner over this chat
        Peer other = Peer.registered(AppTestSupport.uniqueName("other"));
        // A text from an account other than the chat's peer; its body is set in plain form, not
        // encrypted.
        Message psst = new Message(Helper.getCurrentUserJid(), Message.Type.chat);
        psst.setMessageType("text_message");
        psst.setBody("psst");
        other.connection.sendPacket(psst);
        String banner = chat.activity.getString(R.string.other_composing_message, other.user);
        ViewGroup root = (ViewGroup) chat.activity.findViewById(R.id.content_fragment);
        // Scans the direct children of content_fragment for a shown one whose text view holds the
        // banner string.
        AppTestSupport.idleUntil("banner", 10000, () -> {
            for (int i = 0; i < root.getChildCount(); i++) {
                TextView text = (TextView) root.getChildAt(i).findViewById(R.id.text);
                if (text != null && banner.equals(text.getText().toString()) && root.getChildAt(i).isShown()) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(null, chat.rowWithBody("psst"));
        other.close();
    }

    @Test
    public void olderPagesLoadOnPullAndDraftIsKept() {
        String me = Helper.getShortJid(Helper.getCurrentUserJid());
        // Ids are "page" + i + own jid and timestamps are 1,000,000 ms plus i seconds, so "old 24"
        // is the newest and "old 0" the oldest.
        for (int i = 0; i < 25; i++) {
            Message m = new Message(peer.peer.user, Message.Type.chat);
            m.setPacketID("page" + i + me);
            m.setFrom(me);
            m.setConversationId(peer.peer.user);
            m.setMessageType("text_message");
            m.setBody("old " + i);
            m.setStatus(Message.Status.DELIVERED);
            m.setTimestamp(1000000L + i * 1000L);
            new MessagesDAO().insertOrUpdateMessage(m, false, null);
        }
        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        chat.awaitRow("old 24");
        // The first page holds the 20 newest, "old 5" to "old 24", which is why "old 4" is absent.
        assertEquals(20, chat.adapter().getItemCount());
        assertEquals(null, chat.rowWithBody("old 4"));

        chat.pullDown();
        chat.awaitRow("old 0");
        assertEquals(25, chat.adapter().getItemCount());

        chat.input().setText("not sent yet");
        // Running the activity through pause, stop and destroy is what stores the draft.
        chat.controller.pause().stop().destroy();
        AppTestSupport.idleUntil("draft stored", 5000,
                () -> "not sent yet".equals(new ConversationDAO().getLastMessageDraft(peer.peer.user)));
        ChatScreen again = ChatScreen.open(peer.peer.jid());
        AppTestSupport.idleUntil("draft restored", 5000, () -> "not sent yet".equals(again.input().getText().toString()));
    }

    @Test
    public void keyExchangeThePeerStartsIsAnsweredAndUsedBothWays() throws Exception {
        // The peer offers a key; awaitSecret returns once the app's answer has completed the
        // exchange.
        peer.offerKey(Helper.getCurrentUserJid());
        peer.awaitSecret();
        Message incoming = peer.sendText(Helper.getCurrentUserJid(), "my key now");
        AppTestSupport.idleUntil("stored decrypted", 15000, () -> {
            Message m = new MessagesDAO().getMessage(incoming.getPacketID());
            return m != null && "my key now".equals(m.getBody());
        });

        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        chat.send("got it");
        // The app's reply decrypts with the same key at the peer.
        assertEquals("got it", peer.decrypt(peer.await("text_message")));
    }
}
