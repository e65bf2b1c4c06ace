/*
 * Checks the home-screen widget against the app's session. The first test sends real messages from
 * a Peer, reads the counter off the view the shadow AppWidgetManager keeps for the widget id, then
 * clicks the widget and checks that LoginActivity is started. The second test skips the network
 * and feeds counts straight to AnsaHomeWidget.updateWidget, checking the text and visibility each
 * count gives. placeWidget has to run before any count is expected, because its id is what every
 * later read uses.
 */
package com.selvovia.messenger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.receivers.AnsaHomeWidget;
import com.selvovia.messenger.ui.activities.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widget shows the unread counter and opens the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
    /**
     * Only the first test sets this; the second test has no peer, so it stays null there.
     */
    private Peer peer;

    @After
    public void tearDown() {
        AppTestSupport.closeSession(peer);
    }

    /** The host's part: the widget is placed on the home screen (the provider is enabled, then updated). */
    private static int placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AnsaApplication.getInstance()));
        int id = widgets.createWidget(AnsaHomeWidget.class, R.layout.messager_widget);
        // Idling the main looper lets the provider's enable and update broadcasts run before the
        // test reads the widget.
        ShadowLooper.idleMainLooper();
        return id;
    }

    private static TextView counter(int widgetId) {
        Context context = AnsaApplication.getInstance();
        // The view is fetched again on every call, so each check sees the widget as it was last
        // updated.
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        return (TextView) view.findViewById(R.id.counter);
    }

    private static void waitForCounter(final int widgetId, final String text) {
        AppTestSupport.idleUntil("widget counter " + text, 15000, () -> {
            TextView counter = counter(widgetId);
            // A null text means the counter must be hidden (GONE); otherwise it must be visible
            // with exactly that text, such as "99+".
            return text == null ? counter.getVisibility() == View.GONE
                    : counter.getVisibility() == View.VISIBLE && text.equals(counter.getText().toString());
        });
    }

    @Test
    public void widgetCountsUnreadMessagesAndOpensTheApp() throws Exception {
        String me = AppTestSupport.uniqueName("hw");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        peer = Peer.registered(AppTestSupport.uniqueName("hp"));
        int id = placeWidget();

        NotificationsTest.sendText(peer, me, "hi");
        NotificationsTest.sendText(peer, me, "there");
        // Two messages from one peer give an unread count of 2.
        waitForCounter(id, "2");

        View widget = shadowOf(AppWidgetManager.getInstance(AnsaApplication.getInstance())).getViewFor(id);
        // Clicking the root layout fires the widget's pending intent, which should start the app's
        // launcher activity.
        widget.findViewById(R.id.layout).performClick();
        Intent started = shadowOf(AnsaApplication.getInstance()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void counterCapsAtNinetyNineAndHidesAtZeroOrLoggedOut() {
        // The widget is placed while no credentials are stored; user and password are then stored
        // so that later updates show the counter.
        AnsaApplication.getSecurePreferences().edit().remove("user").remove("password").commit();
        int id = placeWidget();
        AnsaApplication.getSecurePreferences().edit().putString("user", AppTestSupport.uniqueName("hw"))
                .putString("password", "secret12").commit();
        // 150 is over 99, so the counter shows "99+"; exactly 99 shows "99", and 0 hides the
        // counter.
        AnsaHomeWidget.updateWidget(150);
        waitForCounter(id, "99+");
        AnsaHomeWidget.updateWidget(99);
        waitForCounter(id, "99");
        AnsaHomeWidget.updateWidget(0);
        waitForCounter(id, null);

        AnsaHomeWidget.updateWidget(3);
        waitForCounter(id, "3");
        // Removing only the password is enough for the app to count as logged out, so even a count
        // of 3 hides the counter.
        AnsaApplication.getSecurePreferences().edit().remove("password").commit();
        AnsaHomeWidget.updateWidget(3);
        waitForCounter(id, null);
    }
}
