/*
 * Tests logging in by name or e-mail, refusal of bad credentials, automatic login with a stored
 * account, and password-reset replies. Before each test, setUp clears stored credentials and
 * registers a fresh account, which the tests log into with peerpass1. The static Screens helpers
 * open the login fragment, type into fields, tap menu items, and wait for a started activity or a
 * dialog.
 */
package com.selvovia.messenger.login;

import static com.selvovia.messenger.login.Screens.awaitDialog;
import static com.selvovia.messenger.login.Screens.awaitStarted;
import static com.selvovia.messenger.login.Screens.tapMenu;
import static com.selvovia.messenger.login.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.fragments.LoginFragment;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in from the login screen (and with a stored account), wrong credentials, password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity activity;
    private String user;

    @Before
    public void setUp() throws Exception {
        // With no stored credentials, LoginActivity shows its screens instead of logging in at
        // once.
        AnsaApplication.getSecurePreferences().edit().remove("user").remove("password").commit();
        user = AppTestSupport.uniqueName("login");
        // Only the account is needed, so the registering connection is closed straight away.
        Peer.registered(user).close();
    }

    @After
    public void tearDown() {
        AppTestSupport.closeSession();
    }

    @Test
    public void logInByEmailOpensMainActivity() {
        activity = Screens.open(R.id.btn_login, LoginFragment.class);
        type(activity, R.id.et_username, user + "@mail.example");
        type(activity, R.id.et_password, "peerpass1");
        tapMenu(activity, R.id.next);

        awaitStarted(activity, MainActivity.class);
        // Logging in by address still stores the user name, not the address.
        assertEquals(user, AnsaApplication.getSecurePreferences().getString("user", null));
        assertEquals("peerpass1", AnsaApplication.getSecurePreferences().getString("password", null));
    }

    @Test
    public void wrongCredentialsShowInvalidCredentials() {
        activity = Screens.open(R.id.btn_login, LoginFragment.class);
        type(activity, R.id.et_username, user);
        type(activity, R.id.et_password, "notthepassword");
        tapMenu(activity, R.id.next);
        awaitDialog(activity.getString(R.string.invalid_credentials)).dismiss();
        // A refused login stores no password.
        assertEquals(null, AnsaApplication.getSecurePreferences().getString("password", null));

        // An e-mail address that no account holds fails the same way.
        type(activity, R.id.et_username, "no" + user + "@mail.example");
        type(activity, R.id.et_password, "peerpass1");
        tapMenu(activity, R.id.next);
        awaitDialog(activity.getString(R.string.invalid_credentials)).dismiss();
        // No activity was started after the two refusals.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedAccountLogsInOnLaterStart() {
        // Stores the credentials a successful login would have left.
        AnsaApplication.getSecurePreferences().edit().putString("user", user).putString("password", "peerpass1").commit();

        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitStarted(activity, MainActivity.class);
        // The connection's user is a full jid, so only the name and the @ before the domain are
        // checked.
        assertTrue(XmppConnector.getConnection().getUser().startsWith(user + "@"));
    }

    @Test
    public void forgotPasswordShowsTheResult() {
        activity = Screens.open(R.id.btn_login, LoginFragment.class);
        type(activity, R.id.et_username, user + "@mail.example");
        activity.findViewById(R.id.tv_forgot_password).performClick();
        awaitDialog(activity.getString(R.string.letter_sent_to_email)).dismiss();

        // An unknown name comes back as the server's code, an unknown address as its own error.
        type(activity, R.id.et_username, "no" + user);
        activity.findViewById(R.id.tv_forgot_password).performClick();
        // The code 404 is formatted into the generic request-error message.
        awaitDialog(activity.getString(R.string.request_error_string, "404")).dismiss();
        type(activity, R.id.et_username, "no" + user + "@mail.example");
        activity.findViewById(R.id.tv_forgot_password).performClick();
        awaitDialog(activity.getString(R.string.error_email_not_right)).dismiss();
    }
}
