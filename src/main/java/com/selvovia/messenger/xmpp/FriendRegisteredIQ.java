/*
 * Holds a jid and a phone from a query in the ab_friend_registered namespace. The nested Provider
 * parses it from incoming XML, and getChildElementXML writes it back. Provider walks the
 * pull-parser events and sets a flag while inside a jid or phone element. It copies text into the
 * matching field and stops at the closing query tag. XmppConnector registers this provider for the
 * namespace.
 */
package com.selvovia.messenger.xmpp;

import org.apache.commons.lang3.text.StrBuilder;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class FriendRegisteredIQ extends IQ {

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(final XmlPullParser p) throws Exception {
            final FriendRegisteredIQ iq = new FriendRegisteredIQ();
            boolean jid = false;
            boolean phone = false;
            boolean done = false;
            while (!done) {
                int eventType = p.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (p.getName().equals("jid")) {
                        jid = true;
                    }
                    else if (p.getName().equals("phone")) {
                        phone = true;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (p.getName().equals("jid")) {
                        jid = false;
                    }
                    else if (p.getName().equals("phone")) {
                        phone = false;
                    }
                    else if (p.getName().equals("query")) {
                        done = true;
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    if (jid) {
                        iq.jid = p.getText();
                    }
                    else if (phone) {
                        iq.phone = p.getText();
                    }
                }
            }
            return iq;
        }
    }

    /**
     * Filled only by the Provider; there are no setters, so an instance built directly keeps both
     * fields null.
     */
    private String jid;
    private String phone;

    @Override
    public String getChildElementXML() {
        final StrBuilder sb = new StrBuilder();
        // Produces <query
        // xmlns="jabber:iq:ab_friend_registered"><jid>…</jid><phone>…</phone></query> with both
        // values escaped, the same shape the Provider reads.
        sb.append("<query xmlns=\"jabber:iq:ab_friend_registered\">")
                .append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>")
                .append("<phone>").append(StringUtils.escapeForXML(phone)).append("</phone>")
                .append("</query>");
        return sb.toString();
    }

    public String getJid() {
        return jid;
    }

    public String getPhone() {
        return phone;
    }
}
