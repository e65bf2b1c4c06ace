/*
 * Keeps one shared XmppConnection and its server settings in static fields. init must run first to
 * store server, port, resource and out-server. getConnection with a listener then, on the
 * connector executor, builds the connection if none exists, connects it if needed and reports the
 * result. createConnection sets up Smack for Android once and registers the providers for the
 * friend registered and unregistered queries. It also enables reconnection and turns off
 * compression and automatic presence. The static initializer sets global Smack timings before any
 * of this runs.
 */
package com.selvovia.messenger.xmpp;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;

public abstract class XmppConnector {
    private static volatile SmackAndroid smackAndroid;
    /**
     * Volatile, and readers copy it into a local first, so a concurrent closeConnection setting it
     * to null can't slip in between a null check and the use.
     */
    private static volatile XmppConnection connection;
    private static String server;
    /**
     * -1 marks an unset port; createConnection refuses to build while it is -1 or server is empty.
     */
    private static int port = -1;
    private static String outServer;
    private static String resource;

    static {
        // Keep-alive every 15000 ms and a 10000 ms reply timeout; the timeout bounds how long
        // AnsaUserSearch.sendSearchForm waits for its reply.
        SmackConfiguration.setKeepAliveInterval(15000);
        SmackConfiguration.setPacketReplyTimeout(10000);
        SmackConfiguration.setLocalSocks5ProxyEnabled(true);
        SmackConfiguration.setLocalSocks5ProxyPort(-7777);
    }

    private static final Object smackMonitor = new Object();

    public static String getServer() {
        return server;
    }

    public static String getOutServer() {
        return outServer;
    }

    public static String getResource() {
        return resource;
    }

    /**
     * True only when a connection exists and it reports itself usable.
     */
    public static boolean canUseConnection() {
        final XmppConnection connectionLocal = connection;
        return connectionLocal != null && connectionLocal.canUseConnection();
    }

    /**
     * Only stores the values; a connection that already exists keeps the settings it was created
     * with until closeConnection drops it.
     */
    public static void init(final String server, final int port, final String resource, final String outServer) {
        XmppConnector.server = server;
        XmppConnector.port = port;
        XmppConnector.resource = resource;
        XmppConnector.outServer = outServer;
    }

    /**
     * Clearing the shared field makes the next getConnection(listener) build a new connection from
     * the current settings.
     */
    public static void closeConnection() {
        if (connection != null) {
            if (connection.isConnected()) {
                connection.disconnect();
            }
            connection = null;
        }
    }

    /**
     * Non-blocking and never creates anything: returns null unless a connection exists and is
     * connected.
     */
    public static XmppConnection getConnection() {
        XmppConnection connectionLocal = connection;
        return connectionLocal == null || !connectionLocal.isConnected() ? null : connectionLocal;
    }

    /**
     * The work runs on the connector executor at foreground priority, so the listener is called on
     * that thread, not the UI thread. If creation fails it gets null with the exception. If
     * connect fails it gets the unconnected instance and the exception, and that instance stays
     * stored for the next call. If already connected it gets the existing connection and a null
     * exception.
     */
    public static void getConnection(final IGetConnectionListener listener) {
        ThreadSafeHelper.XMPP_CONNECTOR_EXECUTOR.submit(new PriorityRunnable(Process.THREAD_PRIORITY_FOREGROUND) {
            @Override
            public void runImpl() {
                XmppConnection connectionLocal = connection;
                XMPPException exception = null;
                if (connectionLocal == null || !connectionLocal.isConnected()) {
                    try {
                        if (connectionLocal == null) {
                            connectionLocal = createConnection(AnsaApplication.getInstance());
                            // Stored before connecting, so a later call reuses this instance and
                            // only retries connect, even when connect below fails.
                            connection = connectionLocal;
                        }
                        try {
                            connectionLocal.connect();
                        } catch (final XMPPException e) {
                            e.printStackTrace();
                            exception = e;
                        }
                    } catch (final XMPPException e) {
                        exception = e;
                    }
                }
                if (listener != null) {
                    listener.onConnectionEstablished(connectionLocal, exception);
                }
            }
        });
    }

    /**
     * Throws IllegalStateException when init has not supplied a server and port.
     */
    private static XmppConnection createConnection(final Context context) throws XMPPException {
        if (TextUtils.isEmpty(server) || port == -1) {
            throw new IllegalStateException("You should call init() first");
        }
        // Double-checked locking on the volatile field makes SmackAndroid.init and provider
        // registration run once per process, even with concurrent callers.
        if (smackAndroid == null) {
            synchronized (smackMonitor) {
                if (smackAndroid == null) {
                    smackAndroid = SmackAndroid.init(context);
                    final ProviderManager pm = ProviderManager.getInstance();
                    // Incoming IQs whose child is a query element in these namespaces are parsed
                    // by the matching Provider into FriendRegisteredIQ or FriendUnRegisteredIQ.
                    pm.addIQProvider("query", "jabber:iq:ab_friend_registered", new FriendRegisteredIQ.Provider());
                    pm.addIQProvider("query", "jabber:iq:ab_friend_unregistered", new FriendUnRegisteredIQ.Provider());
                }
            }
        }
        final AndroidConnectionConfiguration config = new AndroidConnectionConfiguration(
                server, port);
        config.setCompressionEnabled(false);
        config.setReconnectionAllowed(true);
        // Presence is not sent automatically on login.
        config.setSendPresence(false);
        return new XmppConnection(config);
    }

    public interface IGetConnectionListener {
        void onConnectionEstablished(XmppConnection xmppConnection, XMPPException exception);
    }
}
