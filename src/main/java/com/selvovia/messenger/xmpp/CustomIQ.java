/*
 * Base for SET requests that carry one escaped text child inside a query element of a given
 * namespace; subclasses fix the namespace and child name.
 */
package com.selvovia.messenger.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class CustomIQ extends IQ {

    protected String namespace;
    protected String childName;
    protected String child;

    protected CustomIQ(String namespace, String childName, String child) {
        super();
        this.namespace = namespace;
        this.childName = childName;
        this.child = child;
        setType(Type.SET);
    }

    @Override
    public String getChildElementXML() {
        // For namespace "ns", child name "phone" and value "1&2" this yields <query
        // xmlns="ns"><phone>1&amp;2</phone></query>; only the value is escaped.
        return "<query xmlns=\"" + namespace + "\">" + "<" + childName + ">" + StringUtils.escapeForXML(child) + "</" + childName + ">" + "</query>";
    }
}
