/*
 * Stand-in for org.jivesoftware.smackx.packet.DeliveryRequestExtension of asmack (not in smackx
 * 3.2.1): the request for a delivery receipt that the app attaches to outgoing chat messages,
 * written as <request xmlns="urn:xmpp:receipts"/>. SmackAndroid.init registers the provider that
 * turns the element back into this class; the receipt itself is a message carrying the delivered
 * id (see Message.getDeliveredMessage).
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryRequestExtension implements PacketExtension {

    public static final String ELEMENT = "request";
    public static final String NAMESPACE = "urn:xmpp:receipts";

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
