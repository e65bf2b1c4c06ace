/*
 * Builds an acknowledgement IQ for a received packet: it keeps that packet's ID, uses its
 * recipient as sender and carries an empty query in the packet_received namespace.
 */
package com.selvovia.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class ConfirmationIQ extends IQ {

    public ConfirmationIQ(final Packet packet) {
        super();
        setFrom(packet.getTo());
        // Reusing the ID ties the acknowledgement to the exact packet it answers.
        setPacketID(packet.getPacketID());
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"jabber:iq:packet_received\"></query>";
    }

}
