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
