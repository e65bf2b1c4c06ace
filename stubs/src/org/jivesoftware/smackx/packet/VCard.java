/*
 * Stand-in for org.jivesoftware.smackx.packet.VCard of smackx 3.2.1. The app was written against a
 * customised Smack (asmack); this class takes the stock class's place on the class path. It keeps
 * the stock members that the app and the served smack/smackx jars call, re-written from the stock
 * class: the vcard-temp XML it writes, load()/save(), and the setters the stock VCardProvider fills
 * it through (N, EMAIL, TEL, ADR, ORG, PHOTO; FN, NICKNAME and
 * other fields via setField). Added for the app: getEmail()/setEmail() (the vCard's EMAIL, the one
 * the stock reader and writer keep as the home e-mail), getFullName(), and the local contact data
 * the app keeps with a card (displayName, infoLoaded, userGroups, avatarUri, contactId; not part of
 * the vCard XML), with fill(VCard) to copy a card into another (the target keeps the other fields
 * that the card does not carry, e.g. request_flag). load() fills in the vCard data and
 * leaves the local contact data as it is. Two cards are equal when they are the same contact (same
 * user part of the jabber id; cards without one: same phone-book contact and number).
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;

public class VCard extends IQ {

    // Phone numbers and address parts by their vCard type (VOICE, FAX... / STREET, CTRY...).
    private Map<String, String> homePhones = new HashMap<String, String>();
    private Map<String, String> workPhones = new HashMap<String, String>();
    private Map<String, String> homeAddr = new HashMap<String, String>();
    private Map<String, String> workAddr = new HashMap<String, String>();

    private String firstName;
    private String lastName;
    private String middleName;

    private String emailHome;
    private String emailWork;

    private String organization;
    private String organizationUnit;

    // PHOTO/BINVAL, base64
    private String avatar;

    // Other top-level elements; the unescapable ones hold XML (PHOTO).
    private Map<String, String> otherSimpleFields = new HashMap<String, String>();
    private Map<String, String> otherUnescapableFields = new HashMap<String, String>();

    // Local contact data kept by the app.
    private String displayName;
    private boolean infoLoaded;
    private Collection<String> userGroups;
    private String avatarUri;
    private String contactId;

    public VCard() {
    }

    public String getField(String field) {
        return otherSimpleFields.get(field);
    }

    public void setField(String field, String value) {
        setField(field, value, false);
    }

    /**
     * isUnescapable: the value is XML and is written as it is.
     */
    public void setField(String field, String value, boolean isUnescapable) {
        if (!isUnescapable) {
            otherSimpleFields.put(field, value);
        } else {
            otherUnescapableFields.put(field, value);
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        updateFN();
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        updateFN();
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
        updateFN();
    }

    public String getNickName() {
        return otherSimpleFields.get("NICKNAME");
    }

    public String getEmailHome() {
        return emailHome;
    }

    public void setEmailHome(String email) {
        this.emailHome = email;
    }

    public void setEmailWork(String emailWork) {
        this.emailWork = emailWork;
    }

    /**
     * The account's e-mail: the vCard's EMAIL (written as <EMAIL><HOME/>...<USERID>), which the
     * stock reader takes from any EMAIL that is not marked WORK.
     */
    public String getEmail() {
        return getEmailHome();
    }

    public void setEmail(String email) {
        setEmailHome(email);
    }

    public String getJabberId() {
        return otherSimpleFields.get("JABBERID");
    }

    public void setJabberId(String jabberId) {
        otherSimpleFields.put("JABBERID", jabberId);
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public void setAddressFieldHome(String addrField, String value) {
        homeAddr.put(addrField, value);
    }

    public void setAddressFieldWork(String addrField, String value) {
        workAddr.put(addrField, value);
    }

    public void setPhoneHome(String phoneType, String phoneNum) {
        homePhones.put(phoneType, phoneNum);
    }

    public void setPhoneWork(String phoneType, String phoneNum) {
        workPhones.put(phoneType, phoneNum);
    }

    /**
     * A JPEG avatar; null removes the photo.
     */
    public void setAvatar(byte[] bytes) {
        if (bytes == null) {
            otherUnescapableFields.remove("PHOTO");
            return;
        }
        String encodedImage = StringUtils.encodeBase64(bytes);
        avatar = encodedImage;
        setField("PHOTO", "<TYPE>image/jpeg</TYPE><BINVAL>" + encodedImage + "</BINVAL>", true);
    }

    public void setEncodedImage(String encodedAvatar) {
        this.avatar = encodedAvatar;
    }

    public byte[] getAvatar() {
        if (avatar == null) {
            return null;
        }
        return StringUtils.decodeBase64(avatar);
    }

    /**
     * FN follows the name parts.
     */
    private void updateFN() {
        StringBuilder sb = new StringBuilder();
        if (firstName != null) {
            sb.append(StringUtils.escapeForXML(firstName)).append(' ');
        }
        if (middleName != null) {
            sb.append(StringUtils.escapeForXML(middleName)).append(' ');
        }
        if (lastName != null) {
            sb.append(StringUtils.escapeForXML(lastName));
        }
        setField("FN", sb.toString());
    }

    /**
     * The name parts joined by spaces (as written, not escaped); null when there is none.
     */
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{firstName, middleName, lastName}) {
            if (part != null && part.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    // ---------------------------------------------------------------- local contact data

    /**
     * The name the user sees for the contact (e.g. from the phone book).
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The card was loaded from the server.
     */
    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public void setInfoLoaded(boolean infoLoaded) {
        this.infoLoaded = infoLoaded;
    }

    /**
     * The contact's roster groups, never null (an empty collection to add to when none were set).
     */
    public Collection<String> getUserGroups() {
        if (userGroups == null) {
            userGroups = new LinkedHashSet<String>();
        }
        return userGroups;
    }

    /**
     * The card keeps the given collection; null clears the groups.
     */
    public void setUserGroups(Collection<String> userGroups) {
        this.userGroups = userGroups;
    }

    /**
     * Uri of the contact's picture in the phone book (or a drawable:// uri).
     */
    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    /**
     * Id of the phone-book contact the card stands for.
     */
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * Copies this card into card: the vCard data and the local contact data (the groups as a new
     * collection). Other fields of card that this card does not carry stay.
     */
    public void fill(VCard card) {
        Map<String, String> kept = card.otherSimpleFields;
        card.copyFieldsFrom(this);
        for (Entry<String, String> field : kept.entrySet()) {
            if (!card.otherSimpleFields.containsKey(field.getKey())) {
                card.otherSimpleFields.put(field.getKey(), field.getValue());
            }
        }
        card.displayName = displayName;
        card.infoLoaded = infoLoaded;
        card.userGroups = userGroups == null ? null : new ArrayList<String>(userGroups);
        card.avatarUri = avatarUri;
        card.contactId = contactId;
    }

    // ---------------------------------------------------------------- server

    public void save(Connection connection) throws XMPPException {
        checkAuthenticated(connection, true);

        setType(IQ.Type.SET);
        setFrom(connection.getUser());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);

        Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());

        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from server on status set.");
        }
        if (response.getError() != null) {
            throw new XMPPException(response.getError());
        }
    }

    /**
     * Loads the user's own vCard.
     */
    public void load(Connection connection) throws XMPPException {
        checkAuthenticated(connection, true);

        setFrom(connection.getUser());
        doLoad(connection, connection.getUser());
    }

    /**
     * Loads the vCard of user.
     */
    public void load(Connection connection, String user) throws XMPPException {
        checkAuthenticated(connection, false);

        setTo(user);
        doLoad(connection, user);
    }

    private void doLoad(Connection connection, String user) throws XMPPException {
        setType(Type.GET);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
        connection.sendPacket(this);

        VCard result = null;
        try {
            result = (VCard) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());

            if (result == null) {
                String errorMessage = "Timeout getting VCard information";
                throw new XMPPException(errorMessage, new XMPPError(
                        XMPPError.Condition.request_timeout, errorMessage));
            }
            if (result.getError() != null) {
                throw new XMPPException(result.getError());
            }
        } catch (ClassCastException e) {
            System.out.println("No VCard for " + user);
        }

        copyFieldsFrom(result);
    }

    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        new VCardWriter(sb).write();
        return sb.toString();
    }

    /**
     * Takes the vCard data of from (an empty card when from is null); the local contact data stays.
     */
    private void copyFieldsFrom(VCard from) {
        if (from == null) {
            from = new VCard();
        }
        homePhones = new HashMap<String, String>(from.homePhones);
        workPhones = new HashMap<String, String>(from.workPhones);
        homeAddr = new HashMap<String, String>(from.homeAddr);
        workAddr = new HashMap<String, String>(from.workAddr);
        firstName = from.firstName;
        lastName = from.lastName;
        middleName = from.middleName;
        emailHome = from.emailHome;
        emailWork = from.emailWork;
        organization = from.organization;
        organizationUnit = from.organizationUnit;
        avatar = from.avatar;
        otherSimpleFields = new HashMap<String, String>(from.otherSimpleFields);
        otherUnescapableFields = new HashMap<String, String>(from.otherUnescapableFields);
    }

    private void checkAuthenticated(Connection connection, boolean checkForAnonymous) {
        if (connection == null) {
            throw new IllegalArgumentException("No connection was provided");
        }
        if (!connection.isAuthenticated()) {
            throw new IllegalArgumentException("Connection is not authenticated");
        }
        if (checkForAnonymous && connection.isAnonymous()) {
            throw new IllegalArgumentException("Connection cannot be anonymous");
        }
    }

    private boolean hasContent() {
        return hasNameField()
                || hasOrganizationFields()
                || emailHome != null
                || emailWork != null
                || otherSimpleFields.size() > 0
                || otherUnescapableFields.size() > 0
                || homeAddr.size() > 0
                || homePhones.size() > 0
                || workAddr.size() > 0
                || workPhones.size() > 0;
    }

    private boolean hasNameField() {
        return firstName != null || lastName != null || middleName != null;
    }

    private boolean hasOrganizationFields() {
        return organization != null || organizationUnit != null;
    }

    /**
     * The user part of a jid ("user" of "user@host/resource"), lower case; null for none.
     */
    private static String contactKey(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        if (slash >= 0) {
            jid = jid.substring(0, slash);
        }
        int at = jid.lastIndexOf('@');
        if (at >= 0) {
            jid = jid.substring(0, at);
        }
        jid = jid.trim().toLowerCase();
        return jid.length() == 0 ? null : jid;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VCard)) {
            return false;
        }
        VCard other = (VCard) o;
        String key = contactKey(getJabberId());
        String otherKey = contactKey(other.getJabberId());
        if (key != null || otherKey != null) {
            return key != null && key.equals(otherKey);
        }
        // Phone-book entries without a jabber id.
        return same(contactId, other.contactId) && same(getField("TEL"), other.getField("TEL"));
    }

    public int hashCode() {
        String key = contactKey(getJabberId());
        if (key != null) {
            return key.hashCode();
        }
        String tel = getField("TEL");
        return 29 * (contactId == null ? 0 : contactId.hashCode()) + (tel == null ? 0 : tel.hashCode());
    }

    public String toString() {
        return getChildElementXML();
    }

    // ---------------------------------------------------------------- XML

    /**
     * Writes the vcard-temp element.
     */
    private class VCardWriter {

        private final StringBuilder sb;

        VCardWriter(StringBuilder sb) {
            this.sb = sb;
        }

        public void write() {
            appendTag("vCard", "xmlns", "vcard-temp", hasContent(), new ContentBuilder() {
                public void addTagContent() {
                    buildActualContent();
                }
            });
        }

        private void buildActualContent() {
            if (hasNameField()) {
                appendN();
            }

            appendOrganization();
            appendGenericFields();

            appendEmail(emailWork, "WORK");
            appendEmail(emailHome, "HOME");

            appendPhones(workPhones, "WORK");
            appendPhones(homePhones, "HOME");

            appendAddress(workAddr, "WORK");
            appendAddress(homeAddr, "HOME");
        }

        private void appendEmail(final String email, final String type) {
            if (email != null) {
                appendTag("EMAIL", true, new ContentBuilder() {
                    public void addTagContent() {
                        appendEmptyTag(type);
                        appendEmptyTag("INTERNET");
                        appendEmptyTag("PREF");
                        appendTag("USERID", StringUtils.escapeForXML(email));
                    }
                });
            }
        }

        private void appendPhones(Map<String, String> phones, final String code) {
            Iterator<Entry<String, String>> it = phones.entrySet().iterator();
            while (it.hasNext()) {
                final Entry<String, String> entry = it.next();
                appendTag("TEL", true, new ContentBuilder() {
                    public void addTagContent() {
                        appendEmptyTag(entry.getKey());
                        appendEmptyTag(code);
                        appendTag("NUMBER", StringUtils.escapeForXML(entry.getValue()));
                    }
                });
            }
        }

        private void appendAddress(final Map<String, String> addr, final String code) {
            if (addr.size() > 0) {
                appendTag("ADR", true, new ContentBuilder() {
                    public void addTagContent() {
                        appendEmptyTag(code);

                        for (Entry<String, String> entry : addr.entrySet()) {
                            appendTag(entry.getKey(), StringUtils.escapeForXML(entry.getValue()));
                        }
                    }
                });
            }
        }

        private void appendEmptyTag(Object tag) {
            sb.append('<').append(tag).append("/>");
        }

        private void appendGenericFields() {
            for (Entry<String, String> entry : otherSimpleFields.entrySet()) {
                appendTag(entry.getKey().toString(), StringUtils.escapeForXML(entry.getValue()));
            }

            for (Entry<String, String> entry : otherUnescapableFields.entrySet()) {
                appendTag(entry.getKey().toString(), entry.getValue());
            }
        }

        private void appendOrganization() {
            if (hasOrganizationFields()) {
                appendTag("ORG", true, new ContentBuilder() {
                    public void addTagContent() {
                        appendTag("ORGNAME", StringUtils.escapeForXML(organization));
                        appendTag("ORGUNIT", StringUtils.escapeForXML(organizationUnit));
                    }
                });
            }
        }

        private void appendN() {
            appendTag("N", true, new ContentBuilder() {
                public void addTagContent() {
                    appendTag("FAMILY", StringUtils.escapeForXML(lastName));
                    appendTag("GIVEN", StringUtils.escapeForXML(firstName));
                    appendTag("MIDDLE", StringUtils.escapeForXML(middleName));
                }
            });
        }

        private void appendTag(String tag, String attr, String attrValue, boolean hasContent,
                               ContentBuilder builder) {
            sb.append('<').append(tag);
            if (attr != null) {
                sb.append(' ').append(attr).append('=').append('\'').append(attrValue).append('\'');
            }

            if (hasContent) {
                sb.append('>');
                builder.addTagContent();
                sb.append("</").append(tag).append(">\n");
            } else {
                sb.append("/>\n");
            }
        }

        private void appendTag(String tag, boolean hasContent, ContentBuilder builder) {
            appendTag(tag, null, null, hasContent, builder);
        }

        private void appendTag(String tag, final String tagText) {
            if (tagText == null) {
                return;
            }
            appendTag(tag, true, new ContentBuilder() {
                public void addTagContent() {
                    sb.append(tagText.trim());
                }
            });
        }
    }

    private interface ContentBuilder {

        void addTagContent();
    }
}
