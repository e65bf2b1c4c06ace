package com.selvovia.messenger;

import android.os.Looper;

import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smackx.packet.VCard;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** What every test needs: waiting on the app's background work, fresh names, the server's codes. */
public final class AppTestSupport {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(what, e);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(what, e);
            }
        }
    }

    /** Runs the main looper for the given time (for work that ends without a visible sign). */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** A user name no earlier test used (the server keeps its accounts while the JVM runs). */
    public static String uniqueName(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis() % 100000000L, 36) + COUNTER.incrementAndGet();
    }

    /** The last verification code the stand-in server sent to this phone, or null (asked over its HTTP API). */
    public static String smsCode(String phone) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:8080/stub/sms_code?phone=" + java.net.URLEncoder.encode(phone, "UTF-8")).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            java.util.Scanner body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next().trim() : null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The HTTP status a GET of this address on the stand-in server answers. */
    public static int httpStatus(String url) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** The user's vCard as another account sees it on the server. */
    public static VCard serverVCard(String user) throws Exception {
        Peer viewer = Peer.registered(uniqueName("vw"));
        try {
            VCard card = new VCard();
            card.load(viewer.connection, user + "@127.0.0.1");
            return card;
        } finally {
            viewer.close();
        }
    }

    /** The app's connection, connected through XmppConnector as the app gets it. */
    public static XmppConnection connection() {
        AnsaApplication.init();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(XmppConnection connection, org.jivesoftware.smack.XMPPException e) {
                result.set(connection != null ? connection : (Object) e);
            }
        });
        idleUntil("connection", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        if (!(result.get() instanceof XmppConnection)) {
            throw new AssertionError("no connection: " + result.get());
        }
        return (XmppConnection) result.get();
    }

    /** Registers an account and logs it in through the app's XmppConnection; returns the connection. */
    public static XmppConnection registerAndLogin(final String user, final String password, String email) {
        XmppConnection connection = connection();
        final AtomicReference<String> state = new AtomicReference<String>();
        XmppConnectionListener listener = new XmppConnectionListener() {
            @Override
            public void onRegister() {
                state.set("registered");
            }

            @Override
            public void onLogin() {
                state.set("logged in");
            }

            @Override
            public void onError(Exception e) {
                state.set("error " + e);
            }
        };
        connection.register(user, password, user, "", user, email, listener);
        idleUntil("registration of " + user, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.get() != null;
            }
        });
        if (!"registered".equals(state.get())) {
            throw new AssertionError(state.get());
        }
        state.set(null);
        connection.login(AnsaApplication.getInstance(), user, password, true, listener);
        idleUntil("login of " + user, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state.get() != null;
            }
        });
        if (!"logged in".equals(state.get())) {
            throw new AssertionError(state.get());
        }
        AnsaApplication.getSecurePreferences().edit().putString("user", user).putString("password", password).commit();
        AnsaApplication.setUserLoggedIn(true);
        return connection;
    }

    /** Ends the session the way a test leaves it: connection closed, nobody logged in. */
    public static void closeSession() {
        // The test's screens end with it: none of them may still hear the app's service events.
        try {
            java.lang.reflect.Field clients = com.selvovia.messenger.utils.misc.AnsaService.class.getDeclaredField("mClients");
            clients.setAccessible(true);
            Object list = clients.get(null);
            synchronized (list) {
                ((java.util.Collection<?>) list).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // the stored account is this test's: no reconnect may log it in again during the next test
        AnsaApplication.getSecurePreferences().edit().remove("user").remove("password").commit();
        // connection work still queued must not run against the next test's session
        try {
            com.selvovia.messenger.utils.threading.ThreadSafeHelper.XMPP_CONNECTOR_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException stuck) {
            // a task blocked on the connection: closeConnection below breaks it
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        closeConnection();
        AnsaApplication.setUserLoggedIn(false);
        AnsaApplication.setCurrentUser(null);
        AnsaApplication.releaseUserPreferences();
    }

    /**
     * A test's teardown: closes what the test opened (screens, peers; null ones are skipped), in
     * order, then the session.
     */
    public static void closeSession(AutoCloseable... opened) {
        for (AutoCloseable each : opened) {
            if (each != null) {
                try {
                    each.close();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        closeSession();
    }

    /** XmppConnector.closeConnection, but a test never hangs on it (see {@link #closeWithin}). */
    private static void closeConnection() {
        final Object connection;
        try {
            java.lang.reflect.Field field = XmppConnector.class.getDeclaredField("connection");
            field.setAccessible(true);
            connection = field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        closeWithin(connection, new Runnable() {
            @Override
            public void run() {
                XmppConnector.closeConnection();
            }
        });
    }

    /**
     * Runs close, and closes the connection's socket under it if it hangs: Smack 3.2.1's packet
     * writer can miss its shutdown and never end the stream, and then disconnect waits for ever on
     * the reader.
     */
    static void closeWithin(Object connection, Runnable close) {
        Thread closer = new Thread(close);
        closer.start();
        try {
            closer.join(5000);
            if (closer.isAlive() && connection != null) {
                java.lang.reflect.Field socket = org.jivesoftware.smack.XMPPConnection.class.getDeclaredField("socket");
                socket.setAccessible(true);
                ((java.net.Socket) socket.get(connection)).close();
                closer.join(5000);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (closer.isAlive()) {
            throw new AssertionError("the connection did not close");
        }
    }
}
