/*
 * Takes a new account through MainActivity's first run and the local "ansa" conversation. The two
 * activities started for result are answered RESULT_OK, after which the list shows Ansa with
 * exactly one stored message. Opening the row plays the ansa_messages script into storage until
 * the first_entry preference turns false. A text sent from a ChatScreen is then answered with the
 * help message. Stored messages are read through MessagesDAO, and the checks expect the newest
 * first.
 */
package com.selvovia.messenger.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.ui.activities.MainActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The local "ansa" chat: its first message after sign-up, the scripted ones, the answer. */
@RunWith(RobolectricTestRunner.class)
public class AnsaChatTest {

    @After
    public void tearDown() {
        AppTestSupport.closeSession();
    }

    @Test
    public void firstMessageScriptAndAnswer() {
        String me = AppTestSupport.uniqueName("ansa");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        // a new account that must verify its phone: phone check, then the tutorial, then the list
        AnsaApplication.getCurrentUser().setField("ISPHONEREQUIERED", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        AnsaApplication.getCurrentUser().setField("TEL", "+15550100123"); // what the verified phone leaves
        // The first pending result answers the phone check and the second answers the tutorial;
        // each getNextStartedActivityForResult call consumes one recorded request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Rows are filled asynchronously, so the first row is polled for before it is read.
        AppTestSupport.idleUntil("ansa listed", 10000, () -> list.getChildCount() > 0);
        assertEquals("Ansa", ((TextView) list.getChildAt(0).findViewById(R.id.messageFrom)).getText().toString());
        // Reads at most 20 rows from offset 0; the script must fit in 20 for the length check
        // further down to hold.
        List<Message> stored = new MessagesDAO().getMessages("ansa", 0, 20);
        assertEquals(1, stored.size());
        assertEquals(main.getString(R.string.ansa_first_message), stored.get(0).getBody());
        assertEquals(30, stored.get(0).getExpire());

        // opening it plays the rest of the script, one message after another
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("ansa", shadowOf(main).getNextStartedActivity().getStringExtra("jid_key"));
        String[] script = main.getResources().getStringArray(R.array.ansa_messages);
        // Waits until both the flag is cleared and at least script.length rows are stored; the 30
        // s limit leaves room for messages that arrive one after another.
        AppTestSupport.idleUntil("script played", 30000,
                () -> !AnsaApplication.getUserPreferences().getBoolean("first_entry", true)
                        && new MessagesDAO().getMessages("ansa", 0, 20).size() >= script.length);
        stored = new MessagesDAO().getMessages("ansa", 0, 20);
        assertEquals(script.length, stored.size());
        // The newest row must be the script's last entry, and its expiry of 60 differs from the
        // first message's 30.
        assertEquals(script[script.length - 1], stored.get(0).getBody());
        assertEquals(60, stored.get(0).getExpire());

        // whatever one writes there is answered
        ChatScreen chat = ChatScreen.open("ansa");
        chat.send("how does this work?");
        chat.awaitRow(main.getString(R.string.ansa_help_message));
    }
}
