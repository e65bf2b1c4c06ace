/*
 * Stand-in for org.jivesoftware.smack.packet.Message of Smack 3.2.1. The app was written against a
 * customised Smack (asmack); this class takes the stock class's place on the class path (stubs/src
 * compiles ahead of the smack jar). It keeps the stock members that the app and the served
 * smack/smackx jars call, re-written from the stock class.
 * Added for the app: the fields conversationId, messageType, action, status, expire, expireTime,
 * timestamp, resource, readTime/read, checksum(s), publicKey, deliveredId, file, thumbFile,
 * avatarVisibility; the message kinds (isText()...), the control-message factories
 * (getReadMessage()...), copy()/copy(Message)/copyTo(Message), clearChecksums(), clearExtensions(),
 * hasExtension(Class), deleteLocalFiles(), getBodyObject(); the types Status, ChecksumExtension,
 * ScreenshotExtension, DontAddToDBExtension and the Type values system and result. Equality is by
 * packet id.
 *
 * Wire format: the travelling fields go as one child element
 *   <ansa xmlns="urn:xmpp:ansa:message"><conversationId>..</conversationId>...</ansa>
 * with one child per set field (conversationId, messageType, action, status (name), expire,
 * timestamp (ms), resource, checksum, publicKey, deliveredId). The stock parser hands an unknown
 * child to addExtension() as a DefaultPacketExtension; addExtension() reads the fields back from it.
 * file, thumbFile, readTime, expireTime and avatarVisibility stay local.
 */
package org.jivesoftware.smack.packet;

import android.net.Uri;

import org.jivesoftware.smack.util.StringUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Message extends Packet {

    private static final String ANSA_ELEMENT = "ansa";
    private static final String ANSA_NAMESPACE = "urn:xmpp:ansa:message";

    private Type type = Type.normal;
    private String thread = null;
    private String language;

    private final Set<Subject> subjects = new HashSet<Subject>();
    private final Set<Body> bodies = new HashSet<Body>();

    private String conversationId;
    private String messageType;
    private String action;
    private Status status = Status.OK;
    private int expire;
    private int expireTime;
    private long timestamp = System.currentTimeMillis();
    private String resource;
    private long readTime;
    private String publicKey;
    private String deliveredId;
    private File file;
    private File thumbFile;

    /**
     * Visibility (View.VISIBLE / View.GONE) of the sender's avatar in the chat list; kept on the
     * message by the chat adapter.
     */
    public int avatarVisibility;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String language) {
        Subject subject = getMessageSubject(language);
        return subject == null ? null : subject.subject;
    }

    private Subject getMessageSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subject;
            }
        }
        return null;
    }

    public Collection<Subject> getSubjects() {
        return Collections.unmodifiableCollection(subjects);
    }

    public void setSubject(String subject) {
        if (subject == null) {
            removeSubject("");
            return;
        }
        addSubject(null, subject);
    }

    public Subject addSubject(String language, String subject) {
        language = determineLanguage(language);
        Subject messageSubject = new Subject(language, subject);
        subjects.add(messageSubject);
        return messageSubject;
    }

    public boolean removeSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subjects.remove(subject);
            }
        }
        return false;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String language) {
        Body body = getMessageBody(language);
        return body == null ? null : body.message;
    }

    private Body getMessageBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return body;
            }
        }
        return null;
    }

    /**
     * The body in the message's own (or the default) language, as getBody() reads it. The app reads
     * it from every incoming chat message, media ones included, which carry no body: for those it
     * is an empty body in that language (not added to the message).
     */
    public Body getBodyObject() {
        Body body = getMessageBody(null);
        return body != null ? body : new Body(determineLanguage(null), "");
    }

    public Collection<Body> getBodies() {
        return Collections.unmodifiableCollection(bodies);
    }

    public void setBody(String body) {
        if (body == null) {
            removeBody("");
            return;
        }
        addBody(null, body);
    }

    public Body addBody(String language, String body) {
        language = determineLanguage(language);
        Body messageBody = new Body(language, body);
        bodies.add(messageBody);
        return messageBody;
    }

    public boolean removeBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return bodies.remove(body);
            }
        }
        return false;
    }

    public boolean removeBody(Body body) {
        return bodies.remove(body);
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    private String determineLanguage(String language) {
        // An empty language means the default one.
        language = "".equals(language) ? null : language;
        if (language == null && this.language != null) {
            return this.language;
        } else if (language == null) {
            return getDefaultLanguage();
        }
        return language;
    }

    // ---------------------------------------------------------------- app fields

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status == null ? Status.OK : status;
    }

    /**
     * Takes the value stored in the database (Status.asInt()); an unknown value gives OK.
     */
    public void setStatus(int status) {
        setStatus(Status.fromInt(status));
    }

    /**
     * Self-destruct time in seconds (0 or less: none).
     */
    public int getExpire() {
        return expire;
    }

    /**
     * Also sets the remaining time (getExpireTime()) to the full value; a message whose timer has
     * partly run gets its remaining time through setExpireTime() afterwards.
     */
    public void setExpire(int expire) {
        this.expire = expire;
        this.expireTime = expire;
    }

    /**
     * Seconds left before the message destructs.
     */
    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }

    /**
     * Creation time in ms; a new message gets the current time.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * When the message was read (ms), 0 while unread.
     */
    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public boolean isRead() {
        return readTime > 0L;
    }

    /**
     * Marking read keeps an earlier read time, or takes the current time; marking unread clears
     * it.
     */
    public void setRead(boolean read) {
        if (!read) {
            readTime = 0L;
        } else if (readTime <= 0L) {
            readTime = System.currentTimeMillis();
        }
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * On a delivery receipt: the packet id of the message that was delivered.
     */
    public String getDeliveredId() {
        return deliveredId;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getThumbFile() {
        return thumbFile;
    }

    public void setThumbFile(File thumbFile) {
        this.thumbFile = thumbFile;
    }

    /**
     * The checksum of the first checksum extension that has one; null when none has.
     */
    public String getChecksum() {
        for (PacketExtension extension : getExtensions()) {
            if (extension instanceof ChecksumExtension) {
                String checksum = ((ChecksumExtension) extension).getChecksum();
                if (checksum != null && checksum.length() > 0) {
                    return checksum;
                }
            }
        }
        return null;
    }

    public void clearChecksums() {
        for (PacketExtension extension : getExtensions()) {
            if (extension instanceof ChecksumExtension) {
                removeExtension(extension);
            }
        }
    }

    public void clearExtensions() {
        for (PacketExtension extension : getExtensions()) {
            removeExtension(extension);
        }
    }

    public boolean hasExtension(Class<? extends PacketExtension> extensionClass) {
        for (PacketExtension extension : getExtensions()) {
            if (extensionClass.isInstance(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fork fields come back from the <ansa> element here; it is not kept as an extension,
     * since toXML() writes it from the fields.
     */
    @Override
    public void addExtension(PacketExtension extension) {
        if (extension instanceof DefaultPacketExtension
                && ANSA_ELEMENT.equals(extension.getElementName())
                && ANSA_NAMESPACE.equals(extension.getNamespace())) {
            readFields((DefaultPacketExtension) extension);
            return;
        }
        super.addExtension(extension);
    }

    private void readFields(DefaultPacketExtension ansa) {
        for (String name : ansa.getNames()) {
            String value = ansa.getValue(name);
            if (value == null) {
                continue;
            }
            try {
                if ("conversationId".equals(name)) {
                    conversationId = value;
                } else if ("messageType".equals(name)) {
                    messageType = value;
                } else if ("action".equals(name)) {
                    action = value;
                } else if ("status".equals(name)) {
                    setStatus(Status.valueOf(value));
                } else if ("expire".equals(name)) {
                    setExpire(Integer.parseInt(value.trim()));
                } else if ("timestamp".equals(name)) {
                    timestamp = Long.parseLong(value.trim());
                } else if ("resource".equals(name)) {
                    resource = value;
                } else if ("checksum".equals(name)) {
                    super.addExtension(new ChecksumExtension(value));
                } else if ("publicKey".equals(name)) {
                    publicKey = value;
                } else if ("deliveredId".equals(name)) {
                    deliveredId = value;
                }
            } catch (IllegalArgumentException e) {
                // a malformed number or status leaves the field as it was
            }
        }
    }

    private String getFieldsXML() {
        StringBuilder buf = new StringBuilder();
        appendField(buf, "conversationId", conversationId);
        appendField(buf, "messageType", messageType);
        appendField(buf, "action", action);
        if (status != Status.OK) {
            appendField(buf, "status", status.name());
        }
        if (expire != 0) {
            appendField(buf, "expire", String.valueOf(expire));
        }
        if (timestamp != 0L) {
            appendField(buf, "timestamp", String.valueOf(timestamp));
        }
        appendField(buf, "resource", resource);
        appendField(buf, "checksum", getChecksum());
        appendField(buf, "publicKey", publicKey);
        appendField(buf, "deliveredId", deliveredId);
        if (buf.length() == 0) {
            return "";
        }
        return "<" + ANSA_ELEMENT + " xmlns=\"" + ANSA_NAMESPACE + "\">" + buf + "</" + ANSA_ELEMENT + ">";
    }

    private static void appendField(StringBuilder buf, String name, String value) {
        if (value != null && value.length() > 0) {
            buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
                    .append("</").append(name).append('>');
        }
    }

    // ---------------------------------------------------------------- message kinds

    public boolean isText() {
        return "text_message".equals(messageType);
    }

    public boolean isImage() {
        return "image_message".equals(messageType) || "drawing_message".equals(messageType);
    }

    public boolean isVideo() {
        return "video_message".equals(messageType);
    }

    public boolean isAudio() {
        return "audio_message".equals(messageType);
    }

    public boolean isYoutube() {
        return "youtube_message".equals(messageType);
    }

    public boolean isLocation() {
        return "location_message".equals(messageType);
    }

    public boolean isAnsaContact() {
        return "ansa_contact_message".equals(messageType);
    }

    public boolean isNonAnsaContact() {
        return "contact_message".equals(messageType);
    }

    /**
     * A message with content (a message type) rather than a control notice.
     */
    public boolean isNormalMessage() {
        return messageType != null && messageType.length() > 0 && !isMessageDelivered();
    }

    /**
     * The local "is typing" row of the chat list.
     */
    public boolean isTyping() {
        return "typing".equals(action);
    }

    public boolean isComposing() {
        return "composing".equals(action);
    }

    public boolean isActive() {
        return "active".equals(action);
    }

    /**
     * Carries a screenshot notice (ScreenshotExtension).
     */
    public boolean isScreenMessage() {
        return getExtension(ScreenshotExtension.ELEMENT, ScreenshotExtension.NAMESPACE) != null;
    }

    public boolean isScreenshotCapturedAction() {
        return "security".equals(action);
    }

    public boolean isMessageDeletedAction() {
        return "delete".equals(action) || "manual_delete".equals(action);
    }

    public boolean isManualDelete() {
        return "manual_delete".equals(action);
    }

    public boolean isMessageReadAction() {
        return "read".equals(action);
    }

    public boolean isConversationClearedAction() {
        return "clear_conversation".equals(action);
    }

    public boolean isDeleteAccountAction() {
        return "delete_account".equals(action);
    }

    public boolean isMediaUploaded() {
        return "media_uploaded".equals(action);
    }

    public boolean isMessageDelivered() {
        return deliveredId != null && deliveredId.length() > 0;
    }

    /**
     * The sender asks for a delivery receipt (smackx DeliveryRequestExtension,
     * <request xmlns="urn:xmpp:receipts"/>).
     */
    public boolean isRequestsForDelivery() {
        return getExtension("request", "urn:xmpp:receipts") != null;
    }

    public boolean isDecryptionFailed() {
        return "decryption_failed".equals(action);
    }

    public boolean isPublicKey() {
        return "public_key".equals(action);
    }

    public boolean isApprovedKey() {
        return "approve_key".equals(action);
    }

    public boolean isOTRStatus() {
        return "on_the_record".equals(action) || "off_the_record".equals(action);
    }

    public boolean isChangeOTRMessage() {
        return "off_the_record_time".equals(action);
    }

    // ---------------------------------------------------------------- factories

    /**
     * A control notice to the given jid, with a fresh id.
     */
    private static Message newNotice(String to, Type type, String action) {
        Message message = new Message(to, type);
        message.setPacketID(UUID.randomUUID().toString());
        message.setAction(action);
        return message;
    }

    /**
     * A notice about an existing message: it keeps that message's packet id, so the peer finds
     * the message it refers to.
     */
    private static Message newNoticeAbout(String to, Message about, String action) {
        Message message = new Message(to, Type.system);
        message.setPacketID(about.getPacketID());
        message.setConversationId(about.getConversationId());
        message.setAction(action);
        return message;
    }

    public static Message getMediaMessage(String to, String conversationId, String messageType) {
        Message message = new Message(to, Type.chat);
        message.setPacketID(UUID.randomUUID().toString());
        message.setConversationId(conversationId);
        message.setMessageType(messageType);
        return message;
    }

    public static Message getAudioMessage(String from, String to, String conversationId, Uri record) {
        Message message = getMediaMessage(to, conversationId, "audio_message");
        message.setFrom(from);
        message.setFile(new File(record.getPath()));
        return message;
    }

    /**
     * contactJson describes the contact; isAnsaContact tells an app user from a phone-book entry.
     */
    public static Message getContactMessage(String from, String to, String contactJson, boolean isAnsaContact) {
        Message message = new Message(to, Type.chat);
        message.setPacketID(UUID.randomUUID().toString());
        message.setFrom(from);
        message.setMessageType(isAnsaContact ? "ansa_contact_message" : "contact_message");
        message.setBody(contactJson);
        return message;
    }

    public static Message getLocationMessage(String from, String to, String locationJson) {
        Message message = new Message(to, Type.chat);
        message.setPacketID(UUID.randomUUID().toString());
        message.setFrom(from);
        message.setMessageType("location_message");
        message.setBody(locationJson);
        return message;
    }

    /**
     * composing true: the user is typing; false: the user stopped (active).
     */
    public static Message getComposingMessage(String to, boolean composing) {
        return newNotice(to, Type.chat, composing ? "composing" : "active");
    }

    /**
     * publicKey may be null and set later.
     */
    public static Message getPublicKeyMessage(String to, String publicKey) {
        Message message = newNotice(to, Type.system, "public_key");
        message.setPublicKey(publicKey);
        return message;
    }

    public static Message getApproveKeyMessage(Message publicKeyMessage) {
        return newNoticeAbout(publicKeyMessage.getFrom(), publicKeyMessage, "approve_key");
    }

    public static Message getChangeOTRStateMessage(String to, boolean onTheRecord) {
        return newNotice(to, Type.system, onTheRecord ? "on_the_record" : "off_the_record");
    }

    /**
     * The new self-destruct time (seconds) travels as the expire field.
     */
    public static Message getChangeOTRTimeMessage(String to, int duration) {
        Message message = newNotice(to, Type.system, "off_the_record_time");
        message.setExpire(duration);
        return message;
    }

    /**
     * Tells the sender of message that it was read.
     */
    public static Message getReadMessage(Message message) {
        return newNoticeAbout(message.getFrom(), message, "read");
    }

    /**
     * The receipt for message, back to its sender; it carries the message's status.
     */
    public static Message getDeliveredMessage(Message message) {
        Message receipt = new Message(message.getFrom(), Type.system);
        receipt.setPacketID(UUID.randomUUID().toString());
        receipt.setConversationId(message.getConversationId());
        receipt.deliveredId = message.getPacketID();
        receipt.setStatus(message.getStatus());
        return receipt;
    }

    /**
     * manual: the user deleted the message (the peer keeps a "deleted" row); otherwise it expired.
     */
    public static Message getDeleteMessage(String to, Message message, boolean manual) {
        return newNoticeAbout(to, message, manual ? "manual_delete" : "delete");
    }

    public static Message getMediaUploadedMessage(Message message) {
        return newNoticeAbout(message.getTo(), message, "media_uploaded");
    }

    public static Message getDecryptionFailedMessage(Message message) {
        return newNoticeAbout(message.getFrom(), message, "decryption_failed");
    }

    public static Message getDeclineFriendRequestMessage(String to) {
        return newNotice(to, Type.system, "decline_friend_request");
    }

    public static Message getScreenshotTakenMessage(String to) {
        return newNotice(to, Type.system, "security");
    }

    public static Message getClearedConversationMessage(String to) {
        return newNotice(to, Type.system, "clear_conversation");
    }

    // ---------------------------------------------------------------- copies

    public Message copy() {
        Message message = new Message();
        copyTo(message);
        return message;
    }

    /**
     * Makes this message a copy of source (packet, message and app fields, extensions and
     * properties).
     */
    public void copy(Message source) {
        if (source == this) {
            return;
        }
        setPacketID(source.getPacketID());
        setTo(source.getTo());
        setFrom(source.getFrom());
        setError(source.getError());
        for (PacketExtension extension : getExtensions()) {
            removeExtension(extension);
        }
        for (PacketExtension extension : source.getExtensions()) {
            super.addExtension(extension);
        }
        for (String name : getPropertyNames()) {
            deleteProperty(name);
        }
        for (String name : source.getPropertyNames()) {
            setProperty(name, source.getProperty(name));
        }

        type = source.type;
        thread = source.thread;
        language = source.language;
        subjects.clear();
        subjects.addAll(source.subjects);
        bodies.clear();
        bodies.addAll(source.bodies);

        conversationId = source.conversationId;
        messageType = source.messageType;
        action = source.action;
        status = source.status;
        expire = source.expire;
        expireTime = source.expireTime;
        timestamp = source.timestamp;
        resource = source.resource;
        readTime = source.readTime;
        publicKey = source.publicKey;
        deliveredId = source.deliveredId;
        file = source.file;
        thumbFile = source.thumbFile;
        avatarVisibility = source.avatarVisibility;
    }

    public void copyTo(Message target) {
        target.copy(this);
    }

    /**
     * Removes the media file and its thumbnail from local storage.
     */
    public void deleteLocalFiles() {
        if (file != null && file.exists()) {
            file.delete();
        }
        if (thumbFile != null && thumbFile.exists()) {
            thumbFile.delete();
        }
    }

    // ---------------------------------------------------------------- XML

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<message");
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
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        // The default-language subject and body go without xml:lang, the others with it.
        Subject defaultSubject = getMessageSubject(null);
        if (defaultSubject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(defaultSubject.subject)).append("</subject>");
        }
        for (Subject subject : getSubjects()) {
            if (subject.equals(defaultSubject)) {
                continue;
            }
            buf.append("<subject xml:lang=\"").append(subject.language).append("\">");
            buf.append(StringUtils.escapeForXML(subject.subject));
            buf.append("</subject>");
        }
        Body defaultBody = getMessageBody(null);
        if (defaultBody != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(defaultBody.message)).append("</body>");
        }
        for (Body body : getBodies()) {
            if (body.equals(defaultBody)) {
                continue;
            }
            buf.append("<body xml:lang=\"").append(body.getLanguage()).append("\">");
            buf.append(StringUtils.escapeForXML(body.getMessage()));
            buf.append("</body>");
        }
        if (thread != null) {
            buf.append("<thread>").append(thread).append("</thread>");
        }
        if (type == Type.error) {
            XMPPError error = getError();
            if (error != null) {
                buf.append(error.toXML());
            }
        }
        buf.append(getFieldsXML());
        buf.append(getExtensionsXML());
        buf.append("</message>");
        return buf.toString();
    }

    /**
     * Two messages are equal when they have the same packet id: the chat list finds a stored row
     * again from an updated copy.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        String id = getPacketID();
        String otherId = ((Message) o).getPacketID();
        return id == null ? otherId == null : id.equals(otherId);
    }

    public int hashCode() {
        String id = getPacketID();
        return id == null ? 0 : id.hashCode();
    }

    // ---------------------------------------------------------------- nested types

    public static class Subject {

        private String subject;
        private String language;

        private Subject(String language, String subject) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (subject == null) {
                throw new NullPointerException("Subject cannot be null.");
            }
            this.language = language;
            this.subject = subject;
        }

        public String getLanguage() {
            return language;
        }

        public String getSubject() {
            return subject;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.language.hashCode();
            result = prime * result + this.subject.hashCode();
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Subject other = (Subject) obj;
            return this.language.equals(other.language) && this.subject.equals(other.subject);
        }
    }

    public static class Body {

        private String message;
        private String language;

        private Body(String language, String message) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (message == null) {
                throw new NullPointerException("Message cannot be null.");
            }
            this.language = language;
            this.message = message;
        }

        public String getLanguage() {
            return language;
        }

        public String getMessage() {
            return message;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.language.hashCode();
            result = prime * result + this.message.hashCode();
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Body other = (Body) obj;
            return this.language.equals(other.language) && this.message.equals(other.message);
        }
    }

    public enum Type {

        normal,
        chat,
        groupchat,
        headline,
        error,
        /**
         * Not chat content: control notices between clients and the server, and the chat's own
         * system rows.
         */
        system,
        /**
         * The server's answer to a system request (account deletion).
         */
        result;

        public static Type fromString(String name) {
            try {
                return Type.valueOf(name);
            } catch (Exception e) {
                return normal;
            }
        }
    }

    /**
     * Delivery state of a message; asInt() is the value kept in the database.
     */
    public enum Status {
        OK(0),
        SENT(1),
        DELIVERED(2),
        READ(3),
        ERROR(4),
        DELETED(5),
        EDITED(6),
        UPLOADING(7),
        UPLOADED(8),
        START_DOWNLOADING(9),
        DOWNLOADING(10);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        static Status fromInt(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return OK;
        }
    }

    /**
     * Checksum of the message content (MD5 of the plain text, or of the media file). Written by
     * Message.toXML() inside the <ansa> element, so it writes nothing by itself.
     */
    public static class ChecksumExtension implements PacketExtension {

        private final String checksum;

        public ChecksumExtension(String checksum) {
            this.checksum = checksum;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getElementName() {
            return "checksum";
        }

        public String getNamespace() {
            return ANSA_NAMESPACE;
        }

        public String toXML() {
            return "";
        }
    }

    /**
     * Marks a screenshot notice: <x xmlns="message:x:screenshot"/>.
     */
    public static class ScreenshotExtension implements PacketExtension {

        static final String ELEMENT = "x";
        static final String NAMESPACE = "message:x:screenshot";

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

    /**
     * Marks an outgoing message that is not stored as sent: <x xmlns="message:x:dontaddtodb"/>.
     * The packet interceptor removes it before the message leaves.
     */
    public static class DontAddToDBExtension implements PacketExtension {

        static final String ELEMENT = "x";
        static final String NAMESPACE = "message:x:dontaddtodb";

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
}
