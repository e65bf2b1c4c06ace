/*
 * Plain mutable record of a friend request: a jid, the request text, whether it is incoming, and a
 * creation time stored as a long. It holds no logic beyond its getters and setters.
 */
package com.selvovia.messenger.model;

public class FriendRequest {

    private String jid;
    private String requestText;
    private boolean isIncoming;
    /**
     * A primitive long, so it reads 0 until setCreateDate is called.
     */
    private long createDate;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getRequestText() {
        return requestText;
    }

    public void setRequestText(String requestText) {
        this.requestText = requestText;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
