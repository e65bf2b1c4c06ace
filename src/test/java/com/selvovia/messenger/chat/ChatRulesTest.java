/*
 * Checks the rules that the chat storage and encryption keep, against the real MessagesDAO and
 * MessagesEncryptor, with a new account registered and logged in per test. stored() writes a row
 * directly with a chosen status, expiry and read time. update() sends a status change through the
 * asynchronous DAO path and returns what was actually kept. The tests cover forward-only status,
 * edit detection, the query for self-destruct rows to restart, and encrypt/decrypt with the agreed
 * key, the default key, a mismatched checksum and plain text.
 */
package com.selvovia.messenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;
import com.selvovia.messenger.utils.misc.Helper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules the chat jobs rest on: message status, edits, self-destruct restarts, encryption. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Unique per test and appended to every packet id, so rows written by different tests never
     * share an id.
     */
    private String me;

    @Before
    public void setUp() {
        me = AppTestSupport.uniqueName("rules");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
    }

    @After
    public void tearDown() {
        AppTestSupport.closeSession();
    }

    /**
     * The timestamp is fixed at 1000 so the edit test can check that the original time survives a
     * later edit.
     */
    private Message stored(String id, String from, String body, Message.Status status, int expire, long readTime) {
        Message m = new Message("peer", Message.Type.chat);
        m.setPacketID(id + me);
        m.setFrom(from);
        m.setConversationId("peer");
        m.setMessageType("text_message");
        m.setBody(body);
        m.setStatus(status);
        m.setExpire(expire);
        m.setReadTime(readTime);
        m.setTimestamp(1000L);
        new MessagesDAO().insertOrUpdateMessage(m, false, null);
        return m;
    }

    private static Message.Status update(Message m, Message.Status status) {
        // The change is made on a copy, so m keeps its stored status and the same m can be reused
        // for the next step.
        Message change = m.copy();
        change.setStatus(status);
        AtomicBoolean done = new AtomicBoolean();
        // The update is asynchronous: the helper waits for the callback, then re-reads the row, so
        // the result is what the DAO stored rather than what was asked for.
        new MessagesDAO().updateMessageStatusAsync(change, result -> done.set(true));
        AppTestSupport.idleUntil("status update", 5000, done::get);
        return new MessagesDAO().getMessage(m.getPacketID()).getStatus();
    }

    @Test
    public void statusOnlyMovesForward() {
        Message m = stored("s", me, "hi", Message.Status.SENT, 0, 0);
        assertEquals(Message.Status.DELIVERED, update(m, Message.Status.DELIVERED));
        assertEquals(Message.Status.READ, update(m, Message.Status.READ));
        // Trace: SENT to DELIVERED to READ is accepted, a step back to DELIVERED is ignored,
        // DELETED is accepted, and a later ERROR is ignored.
        assertEquals(Message.Status.READ, update(m, Message.Status.DELIVERED));
        assertEquals(Message.Status.DELETED, update(m, Message.Status.DELETED));
        assertEquals(Message.Status.DELETED, update(m, Message.Status.ERROR));
    }

    @Test
    public void storingTheSameTextAgainIsNoEdit() {
        Message m = stored("e", me, "same words", Message.Status.SENT, 0, 0);
        // Storing the identical body a second time must leave the status at SENT.
        new MessagesDAO().insertOrUpdateMessage(m, false, null);
        assertEquals(Message.Status.SENT, new MessagesDAO().getMessage(m.getPacketID()).getStatus());

        // the edit goes later and keeps the message's time
        m.setTimestamp(5000L);
        m.removeBody("");
        m.setBody("other words");
        new MessagesDAO().insertOrUpdateMessage(m, false, null);
        // The second store carries timestamp 5000, but the stored row must keep 1000 and become
        // EDITED.
        Message edited = new MessagesDAO().getMessage(m.getPacketID());
        assertEquals(Message.Status.EDITED, edited.getStatus());
        assertEquals("other words", edited.getBody());
        assertEquals(1000L, edited.getTimestamp());
    }

    @Test
    public void selfDestructingRowsThatRestartAtLogin() {
        // One read time shared by the rows marked as read.
        long read = System.currentTimeMillis();
        stored("in-read", "peer", "a", Message.Status.OK, 30, read);
        stored("in-edited", "peer", "b", Message.Status.EDITED, 30, 0);
        stored("in-unread", "peer", "c", Message.Status.OK, 30, 0);
        stored("mine-read", me, "d", Message.Status.READ, 30, read);
        stored("mine-sent", me, "e", Message.Status.SENT, 30, 0);
        stored("mine-deleted", me, "f", Message.Status.DELETED, 30, read);
        stored("in-no-timer", "peer", "g", Message.Status.OK, 0, read);
        // read 30 days ago: its timer ran out long since
        stored("in-read-long-ago", "peer", "h", Message.Status.OK, 30, read - 30L * 24 * 3600 * 1000);
        Set<String> ids = new HashSet<>();
        for (Message m : new MessagesDAO().getOTRMessages()) {
            // Strips the account suffix so that ids compare with the plain names used above.
            ids.add(m.getPacketID().replace(me, ""));
        }
        // Only incoming rows with a timer that are read or edited, and the user's own read row,
        // qualify; unread, sent, deleted, timerless and long-expired rows do not.
        assertEquals(new HashSet<>(Arrays.asList("in-read", "in-edited", "mine-read")), ids);
    }

    @Test
    public void textsTravelEncryptedWithTheAgreedKey() {
        String key = "0a1b2c3d4e5f";
        // The resource preference and the saved key both name "phone", so the key for "peer" at
        // its current resource is the one given here.
        AnsaApplication.getUserPreferences().edit().putString("resource_peer", "phone").commit();
        EncryptionHelper.saveKey("peer", "phone", key);
        Message out = new Message("peer@127.0.0.1", Message.Type.chat);
        out.setConversationId("peer");
        out.setMessageType("text_message");
        out.setBody("secret plans");
        // The body is replaced with ciphertext, and the returned checksum is the MD5 of the plain
        // text.
        String checksum = MessagesEncryptor.encrypt(out);
        assertEquals(EncryptionHelper.getMd5Checksum("secret plans"), checksum);
        assertEquals("secret plans", EncryptionHelper.decrypt(key, out.getBody()));

        // The copy keeps the ciphertext and its checksum, so decrypting it must restore the plain
        // text.
        Message in = out.copy();
        assertTrue(MessagesEncryptor.decrypt(in));
        assertEquals("secret plans", in.getBody());

        // sent with the default key before the exchange ended: still read
        Message early = out.copy();
        early.removeBody("");
        early.setBody("early");
        MessagesEncryptor.encryptWithDefaultKey(early);
        assertTrue(MessagesEncryptor.decrypt(early));
        assertEquals("early", early.getBody());

        // a body that does not match its checksum is corrupted
        Message bad = out.copy();
        bad.removeBody("");
        // Valid ciphertext under the right key, but the checksum still belongs to "secret plans",
        // so decryption must fail, mark the message ERROR and replace its body.
        bad.setBody(EncryptionHelper.encrypt(key, "changed on the way"));
        assertFalse(MessagesEncryptor.decrypt(bad));
        assertEquals(Message.Status.ERROR, bad.getStatus());
        assertEquals(AnsaApplication.getInstance().getString(R.string.message_corrupted), bad.getBody());

        // no checksum: a plain text
        Message plain = new Message(Helper.getCurrentUserJid(), Message.Type.chat);
        plain.setConversationId("peer");
        plain.setMessageType("text_message");
        plain.setBody("plain");
        assertTrue(MessagesEncryptor.decrypt(plain));
        assertEquals("plain", plain.getBody());
    }
}
