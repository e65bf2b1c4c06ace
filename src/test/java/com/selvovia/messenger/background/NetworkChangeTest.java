package com.selvovia.messenger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 33: when the network goes and comes back, the app reconnects and logs the stored account in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @After
    public void tearDown() {
        setNetwork(true);
        AppTestSupport.closeSession();
    }

    /** Android's part: the Wi-Fi network goes or comes, and CONNECTIVITY_ACTION is broadcast. */
    static void setNetwork(boolean connected) {
        Context context = AnsaApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadow.setActiveNetworkInfo(connected ? wifi : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @Test
    public void networkLossDisconnectsAndItsReturnLogsTheStoredAccountBackIn() {
        String me = AppTestSupport.uniqueName("nc");
        final XmppConnection before = AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");

        setNetwork(false);
        AppTestSupport.idleUntil("disconnected", 15000, () -> !before.isConnected());
        assertTrue(!XmppConnector.canUseConnection());

        setNetwork(true);
        AppTestSupport.idleUntil("logged back in", 15000,
                () -> XmppConnector.canUseConnection() && AnsaApplication.isLoggedIn());
        assertEquals(me, Helper.getShortJid(XmppConnector.getConnection().getUser()));
    }
}
