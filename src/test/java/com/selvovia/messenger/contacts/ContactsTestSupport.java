package com.selvovia.messenger.contacts;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One contacts test's session: the logged-in app user, its peers and screens, all ended in
 * tearDown (screens destroyed, so they stop listening to the app's service, before the session
 * closes).
 */
final class ContactsTestSupport {
    final String me;
    private final List<Peer> peers = new ArrayList<Peer>();
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    ContactsTestSupport(String prefix) {
        // the host's part: the notification tone (played when a friend request arrives) is a
        // sound the media player can open
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AnsaApplication.getInstance(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
        me = AppTestSupport.uniqueName(prefix);
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
    }

    String myJid() {
        return me + "@127.0.0.1";
    }

    Peer peer(String prefix) throws Exception {
        Peer peer = Peer.registered(AppTestSupport.uniqueName(prefix));
        peers.add(peer);
        return peer;
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        screens.add(controller);
        return controller.get();
    }

    <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(AnsaApplication.getInstance(), screen));
    }

    /** Types into the search field of the screen's toolbar, as a user does. */
    static void search(BaseActivity screen, String text) {
        MenuItem search = screen.getToolbar().getMenu().findItem(R.id.menu_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery(text, false);
    }

    void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // connection work still queued must not run against the closed session
        ThreadSafeHelper.XMPP_CONNECTOR_EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
        for (Peer peer : peers) {
            peer.close();
        }
        AppTestSupport.closeSession();
    }
}
