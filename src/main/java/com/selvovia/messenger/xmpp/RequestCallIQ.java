/*
 * Asks the server for a call to the given phone, in the make_call namespace.
 */
package com.selvovia.messenger.xmpp;

public class RequestCallIQ extends CustomIQ {
    public RequestCallIQ(String phone) {
        super("jabber:iq:make_call", "phone", phone);
    }
}
