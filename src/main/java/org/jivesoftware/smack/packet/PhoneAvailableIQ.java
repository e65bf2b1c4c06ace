/*
 * Builds an IQ in the jabber:iq:check_phone namespace whose child query element carries one phone
 * value. A nested extension type holds a true or false availability flag and renders it as bare
 * text instead of an element. The IQ only writes its child XML, and the extension only holds and
 * prints the flag.
 */
package org.jivesoftware.smack.packet;

public class PhoneAvailableIQ extends IQ {
    public static final String NAMESPACE = "jabber:iq:check_phone";
    private String phone;

    public static class PhoneAvailableExtension implements PacketExtension {
        private boolean isPhoneAvailable;

        public PhoneAvailableExtension(boolean isPhoneAvailable) {
            this.isPhoneAvailable = isPhoneAvailable;
        }

        @Override
        public String getElementName() {
            // Returns null in place of an element name, matching toXML, which emits no enclosing
            // element.
            return null;
        }

        @Override
        public String getNamespace() {
            return PhoneAvailableIQ.NAMESPACE;
        }

        @Override
        public String toXML() {
            // The text is available for true and unavailable for false, with no surrounding
            // markup.
            return this.isPhoneAvailable ? "available" : "unavailable";
        }

        public boolean isPhoneAvailable() {
            return this.isPhoneAvailable;
        }
    }

    public PhoneAvailableIQ(String phone) {
        this.phone = phone;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"").append(NAMESPACE).append("\">");
        // The phone is appended as given, so phone 123 yields <query
        // xmlns="jabber:iq:check_phone"><phone>123</phone></query>, and a null phone yields the
        // text null.
        sb.append("<phone>").append(this.phone).append("</phone>");
        sb.append("</query>");
        return sb.toString();
    }
}
