/*
 * Simulates Android connectivity changes through the shadow ConnectivityManager and a
 * CONNECTIVITY_ACTION broadcast, then watches the app's XmppConnection and XmppConnector. The
 * first test takes the network away, waits until the connection is closed, brings the network back
 * and expects the same account to be logged in again. The second test breaks the connection by
 * closing its socket with Smack's retry off. It waits until the app registers a connectivity
 * receiver of its own, then expects a network broadcast to reconnect. Each test registers a fresh
 * account, and tearDown closes the session.
 */
package com.selvovia.messenger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.receivers.NetworkChangeReceiver;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.Socket;

/** When the network goes and comes back, the app reconnects and logs the stored account in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @After
    public void tearDown() {
        AppTestSupport.closeSession();
    }

    /** Android's part: the Wi-Fi network goes or comes, and CONNECTIVITY_ACTION is broadcast. */
    private static void setNetwork(boolean connected) {
        Context context = AnsaApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Both the Wi-Fi and mobile entries are set so that neither reports a connection when
        // offline; mobile is always disconnected, so Wi-Fi alone decides.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // With no connection there is no active network at all, which is what the app reads when
        // it checks connectivity.
        shadow.setActiveNetworkInfo(connected ? wifi : null);
        // The broadcast carries EXTRA_NO_CONNECTIVITY as true on loss and false on return.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @Test
    public void networkLossDisconnectsAndItsReturnLogsTheStoredAccountBackIn() {
        String me = AppTestSupport.uniqueName("nc");
        final XmppConnection before = AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");

        setNetwork(false);
        // The network stays away until the app has closed its connection (disconnect holds the
        // connection's lock until it is done).
        AppTestSupport.idleUntil("disconnected", 15000, () -> {
            // A check taken inside the same lock cannot see a disconnect that is still half done.
            synchronized (before) {
                return !before.isConnected();
            }
        });
        // Once the connection is closed, XmppConnector must no longer offer it for use.
        assertFalse(XmppConnector.canUseConnection());

        setNetwork(true);
        AppTestSupport.idleUntil("logged back in", 15000,
                () -> XmppConnector.canUseConnection() && AnsaApplication.isLoggedIn());
        // The session that came back belongs to the account stored before the loss.
        assertEquals(me, Helper.getShortJid(XmppConnector.getConnection().getUser()));
    }

    @Test
    public void afterAConnectionErrorTheConnectivityListenerReconnects() throws Exception {
        String me = AppTestSupport.uniqueName("nc");
        final XmppConnection connection = AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        // The network is reported as up, and that broadcast is handled, before the break; so the
        // break is the only change the app sees.
        setNetwork(true);
        ShadowLooper.idleMainLooper();
        // Smack's own timed retry is off, so only the app's listener can bring the connection back.
        connection.setCanReconnect(false);

        // Closing the connection's private socket by reflection drops it underneath Smack without
        // a logout, as a connection error would.
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(connection)).close();
        // The wait ends once a CONNECTIVITY_ACTION receiver that is not a NetworkChangeReceiver is
        // registered, taken as the app's listener for the network's return.
        AppTestSupport.idleUntil("app listening for the network's return", 15000, () -> {
            for (BroadcastReceiver r : shadowOf(AnsaApplication.getInstance())
                    .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION))) {
                if (!(r instanceof NetworkChangeReceiver)) {
                    return true;
                }
            }
            return false;
        });
        // The connection must still be down before the network broadcast, so that only the
        // broadcast can explain the reconnect.
        assertFalse(connection.isConnected());

        // This broadcast, with the network up, is what the app's listener must react to by
        // reconnecting and logging in.
        setNetwork(true);
        AppTestSupport.idleUntil("reconnected and logged in", 15000, XmppConnector::canUseConnection);
        assertEquals(me, Helper.getShortJid(XmppConnector.getConnection().getUser()));
    }
}
