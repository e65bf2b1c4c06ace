/*
 * Maps Conversation objects to and from rows of the conversations table. Each read, insert, update
 * and delete goes through a Db*Executable helper, which takes the SQL pieces and converts the
 * cursor or value in an overridden callback. The static converters are shared: toContentValues
 * feeds inserts, toConversation reads the single row behind getConversation, and toConversations
 * reads the joined list that getConversations builds. Merge and unmerge move a conversation to
 * another jid: they read the existing row, delete it and insert a copy under the other jid. The
 * *Async methods do their work inside a DbTask and either hand a boolean to a listener or discard
 * the outcome.
 */
package com.selvovia.messenger.database.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.database.DbDeleteExecutable;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbSingleUpdateExecutable;
import com.selvovia.messenger.database.DbSingleWriteExecutable;
import com.selvovia.messenger.database.DbTask;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public class ConversationDAO extends BaseDAO {

    public static ContentValues toContentValues(Conversation conversation) {
        ContentValues cv = new ContentValues();

        cv.put("jid", conversation.getJid());
        cv.put("last_updated", conversation.getLastUpdated());
        cv.put("name", conversation.getName());
        cv.put("last_jid", conversation.getLastJid());

        if (conversation.getLastUpdated() != 0) {
            cv.put("last_updated", conversation.getLastUpdated());
        }
        if (!TextUtils.isEmpty(conversation.getName())) {
            cv.put("name", conversation.getName());
        }
        // record is written only when non-zero, so a conversation with record 0 produces values
        // with no record column at all.
        if (conversation.getRecord() != 0)
            cv.put("record", conversation.getRecord());
        return cv;
    }

    /**
     * Reads only the first cursor row and returns null when the cursor is empty. It needs jid,
     * name, last_updated, record and last_jid columns, and getColumnIndexOrThrow throws
     * IllegalArgumentException if any is missing.
     */
    private static Conversation toConversation(Cursor cursor) {
        Conversation conversation = null;
        if (cursor.moveToFirst()) {

            int userJidIx = cursor.getColumnIndexOrThrow("jid");

            int nameIx = cursor.getColumnIndexOrThrow("name");
            int dateIx = cursor.getColumnIndexOrThrow("last_updated");

            int recordTime = cursor.getColumnIndexOrThrow("record");

            int last = cursor.getColumnIndexOrThrow("last_jid");
            conversation = new Conversation(cursor.getString(userJidIx));
            conversation.setLastJid(cursor.getString(last));

            conversation.setName(cursor.getString(nameIx));
            conversation.setLastUpdated(cursor.getLong(dateIx));
            conversation.setRecord(cursor.getInt(recordTime));
        }

        return conversation;
    }

    /**
     * Returns null rather than an empty list when the cursor has no rows. It requires a
     * last_message column, which is only present as the alias built in getConversations. Column
     * indexes are looked up once before the row loop.
     */
    public static List<Conversation> toConversations(Cursor cursor) {
        List<Conversation> conversations = null;
        if (cursor.moveToFirst()) {
            conversations = new ArrayList<>();

            int userJidIx = cursor.getColumnIndexOrThrow("jid");
            int dateIx = cursor.getColumnIndexOrThrow("last_updated");
            int lastMessageIx = cursor.getColumnIndexOrThrow("last_message");
            int nameIx = cursor.getColumnIndexOrThrow("name");
            int recordTime = cursor.getColumnIndexOrThrow("record");
            int last = cursor.getColumnIndexOrThrow("last_jid");

            do {
                Conversation c = new Conversation(cursor.getString(userJidIx));
                c.setLastJid(cursor.getString(last));
                c.setLastUpdated(cursor.getLong(dateIx));
                c.setLastMessage(cursor.getString(lastMessageIx));
                c.setRecord(cursor.getInt(recordTime));
                // A conversation counts as having new messages exactly when the subquery found an
                // unread incoming message type. For example, a null or empty last_message gives
                // false.
                c.setHasNewMessages(!TextUtils.isEmpty(c.getLastMessage()));
                c.setName(cursor.getString(nameIx));
                conversations.add(c);
            } while (cursor.moveToNext());
        }

        return conversations;
    }

    /**
     * The row for new_jid is read before it is deleted, so its stored fields survive into the copy
     * re-inserted under old_jid. For example, merging "a" into "b" with an existing row "a"
     * deletes "a" and inserts "b" carrying a's last_updated. The return value is true only if the
     * "a" row was deleted.
     */
    public boolean mergeConversations(String new_jid, String old_jid, String name) {
        Conversation conv = getConversation(new_jid);
        boolean isDelete = false;
        if (conversationExists(new_jid)) {
            isDelete = removeConversation(new_jid);
            conv.setJid(old_jid);
        } else {
            conv = new Conversation(old_jid);
        }

        conv.setPhoneNumber(new_jid);
        conv.setLastJid(old_jid);
        Log.e("qqqq", new_jid + "  " + isDelete);
        // An empty or null name keeps whatever name the read row had, instead of clearing it.
        if (!TextUtils.isEmpty(name))
            conv.setName(name);
        createConversation(conv);
        return isDelete;
    }

    /**
     * Same delete-and-reinsert as mergeConversations, but the name is always overwritten, even
     * with null, and no phone number is set.
     */
    public boolean unmergeConversations(String oldId, String newId, String name) {
        VCard user = new VCard();
        boolean isDelete = false;
        user.setJabberId(oldId);
        UsersDAO dao = new UsersDAO();
        // getConversations inner-joins users on jid, so a conversation whose jid has no users row
        // would not appear in that list.
        dao.createUserIfNotExist(user);
        Conversation conv = getConversation(newId);
        if (conversationExists(newId)) {
            isDelete = removeConversation(newId);
            conv.setJid(oldId);
        } else {
            conv = new Conversation(oldId);

        }
        conv.setLastJid(oldId);
        conv.setName(name);
        createConversation(conv);
        return isDelete;
    }

    public boolean conversationExists(String jid) {
        Boolean result = new DbReadExecutable<Boolean>(this,
                "SELECT jid FROM conversations WHERE jid=? LIMIT 1",
                new String[]{jid}) {
            @Override
            protected Boolean onTransactionCompleted(Cursor cursor) {
                return cursor != null && cursor.moveToFirst();
            }
        }.execute();
        // A null result from the read helper is treated as "does not exist".
        return result != null && result;
    }

    public boolean removeConversation(String jid) {
        Integer execute = new DbDeleteExecutable(this,
                "conversations",
                "jid=?",
                new String[]{jid})
                .execute();
        // True only when the delete helper reports a non-null, non-zero count.
        return (execute != null && execute != 0);
    }

    public void removeConversationAsync(String jid) {
        // The listener is null, so the outcome of the delete is dropped.
        new DbTask<Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                removeConversation(jid);
                return null;
            }
        }.executeEx();
    }

    /**
     * Returns -1 without touching the database when the jid is null or empty, and also when the
     * write helper returns null. Otherwise it returns the helper's result.
     */
    public long createConversation(Conversation conversation) {
        if (!TextUtils.isEmpty(conversation.getJid())) {
            Long result = new DbSingleWriteExecutable<Conversation>(this,
                    "conversations",
                    conversation) {
                @Override
                protected ContentValues toContentValues(Conversation value) {
                    return ConversationDAO.toContentValues(value);
                }
            }.execute();
            return result != null ? result : -1;
        }
        return -1;
    }

    /**
     * The -1 sentinel covers both "already exists" and a failed insert, so callers cannot tell
     * these apart.
     */
    public long createConversationIfNotExists(Conversation conversation) {
        if (conversationExists(conversation.getJid()))
            return -1;

        return createConversation(conversation);
    }

    public void createConversationIfNotExistsAsync(final Conversation conversation, IAsyncTransactionListener<Boolean> listener) {
        // The assert is evaluated only when Java assertions are enabled. Otherwise a null
        // conversation fails at getJid inside the background task.
        assert conversation != null;
        new DbTask<Void, Boolean>(listener) {
            @Override
            protected Boolean doInBackground(Void... params) {
                return createConversationIfNotExists(conversation) != -1;
            }
        }.executeEx();
    }

    public List<Conversation> getConversations() {
        // last_message holds the type of the newest unread incoming message, if any
        String sql = "SELECT c.*, (SELECT type FROM messages" +
                " WHERE jid=c.jid" +
                " AND _from=c.jid" +
                " AND status NOT IN(?, ?, ?, ?) AND " +
                "read_time=? ORDER BY timestamp" +
                " DESC LIMIT 1) AS last_message" +
                " FROM conversations c" +
                " INNER JOIN users u" +
                " ON u.jid=c.jid" +
                " WHERE c.last_updated > 0";

        // The bind arguments follow the placeholder order: the four excluded message statuses
        // first, then 0 for read_time. Only rows with last_updated > 0 and a matching users row
        // are returned, and the result is null when none match.
        return new DbReadExecutable<List<Conversation>>(this, sql,
                new String[]{String.valueOf(Message.Status.START_DOWNLOADING.asInt()),
                        String.valueOf(Message.Status.DOWNLOADING.asInt()),
                        String.valueOf(Message.Status.DELETED.asInt()),
                        String.valueOf(Message.Status.ERROR.asInt()),
                        String.valueOf(0)}) {
            @Override
            protected List<Conversation> onTransactionCompleted(Cursor cursor) {
                List<Conversation> conversation = null;
                if (cursor != null)
                    conversation = toConversations(cursor);
                return conversation;
            }
        }.execute();
    }

    public Conversation getConversation(String jid) {
        // A null jid returns null without querying. Otherwise all columns are fetched with a row
        // limit of "1".
        if (jid != null)
            return new DbReadExecutable<Conversation>(this, "conversations",
                    null,
                    "jid=?",
                    new String[]{jid}, null, null, "1") {
                @Override
                protected Conversation onTransactionCompleted(Cursor cursor) {
                    Conversation conversation = null;
                    if (cursor != null)
                        conversation = toConversation(cursor);
                    return conversation;
                }
            }.execute();
        else
            return null;
    }

    public boolean updateLastTime(long time, String conversationId) {
        Long result = new DbSingleUpdateExecutable<Long>(this,
                "conversations",
                time,
                "jid=?",
                new String[]{conversationId}) {
            @Override
            protected ContentValues toContentValues(Long value) {
                ContentValues cv = new ContentValues();
                cv.put("last_updated", value);
                return cv;
            }
        }.execute();
        // True only when the update helper returns a value greater than zero.
        return result != null && result > 0;
    }

    private static ContentValues draftToCv(String conversationId, String draft) {
        ContentValues cv = new ContentValues();

        // jid is included so the same values also serve the insert fallback in
        // saveLastMessageDraft.
        cv.put("jid", conversationId);
        cv.put("last_entered_message", EncryptionHelper.encrypt(null, draft));

        return cv;
    }

    public void saveLastMessageDraft(final String conversationId, final String draft) {
        // Tries an update first and inserts only if it reports no affected rows. For example, for
        // a jid with no conversation row the update yields 0, so a new row holding just jid and
        // the encrypted draft is inserted.
        Long result = new DbSingleUpdateExecutable<String[]>(this,
                "conversations",
                new String[]{conversationId, draft},
                "jid=?",
                new String[]{conversationId}) {
            @Override
            protected ContentValues toContentValues(String[] value) {
                return draftToCv(value[0], value[1]);
            }
        }.execute();
        if (result == null || result <= 0) {
            new DbSingleWriteExecutable<String[]>(this,
                    "conversations",
                    new String[]{conversationId, draft}) {
                @Override
                protected ContentValues toContentValues(String[] value) {
                    return draftToCv(value[0], value[1]);
                }
            }.execute();
        }
    }

    /**
     * Returns null when no row exists for the id. Otherwise the stored value is passed through
     * EncryptionHelper.decrypt, mirroring draftToCv.
     */
    public String getLastMessageDraft(final String conversationId) {
        return new DbReadExecutable<String>(this,
                "conversations", new String[]{"last_entered_message"},
                "jid=?", new String[]{conversationId},
                null, null, "1") {
            @Override
            protected String onTransactionCompleted(Cursor cursor) {
                String draft = null;
                if (cursor != null && cursor.moveToFirst()) {
                    draft = cursor.getString(cursor.getColumnIndex("last_entered_message"));
                    draft = EncryptionHelper.decrypt(null, draft);
                }
                return draft;
            }
        }.execute();
    }

    public void saveLastMessageDraftAsync(final String jid, final String message) {
        new DbTask<Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                saveLastMessageDraft(jid, message);
                return null;
            }
        }.executeEx();
    }

    /**
     * The update helper gets ConversationDAO.this because a bare this inside the DbTask would be
     * the task. duration is captured from the parameter rather than passed as the value. Nothing
     * is inserted if no row matches shortJid.
     */
    public void updateRecordAsync(final String shortJid, final int duration) {
        new DbTask<Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                new DbSingleUpdateExecutable<Void>(ConversationDAO.this,
                        "conversations", null,
                        "jid=?",
                        new String[]{shortJid}) {
                    @Override
                    protected ContentValues toContentValues(Void value) {
                        ContentValues cv = new ContentValues();
                        cv.put("record", duration);
                        return cv;
                    }
                }.execute();
                return null;
            }
        }.executeEx();
    }
}
