/*
 * Stand-in for org.jivesoftware.smack.packet.IQ of Smack 3.2.1. The app was written against a
 * customised Smack (asmack); this class takes the stock class's place on the class path. Every
 * stock member is kept, re-written from the stock class. Added for the app: getGroupIq(String) and
 * the nested AnotherDeviceLoggedInExtension.
 *
 * Wire formats:
 *   group send announcement (client to server, type set):
 *     <query xmlns="jabber:iq:group_message"><type>MESSAGE_TYPE</type></query>
 *   login elsewhere (server to client, type set):
 *     <another_device xmlns="urn:xmpp:ansa:session"/>
 *     (SmackAndroid.init registers the provider that turns it into an IQ carrying
 *     AnotherDeviceLoggedInExtension)
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public abstract class IQ extends Packet {

    private Type type = Type.GET;

    public IQ() {
        super();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            this.type = Type.GET;
        } else {
            this.type = type;
        }
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<iq ");
        if (getPacketID() != null) {
            buf.append("id=\"" + getPacketID() + "\" ");
        }
        if (getTo() != null) {
            buf.append("to=\"").append(StringUtils.escapeForXML(getTo())).append("\" ");
        }
        if (getFrom() != null) {
            buf.append("from=\"").append(StringUtils.escapeForXML(getFrom())).append("\" ");
        }
        if (type == null) {
            buf.append("type=\"get\">");
        } else {
            buf.append("type=\"").append(getType()).append("\">");
        }
        // Add the query section if there is one.
        String queryXML = getChildElementXML();
        if (queryXML != null) {
            buf.append(queryXML);
        }
        // Add the error sub-packet, if there is one.
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        buf.append("</iq>");
        return buf.toString();
    }

    public abstract String getChildElementXML();

    public static IQ createResultIQ(final IQ request) {
        if (!(request.getType() == Type.GET || request.getType() == Type.SET)) {
            throw new IllegalArgumentException(
                    "IQ must be of type 'set' or 'get'. Original IQ: " + request.toXML());
        }
        final IQ result = new IQ() {
            public String getChildElementXML() {
                return null;
            }
        };
        result.setType(Type.RESULT);
        result.setPacketID(request.getPacketID());
        result.setFrom(request.getTo());
        result.setTo(request.getFrom());
        return result;
    }

    public static IQ createErrorResponse(final IQ request, final XMPPError error) {
        if (!(request.getType() == Type.GET || request.getType() == Type.SET)) {
            throw new IllegalArgumentException(
                    "IQ must be of type 'set' or 'get'. Original IQ: " + request.toXML());
        }
        final IQ result = new IQ() {
            public String getChildElementXML() {
                return request.getChildElementXML();
            }
        };
        result.setType(Type.ERROR);
        result.setPacketID(request.getPacketID());
        result.setFrom(request.getTo());
        result.setTo(request.getFrom());
        result.setError(error);
        return result;
    }

    /**
     * Tells the server that the messages that follow are one send of messageType to several
     * recipients.
     */
    public static IQ getGroupIq(final String messageType) {
        IQ iq = new IQ() {
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();
                buf.append("<query xmlns=\"jabber:iq:group_message\">");
                if (messageType != null) {
                    buf.append("<type>").append(StringUtils.escapeForXML(messageType)).append("</type>");
                }
                buf.append("</query>");
                return buf.toString();
            }
        };
        iq.setType(Type.SET);
        return iq;
    }

    /**
     * Carried by the IQ the server sends when the same account logs in on another device.
     */
    public static class AnotherDeviceLoggedInExtension implements PacketExtension {

        public static final String ELEMENT = "another_device";
        public static final String NAMESPACE = "urn:xmpp:ansa:session";

        public String getElementName() {
            return ELEMENT;
        }

        public String getNamespace() {
            return NAMESPACE;
        }

        public String toXML() {
            return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\"/>";
        }
    }

    public static class Type {

        public static final Type GET = new Type("get");
        public static final Type SET = new Type("set");
        public static final Type RESULT = new Type("result");
        public static final Type ERROR = new Type("error");

        public static Type fromString(String type) {
            if (type == null) {
                return null;
            }
            type = type.toLowerCase();
            if (GET.toString().equals(type)) {
                return GET;
            } else if (SET.toString().equals(type)) {
                return SET;
            } else if (ERROR.toString().equals(type)) {
                return ERROR;
            } else if (RESULT.toString().equals(type)) {
                return RESULT;
            } else {
                return null;
            }
        }

        private String value;

        private Type(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }
    }
}
