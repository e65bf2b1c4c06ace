/*
 * Opens and versions one SQLite database per user name and hands out locked access to it.
 * getInstance keeps one shared helper for the most recent user name. Callers get a DatabaseHandler
 * from acquireLockedDatabaseReadable or acquireLockedDatabaseWritable, use its SQLiteDatabase,
 * then call release. Readers share a read lock while a writer holds the write lock alone. A
 * reference count, kept under its own monitor, opens the database on the first acquire and closes
 * it when the last handler is released. onCreate builds the schema for an empty database, and
 * onUpgrade steps an older schema forward one version at a time.
 */
package com.selvovia.messenger.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jivesoftware.smack.packet.Message;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Shared helper for the current user name; volatile so that the unsynchronized first read in
     * getInstance sees a fully built helper.
     */
    private static volatile DBHelper instance;

    /**
     * Number of handlers acquired but not yet released. It is also the monitor that guards
     * databaseHolder, so opening, reusing and closing the database never overlap.
     */
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * Allows many readable handlers at once or a single writable one. The acquire methods take a
     * lock before entering the referenceCount monitor, and release unlocks inside that monitor.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    /**
     * Also passed to SQLiteOpenHelper as the database name, so each user name gets its own
     * database file.
     */
    private final String username;
    /**
     * The open database shared by every outstanding handler, or null when none is outstanding;
     * read and replaced only by getDatabaseHolder.
     */
    private DatabaseHolder databaseHolder;

    public String getUsername() {
        return username;
    }

    private DBHelper(String userName) {
        // 22 is the schema version: an existing database at a lower version goes through
        // onUpgrade, and a database with no version yet goes through onCreate.
        super(AnsaApplication.getInstance(), userName, null, 22);
        this.username = userName;
        boolean locked = false;
        DatabaseHandler db = null;
        try {
            // Opening writable here makes onCreate or onUpgrade run when the helper is built. The
            // count goes from 0 to 1 and back to 0, so the release in finally closes the database
            // again.
            db = acquireLockedDatabaseWritable();
            locked = true;
        } finally {
            // locked is set only after acquire returns, so an exception while acquiring skips
            // release. A null handler has already handed its write lock back inside acquire, so it
            // is not released here.
            if (locked && db != null)
                db.release();
        }
    }

    /**
     * Builds the whole schema for a database with no tables yet: the tables, the seeded group
     * rows, three unique indexes and one seeded users row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // jid is UNIQUE, so each jid has at most one conversation row.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations " +
                "(jid TEXT UNIQUE NOT NULL, " +
                "record INTEGER DEFAULT 1, " +
                "last_entered_message TEXT DEFAULT '', " +
                "name TEXT, " +
                "last_jid TEXT, " +
                "last_updated INTEGER DEFAULT 0);"
        );
        // Rows are made unique by the (jid, uuid) index created below, so the same uuid may appear
        // under different jids.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages " +
                "(uuid TEXT NOT NULL, " +
                "jid TEXT NOT NULL, " +
                "_from TEXT NOT NULL, " +
                "_to TEXT NOT NULL, " +
                "timestamp INTEGER NOT NULL, " +
                "type TEXT NOT NULL, " +
                "text TEXT, " +
                "thumbnail TEXT, " +
                "checksum TEXT, " +
                "expire INTEGER DEFAULT 0, " +
                "read_time INTEGER DEFAULT 0, " +
                "status INTEGER DEFAULT 0);"
        );
        db.execSQL("CREATE TABLE IF NOT EXISTS users " +
                "(jid TEXT UNIQUE NOT NULL, " +
                "jid_full TEXT NOT NULL, " +
                "first_name TEXT, " +
                "last_name TEXT, " +
                "email TEXT, " +
                "phone TEXT, " +
                "avatar_check_sum TEXT, " +
                "is_info_loaded INTEGER DEFAULT 0, " +
                "display_name TEXT, " +
                "subscription TEXT " +
                ");"
        );
        // group_name is UNIQUE: inserting a name that already exists fails, and db.insert reports
        // this by returning -1 rather than throwing.
        db.execSQL("CREATE TABLE IF NOT EXISTS groups " +
                "(group_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "group_name TEXT UNIQUE NOT NULL" +
                ");"
        );
        // Links users to groups; the jid_group_id index below makes each (group_id, jid) pair
        // unique.
        db.execSQL("CREATE TABLE IF NOT EXISTS users_groups " +
                "(group_id INTEGER NOT NULL, " +
                "jid TEXT NOT NULL" +
                ");"
        );
        // The jid_out_request index below allows at most one row per jid for each out_request
        // value.
        db.execSQL("CREATE TABLE IF NOT EXISTS friend_requests " +
                "(jid TEXT NOT NULL, " +
                "request_text TEXT, " +
                "out_request INTEGER DEFAULT 0, " +
                "create_date INTEGER DEFAULT 0" +
                ");"
        );
        db.execSQL("CREATE TABLE IF NOT EXISTS all_contacts " +
                "(name TEXT NOT NULL, " +
                "raw_contact_id TEXT NOT NULL, " +
                "phone_id INTEGER, " +
                "avatar_uri TEXT, " +
                "show TEXT" +
                ");"
        );
        db.execSQL("CREATE TABLE IF NOT EXISTS postponed_packets " +
                "(uuid TEXT UNIQUE NOT NULL," +
                "packet_xml TEXT NOT NULL" +
                ");"
        );
        // One ContentValues is reused, so each put replaces group_name and each insert adds one
        // group. AUTOINCREMENT gives the groups group_id values in this insertion order.
        ContentValues cv = new ContentValues();
        cv.put("group_name", "2_blocked");
        db.insert("groups", null, cv);
        cv.put("group_name", "Friends");
        db.insert("groups", null, cv);
        cv.put("group_name", "has_blocked_me");
        db.insert("groups", null, cv);
        cv.put("group_name", "removed");
        db.insert("groups", null, cv);
        cv.put("group_name", "3_other");
        db.insert("groups", null, cv);
        // Six groups are named by ConstantsHelper.getGroupOffTheRecord with the arguments 5, 10,
        // 30, 60, 120 and 300.
        cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(5));
        db.insert("groups", null, cv);
        cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(10));
        db.insert("groups", null, cv);
        cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(30));
        db.insert("groups", null, cv);
        cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(60));
        db.insert("groups", null, cv);
        cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(120));
        db.insert("groups", null, cv);
        cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(300));
        db.insert("groups", null, cv);
        cv.put("group_name", "on_the_record");
        db.insert("groups", null, cv);
        cv.put("group_name", "invite_send");
        db.insert("groups", null, cv);
        cv.put("group_name", "addressbook_friends_in_ansa");
        db.insert("groups", null, cv);
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uuid_jid ON messages (jid, uuid)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS jid_group_id ON users_groups (group_id, jid)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS jid_out_request ON friend_requests (jid, out_request)");
        // Clearing removes the group_name left over from the inserts above; otherwise the users
        // insert would carry a column that users does not have.
        cv.clear();
        // Seeds a users row with jid security and a full jid built from Constants.XMPP_SERVER.
        cv.put("jid", "security");
        cv.put("jid_full", "security" + "@" + Constants.XMPP_SERVER);
        db.insert("users", null, cv);
        // Created after the seed rows; it shares the raw_contact_id column with all_contacts.
        db.execSQL("CREATE TABLE IF NOT EXISTS contact_phones " +
                "(raw_contact_id TEXT NOT NULL, " +
                "phone_id INTEGER, " +
                "phone TEXT NOT NULL" +
                ");"
        );
    }

    /**
     * Every case falls through into the next one, so starting at oldVersion runs each later step
     * in order, and newVersion is not read. For example, an oldVersion of 19 adds
     * messages.checksum, then rebuilds all_contacts and creates contact_phones, then adds
     * conversations.last_jid and resets a preference. An oldVersion with no case label reaches
     * default and changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 5:
                db.execSQL("DROP TABLE IF EXISTS unread_messages");
                db.execSQL("ALTER TABLE users ADD COLUMN last_active INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE users ADD COLUMN display_name TEXT");
            // The group inserts in cases 6, 7, 9, 11 and 18 write to the UNIQUE group_name column,
            // so a name that is already present is rejected rather than duplicated.
            case 6: {
                ContentValues cv = new ContentValues();
                cv.put("group_name", "invite_send");
                db.insert("groups", null, cv);
            }
            case 7: {
                ContentValues cv = new ContentValues();
                cv.put("group_name", "addressbook_friends_in_ansa");
                db.insert("groups", null, cv);
                // get all old friendships and store them in temporary array
                Cursor cursor = db.query("friend_requests", null, null, null, "jid", null, null);
                // Grouping by jid in the query above keeps one row per jid, so reinserting cannot
                // collide on the new (jid, out_request) index. The list stays null when no cursor
                // comes back, and reinsertion is then skipped.
                ArrayList<FriendRequest> requests = null;
                if (cursor != null) {
                    requests = (ArrayList<FriendRequest>) FriendRequestsDAO.toFriendRequests(cursor);
                    cursor.close();
                }
                // drop table friend_requests
                db.execSQL("DROP TABLE IF EXISTS friend_requests");
                // create new table friend_requests and set UNIQUE index on columns jid & out_request
                String createFriendRequestsTableQuery =
                        "CREATE TABLE IF NOT EXISTS friend_requests " +
                                "(jid TEXT NOT NULL, " +
                                "request_text TEXT, " +
                                "out_request INTEGER DEFAULT 0" +
                                ");";
                // The rebuilt table has no create_date column; case 16 adds it.
                db.execSQL(createFriendRequestsTableQuery);
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS jid_out_request ON friend_requests (jid, out_request)");
                // insert old friendships into new table friend_requests
                if (requests != null) {
                    for (FriendRequest request : requests) {
                        db.insert("friend_requests", null, FriendRequestsDAO.toContentValues(request));
                    }
                }
            }
            case 8:
                // The new and time columns added here are not carried over by the messages rebuild
                // in case 16.
                db.execSQL("ALTER TABLE messages ADD COLUMN new INTEGER DEFAULT 1");
                db.execSQL("ALTER TABLE messages ADD COLUMN time TEXT DEFAULT ''");
            case 9: {
                ContentValues cv = new ContentValues();
                cv.put("group_name", "removed");
                db.insert("groups", null, cv);
            }
            case 10:
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_updated INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_entered_message TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE users ADD COLUMN subscription TEXT DEFAULT ''");
            case 11: {
                db.delete("groups", "group_name=?", new String[]{"off_the_record"});
                ContentValues cv = new ContentValues();
                cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(5));
                db.insert("groups", null, cv);
                cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(10));
                db.insert("groups", null, cv);
                cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(30));
                db.insert("groups", null, cv);
                cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(60));
                db.insert("groups", null, cv);
                cv.put("group_name", "on_the_record");
                db.insert("groups", null, cv);
            }
            case 12:
                // Runs its own transaction: if any row throws, endTransaction is reached without
                // setTransactionSuccessful, and the re-encryption is rolled back.
                db.beginTransaction();
                try {
                    // get all old (text) messages
                    Cursor cursor = db.query("messages", new String[]{"uuid", "text", "checksum"}, "type=?", new String[]{"text_message"}, null, null, null);
                    if (cursor != null) {
                        // Column indexes are looked up once, before the loop.
                        int uuidId = cursor.getColumnIndex("uuid");
                        int textId = cursor.getColumnIndex("text");
                        int chksmId = cursor.getColumnIndex("checksum");
                        while (cursor.moveToNext()) {
                            String uuid = cursor.getString(uuidId);
                            String text = cursor.getString(textId);
                            String chksum = cursor.getString(chksmId);
                            // create temp Message instance
                            Message message = new Message();
                            // A Message is built only to carry the id, body, checksum and type
                            // into MessagesEncryptor.decrypt; the decrypted text is then read back
                            // from the message.
                            message.setPacketID(uuid);
                            message.setBody(text);
                            message.addExtension(new Message.ChecksumExtension(chksum));
                            message.setMessageType("text_message");
                            // decrypt
                            MessagesEncryptor.decrypt(message);
                            Log.i(DBHelper.class.getSimpleName(), "decrypted message: " + uuid);
                            // encrypt (for database)
                            String body = message.getBody();
                            // The decrypted body is removed before the database-encrypted one is
                            // set, so getBody below returns the new text.
                            message.removeBody("");
                            message.setBody(MessagesEncryptor.encryptForDatabase(body));
                            Log.i(DBHelper.class.getSimpleName(), "encrypted for database message: " + message.getBody());
                            // update database
                            ContentValues cv = new ContentValues();
                            cv.put("text", message.getBody());
                            // Matches by uuid alone, so every row with this uuid gets the new
                            // text, whatever its jid.
                            db.update("messages", cv, "uuid=?", new String[]{uuid});
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            case 13:
                db.execSQL("ALTER TABLE messages ADD COLUMN read_time INTEGER DEFAULT 0");
            case 14:
                // Same definition as in onCreate; IF NOT EXISTS lets this step pass when the table
                // is already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS postponed_packets " +
                        "(uuid TEXT UNIQUE NOT NULL," +
                        "packet_xml TEXT NOT NULL" +
                        ");"
                );
            case 15:
                db.execSQL("ALTER TABLE messages ADD COLUMN thumbnail TEXT");
            case 16:
                // Rebuilds all_contacts, users and messages in one transaction. Each table is
                // copied into a TEMPORARY table, the original is dropped and recreated, and the
                // rows are copied back, so a failure rolls the whole step back.
                db.beginTransaction();
                try {
                    // add column "create_date" into friend_requests table
                    db.execSQL("ALTER TABLE friend_requests ADD COLUMN create_date INTEGER DEFAULT 0");
                    // re-create all_contacts table, encrypting names and phones for database
                    db.execSQL("CREATE TEMPORARY TABLE all_contacts_temp(name, phone, uri);");
                    // Only name, phone and avatar_uri are kept; phone_id and show from the old
                    // rows are not copied.
                    db.execSQL("INSERT INTO all_contacts_temp(name, phone, uri) SELECT name, phone, avatar_uri FROM all_contacts");
                    db.execSQL("DROP TABLE all_contacts");
                    db.execSQL("CREATE TABLE IF NOT EXISTS all_contacts " +
                            "(name TEXT NOT NULL, " +
                            "phone TEXT, " +
                            "phone_id INTEGER, " +
                            "avatar_uri TEXT, " +
                            "show TEXT" +
                            ");"
                    );
                    Cursor cursor = db.rawQuery("SELECT * FROM all_contacts_temp", null);
                    int name;
                    int phone;
                    int uri;
                    if (cursor != null) {
                        name = cursor.getColumnIndex("name");
                        phone = cursor.getColumnIndex("phone");
                        uri = cursor.getColumnIndex("uri");
                        while (cursor.moveToNext()) {
                            // name and phone are encrypted for the database on the way back;
                            // avatar_uri is copied unchanged.
                            db.execSQL("INSERT INTO all_contacts(name, phone, avatar_uri) VALUES(?,?,?)", new String[] {
                                MessagesEncryptor.encryptForDatabase(cursor.getString(name)),
                                MessagesEncryptor.encryptForDatabase(cursor.getString(phone)),
                                cursor.getString(uri)});
                        }
                        cursor.close();
                    }
                    db.execSQL("DROP TABLE all_contacts_temp");

                    // re-create users table, encrypting personal data for database
                    db.execSQL("CREATE TEMPORARY TABLE users_temp(jid, jidf, fn, ln, email, phone, checksum, dn, subscr);");
                    // Only these nine columns are copied. last_active from case 5 is dropped with
                    // the old table, and is_info_loaded takes its default of 0 in every rebuilt
                    // row.
                    db.execSQL("INSERT INTO users_temp(jid, jidf, fn, ln, email, phone, checksum, dn, subscr) SELECT jid, jid_full, first_name, last_name, email, phone, avatar_check_sum, display_name, subscription FROM users");
                    db.execSQL("DROP TABLE users");
                    db.execSQL("CREATE TABLE IF NOT EXISTS users " +
                            "(jid TEXT UNIQUE NOT NULL, " +
                            "jid_full TEXT NOT NULL, " +
                            "first_name TEXT, " +
                            "last_name TEXT, " +
                            "email TEXT, " +
                            "phone TEXT, " +
                            "avatar_check_sum TEXT, " +
                            "is_info_loaded INTEGER DEFAULT 0, " +
                            "display_name TEXT, " +
                            "subscription TEXT " +
                            ");"
                    );
                    // jid, jid_full, avatar_check_sum and subscription are copied unchanged; the
                    // first name, last name, email, phone and display name are encrypted.
                    cursor = db.rawQuery("SELECT * FROM users_temp", null);
                    int jid;
                    int jidf;
                    int fn;
                    int ln;
                    int email;
                    int phone1;
                    int checksum;
                    int dn;
                    int subscr;
                    if (cursor != null) {
                        jid = cursor.getColumnIndex("jid");
                        jidf = cursor.getColumnIndex("jidf");
                        fn = cursor.getColumnIndex("fn");
                        ln = cursor.getColumnIndex("ln");
                        email = cursor.getColumnIndex("email");
                        phone1 = cursor.getColumnIndex("phone");
                        checksum = cursor.getColumnIndex("checksum");
                        dn = cursor.getColumnIndex("dn");
                        subscr = cursor.getColumnIndex("subscr");
                        while (cursor.moveToNext()) {
                            db.execSQL("INSERT INTO users(jid, jid_full, first_name, last_name, email, phone, avatar_check_sum, display_name, subscription) VALUES(?,?,?,?,?,?,?,?,?)", new String[] {
                                cursor.getString(jid),
                                cursor.getString(jidf),
                                MessagesEncryptor.encryptForDatabase(cursor.getString(fn)),
                                MessagesEncryptor.encryptForDatabase(cursor.getString(ln)),
                                MessagesEncryptor.encryptForDatabase(cursor.getString(email)),
                                MessagesEncryptor.encryptForDatabase(cursor.getString(phone1)),
                                cursor.getString(checksum),
                                MessagesEncryptor.encryptForDatabase(cursor.getString(dn)),
                                cursor.getString(subscr)});
                        }
                        cursor.close();
                    }
                    db.execSQL("DROP TABLE users_temp");

                    // re-create messages table, keeping only the current columns
                    db.execSQL("CREATE TEMPORARY TABLE messages_temp(uuid, jid, _from, _to, timestamp, type, text, thumb, expire, readtime, status);");
                    // Only the listed columns survive: new and time from case 8 and checksum are
                    // left out, and case 19 adds checksum back.
                    db.execSQL("INSERT INTO messages_temp(uuid, jid, _from, _to, timestamp, type, text, thumb, expire, readtime, status) SELECT uuid, jid, _from, _to, timestamp, type, text, thumbnail, expire, read_time, status FROM messages");
                    db.execSQL("DROP TABLE messages");
                    db.execSQL("CREATE TABLE IF NOT EXISTS messages " +
                            "(uuid TEXT NOT NULL, " +
                            "jid TEXT NOT NULL, " +
                            "_from TEXT NOT NULL, " +
                            "_to TEXT NOT NULL, " +
                            "timestamp INTEGER NOT NULL, " +
                            "type TEXT NOT NULL, " +
                            "text TEXT, " +
                            "thumbnail TEXT, " +
                            "expire INTEGER DEFAULT 0, " +
                            "read_time INTEGER DEFAULT 0, " +
                            "status INTEGER DEFAULT 0" +
                            ");"
                    );
                    db.execSQL("INSERT INTO messages(uuid, jid, _from, _to, timestamp, type, text, thumbnail, expire, read_time, status) SELECT uuid, jid, _from, _to, timestamp, type, text, thumb, expire, readtime, status FROM messages_temp");
                    db.execSQL("DROP TABLE messages_temp");

                    // set success transaction
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            case 17:
                db.execSQL("ALTER TABLE conversations ADD COLUMN name TEXT");
            case 18: {
                ContentValues cv = new ContentValues();
                // Adds the groups for the arguments 120 and 300, which case 11 did not insert.
                cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(120));
                db.insert("groups", null, cv);
                cv.put("group_name", ConstantsHelper.getGroupOffTheRecord(300));
                db.insert("groups", null, cv);
            }
            case 19:
                // Restores the checksum column that the messages rebuild in case 16 left out.
                db.execSQL("ALTER TABLE messages ADD COLUMN checksum TEXT");
            case 20:
                // re-create all_contacts table and create contact_phones table
                db.execSQL("DROP TABLE IF EXISTS all_contacts");
                // The drop above discards every contact row. The new layout identifies contacts by
                // raw_contact_id and keeps their phone numbers in contact_phones.
                db.execSQL("CREATE TABLE IF NOT EXISTS all_contacts " +
                        "(name TEXT NOT NULL, " +
                        "raw_contact_id TEXT NOT NULL, " +
                        "phone_id INTEGER, " +
                        "avatar_uri TEXT, " +
                        "show TEXT" +
                        ");"
                );
                db.execSQL("CREATE TABLE IF NOT EXISTS contact_phones " +
                        "(raw_contact_id TEXT NOT NULL, " +
                        "phone_id INTEGER, " +
                        "phone TEXT NOT NULL" +
                        ");"
                );
            case 21:
                db.execSQL("ALTER TABLE conversations ADD COLUMN last_jid TEXT");
                // Sets the is_address_book_connected flag in the user preferences to false; this
                // is the only step that writes outside the database.
                AnsaApplication.getUserPreferences().edit().putBoolean("is_address_book_connected", false).apply();
            default:
                break;
        }
    }


    //------------------------------------------------------------------------------------//
    //---------------------------------- Instances ---------------------------------------//
    //------------------------------------------------------------------------------------//

    public static DBHelper getInstance(String userName) {
        // Double-checked locking: the unsynchronized check avoids the monitor when the shared
        // helper already has this user name, and the check is repeated inside the monitor so two
        // threads cannot both build a helper. A different name (TextUtils.equals treats two nulls
        // as equal) builds a new helper, which also opens and closes its database, and replaces
        // the shared one. Helpers handed out earlier keep their own database.
        DBHelper instance = DBHelper.instance;
        if (instance == null || !TextUtils.equals(instance.getUsername(), userName)) {
            synchronized (DBHelper.class) {
                instance = DBHelper.instance;
                if (instance == null || !TextUtils.equals(instance.getUsername(), userName)) {
                    instance = new DBHelper(userName);
                    DBHelper.instance = instance;
                }
            }
        }
        return instance;
    }

    /**
     * Stops database work, then deletes the current user's database file and storage directory.
     * shutdownNow interrupts running tasks and drops queued ones, and the wait is capped at 5
     * seconds. If the wait is interrupted, the stack trace is printed and deletion goes on. The
     * executor is restored last so that later database work can be scheduled.
     */
    public static void deleteAccount() {
        try {
            ThreadSafeHelper.DATABASE_EXECUTOR.shutdownNow();
            ThreadSafeHelper.DATABASE_EXECUTOR.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AnsaApplication.getInstance().deleteDatabase(Helper.getShortJid(Helper
                .getCurrentUserJid()));
        StorageHelper.deleteRecursively(StorageHelper.getCurrentUserStorageDir());
        ThreadSafeHelper.restoreDatabaseExecutor();
    }

    /**
     * With an existing holder, any requested mode returns it unchanged. For CLOSED, finally runs
     * after the return value is taken, so the database is closed and the field cleared while the
     * caller still gets the old holder. With no holder, READ_ONLY or READ_WRITE opens one; a
     * closed database, or a read-only one for READ_WRITE, gives null. UNKNOWN or CLOSED with no
     * holder throws an Error. Callers hold the referenceCount monitor.
     */
    private DatabaseHolder getDatabaseHolder(int accessMode) {
        DatabaseHolder dbHolder;
        if (databaseHolder != null) {
            try {
                dbHolder = databaseHolder;
                return dbHolder;
            } finally {
                if (accessMode == DatabaseHandler.CLOSED) {
                    databaseHolder.database.close();
                    databaseHolder = null;
                }
            }
        }
        if (accessMode == DatabaseHandler.UNKNOWN || accessMode == DatabaseHandler.CLOSED)
            throw new Error("Database hasn't been open yet!");
        SQLiteDatabase database;
        switch (accessMode) {
            case DatabaseHandler.READ_ONLY:
                database = getReadableDatabase();
                assert database != null;
                if (!database.isOpen())
                    return null;
                break;
            case DatabaseHandler.READ_WRITE:
                database = getWritableDatabase();
                assert database != null;
                if (!database.isOpen() || database.isReadOnly())
                    return null;
                break;
            default:
                throw new Error("Bad database open mode!");
        }
        databaseHolder = new DatabaseHolder(database, accessMode);
        return databaseHolder;
    }

    /**
     * Waits until no writer holds the lock, then opens or reuses the database and counts one more
     * handler. If no usable database can be opened, the read lock is given back and null is
     * returned, so callers must check for null and release a non-null handler exactly once.
     */
    public DatabaseHandler acquireLockedDatabaseReadable() {
        DatabaseHandler handler = null;
        readLock.lock();
        synchronized (referenceCount) {
            DatabaseHolder dbHolder = getDatabaseHolder(DatabaseHandler.READ_ONLY);
            if (dbHolder != null) {
                referenceCount.incrementAndGet();
                handler = new DatabaseHandler(dbHolder.database, DatabaseHandler.LOCK_READ);
            } else
                readLock.unlock();
        }
        return handler;
    }

    /**
     * Like the readable variant, but the write lock waits for every other handler to be released
     * and keeps others out until release. It asks for READ_WRITE, yet a holder that is already
     * open is reused whatever its mode.
     */
    public DatabaseHandler acquireLockedDatabaseWritable() {
        DatabaseHandler handler = null;
        writeLock.lock();
        synchronized (referenceCount) {
            DatabaseHolder dbHolder = getDatabaseHolder(DatabaseHandler.READ_WRITE);
            if (dbHolder != null) {
                referenceCount.incrementAndGet();
                handler = new DatabaseHandler(dbHolder.database, DatabaseHandler.LOCK_WRITE);
            } else
                writeLock.unlock();
        }
        return handler;
    }

    /**
     * Decrements the count: at zero, CLOSED closes the database and clears the holder; otherwise
     * UNKNOWN leaves it open. For example, two readers raise the count to 2, the first release
     * takes it to 1 and changes nothing, and the second closes the database. The lock is unlocked
     * last, after the holder is updated.
     */
    private void releaseLockedDatabase(int openMode) {
        synchronized (referenceCount) {
            // the last release closes the database
            getDatabaseHolder(referenceCount.decrementAndGet() == 0 ? DatabaseHandler.CLOSED :
                                            DatabaseHandler.UNKNOWN);
            switch (openMode) {
                case DatabaseHandler.LOCK_WRITE: writeLock.unlock(); break;
                case DatabaseHandler.LOCK_READ: readLock.unlock(); break;
            }
        }
    }


    //------------------------------------------------------------------------------------//
    //------------------------------ Helper classes --------------------------------------//
    //------------------------------------------------------------------------------------//

    private static class DatabaseHolder {

        /**
         * The database that every handler uses until the count falls back to zero.
         */
        public final SQLiteDatabase database;
        public final int accessMode;

        public DatabaseHolder(SQLiteDatabase database, int accessMode) {
            this.database = database;
            this.accessMode = accessMode;
        }
    }

    /**
     * One acquired use of the shared database. It records which lock was taken at acquire so that
     * release unlocks the matching one.
     */
    public final class DatabaseHandler {

        // access modes of the database holder
        private static final int CLOSED = -1;
        /**
         * UNKNOWN asks getDatabaseHolder for the current holder without opening or closing it;
         * CLOSED asks it to close.
         */
        private static final int UNKNOWN = 0;
        private static final int READ_ONLY = 1;
        private static final int READ_WRITE = 2;

        // lock kinds held by a handler
        private static final int LOCK_WRITE = 0;
        private static final int LOCK_READ = 1;

        private final SQLiteDatabase database;
        private final int openMode;

        /**
         * Created only by the acquire methods, after the lock named by openMode is taken and the
         * handler is counted.
         */
        private DatabaseHandler(SQLiteDatabase database, int openMode) {
            this.database = database;
            this.openMode = openMode;
        }

        /**
         * Usable only until release; once the last handler is released, this database object is
         * closed.
         */
        public SQLiteDatabase getDatabase() {
            return database;
        }

        /**
         * Call once per acquire: each call decrements the shared count and unlocks this handler's
         * lock, and a second call would unlock a lock this thread no longer holds.
         */
        public void release() {
            DBHelper.this.releaseLockedDatabase(openMode);
        }
    }
}
