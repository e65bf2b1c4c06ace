/*
 * Logs in a newly registered account, opens a screen that has a logout menu item, taps it, and
 * checks through one shared helper that the session has ended. Both tests follow the same path:
 * register and log in, open the screen through OpenedScreens, fire the item through the
 * Robolectric shadow, then call assertLoggedOut. The helper waits for the activity to finish and
 * the connection to drop. It then checks that the login screen is started next and that the stored
 * and global session state is cleared. tearDown hands the opened screens to
 * AppTestSupport.closeSession.
 */
package com.selvovia.messenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Log out from the conversation list or from the profile. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * One list of opened activities per test instance, so tearDown only closes the screens this
     * test opened.
     */
    private final OpenedScreens screens = new OpenedScreens();

    @After
    public void tearDown() {
        AppTestSupport.closeSession(screens);
    }

    @Test
    public void logoutFromProfile() {
        String user = AppTestSupport.uniqueName("out");
        // The returned connection is kept so that assertLoggedOut can check that this same
        // connection is no longer connected.
        XmppConnection connection = AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        ProfileActivity activity = screens.open(ProfileActivity.class);

        // The profile's logout item is R.id.action_logout, while the conversation list uses
        // R.id.menu_logout.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertLoggedOut(activity, connection, user);
    }

    @Test
    public void logoutFromConversationList() {
        String user = AppTestSupport.uniqueName("outc");
        XmppConnection connection = AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        MainActivity activity = screens.open(MainActivity.class);

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_logout);
        assertLoggedOut(activity, connection, user);
    }

    /**
     * Waits up to 15000 ms for the logout to finish, then checks five results: LoginActivity is
     * the next started screen, the secure password entry is gone, the user name entry is kept, the
     * app reports logged out, and XmppConnector holds no connection.
     */
    private static void assertLoggedOut(final android.app.Activity activity, final XmppConnection connection, String user) {
        AppTestSupport.idleUntil("logout", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold, so a screen that finishes before the connection has
                // closed does not pass the wait.
                return activity.isFinishing() && !connection.isConnected();
            }
        });
        // getNextStartedActivity consumes the recorded intent; if nothing was started it returns
        // null and the component check below fails the test.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(AnsaApplication.getSecurePreferences().getString("password", null));
        // The user name survives logout while the password is removed, so only the password is
        // asserted null.
        assertEquals(user, AnsaApplication.getSecurePreferences().getString("user", null));
        assertFalse(AnsaApplication.isLoggedIn());
        assertNull(XmppConnector.getConnection());
    }
}
