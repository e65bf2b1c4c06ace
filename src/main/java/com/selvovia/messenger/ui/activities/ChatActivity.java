/*
 * Opens one conversation, named by a jid extra, and sends the user to login when no XMPP server is
 * set. The jid is turned into a long and a short form. The conversation record is created
 * asynchronously unless the caller says it already exists, and then a ChatFragment is added. The
 * static CURRENT_CONVERSATION holds the short jid only between onResume and onPause, which marks
 * which chat is in the foreground. A service message with command 181 and a matching Conversation
 * replaces the jids in place.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.receivers.AnsaHomeWidget;
import com.selvovia.messenger.ui.fragments.ChatFragment;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnector;

public class ChatActivity extends BaseActivity {
    /**
     * Shared by every instance; null whenever no chat screen is resumed.
     */
    public static String CURRENT_CONVERSATION;
    String shortJid;
    String longJid;
    String phone = " jsdhf";

    /**
     * Color 0 is also the default onCreate reads when the color extra is missing.
     */
    public static void startActivity(Context context, String jid) {
        startActivity(context, jid, 0);
    }

    public static void startActivity(Context context, String jid, int color) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("jid_key", jid);
        intent.putExtra("color_key", color);
        context.startActivity(intent);
    }

    /**
     * The phone number goes into the same jid extra; onCreate turns it into a jid with
     * Helper.getLongJid.
     */
    public static void startActivity(Context context, String phoneNumber, String contactName, int color) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("jid_key", phoneNumber);
        intent.putExtra("name_key", contactName);
        intent.putExtra("color_key", color);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        String name = null;
        int color = 0;
        boolean isConversationCreated = false;
        if (getIntent() != null) {
            longJid = getIntent().getStringExtra("jid_key");
            name = getIntent().getStringExtra("name_key");
            color = getIntent().getIntExtra("color_key", 0);
            isConversationCreated = getIntent().getBooleanExtra("conv_created_key", false);
            // Hands the launching intent back as an OK result, so a caller using
            // startActivityForResult receives its own extras again.
            setResult(Activity.RESULT_OK, getIntent());
        }
        // A missing or empty jid ends the screen before any connection check or database work.
        if (TextUtils.isEmpty(longJid)) {
            Log.e(ChatActivity.class.getSimpleName(), "invalid jid");
            finish();
            return;
        }

        // When checkInit returns false it has already started login and finished this activity, so
        // nothing below may run.
        if (!checkInit()) return;
        // The long form is built first and the short form is derived from it, so both agree even
        // if the extra held a short jid or a phone number.
        longJid = Helper.getLongJid(longJid);
        shortJid = Helper.getShortJid(longJid);
        currentChatJid = shortJid;
        // The conv_created_key extra lets a caller skip the database write when it has already
        // created the conversation.
        if (!isConversationCreated) {
            final Conversation conversation = new Conversation(shortJid);
            conversation.setName(name);
            new ConversationDAO().createConversationIfNotExistsAsync(conversation, new IAsyncTransactionListener<Boolean>() {
                @Override
                public void onTransactionComplete(Boolean result) {
                    // Command 6 is sent only when the DAO reports true.
                    if (result) {
                        AnsaService.notifyClients(6, conversation);
                    }
                }
            });
        }
        if (savedInstanceState == null) {
            addFragment(ChatFragment.getInstance(longJid, phone, color), null, false);
        }
    }

    protected boolean checkInit() {
        if (XmppConnector.getServer() == null) {
            // getStartIntent adds FLAG_ACTIVITY_CLEAR_TOP, so an existing LoginActivity in the
            // task is reused and the activities above it are closed.
            Intent intent = LoginActivity.getStartIntent(ChatActivity.this);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getToolbar().setAlpha(255);
        getToolbar().setBackgroundColor(getResources().getColor(R.color.chat_title_bar_bg_color));
        // Set on every resume and cleared in onPause, so only a visible, resumed chat counts as
        // current.
        CURRENT_CONVERSATION = shortJid;
    }

    @Override
    protected void onPause() {
        super.onPause();
        CURRENT_CONVERSATION = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The widget counter is refreshed both on stop and on destroy.
        AnsaHomeWidget.updateWidgetCounter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnsaHomeWidget.updateWidgetCounter();
    }

    @Override
    public <T> void handleMessageFromService(int command, T object) {
        super.handleMessageFromService(command, object);
        if (object instanceof Conversation) {
            Conversation conversation = (Conversation) object;
            switch (command) {
                case 181:
                    // A message counts as matching if its jid equals the current short jid, or if
                    // its phone number does, as happens when the chat was opened by phone number
                    // before the real jid was known.
                    if (!TextUtils.equals(conversation.getJid(), shortJid) && !TextUtils.equals(shortJid, conversation.getPhoneNumber())) {
                        break;
                    }
                    shortJid = conversation.getJid();
                    longJid = Helper.getLongJid(shortJid);
                    currentChatJid = shortJid;
                    // The foreground marker is rewritten only while the state tracker reports
                    // state 4 or 7; in other states onResume will set it from the updated
                    // shortJid.
                    if (stateTracker.isInState(4, 7)) {
                        CURRENT_CONVERSATION = shortJid;
                    }
                    break;
            }
        }
    }
}
