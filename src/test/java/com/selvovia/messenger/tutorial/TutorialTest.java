/*
 * Drives LoginActivity under Robolectric through the tutorial. It logs in a fresh user through
 * AppTestSupport, swaps in TutorialFragment by hand, then presses the done menu item three times,
 * checking the action bar title after each press and, at the end, the intent that starts
 * MainActivity. The test keeps its controller in the shared field so tearDown can run the activity
 * down its lifecycle before closing the session.
 */
package com.selvovia.messenger.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.fragments.TutorialFragment;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The tutorial after the phone check, three pages; leaving page 1 syncs the address book; done opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Each test must assign this, since tearDown calls through it with no null check.
     */
    private ActivityController<LoginActivity> controller;

    @After
    public void tearDown() {
        // The activity is destroyed before AppTestSupport.closeSession runs, so its pause, stop
        // and destroy callbacks run while the session is still open.
        controller.pause().stop().destroy();
        AppTestSupport.closeSession();
    }

    /** Lets the pager lay out its pages (frames run as the looper's clock moves). */
    private static void frames() {
        // idleFor moves the main looper's clock ahead by 500 ms and runs every task that comes due
        // in that span, which covers delayed posts that a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void threePagesThenMainActivity() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity activity = controller.get();
        String user = AppTestSupport.uniqueName("tu");
        AppTestSupport.registerAndLogin(user, "secret12", user + "@mail.example");
        // as PromptSmsFragment hands over after registration and a verified phone
        activity.replaceFragment(new TutorialFragment(), null, false);
        frames();
        assertEquals(activity.getString(R.string.tutorial_page_1), activity.getSupportActionBar().getTitle().toString());

        // Clearing first means the wait below can only be met by an ACTION_SYNCED broadcast sent
        // after this done click, not by one left over from login.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        // The callable returns true as soon as any recorded broadcast carries ACTION_SYNCED; 15000
        // is the limit handed to idleUntil.
        AppTestSupport.idleUntil("address-book sync", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (PhoneBookSynchronizer.ACTION_SYNCED.equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(activity.getString(R.string.tutorial_page_2), activity.getSupportActionBar().getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        frames();
        assertEquals(activity.getString(R.string.tutorial_page_3), activity.getSupportActionBar().getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        frames();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With false as the default, this fails both when the extra is missing and when it is
        // false.
        assertTrue(next.getBooleanExtra("after_registration", false));
        // Shows that LoginActivity called finish, so it does not stay under MainActivity.
        assertTrue(activity.isFinishing());
    }
}
