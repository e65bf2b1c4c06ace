package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 23: find friends (ManagerActivity mode 12) — the XMPP user search, 20 rows a page, the next
 * page asked for as the list is scrolled to its end; an exact match offers an invite.
 */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        session.tearDown();
    }

    @Test
    public void exactMatchOnTheSecondPageOffersAnInvite() throws Exception {
        session = new ContactsTestSupport("ff");
        String wanted = AppTestSupport.uniqueName("pg");
        // 21 partial matches come before the wanted user, so the first page of 20 misses it
        for (int i = 0; i < 21; i++) {
            Peer.registered(wanted + "d" + i).close();
        }
        Peer friend = Peer.registered(wanted + "f");
        Friends.make(friend);
        friend.close();
        Peer.registered(wanted).close();

        ManagerActivity activity = session.start(ManagerActivity.class,
                new Intent(AnsaApplication.getInstance(), ManagerActivity.class).putExtra("mode_key", 12));
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        AppTestSupport.idleUntil("the friend listed", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        ContactsTestSupport.search(activity, wanted);
        final View add = activity.findViewById(R.id.friendAdd);
        AppTestSupport.idleUntil("exact match found", 15000, () -> add.getVisibility() == View.VISIBLE);

        add.performClick();
        AppTestSupport.idleUntil("invite dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof InviteDialog);
        assertEquals(wanted, Helper.getShortJid(((InviteDialog) ShadowDialog.getLatestDialog()).getJid()));
    }
}
