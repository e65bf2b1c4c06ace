package com.selvovia.messenger.model;

/**
 * The part of a conversation every list needs: the peer's jid, the username it was created for
 * and the avatar colour picked for it (0 until one is picked).
 */
public class SimpleConversation {

    protected String jid;
    private String username;
    private int color;

    public SimpleConversation() {
    }

    public SimpleConversation(final String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(final String jid) {
        this.jid = jid;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public int getColor() {
        return color;
    }

    public void setColor(final int color) {
        this.color = color;
    }
}
