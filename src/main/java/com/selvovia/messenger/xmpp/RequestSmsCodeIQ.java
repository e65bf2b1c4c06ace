/*
 * Asks the server to send an SMS code to the given phone, in the verify_phone namespace.
 */
package com.selvovia.messenger.xmpp;

public class RequestSmsCodeIQ extends CustomIQ {

    public RequestSmsCodeIQ(String phone) {
        super("jabber:iq:verify_phone", "phone", phone);
    }
}
