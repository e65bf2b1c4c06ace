package com.selvovia.messenger.database.DAO;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbTask;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * Counts of new messages and the content of the new-messages notification. A new message is an
 * incoming one (sent by the conversation's peer) that has not been read yet (read_time 0) and is
 * neither failed, deleted nor still downloading, the same rule ConversationDAO uses to mark a
 * conversation as having new messages.
 */
public class NotificationsDAO extends BaseDAO {

    private static final String NEW_MESSAGES_WHERE = "_from=jid AND read_time=? AND status NOT IN(?,?,?,?)";

    private static String[] newMessagesArgs(String... extra) {
        String[] args = new String[5 + extra.length];
        args[0] = String.valueOf(0);
        args[1] = String.valueOf(Message.Status.START_DOWNLOADING.asInt());
        args[2] = String.valueOf(Message.Status.DOWNLOADING.asInt());
        args[3] = String.valueOf(Message.Status.DELETED.asInt());
        args[4] = String.valueOf(Message.Status.ERROR.asInt());
        System.arraycopy(extra, 0, args, 5, extra.length);
        return args;
    }

    private int count(String where, String[] args) {
        Integer result = new DbReadExecutable<Integer>(this, "SELECT COUNT(*) FROM messages WHERE " + where, args) {
            @Override
            protected Integer onTransactionCompleted(Cursor cursor) {
                return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }.execute();
        return result != null ? result : 0;
    }

    /**
     * New messages in every conversation except the given one (the chat that is open).
     */
    public void getNewMessagesCountAsync(final String jid, IAsyncTransactionListener<Integer> listener) {
        new DbTask<Void, Integer>(listener) {
            @Override
            protected Integer doInBackground(Void... params) {
                return count(NEW_MESSAGES_WHERE + " AND jid<>?", newMessagesArgs(jid));
            }
        }.executeEx();
    }

    /**
     * New messages in all conversations.
     */
    public void getTotalNotificationsCountAsync(IAsyncTransactionListener<Integer> listener) {
        new DbTask<Void, Integer>(listener) {
            @Override
            protected Integer doInBackground(Void... params) {
                return count(NEW_MESSAGES_WHERE, newMessagesArgs());
            }
        }.executeEx();
    }

    /**
     * Builds the notification for the new messages: for one conversation it names the sender and
     * opens that chat, for several it lists the senders and opens the conversation list. args are
     * the extras of a push (null otherwise); a push announces a message that may not be stored
     * yet, so it gives a notification even when none is counted. Null when there is nothing to
     * show.
     */
    public Response getNotifications(Context context, Bundle args) {
        final List<String> jids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();
        // One row per conversation with new messages, the latest first.
        String sql = "SELECT m.jid, COUNT(*), c.name, u.display_name FROM messages m" +
                " LEFT JOIN conversations c ON c.jid=m.jid" +
                " LEFT JOIN users u ON u.jid=m.jid" +
                " WHERE m._from=m.jid AND m.read_time=? AND m.status NOT IN(?,?,?,?)" +
                " GROUP BY m.jid ORDER BY MAX(m.timestamp) DESC";
        new DbReadExecutable<Void>(this, sql, newMessagesArgs()) {
            @Override
            protected Void onTransactionCompleted(Cursor cursor) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String jid = cursor.getString(0);
                        String name = cursor.getString(2);
                        if (TextUtils.isEmpty(name)) {
                            name = MessagesEncryptor.decryptForDatabase(cursor.getString(3));
                        }
                        jids.add(jid);
                        names.add(TextUtils.isEmpty(name) ? jid : name);
                        counts.add(cursor.getInt(1));
                    }
                }
                return null;
            }
        }.execute();

        int count = 0;
        for (Integer c : counts) {
            count += c;
        }

        Response response = new Response();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        response.intent = intent;

        if (jids.isEmpty()) {
            if (args == null) {
                return null;
            }
            response.count = 1;
            response.contentTitle = context.getString(R.string.app_name);
            response.contentText = context.getString(R.string.new_messages_count, response.count);
            response.ticker = response.contentText;
        } else if (jids.size() == 1) {
            String name = names.get(0);
            response.count = count;
            response.contentTitle = name;
            response.contentText = context.getString(R.string.new_messages_count, count);
            response.ticker = context.getString(R.string.other_composing_message, "<b>" + TextUtils.htmlEncode(name) + "</b>");
            // MainActivity opens the chat for launch mode 2 (onNewIntent)
            intent.putExtra("launch_mode_key", 2);
            intent.putExtra("jid_key", jids.get(0));
        } else {
            response.count = count;
            response.contentTitle = context.getString(R.string.app_name);
            response.contentText = context.getString(R.string.new_messages_count, count);
            response.bigContentTitle = response.contentTitle;
            response.bigContentSummary = response.contentText;
            response.ticker = context.getString(R.string.other_composing_message, "<b>" + TextUtils.htmlEncode(names.get(0)) + "</b>");
            response.messages = new ArrayList<>();
            for (int i = 0; i < jids.size(); i++) {
                response.messages.add("<b>" + TextUtils.htmlEncode(names.get(i)) + "</b> "
                        + context.getString(R.string.new_messages_count, counts.get(i)));
            }
        }
        return response;
    }

    /**
     * What NotificationsHelper shows. messages are the lines of the expanded view (HTML), null
     * when there is only one conversation.
     */
    public static class Response {
        private int count;
        private String contentTitle;
        private String contentText;
        private String bigContentTitle;
        private String bigContentSummary;
        private String ticker;
        private List<String> messages;
        private Intent intent;

        public int getCount() {
            return count;
        }

        public String getContentTitle() {
            return contentTitle;
        }

        public String getContentText() {
            return contentText;
        }

        public String getBigContentTitle() {
            return bigContentTitle;
        }

        public String getBigContentSummary() {
            return bigContentSummary;
        }

        public String getTicker() {
            return ticker;
        }

        public List<String> getMessages() {
            return messages;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
