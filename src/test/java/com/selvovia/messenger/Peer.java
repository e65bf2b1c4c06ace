package com.selvovia.messenger;

import com.selvovia.messenger.xmpp.ConfirmationIQ;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other side of a two-sided job: a second account on a plain Smack connection to the stand-in
 * server (the app itself holds one session per process). It acknowledges what it receives as the
 * app does, and keeps the packets for the test to read.
 */
public class Peer implements AutoCloseable {
    public final String user;
    public final String password;
    public final XMPPConnection connection;
    public final List<Packet> received = new CopyOnWriteArrayList<Packet>();

    public Peer(String user, String password) throws XMPPException {
        this.user = user;
        this.password = password;
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222);
        config.setCompressionEnabled(false);
        config.setSendPresence(true);
        connection = new XMPPConnection(config);
        connection.connect();
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                received.add(packet);
                if (packet instanceof Message || packet instanceof Presence) {
                    connection.sendPacket(new ConfirmationIQ(packet));
                }
            }
        }, null);
    }

    /** Registers a fresh account and logs it in. */
    public static Peer registered(String user) throws XMPPException {
        Peer peer = new Peer(user, "peerpass1");
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("email", user + "@mail.example");
        attributes.put("first", user);
        attributes.put("last", "");
        attributes.put("nick", user);
        peer.connection.getAccountManager().createAccount(user, peer.password, attributes);
        peer.connection.login(user, peer.password, "peer");
        return peer;
    }

    public String jid() {
        return user + "@127.0.0.1";
    }

    /** The last received message of this type (e.g. "text_message"), or with this action; null if none. */
    public Message lastMessage(String messageTypeOrAction) {
        for (int i = received.size() - 1; i >= 0; i--) {
            Packet p = received.get(i);
            if (p instanceof Message) {
                Message m = (Message) p;
                if (messageTypeOrAction == null || messageTypeOrAction.equals(m.getMessageType())
                        || messageTypeOrAction.equals(m.getAction())) {
                    return m;
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        AppTestSupport.closeWithin(connection, connection::disconnect);
    }
}
