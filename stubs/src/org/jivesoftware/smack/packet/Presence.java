/*
 * Stand-in for org.jivesoftware.smack.packet.Presence of Smack 3.2.1. The app was written against a
 * customised Smack (asmack); this class takes the stock class's place on the class path. It keeps
 * the stock members that the app and the served smack/smackx jars call, re-written from the stock
 * class. Added for the app: PRESENCE_VERSION (the client version the app announces, set at start),
 * IS_OFFLINE with isOffline(), and the nested InvitationTextExtension.
 *
 * Wire format: an available presence built while IS_OFFLINE is set carries
 *   <offline xmlns="urn:xmpp:ansa:presence"/>
 * and the receiver's isOffline() reads it back (the stock parser keeps it as a
 * DefaultPacketExtension). The invitation text of a subscribe request goes as
 *   <invitationText xmlns="urn:xmpp:ansa:invitation"><value>TEXT</value></invitationText>
 * which the stock parser turns into a DefaultPacketExtension, the form the app reads it in.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

    private static final String OFFLINE_ELEMENT = "offline";
    private static final String OFFLINE_NAMESPACE = "urn:xmpp:ansa:presence";

    /**
     * Version of the app's protocol, announced to the server with the address-book upload.
     */
    public static String PRESENCE_VERSION;

    /**
     * The user appears offline to contacts: available presences built while this is set carry
     * the offline marker.
     */
    public static boolean IS_OFFLINE;

    // IS_OFFLINE when this presence was built
    private final boolean builtOffline = IS_OFFLINE;

    private Type type = Type.available;
    private String status = null;
    private int priority = Integer.MIN_VALUE;
    private Mode mode = null;
    private String language;

    public Presence(Type type) {
        setType(type);
    }

    public boolean isAvailable() {
        return type == Type.available;
    }

    /**
     * True unless this is an available presence without the offline marker, i.e. the contact is
     * either unavailable or chose to appear offline.
     */
    public boolean isOffline() {
        return type != Type.available || getExtension(OFFLINE_ELEMENT, OFFLINE_NAMESPACE) != null;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        if (priority < -128 || priority > 128) {
            throw new IllegalArgumentException("Priority value " + priority +
                    " is not valid. Valid range is -128 through 128.");
        }
        this.priority = priority;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    private String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<presence");
        if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(getXmlns()).append("\"");
        }
        if (language != null) {
            buf.append(" xml:lang=\"").append(getLanguage()).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append("\"");
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (type != Type.available) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        if (status != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        }
        if (priority != Integer.MIN_VALUE) {
            buf.append("<priority>").append(priority).append("</priority>");
        }
        if (mode != null && mode != Mode.available) {
            buf.append("<show>").append(mode).append("</show>");
        }
        if (builtOffline && type == Type.available && getExtension(OFFLINE_ELEMENT, OFFLINE_NAMESPACE) == null) {
            buf.append("<" + OFFLINE_ELEMENT + " xmlns=\"" + OFFLINE_NAMESPACE + "\"/>");
        }
        buf.append(this.getExtensionsXML());

        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }

        buf.append("</presence>");

        return buf.toString();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(type);
        if (mode != null) {
            buf.append(": ").append(mode);
        }
        if (getStatus() != null) {
            buf.append(" (").append(getStatus()).append(")");
        }
        return buf.toString();
    }

    /**
     * The text of a friend request, sent with the subscribe presence.
     */
    public static class InvitationTextExtension implements PacketExtension {

        private final String text;

        public InvitationTextExtension(String text) {
            this.text = text;
        }

        public String getElementName() {
            return "invitationText";
        }

        public String getNamespace() {
            return "urn:xmpp:ansa:invitation";
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
            // An empty text goes as <value/>, which the parser reads back as "" (not as missing).
            if (text == null || text.length() == 0) {
                buf.append("<value/>");
            } else {
                buf.append("<value>").append(StringUtils.escapeForXML(text)).append("</value>");
            }
            buf.append("</").append(getElementName()).append(">");
            return buf.toString();
        }
    }

    public enum Type {

        available,
        unavailable,
        subscribe,
        subscribed,
        unsubscribe,
        unsubscribed,
        error
    }

    public enum Mode {

        chat,
        available,
        away,
        xa,
        dnd
    }
}
