package com.selvovia.messenger.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** What the login-screen tests do as a user: open a screen from the start screen, type, tap, wait. */
final class Screens {

    private Screens() {
    }

    /** Starts LoginActivity, taps a button of the start screen and waits for the fragment it opens. */
    static LoginActivity open(int button, final Class<? extends Fragment> screen) {
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(button).performClick();
        AppTestSupport.idleUntil(screen.getSimpleName(), 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
                return screen.isInstance(f) && f.getView() != null;
            }
        });
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps an action-bar item, which must be enabled. */
    static void tapMenu(Activity activity, int item) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.new_toolbar);
        assertTrue(toolbar.getMenu().findItem(item).isEnabled());
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
    }

    /** Waits until the activity has started the target activity; returns that intent. */
    static Intent awaitStarted(final Activity from, final Class<? extends Activity> target) {
        final AtomicReference<Intent> found = new AtomicReference<Intent>();
        AppTestSupport.idleUntil(target.getSimpleName() + " started", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i;
                while (found.get() == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) {
                        found.set(i);
                    }
                }
                return found.get() != null;
            }
        });
        return found.get();
    }

    /** Waits for a showing alert with this message; returns it. */
    static AlertDialog awaitDialog(final String message) {
        AppTestSupport.idleUntil("dialog: " + message, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
