package com.selvovia.messenger.chat;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DeliveryRequestExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.spongycastle.util.encoders.Hex;

import java.security.KeyPair;
import java.util.UUID;

/**
 * The peer of a chat, speaking what the app speaks: it answers the app's public key as
 * XmppListener.exchangeKeys does, or offers its own as ChatFragment.checkPublicKey does (with the
 * app's EncryptionHelper), keeps the agreed secret, and encrypts and decrypts texts with it.
 * Receipts go when the test says.
 */
final class ChatPeer {
    final Peer peer;
    private volatile String pendingSecret;
    private volatile String pendingId;
    private volatile KeyPair ownPair;
    volatile String secret;
    private ServiceController<AppFocusService> focus;

    ChatPeer(Peer peer) {
        this.peer = peer;
        peer.connection.addPacketListener(packet -> onMessage((Message) packet), new PacketTypeFilter(Message.class));
    }

    /** A fresh app account (logged in) and a fresh peer, made friends as the app makes them. */
    static ChatPeer friendOfNewAccount(String prefix) throws Exception {
        String me = AppTestSupport.uniqueName(prefix);
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        ChatPeer chatPeer = new ChatPeer(Peer.registered(AppTestSupport.uniqueName("friend")));
        Friends.make(chatPeer.peer);
        // Android creates AppFocusService when the shown activity binds it.
        chatPeer.focus = Robolectric.buildService(AppFocusService.class).create();
        return chatPeer;
    }

    /** Ends the test's session: the focus service, this peer's connection and the app's account. */
    void close() {
        focus.destroy();
        peer.close();
        AppTestSupport.closeSession();
    }

    private void onMessage(Message m) {
        if (m.isPublicKey() && m.getPacketID().equals(pendingId) && ownPair != null) {
            // the app answered the key this peer offered: derive, approve
            pendingSecret = secretWith(m, ownPair);
            secret = pendingSecret;
            peer.connection.sendPacket(Message.getApproveKeyMessage(m));
        } else if (m.isPublicKey()) {
            answerKey(m);
        } else if (m.isApprovedKey() && m.getPacketID().equals(pendingId)) {
            secret = pendingSecret;
        }
    }

    /** A pair of the app's EncryptionHelper, not left in its GeneratedKeys. */
    private static KeyPair newPair() throws Exception {
        int id = UUID.randomUUID().hashCode();
        KeyPair kp = EncryptionHelper.generateEcKeys(id);
        EncryptionHelper.GeneratedKeys.delete(id);
        return kp;
    }

    private static String secretWith(Message publicKey, KeyPair own) {
        try {
            return new String(Hex.encode(EncryptionHelper.getSharedSecret(
                    Hex.decode(EncryptionHelper.getNormalizedKey(publicKey.getPublicKey())), own.getPrivate().getEncoded())));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String publicKey(KeyPair own) {
        return EncryptionHelper.getiOsKey(new String(Hex.encode(own.getPublic().getEncoded())));
    }

    /** The answering side, as XmppListener.exchangeKeys answers: secret kept until approved, reply with the same id. */
    private void answerKey(Message m) {
        try {
            KeyPair kp = newPair();
            pendingSecret = secretWith(m, kp);
            pendingId = m.getPacketID();
            Message reply = Message.getPublicKeyMessage(m.getFrom(), publicKey(kp));
            reply.setPacketID(m.getPacketID());
            peer.connection.sendPacket(reply);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The starting side, as ChatFragment.checkPublicKey starts: this peer offers its key first. */
    void offerKey(String toJid) throws Exception {
        ownPair = newPair();
        Message offer = Message.getPublicKeyMessage(toJid, publicKey(ownPair));
        pendingId = offer.getPacketID();
        peer.connection.sendPacket(offer);
    }

    String awaitSecret() {
        AppTestSupport.idleUntil("key exchange with " + peer.user, 20000, () -> secret != null);
        return secret;
    }

    /** A text to the app as the app sends one: encrypted, with the plain text's MD5, asking for a receipt. */
    Message sendText(String toJid, String text) {
        Message m = new Message(toJid, Message.Type.chat);
        m.setPacketID(UUID.randomUUID().toString());
        m.setMessageType("text_message");
        m.setBody(EncryptionHelper.encrypt(secret, text));
        m.addExtension(new Message.ChecksumExtension(EncryptionHelper.getMd5Checksum(text)));
        m.addExtension(new DeliveryRequestExtension());
        peer.connection.sendPacket(m);
        return m;
    }

    /** The receipt for a message the app asked one for, as the app sends it. */
    void deliver(Message m) {
        if (!m.isRequestsForDelivery()) {
            throw new AssertionError("no receipt requested: " + m.toXML());
        }
        peer.connection.sendPacket(Message.getDeliveredMessage(m));
    }

    /** The plain text of a text the app sent, checked against its checksum. */
    String decrypt(Message m) {
        String text = EncryptionHelper.decrypt(secret, m.getBody());
        if (text == null || !EncryptionHelper.getMd5Checksum(text).equalsIgnoreCase(m.getChecksum())) {
            throw new AssertionError("not encrypted with the agreed key: " + m.toXML());
        }
        return text;
    }

    Message await(String typeOrAction) {
        AppTestSupport.idleUntil(peer.user + " receives " + typeOrAction, 20000, () -> peer.lastMessage(typeOrAction) != null);
        return peer.lastMessage(typeOrAction);
    }
}
