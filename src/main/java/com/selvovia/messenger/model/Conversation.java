/*
 * Extends the base conversation with display state: last update time, a new-message flag, name,
 * phone number, last message text, last sender jid and an int record. Equality compares only the
 * short form of the jid produced by Helper, so instances that differ in every other field can
 * still be equal. A static per-jid registry hands out mutable offset/top holders that outlive any
 * single Conversation.
 */
package com.selvovia.messenger.model;

import android.text.TextUtils;

import com.selvovia.messenger.utils.misc.Helper;

import java.util.HashMap;
import java.util.Map;

public class Conversation extends SimpleConversation {

    private long lastUpdated;
    private boolean hasNewMessages;
    private String name;
    private String phoneNumber;
    private String lastMessage;
    private String lastJid;
    private int record;

    private Conversation(){}

    public Conversation(final String jid){
        super(jid);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(final long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean hasNewMessages() {
        return hasNewMessages;
    }

    public void setHasNewMessages(final boolean hasNewMessages) {
        this.hasNewMessages = hasNewMessages;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(final String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setLastJid(final String jid){
        this.lastJid = jid;
    }

    public String getLastJid() {
        return lastJid;
    }

    /**
     * Mutable pair with public fields; callers write offset and top directly on the shared
     * instance returned by getTopPositionsByJid.
     */
    public static class TopPositionHolder{
        public int offset;
        public int top;

        public TopPositionHolder(final int offset) {
            this.offset = offset;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        final Conversation that = (Conversation) o;
        // Both sides are shortened first, so two jids that reduce to the same short jid count as
        // one conversation.
        return TextUtils.equals(Helper.getShortJid(jid), Helper.getShortJid(that.getJid()));
    }

    public void setRecord(int record) {
        this.record = record;
    }

    public int getRecord() {
        return record;
    }

    /**
     * Creates a holder with offset 0 on first request for a jid and then always returns that same
     * object. The method is synchronized on the class, so two threads cannot both create one for
     * the same jid.
     */
    public static synchronized TopPositionHolder getTopPositionsByJid(final String jId){
        if (InstancesHolder.OFFSET_VALUES.get(jId) == null){
            InstancesHolder.OFFSET_VALUES.put(jId, new TopPositionHolder(0));
        }
        return InstancesHolder.OFFSET_VALUES.get(jId);
    }

    /**
     * The map is built when this nested class is first used, which happens on the first
     * getTopPositionsByJid call.
     */
    private static class InstancesHolder{
        public static final Map<String, TopPositionHolder> OFFSET_VALUES = new HashMap<String, TopPositionHolder>();
    }
}
