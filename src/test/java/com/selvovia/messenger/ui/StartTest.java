/*
 * Checks the cold start under Robolectric: the application instance exists before any activity is
 * built, and a set-up LoginActivity shows LoginSelectionFragment in its content container.
 */
package com.selvovia.messenger.ui;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.fragments.LoginSelectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Android starts the application, then the launcher LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsLoginSelection() {
        assertTrue(AnsaApplication.getInstance() != null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs main-looper tasks queued during setup, such as fragment transactions committed
        // asynchronously, before the fragment lookup.
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        assertTrue(String.valueOf(fragment), fragment instanceof LoginSelectionFragment);
    }
}
