/*
 * Stand-in for org.jivesoftware.smack.AndroidConnectionConfiguration of asmack (not in Smack
 * 3.2.1): the connection configuration the app builds on Android, for a given host and port (the
 * service name is the host), as the stock ConnectionConfiguration(String, int) does.
 */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port) {
        super(host, port);
    }
}
