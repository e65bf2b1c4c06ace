package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.utils.misc.Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Find friends (ManagerActivity mode 12) — the XMPP user search, 20 rows a page, the next
 * page asked for when the list is scrolled to its end; an exact match offers an invite. A short
 * screen keeps the last of the listed friends out of sight until the user scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h240dp")
public class FindFriendsTest {
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.tearDown();
        }
    }

    /** Lets the screen draw its next frames. */
    private static void frames() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void exactMatchOnTheSecondPageOffersAnInvite() throws Exception {
        session = new ContactsTestSupport("ff");
        final String wanted = AppTestSupport.uniqueName("pg");
        // 21 partial matches and three friends come before the wanted user: the first page of 20 misses it
        for (int i = 0; i < 21; i++) {
            Peer.registered(wanted + "d" + i).close();
        }
        for (int i = 0; i < 3; i++) {
            Friends.make(session.peer(wanted + "f" + i));
        }
        Peer.registered(wanted).close();

        ManagerActivity activity = session.start(ManagerActivity.class,
                new Intent(AnsaApplication.getInstance(), ManagerActivity.class).putExtra("mode_key", 12));
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        AppTestSupport.idleUntil("the friends listed", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        ContactsTestSupport.search(activity, wanted);
        final View noResults = activity.findViewById(R.id.empty_view);
        AppTestSupport.idleUntil("first page answered", 15000, () -> {
            frames();
            return list.getEmptyView() == noResults;
        });
        assertTrue(list.getLastVisiblePosition() < 2);
        final View add = activity.findViewById(R.id.friendAdd);
        assertEquals(View.GONE, add.getVisibility());

        list.setSelection(2);
        AppTestSupport.idleUntil("exact match on the second page", 15000, () -> {
            frames();
            return add.getVisibility() == View.VISIBLE;
        });
        add.performClick();
        AppTestSupport.idleUntil("invite dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof InviteDialog);
        assertEquals(wanted, Helper.getShortJid(((InviteDialog) ShadowDialog.getLatestDialog()).getJid()));
    }
}
