/*
 * Sends the device token together with a fixed android OS version in one query.
 */
package com.selvovia.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

class RegisterDeviceIQ extends IQ {

    private final String deviceToken;

    public RegisterDeviceIQ(final String deviceToken) {
        super();
        // A null token becomes empty, so the XML always carries a device_token element.
        this.deviceToken = deviceToken == null ? "" : deviceToken;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"jabber:iq:set_device_token_os_version\"><device_token>"
                + StringUtils.escapeForXML(deviceToken) + "</device_token><os_version>android</os_version></query>";
    }

}
