/*
 * Checks the local text filter of the contacts adapter and of its find-friends subclass without
 * any screen or server. The filter() helper runs one query, waits for the filter's background work
 * to finish, reads back the jids shown, and then clears the filter. Because of that clearing, each
 * query starts from the full list that fill() builds: one request, one friend and one invite.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.adapters.ContactsAdapter;
import com.selvovia.messenger.adapters.SearchFriendsAdapter;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local filter rules of the contacts screen (contacts screen and find friends): a word of the shown name or the
 * start of the jid, ignoring case, across requests, friends and invites; find-friends filters by
 * the jid only.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsFilterTest {

    private static VCard card(String jid, String name) {
        VCard card = new VCard();
        card.setJabberId(jid);
        card.setDisplayName(name);
        return card;
    }

    private static List<String> filter(final ContactsAdapter adapter, String text) {
        adapter.getFilter().filter(text);
        // Filtering runs asynchronously, so the count read too early would still be the unfiltered
        // one.
        AppTestSupport.idleUntil("filter " + text, 5000, adapter::isFiltered);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i).getJabberId());
        }
        // Without this reset the next query would only narrow the previous result.
        adapter.getFilter().filter("");
        AppTestSupport.idleUntil("filter cleared", 5000, () -> !adapter.isFiltered());
        return shown;
    }

    @Test
    public void wordOfTheNameOrStartOfTheJid() {
        ContactsAdapter contacts = new ContactsAdapter(AnsaApplication.getInstance());
        fill(contacts);
        // "ann" is the start of the request's jid and also a whole word of the friend's name "Mary
        // Ann".
        assertEquals(Arrays.asList("ann@127.0.0.1", "mary@127.0.0.1"), filter(contacts, "ann"));
        // "nn" sits inside a word, so it matches nothing.
        assertEquals(Arrays.asList(), filter(contacts, "nn"));
        assertEquals(Arrays.asList("mary@127.0.0.1"), filter(contacts, "MAR"));
        // The invite matches through the word "Zoe"; its jid "12" does not start with "zo".
        assertEquals(Arrays.asList("12"), filter(contacts, "zo"));
        // "127" appears only after the "@", not at the start of any jid.
        assertEquals(Arrays.asList(), filter(contacts, "127"));

        SearchFriendsAdapter friends = new SearchFriendsAdapter(AnsaApplication.getInstance());
        fill(friends);
        // Find-friends ignores names, so "Mary Ann" no longer matches and the invite's name is not
        // searched either.
        assertEquals(Arrays.asList("ann@127.0.0.1"), filter(friends, "ann"));
        assertEquals(Arrays.asList(), filter(friends, "zo"));
    }

    private static void fill(ContactsAdapter adapter) {
        adapter.addRequest(card("ann@127.0.0.1", null));
        adapter.addAnsaFriend(card("mary@127.0.0.1", "Mary Ann"));
        adapter.addInvite(card("12", "Zoe Phonebook"));
    }
}
