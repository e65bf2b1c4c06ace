package com.selvovia.messenger.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.fragments.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Job 3: log in from the login screen; wrong password; stored account on a later start. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity activity;

    @Before
    public void forgetAccount() {
        AnsaApplication.getSecurePreferences().edit().remove("user").remove("password").commit();
    }

    @After
    public void tearDown() {
        AppTestSupport.closeSession();
    }

    @Test
    public void logInByEmailOpensMainActivity() throws Exception {
        String user = AppTestSupport.uniqueName("login");
        Peer.registered(user).close();

        openLoginScreen();
        type(R.id.et_username, user + "@mail.example");
        type(R.id.et_password, "peerpass1");
        clickNext();

        awaitMainActivity();
        assertEquals(user, AnsaApplication.getSecurePreferences().getString("user", null));
        assertEquals("peerpass1", AnsaApplication.getSecurePreferences().getString("password", null));
    }

    @Test
    public void wrongCredentialsShowInvalidCredentials() throws Exception {
        String user = AppTestSupport.uniqueName("wrongpw");
        Peer.registered(user).close();

        openLoginScreen();
        type(R.id.et_username, user);
        type(R.id.et_password, "notthepassword");
        clickNext();
        awaitDialogMessage(R.string.invalid_credentials);
        assertEquals(null, AnsaApplication.getSecurePreferences().getString("password", null));

        // An e-mail address that no account holds fails the same way.
        type(R.id.et_username, "nobody" + user + "@mail.example");
        type(R.id.et_password, "peerpass1");
        clickNext();
        awaitDialogMessage(R.string.invalid_credentials);
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void storedAccountLogsInOnStart() throws Exception {
        String user = AppTestSupport.uniqueName("stored");
        Peer.registered(user).close();
        AnsaApplication.getSecurePreferences().edit().putString("user", user).putString("password", "peerpass1").commit();

        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitMainActivity();
        assertTrue(AnsaApplication.getCurrentUser().getJabberId().startsWith(user + "@"));
    }

    @Test
    public void forgotPasswordShowsTheResult() throws Exception {
        String user = AppTestSupport.uniqueName("reset");
        Peer.registered(user).close();

        openLoginScreen();
        type(R.id.et_username, user);
        activity.findViewById(R.id.tv_forgot_password).performClick();
        awaitDialogMessage(R.string.letter_sent_to_email);

        // An unknown name comes back as the server's code, an unknown address as its own error.
        type(R.id.et_username, "no" + user);
        activity.findViewById(R.id.tv_forgot_password).performClick();
        awaitDialogMessage(activity.getString(R.string.request_error_string, "404"));
        type(R.id.et_username, "no" + user + "@mail.example");
        activity.findViewById(R.id.tv_forgot_password).performClick();
        awaitDialogMessage(R.string.error_email_not_right);
    }

    private void awaitDialogMessage(int id) {
        awaitDialogMessage(activity.getString(id));
    }

    private void awaitDialogMessage(final String message) {
        AppTestSupport.idleUntil("dialog: " + message, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private void openLoginScreen() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_login).performClick();
        AppTestSupport.idleUntil("login screen", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof LoginFragment
                        && activity.findViewById(R.id.et_password) != null;
            }
        });
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void clickNext() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.new_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.next).isEnabled());
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.next, 0));
    }

    private void awaitMainActivity() {
        AppTestSupport.idleUntil("MainActivity started", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).peekNextStartedActivity();
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
    }
}
