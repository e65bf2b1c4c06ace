/*
 * Stores chat messages in the "messages" SQLite table and reads them back as Message objects.
 * Writes turn a Message into ContentValues, with the body encrypted; reads turn each cursor row
 * back into a Message, decrypting the body, recomputing the remaining self-destruct time and
 * deriving the media file path. Queries that return full messages go through one private read
 * helper. Each synchronous operation has an Async twin that runs it in a DbTask and passes the
 * result to an IAsyncTransactionListener. insertOrUpdateMessage also creates the message's
 * conversation through ConversationDAO if it is missing, and updates its last-update time.
 */
package com.selvovia.messenger.database.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DBHelper;
import com.selvovia.messenger.database.DbDeleteExecutable;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbSingleUpdateExecutable;
import com.selvovia.messenger.database.DbSingleWriteExecutable;
import com.selvovia.messenger.database.DbTask;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.network.amazon.AmazonHelper;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class MessagesDAO extends BaseDAO {
    /**
     * No-op callback that insertOrUpdateMessage uses when the caller passes null, so the write
     * path can call onConversationCreated without null checks.
     */
    private static final ConversationCallback CONVERSATION_CALLBACK_STUB = new ConversationCallback() {
        @Override
        public void onConversationCreated(final Conversation conversation) {
        }
    };

    public MessagesDAO() {
    }

    public MessagesDAO(String key) {
        super(key);
    }

    private ContentValues toContentValuesSkipBody(Message message) {
        return toContentValues(message, true);
    }

    /**
     * With skipBody set, "text" is left out, so an update built from these values keeps the stored
     * body. read_time and checksum are only put when set, so an update never overwrites stored
     * values with 0 or empty. As a side effect, a message with no resource gets one from the
     * preference "resource_<conversationId>", or else from XmppConnector.
     */
    private static ContentValues toContentValues(Message message, boolean skipBody) {
        ContentValues cv = new ContentValues();

        cv.put("jid", message.getConversationId());
        cv.put("uuid", message.getPacketID());
        cv.put("_from", Helper.getShortJid(message.getFrom()));
        cv.put("_to", Helper.getShortJid(message.getTo()));
        cv.put("timestamp", message.getTimestamp());
        cv.put("type", message.getMessageType());
        if (!skipBody) {
            cv.put("text", MessagesEncryptor.encryptForDatabase(message.getBody()));
        }
        cv.put("expire", message.getExpire());
        cv.put("status", message.getStatus().asInt());
        if (TextUtils.isEmpty(message.getResource())) {
            message.setResource(AnsaApplication.getUserPreferences().getString("resource_" + message.getConversationId(), null));
            if (TextUtils.isEmpty(message.getResource())) {
                message.setResource(XmppConnector.getResource());
            }
        }
        if (message.getReadTime() > 0L) {
            cv.put("read_time", message.getReadTime());
        }

        String checksum = message.getChecksum();
        if (!TextUtils.isEmpty(checksum)) {
            cv.put("checksum", checksum);
        }
        return cv;
    }

    /**
     * Returns null, not an empty list, when the cursor is null, closed or has no rows; in the
     * empty case the cursor is also closed. Callers must null-check the result.
     * getColumnIndexOrThrow throws IllegalArgumentException if any of the twelve columns is
     * missing, so the query must select all of them.
     */
    private ArrayList<Message> toMessages(Cursor cursor) throws IllegalArgumentException {
        ArrayList<Message> messages = null;

        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            messages = new ArrayList<>();

            int jidIndex = cursor.getColumnIndexOrThrow("jid");
            int uuidIndex = cursor.getColumnIndexOrThrow("uuid");
            int fromIndex = cursor.getColumnIndexOrThrow("_from");
            int toIndex = cursor.getColumnIndexOrThrow("_to");
            int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            int textIndex = cursor.getColumnIndexOrThrow("text");
            int expIndex = cursor.getColumnIndexOrThrow("expire");
            int statusIndex = cursor.getColumnIndexOrThrow("status");
            int readTimeIndex = cursor.getColumnIndexOrThrow("read_time");
            int thumbIndex = cursor.getColumnIndexOrThrow("thumbnail");
            int checksumIndex = cursor.getColumnIndexOrThrow("checksum");

            do {
                Message m = new Message();

                m.setConversationId(cursor.getString(jidIndex));
                m.setPacketID(cursor.getString(uuidIndex));
                m.setStatus(cursor.getInt(statusIndex));
                m.setTimestamp(cursor.getLong(timestampIndex));
                m.setFrom(cursor.getString(fromIndex));
                m.setTo(cursor.getString(toIndex));
                m.setMessageType(cursor.getString(typeIndex));
                m.setExpire(cursor.getInt(expIndex));
                m.setReadTime(cursor.getLong(readTimeIndex));

                // Remaining self-destruct time; messages whose timer has run out are skipped
                int expireTime = m.getExpire();
                // Example: expire 30 and read 12.5 s ago gives diff 30 - 12 = 18, so the timer
                // shows 18 s. If read 40 s ago, diff is -10 and the row is dropped. Here continue
                // goes to the while test, so the cursor still advances. A read time in the future
                // gives a diff above expire, so the full expire value is kept.
                if (m.getExpire() > 0 && m.getReadTime() > 0) {
                    int diffTime = m.getExpire() - (int) ((System.currentTimeMillis() - m.getReadTime()) / 1000);
                    if (diffTime < expireTime) {
                        if (diffTime < 0) {
                            continue;
                        }
                        expireTime = diffTime;
                    }
                }
                m.setExpireTime(expireTime);

                String body = cursor.getString(textIndex);
                m.setBody(MessagesEncryptor.decryptForDatabase(body));

                String thumbnailPath = cursor.getString(thumbIndex);
                m.setThumbFile(!TextUtils.isEmpty(thumbnailPath) ? new File(thumbnailPath) : null);

                // Media files are expected under the per-type folder of the conversation, named by
                // packet id. Other types get no file.
                if (m.isImage()) {
                    m.setFile(new File(StorageHelper.getImagesDirForConversation(m.getConversationId()), m.getPacketID()));
                } else if (m.isVideo()) {
                    m.setFile(new File(StorageHelper.getVideosDirForConversation(m.getConversationId()), m.getPacketID()));
                } else if (m.isAudio()) {
                    m.setFile(new File(StorageHelper.getAudiosDirForConversation(m.getConversationId()), m.getPacketID()));
                }
                // The checksum extension is added even when the column is null.
                m.addExtension(new Message.ChecksumExtension(cursor.getString(checksumIndex)));

                messages.add(m);
            } while (cursor.moveToNext());
        } else if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return messages;
    }

    /**
     * Newest first, leaving out rows still downloading or waiting to start. justMy restricts rows
     * to the current user's short JID. The limit uses SQLite's "offset, count" form: offset 20 and
     * limit 10 give "20, 10", which skips 20 rows and returns 10. A limit of 0 or a negative
     * offset means no limit.
     */
    public List<Message> getMessages(String jid, boolean justMy, int offset, int limit) {
        String selection = "jid=? AND status NOT IN(?,?)";
        if (justMy) {
            selection += " AND _from=?";
        }
        String[] args;
        if (justMy) {
            args = new String[]{jid, String.valueOf(Message.Status.DOWNLOADING.asInt()),
                    String.valueOf(Message.Status.START_DOWNLOADING.asInt()),
                    Helper.getShortJid(Helper.getCurrentUserJid())};
        } else {
            args = new String[]{jid, String.valueOf(Message.Status.DOWNLOADING.asInt()),
                    String.valueOf(Message.Status.START_DOWNLOADING.asInt())};
        }
        String order = "timestamp DESC";

        String limitStr = null;
        if (limit > 0 && offset >= 0) {
            limitStr = offset + ", " + limit;
        }

        return getMessages(null, selection, args, null, order, limitStr);
    }

    /**
     * The read helper for every full-message query. Callers pass null columns so all columns are
     * selected, which toMessages needs. A query with no rows yields null.
     */
    private List<Message> getMessages(String[] columns, String where, String[] args, String groupBy, String orderBy, String limit) {
        return new DbReadExecutable<List<Message>>(this, "messages", columns, where, args, groupBy, orderBy, limit) {
            @Override
            protected List<Message> onTransactionCompleted(Cursor cursor) {
                List<Message> messages = null;
                if (cursor != null) {
                    messages = toMessages(cursor);
                }
                return messages;
            }
        }.execute();
    }

    public List<Message> getMessages(final String jid, final int offset, final int limit) {
        return getMessages(jid, false, offset, limit);
    }

    /**
     * Passes offset 0 and limit 0, so every message the current user sent in the conversation is
     * loaded, not a page.
     */
    public void getMyMessagesAsync(final String jid, IAsyncTransactionListener<Collection<Message>> listener) {
        new DbTask<String, Collection<Message>>(listener) {
            @Override
            public Collection<Message> doInBackground(final String... params) {
                return getMessages(params[0], true, 0, 0);
            }
        }.executeEx(jid);
    }

    /**
     * Returns true only when a row with the same uuid already existed and was updated, since only
     * that path sets id to 0. A fresh insert returns its row id and so gives false. A deleted
     * tombstone returns -1, also false.
     */
    public boolean insertOrUpdateMessage(final Message message, final boolean resetOtrTime, final ConversationCallback conversationCallback) {
        final ConversationCallback finalConversationCallback = conversationCallback == null ? CONVERSATION_CALLBACK_STUB : conversationCallback;
        Long result = new DbSingleWriteExecutable<Message>(this, "messages", message) {
            @Override
            public Long execute() {
                // The locked writable handle is held for the whole lookup, write and conversation
                // update, and is released in the finally block.
                final DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseWritable();
                Cursor cursor = null;
                boolean messageExists = false;
                long id;
                long timestamp = -1;
                String text = null;
                int status = -1;
                try {
                    // Reads only what the merge needs from any existing row with this uuid: its
                    // status, timestamp and stored encrypted text.
                    cursor = db.getDatabase().query(table,
                            new String[]{"uuid", "timestamp", "status", "text"},
                            "uuid=?", new String[]{value.getPacketID()},
                            null, null, null, "1");

                    if (cursor != null) {
                        messageExists = cursor.moveToFirst();

                        if (messageExists) {
                            status = cursor.getInt(cursor.getColumnIndex("status"));
                            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                            text = cursor.getString(cursor.getColumnIndex("text"));
                        }
                    }

                    // Uses the override below, so these values include the encrypted body, unlike
                    // toContentValuesSkipBody.
                    final ContentValues cv = toContentValues(value);

                    if (messageExists) {
                        // With resetOtrTime, re-receiving a self-destructing message restarts its
                        // timer: the expire time is reset, the message is marked unread and the
                        // read time is written back.
                        if (resetOtrTime && value.getExpire() > 0) {
                            value.setExpireTime(value.getExpire());
                            value.setRead(false);
                            cv.put("expire", value.getExpire());
                            cv.put("read_time", value.getReadTime());
                        }
                        // A text message whose stored text differs from the newly encrypted text
                        // counts as an edit. Its status becomes EDITED and the timestamp is left
                        // out, so the row keeps its original time. If the stored timestamp is
                        // newer (stored 2000, incoming 1500), the stored text and timestamp are
                        // put back, so an older edit cannot replace a newer one.
                        if ("text_message".equals(value.getMessageType()) && !TextUtils.equals(text, cv.getAsString("text"))) {
                            value.setStatus(Message.Status.EDITED);
                            cv.put("status", value.getStatus().asInt());
                            cv.remove("timestamp");
                            if (timestamp > value.getTimestamp()) {
                                cv.put("text", text);
                                cv.put("timestamp", timestamp);
                            }
                        } else if (status == Message.Status.DELETED.asInt()) {
                            AmazonHelper.deleteFileAsync(value);
                            return -1L;
                        }
                        db.getDatabase().update(table, cv, "uuid=?",
                                new String[]{value.getPacketID()});
                        id = 0L;
                    } else {
                        id = db.getDatabase().insert(table, null, cv);
                    }

                    // Creates the conversation on the first message for a JID and reports it
                    // through the callback. Either way, the conversation's last-update time
                    // becomes this message's timestamp.
                    ConversationDAO cDao = new ConversationDAO();
                    long time = value.getTimestamp();
                    if (!cDao.conversationExists(value.getConversationId())) {
                        Conversation conv = new Conversation(value.getConversationId());
                        conv.setUsername(value.getConversationId());
                        conv.setLastUpdated(value.getTimestamp());
                        conv.setHasNewMessages(true);
                        conv.setLastMessage(value.getMessageType());
                        conv.setLastUpdated(time == 0 ? value.getTimestamp() : time);
                        cDao.createConversation(conv);
                        finalConversationCallback.onConversationCreated(conv);
                    }

                    cDao.updateLastTime(time == 0 ? value.getTimestamp() : time, value.getConversationId());
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    db.release();
                }
                return id;
            }

            @Override
            protected ContentValues toContentValues(final Message value) {
                return MessagesDAO.toContentValues(value, false);
            }
        }.execute();
        // A null result from execute also maps to false.
        return result != null && result == 0L;
    }

    public void insertOrUpdateMessageAsync(final Message message, final ConversationCallback callback, IAsyncTransactionListener<Pair<Message, Boolean>> listener) {
        new DbTask<Message, Pair<Message, Boolean>>(listener) {
            @Override
            public Pair<Message, Boolean> doInBackground(final Message... params) {
                // Passes false for resetOtrTime, so a re-saved self-destructing message keeps its
                // running timer.
                return Pair.create(params[0], insertOrUpdateMessage(params[0], false, callback));
            }
        }.executeEx(message);
    }

    /**
     * Moves messages that oldTo sent in the conversation keyed oldTo, setting both jid and _from
     * to newTo. It then rewrites rows addressed to oldTo through updateMessagesTo. The result only
     * reflects the first update.
     */
    public boolean updateMessages(final String oldTo, final String newTo) {
        final String[] cv = new String[]{newTo};
        final String where = "_from=? AND jid=?";
        final String[] args = new String[]{oldTo, oldTo};

        Long change = new DbSingleUpdateExecutable<String[]>(this, "messages", cv, where, args) {
            @Override
            protected ContentValues toContentValues(final String[] value) {
                ContentValues cv = new ContentValues();
                cv.put("jid", value[0]);
                cv.put("_from", value[0]);
                return cv;
            }
        }.execute();

        updateMessagesTo(oldTo, newTo);

        return change != null && change > 0L;
    }

    /**
     * Every row whose _to is oldTo gets jid and _to set to newTo, whatever its current jid.
     */
    public boolean updateMessagesTo(final String oldTo, final String newTo) {
        final String[] cv = new String[]{newTo};
        final String where = "_to=?";
        final String[] args = new String[]{oldTo};

        Long change = new DbSingleUpdateExecutable<String[]>(this, "messages", cv, where, args) {
            @Override
            protected ContentValues toContentValues(final String[] value) {
                ContentValues cv = new ContentValues();
                cv.put("jid", value[0]);
                cv.put("_to", value[0]);
                return cv;
            }
        }.execute();

        return change != null && change > 0L;
    }

    public void insertEditedOrIncomingMessageAsync(final Message message, final ConversationCallback callback, IAsyncTransactionListener<Pair<Message, Boolean>> listener) {
        new DbTask<Message, Pair<Message, Boolean>>(listener) {
            @Override
            public Pair<Message, Boolean> doInBackground(final Message... params) {
                // Unlike insertOrUpdateMessageAsync, this passes true for resetOtrTime, so an
                // incoming or edited copy restarts the self-destruct timer.
                return Pair.create(params[0], insertOrUpdateMessage(params[0], true, callback));
            }
        }.executeEx(message);
    }

    /**
     * Incoming messages (sender is not the current user) still waiting in START_DOWNLOADING.
     */
    public List<Message> getMessagesForDownload() {
        String selection = "status=? AND _from<>?";
        String[] args = new String[]{String.valueOf(Message.Status.START_DOWNLOADING.asInt()),
                Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId())};
        return getMessages(null, selection, args, null, null, null);
    }

    /**
     * The current user's image, video or audio messages that are still UPLOADING or ended in
     * ERROR.
     */
    public List<Message> getMessagesForUpload() {
        String selection = "_from=? AND status IN (?, ?) AND type IN (?, ?, ?)";
        String[] args = new String[]{Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId()), String.valueOf(Message.Status.UPLOADING.asInt()), String.valueOf(Message.Status.ERROR.asInt()),
                "image_message", "video_message", "audio_message"};
        return getMessages(null, selection, args, null, null, null);
    }

    /**
     * With byMe, every message in the conversation is deleted. Otherwise only rows sent by ident
     * are deleted. Returns ident when at least one row was removed, else null.
     */
    public String clearConversation(final String ident, boolean byMe) {
        String selection = "jid=?";

        String[] args;
        if (byMe) {
            args = new String[]{ident};
        } else {
            selection += " AND _from=?";
            args = new String[]{ident, ident};
        }

        Integer result = new DbDeleteExecutable(this, "messages", selection, args).execute();
        return result != null && result > 0 ? ident : null;
    }

    public void clearConversationAsync(final String jid, final boolean byMe, IAsyncTransactionListener<String> listener) {
        new DbTask<Void, String>(listener) {
            @Override
            public String doInBackground(final Void... unused) {
                return clearConversation(jid, byMe);
            }
        }.executeEx();
    }

    /**
     * Type of the newest unread incoming message (sender equals the conversation JID, read_time
     * 0), leaving out errored, downloading and deleted rows. Returns null when there is none.
     */
    public String getLastIncomingMessageType(final String jid) {
        String sql = "SELECT type FROM messages" +
                " WHERE jid=? AND _from=?" +
                " AND read_time=? AND " +
                "status NOT IN (?, ?, ?, ?)" +
                " ORDER BY timestamp DESC LIMIT 1";
        String[] args = new String[]{jid, jid, "0", String.valueOf(Message.Status.ERROR.asInt()),
                String.valueOf(Message.Status.START_DOWNLOADING.asInt()), String.valueOf(Message.Status.DOWNLOADING.asInt()),
                String.valueOf(Message.Status.DELETED.asInt())};

        return new DbReadExecutable<String>(this, sql, args) {
            @Override
            protected String onTransactionCompleted(Cursor cursor) {
                String lastType = null;
                if (cursor != null && cursor.moveToFirst()) {
                    lastType = cursor.getString(0);
                }

                return lastType;
            }
        }.execute();
    }

    public void getLastIncomingMessageTypeAsync(final String jid, IAsyncTransactionListener<String> listener) {
        new DbTask<Void, String>(listener) {
            @Override
            public String doInBackground(final Void... unused) {
                return getLastIncomingMessageType(jid);
            }
        }.executeEx();
    }

    /**
     * The status filter keeps an update from moving a message backwards. DELIVERED gives NOT
     * IN(DELIVERED, READ, EDITED, DELETED, ERROR), so a row already READ stays READ. READ excludes
     * READ, EDITED, DELETED and ERROR. ERROR excludes ERROR and DELETED. Any other status only
     * excludes itself. With neither flag set, there is no status filter.
     */
    private boolean updateMessage(final Message msg, final boolean checkStatus, final boolean skipContents) {
        StringBuilder whereClause = new StringBuilder("uuid=? AND jid=?");

        List<Integer> statusNot = new ArrayList<>();

        if (checkStatus || skipContents) {
            Message.Status messageStatus = msg.getStatus();
            statusNot.add(messageStatus.asInt());
            if (messageStatus == Message.Status.DELIVERED || messageStatus == Message.Status.READ) {
                if (messageStatus != Message.Status.READ) {
                    statusNot.add(Message.Status.READ.asInt());
                }
                statusNot.add(Message.Status.EDITED.asInt());
                statusNot.add(Message.Status.DELETED.asInt());
                statusNot.add(Message.Status.ERROR.asInt());
            } else if (messageStatus == Message.Status.ERROR) {
                statusNot.add(Message.Status.DELETED.asInt());
            }


            whereClause.append(" AND ").append("status").append(" NOT IN(")
                    .append(makePlaceholders(statusNot.size())).append(")");
        }

        // Holds the uuid, the conversation id and one value per excluded status, in the order the
        // placeholders were appended.
        String[] args = new String[statusNot.size() + 2];
        args[0] = msg.getPacketID();
        args[1] = msg.getConversationId();
        for (int i = 2; i < args.length; i++) {
            args[i] = String.valueOf(statusNot.get(i - 2));
        }
        statusNot.clear();

        String where = whereClause.toString();

        Long result = new DbSingleUpdateExecutable<Message>(this, "messages", msg, where, args) {
            @Override
            protected ContentValues toContentValues(Message value) {
                ContentValues cv;
                // A status-only update writes just status and, when set, read_time. A full update
                // writes every column except the body.
                if (skipContents) {
                    cv = new ContentValues();
                    cv.put("status", msg.getStatus().asInt());
                    if (msg.getReadTime() > 0) {
                        cv.put("read_time", msg.getReadTime());
                    }
                } else {
                    cv = MessagesDAO.this.toContentValuesSkipBody(msg);
                }
                return cv;
            }
        }.execute();

        // After a status-only update, the row is re-read and copyTo is called with msg as the
        // target. This happens even when the filter blocked the write, so the message handed back
        // follows the stored row.
        if (skipContents) {
            Message updatedMessage = getMessage(msg.getPacketID());
            if (updatedMessage != null) {
                updatedMessage.copyTo(msg);
            }
        }

        return result != null && result > 0L;
    }

    public void updateMessageAsync(final Message msg, final boolean checkStatus, IAsyncTransactionListener<Pair<Message, Boolean>> listener) {
        new DbTask<Message, Pair<Message, Boolean>>(listener) {
            @Override
            public Pair<Message, Boolean> doInBackground(final Message... params) {
                return Pair.create(params[0], updateMessage(params[0], checkStatus, false));
            }
        }.executeEx(msg.copy());
    }

    public void updateMessageStatusAsync(final Message msg, IAsyncTransactionListener<Pair<Message, Boolean>> listener) {
        new DbTask<Message, Pair<Message, Boolean>>(listener) {
            @Override
            public Pair<Message, Boolean> doInBackground(final Message... params) {
                boolean result = updateMessage(params[0], true, true);
                return Pair.create(params[0], result);
            }
        }.executeEx(msg.copy());
    }

    /**
     * A manual delete only sets status to DELETED. insertOrUpdateMessage treats that row as a
     * tombstone, so a re-delivered copy is not restored. Otherwise the row is removed. Returns
     * true when at least one row changed.
     */
    public boolean deleteMessage(boolean deleteManual, String packetId) {
        Log.e("OFFLINE MESSAGES", "deleting message: " + packetId + ", isManual: " + deleteManual);
        boolean result;
        if (deleteManual) {
            Long resultUpdate = new DbSingleUpdateExecutable<Void>(this, "messages", null, "uuid=?",
                    new String[]{packetId}) {
                @Override
                protected ContentValues toContentValues(final Void value) {
                    ContentValues cv = new ContentValues();
                    cv.put("status", Message.Status.DELETED.asInt());
                    return cv;
                }
            }.execute();
            result = resultUpdate != null && resultUpdate > 0L;
        } else {
            Integer resultDelete = new DbDeleteExecutable(this, "messages", "uuid=?", new String[]{packetId}).execute();
            result = resultDelete != null && resultDelete > 0;
        }

        return result;
    }

    public void deleteMessageAsync(String packetId, boolean deleteManual, IAsyncTransactionListener<Boolean> listener) {
        new DbTask<String, Boolean>(listener) {
            @Override
            public Boolean doInBackground(final String... params) {
                String packetId = params[0];
                return deleteMessage(deleteManual, packetId);
            }
        }.executeEx(packetId);
    }

    /**
     * Returns null when no row matches, or when the only match has an expired self-destruct timer,
     * because toMessages skips such rows.
     */
    public Message getMessage(String packetID) {
        return new DbReadExecutable<Message>(this, "messages", null, "uuid=?", new String[]{packetID},
                null, null, "1") {
            @Override
            protected Message onTransactionCompleted(Cursor cursor) {
                Message message = null;
                if (cursor != null) {
                    ArrayList<Message> msgs = toMessages(cursor);
                    if (msgs != null && !msgs.isEmpty()) {
                        message = msgs.get(0);
                    }
                }
                return message;
            }
        }.execute();
    }

    public void getMessageAsync(final String packetID, IAsyncTransactionListener<Message> listener) {
        new DbTask<Void, Message>(listener) {
            @Override
            public Message doInBackground(final Void... unused) {
                return getMessage(packetID);
            }
        }.executeEx();
    }

    /**
     * Image and drawing messages of one conversation, oldest first, leaving out rows that are
     * deleted, downloading, waiting to download or errored.
     */
    public List<Message> getMessagesWithImages(String conversationJid) {
        String selection = "jid=? AND (type=? OR type=?)" +
                " AND status NOT IN(?,?,?,?)";
        String[] args = {conversationJid, "image_message", "drawing_message", String.valueOf(Message.Status.DELETED.asInt()),
                String.valueOf(Message.Status.DOWNLOADING.asInt()), String.valueOf(Message.Status.START_DOWNLOADING.asInt()),
                String.valueOf(Message.Status.ERROR.asInt())};
        String order = "timestamp ASC";
        return getMessages(null, selection, args, null, order, null);
    }

    /**
     * Self-destructing messages whose timer has started. Since AND binds tighter than OR, this
     * means incoming rows that have a read time or are READ or EDITED, or outgoing rows that are
     * READ or EDITED.
     */
    public List<Message> getOTRMessages() {
        String selection = "expire > 0 AND (" +
                "(read_time> 0 OR status IN (?, ?)) AND _from<>? OR " +
                "status IN (?, ?) AND _from=?)";
        String jid = Helper.getShortJid(Helper.getCurrentUserJid());
        String readStatus = String.valueOf(Message.Status.READ.asInt());
        String editedStatus = String.valueOf(Message.Status.EDITED.asInt());
        String[] args = new String[]{readStatus, editedStatus, jid, readStatus, editedStatus, jid};
        return getMessages(null, selection, args, null, null, null);
    }

    /**
     * Called by insertOrUpdateMessage, inside the database write lock, right after it creates a
     * missing conversation.
     */
    public interface ConversationCallback {
        void onConversationCreated(final Conversation conversation);
    }
}
