/*
 * Sends the code received by SMS, with its phone, back in the same verify_phone namespace used to
 * request it.
 */
package com.selvovia.messenger.xmpp;

import org.jivesoftware.smack.util.StringUtils;

public class VerifySmsCodeIQ extends CustomIQ {

    private String phone;

    public VerifySmsCodeIQ(String code, String phone) {
        super("jabber:iq:verify_phone", "code", code);
        this.phone = phone;
    }

    @Override
    public String getChildElementXML() {
        // The override adds an escaped phone element after the code element, so the query holds
        // both values.
        return "<query xmlns=\"" + namespace + "\">" + "<" + childName + ">" + StringUtils.escapeForXML(child) + "</" + childName + ">"
                + "<phone>" + StringUtils.escapeForXML(phone) + "</phone>" + "</query>";
    }
}
