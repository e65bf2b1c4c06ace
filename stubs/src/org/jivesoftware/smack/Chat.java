/*
 * Stand-in for org.jivesoftware.smack.Chat of Smack 3.2.1. The app was written against a customised
 * Smack (asmack); this class takes the stock class's place on the class path. Every stock member is
 * kept, re-written from the stock class, with one change the app relies on: sendMessage(Message)
 * makes the message a chat message only when it still has the default type (normal). The app sends
 * all its messages through a Chat and sets the type itself; its control messages of type system
 * (declined friend request, read and delivery notices...) must reach the peer as such.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Chat {

    private ChatManager chatManager;
    private String threadID;
    private String participant;
    private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

    Chat(ChatManager chatManager, String participant, String threadID) {
        this.chatManager = chatManager;
        this.participant = participant;
        this.threadID = threadID;
    }

    public String getThreadID() {
        return threadID;
    }

    public String getParticipant() {
        return participant;
    }

    public void sendMessage(String text) throws XMPPException {
        Message message = new Message(participant, Message.Type.chat);
        message.setThread(threadID);
        message.setBody(text);
        chatManager.sendMessage(this, message);
    }

    public void sendMessage(Message message) throws XMPPException {
        message.setTo(participant);
        if (message.getType() == Message.Type.normal) {
            message.setType(Message.Type.chat);
        }
        message.setThread(threadID);
        chatManager.sendMessage(this, message);
    }

    public void addMessageListener(MessageListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    public PacketCollector createCollector() {
        return chatManager.createPacketCollector(this);
    }

    void deliver(Message message) {
        // Incoming messages are matched to the chat by thread, so they get this chat's thread.
        message.setThread(threadID);

        for (MessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }

    public boolean equals(Object obj) {
        return obj instanceof Chat
                && threadID.equals(((Chat) obj).getThreadID())
                && participant.equals(((Chat) obj).getParticipant());
    }
}
