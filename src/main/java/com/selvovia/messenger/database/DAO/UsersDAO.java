/*
 * Stores XMPP vCard users in the SQLite "users" table and their group memberships in
 * "users_groups", which links to group names in "groups". Rows are keyed by the shortened jid,
 * while the full jid is kept in jid_full; names, phone, email and display name are encrypted with
 * MessagesEncryptor on the way in and decrypted in toUsers on the way out. Reads go through
 * DbReadExecutable callbacks. Inserts and updates go through DbSingleWriteExecutable and
 * DbSingleUpdateExecutable, whose afterTransaction hooks replace the group rows using the same
 * database handle. The async methods wrap the synchronous ones in DbTask, and getUser can replace
 * stored groups with live roster groups.
 */
package com.selvovia.messenger.database.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.database.DBHelper;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbSingleUpdateExecutable;
import com.selvovia.messenger.database.DbSingleWriteExecutable;
import com.selvovia.messenger.database.DbTask;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.OutValue;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionUtils;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class UsersDAO extends BaseDAO {

    /**
     * Maps a vCard to "users" columns. Display name and subscription are added only when
     * non-empty, so an update with an empty value leaves the stored column unchanged instead of
     * blanking it. The avatar checksum and subscription are stored unencrypted.
     */
    private static ContentValues toContentValues(VCard vCard) {
        ContentValues cv = new ContentValues();
        cv.put("first_name", MessagesEncryptor.encryptForDatabase(vCard.getFirstName()));
        cv.put("last_name", MessagesEncryptor.encryptForDatabase(vCard.getLastName()));
        cv.put("jid", Helper.getShortJid(vCard.getJabberId()));
        cv.put("jid_full", vCard.getJabberId());
        cv.put("phone", MessagesEncryptor.encryptForDatabase(vCard.getField("TEL")));
        cv.put("email", MessagesEncryptor.encryptForDatabase(vCard.getEmail()));
        cv.put("avatar_check_sum", vCard.getField("CHECKSUM"));
        cv.put("is_info_loaded", vCard.isInfoLoaded());

        String displayName = vCard.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            cv.put("display_name", MessagesEncryptor.encryptForDatabase(displayName));
        }

        String subscr = vCard.getField("subscription");
        if (!TextUtils.isEmpty(subscr))
            cv.put("subscription", subscr);

        return cv;
    }

    /**
     * Returns null rather than an empty list when the cursor has no rows, so every caller checks
     * for null. Column indexes are resolved once before the loop, and getColumnIndexOrThrow fails
     * unless the query selected all nine columns.
     */
    public List<VCard> toUsers(Cursor cursor) {
        List<VCard> users = null;

        if (cursor.moveToFirst()) {
            users = new ArrayList<VCard>();

            int jid_full_col = cursor.getColumnIndexOrThrow("jid_full");
            int first_name_col = cursor.getColumnIndexOrThrow("first_name");
            int last_name_col = cursor.getColumnIndexOrThrow("last_name");
            int phone_col = cursor.getColumnIndexOrThrow("phone");
            int email_col = cursor.getColumnIndexOrThrow("email");
            int check_sum_col = cursor.getColumnIndexOrThrow("avatar_check_sum");
            int display_name_col = cursor.getColumnIndexOrThrow("display_name");
            int subscription_col = cursor.getColumnIndexOrThrow("subscription");
            int is_info_loaded_col = cursor.getColumnIndexOrThrow("is_info_loaded");
            do {
                VCard user = new VCard();
                user.setJabberId(cursor.getString(jid_full_col));
                user.setFirstName(MessagesEncryptor.decryptForDatabase(cursor.getString(first_name_col)));
                user.setLastName(MessagesEncryptor.decryptForDatabase(cursor.getString(last_name_col)));
                user.setField("TEL", MessagesEncryptor.decryptForDatabase(cursor.getString(phone_col)));
                user.setEmail(MessagesEncryptor.decryptForDatabase(cursor.getString(email_col)));

                // Each row triggers its own users_groups query, so reading N users costs N extra
                // queries.
                user.setUserGroups(getUserGroups(user.getJabberId()));

                user.setField("CHECKSUM", cursor.getString(check_sum_col));
                user.setDisplayName(MessagesEncryptor.decryptForDatabase(cursor.getString(display_name_col)));
                user.setField("subscription", cursor.getString(subscription_col));
                // The boolean was written through ContentValues as 1 or 0; any other stored value
                // reads as false.
                user.setInfoLoaded(cursor.getInt(is_info_loaded_col) == 1);

                users.add(user);
            } while (cursor.moveToNext());

        }

        return users;
    }

    /**
     * Looks up an exact match on the already-shortened jid and writes the rowid into tableId, or
     * -1 when there is no row; tableId may be null. A null result from execute is treated as "does
     * not exist".
     */
    private boolean userExists(final String jid, final OutValue<Long> tableId) {
        Boolean result = new DbReadExecutable<Boolean>(
                this,
                "SELECT rowid FROM users WHERE jid=? LIMIT 1",
                new String[] { jid }) {
            @Override
            protected Boolean onTransactionCompleted(Cursor cursor) {
                boolean answer = cursor != null && cursor.moveToFirst();
                if(null != tableId)
                    tableId.value = answer?cursor.getLong(cursor.getColumnIndexOrThrow("rowid")):-1;
                return answer;
            }
        }.execute();
        return result != null && result;
    }

    /**
     * Returns true only when all of these hold: the vCard has a phone, a stored user has that
     * phone, that user is in "Friends", its subscription is not "none", and some row with that
     * phone has subscription "both". For example, a friend with subscription "to" passes the first
     * check but fails the second query, so the result is false. Phones are matched by comparing
     * encrypted values, which relies on encryptForDatabase returning the same output for the same
     * input.
     */
    public boolean contactExists(VCard vCard) {
        if (!TextUtils.isEmpty(vCard.getField("TEL"))) {
            VCard v = getUserFromPhone(vCard.getField("TEL"));

            if (v != null &&
                    getUserGroups(v.getJabberId()).contains("Friends")
                    && !RosterPacket.ItemType.none.name().equalsIgnoreCase(v.getField("subscription"))) {
                Boolean result = new DbReadExecutable<Boolean>(
                        this,
                        "SELECT subscription FROM users WHERE subscription=? AND phone=?",
                        new String[]{
                                RosterPacket.ItemType.both.name(),
                                MessagesEncryptor.encryptForDatabase(v.getField("TEL"))
                        }) {
                    @Override
                    protected Boolean onTransactionCompleted(Cursor cursor) {
                        return cursor != null && cursor.getCount() > 0;
                    }
                }.execute();
                return result != null && result;
            }
        }

        return false;
    }

    /**
     * Removes every membership row for the user. It is always called right before
     * insertUserGroups, so the user's groups are replaced rather than added to.
     */
    private static void deleteUserGroups(SQLiteDatabase db, VCard vCard) {
        db.delete("users_groups", "jid=?",
                new String[] { Helper.getShortJid(vCard.getJabberId()) });
    }

    /**
     * Builds a map from group_name to group_id from the whole "groups" table, then inserts one
     * users_groups row for each of the vCard's group names that passes the check below. If two
     * group rows share a name, the later one wins in the map.
     */
    private static void insertUserGroups(SQLiteDatabase db, VCard vCard) {
        HashMap<String, Long> map = new HashMap<String, Long>();

        Cursor c = null;
        try {
            c = db.query("groups", null, null, null, null, null, null, null);
            if(null != c) {
                int id = c.getColumnIndexOrThrow("group_id"),
                        name = c.getColumnIndexOrThrow("group_name");
                while (c.moveToNext())
                    map.put(c.getString(name), c.getLong(id));
            }
        } finally {
            if(null != c && !c.isClosed())
                c.close();
        }

        // When the table's group count equals the vCard's group count, the containsKey check no
        // longer filters the names.
        boolean isSameSize = map.size() == vCard.getUserGroups().size();

        for (String s : vCard.getUserGroups()) {
            if (map.containsKey(s) || isSameSize) {
                Log.i("test!", "inserting group: " + s);
                long groupID = map.get(s);
                ContentValues cv = new ContentValues();
                cv.put("group_id", groupID);
                cv.put("jid", Helper.getShortJid(vCard.getJabberId()));
                db.insert("users_groups", null, cv);
            }
        }
    }

    /**
     * Keeps group rows in sync (skipGroups false).
     */
    public long createUserIfNotExist(final VCard vCard, boolean update) {
        return createUserIfNotExist(vCard, update, false);
    }

    /**
     * Returns the rowid of the existing or newly inserted row, or -1 for an empty jid or an insert
     * that yields no id. For an existing user with update true, the user is updated, but the
     * return value is still the existing rowid whatever the update's outcome. The existence check
     * and the insert run as separate executions.
     */
    public long createUserIfNotExist(final VCard vCard, boolean update, final boolean skipGroups) {
        long rez = -1;

        if (!TextUtils.isEmpty(vCard.getJabberId())) {
            final OutValue<Long> tableId = new OutValue<>();
            if(userExists(Helper.getShortJid(vCard.getJabberId()), tableId)) {
                if (update) {
                    updateUser(vCard,skipGroups);
                }
            } else {
                Long id = new DbSingleWriteExecutable<VCard>(this, "users", vCard) {
                    @Override
                    protected void afterTransaction(DBHelper.DatabaseHandler db, VCard value) {
                        // Runs after the insert, on the same database handle, so group rows and
                        // the contact cleanup follow the new user row.
                        super.afterTransaction(db, value);

                        if (!skipGroups) {
                            deleteUserGroups(db.getDatabase(), value);
                            insertUserGroups(db.getDatabase(), value);
                        }

                        // A user that has a phone is removed from AllContactsDao's store once it
                        // exists as a user.
                        if (!TextUtils.isEmpty(value.getField("TEL"))) {
                            AllContactsDao allContactsDao = new AllContactsDao();
                            allContactsDao.deleteContact(value, false);
                        }
                    }

                    @Override
                    protected ContentValues toContentValues(VCard value) {
                        return UsersDAO.toContentValues(value);
                    }
                }.execute();
                // Folds a missing insert id into the same -1 that userExists uses for "no row", so
                // callers test a single sentinel.
                tableId.value = null == id ? -1 : id;
                Log.i(UsersDAO.class.getSimpleName(), "user created: " + tableId.value);
            }

            rez = tableId.value;
        }

        return rez;
    }

    /**
     * Inserts only; an existing user is left untouched.
     */
    public long createUserIfNotExist(final VCard vCard) {
        return createUserIfNotExist(vCard, false);
    }

    /**
     * Runs on DbTask's background path. The listener receives the same VCard instance on success,
     * or null when createUserIfNotExist returned -1.
     */
    public void createUserIfNotExistAsync(final VCard user, final boolean update, final boolean skipGroups, IAsyncTransactionListener<VCard> listener) {
        assert user != null;
        new DbTask<Void, VCard>(listener) {
            @Override
            protected VCard doInBackground(Void... params) {
                return createUserIfNotExist(user, update, skipGroups) !=-1 ? user : null;
            }
        }.executeEx();
    }

    /**
     * Fire-and-forget: no update, groups written, and no listener.
     */
    public void createUserIfNotExistAsync(final VCard vCard) {
        createUserIfNotExistAsync(vCard, false, false, null);
    }

    /**
     * Blanks every display name that is not already the empty string. Rows whose display_name is
     * NULL do not match "!=" in SQL and keep their NULL.
     */
    public void clearDisplayNames() {
        ContentValues cv = new ContentValues();
        cv.put("display_name", "");
        Long updated = new DbSingleUpdateExecutable<ContentValues>(this, "users", cv, "display_name!=?", new String[]{""}) {
            @Override
            protected ContentValues toContentValues(ContentValues value) {
                return value;
            }

            @Override
            protected void afterTransaction(DBHelper.DatabaseHandler db, ContentValues value) {
                super.afterTransaction(db, value);
            }
        }.execute();

        // Logs what execute returned, or "null".
        Log.d("Clear", String.valueOf(updated));
    }

    public boolean updateUser(VCard vCard) {
        return updateUser(vCard,false);
    }

    /**
     * Updates the row matched by shortened jid and, unless skipGroups is set, rewrites its group
     * rows. Returns true only when execute yields a positive value, so an unknown jid or an empty
     * jid gives false.
     */
    public boolean updateUser(final VCard vCard, final boolean skipGroups) {
        boolean rez = false;
        if (!TextUtils.isEmpty(vCard.getJabberId())) {

            // Once both sides are subscribed, the pending-invite marker is dropped. For example,
            // subscription "both" with groups [Friends, invite_send] is stored as [Friends]. This
            // also changes the caller's own group list.
            if(!skipGroups
                    && TextUtils.equals(vCard.getField("subscription"), RosterPacket.ItemType.both.name())
                    && vCard.getUserGroups().contains("invite_send"))
                vCard.getUserGroups().remove("invite_send");

            final Long id = new DbSingleUpdateExecutable<VCard>(this, "users", vCard, "jid=?",
                    new String[] { Helper.getShortJid(vCard.getJabberId()) }) {
                @Override
                protected ContentValues toContentValues(VCard value) {
                    return UsersDAO.toContentValues(value);
                }

                @Override
                protected void afterTransaction(DBHelper.DatabaseHandler db, VCard value) {
                    // Runs after the row update on the same handle, so the group rewrite uses the
                    // list as trimmed above.
                    super.afterTransaction(db, value);

                    if (!skipGroups) {
                        deleteUserGroups(db.getDatabase(), value);
                        insertUserGroups(db.getDatabase(), value);
                    }
                }
            }.execute();

            rez = null != id && id > 0;
        }

        return rez;
    }

    public void updateUserAsync(final VCard user) {
        updateUserAsync(user, null);
    }

    /**
     * Always goes through updateUser(vCard), so groups are rewritten (skipGroups false). The
     * listener gets null as its result.
     */
    public void updateUserAsync(final VCard vCard, IAsyncTransactionListener<Void> listener) {
        new DbTask<VCard, Void>(listener) {
            @Override
            protected Void doInBackground(VCard... params) {
                updateUser(params[0]);
                return null;
            }
        }.executeEx(vCard);
    }

    /**
     * Returns null when the table is empty, because toUsers returns null. The cast works because
     * toUsers builds an ArrayList.
     */
    public ArrayList<VCard> getAllUsers() {
        return new DbReadExecutable<ArrayList<VCard>>(this, "users", null, null, null, "jid", null, null) {
            @Override
            protected ArrayList<VCard> onTransactionCompleted(Cursor cursor) {
                ArrayList<VCard> vCards = null;

                if (cursor != null) {
                    vCards = (ArrayList<VCard>) toUsers(cursor);
                }

                if (vCards != null) {
                    Iterator<VCard> vCardIterator = vCards.iterator();
                    while (vCardIterator.hasNext()) {
                        VCard vCard = vCardIterator.next();
                        // Users with subscription "none", in any letter case, are dropped unless
                        // they are in "addressbook_friends_in_ansa". For example, a "none" user in
                        // [Friends] is removed, and one in [addressbook_friends_in_ansa] is kept.
                        if (RosterPacket.ItemType.none.name().equalsIgnoreCase(vCard.getField("subscription"))
                                && !vCard.getUserGroups().contains("addressbook_friends_in_ansa")) {
                            vCardIterator.remove();
                        }
                    }
                }

                return vCards;
            }
        }.execute();
    }


    /**
     * Defaults to overriding stored groups with roster groups when a connection exists.
     */
    public VCard getUser(String jid) {
        return getUser(jid, true);
    }

    /**
     * Reads at most one row for the shortened jid. Returns null for an empty jid or no match.
     * Groups come from the database unless fillFromRoster is set, a connection exists and the
     * roster has an entry for the stored full jid; then the roster's groups replace them, but only
     * in the returned object, not in the database.
     */
    public VCard getUser(String jid, final boolean fillFromRoster) {
        VCard card = null;

        if ( ! TextUtils.isEmpty( jid )) {
            final String shortJid = Helper.getShortJid( jid, true );

            card = new DbReadExecutable<VCard>( this, "users", null, "jid=?", new String[] { shortJid }, null, null, "1" ) {

                @Override
                protected VCard onTransactionCompleted( Cursor cursor ) {
                    VCard user = null;

                    if ( cursor != null ) {
                        List<VCard> users = toUsers( cursor );

                        if ( users != null && ! users.isEmpty() ) {
                            user = users.get( 0 );

                            if ( fillFromRoster )
                            {
                                XmppConnection xmppConnection = XmppConnector.getConnection();
                                if ( xmppConnection != null ) // if xmpp connection is alive
                                {
                                    // Take the user's groups from the roster entry
                                    RosterEntry entry = xmppConnection.getRoster().getEntry( user.getJabberId() );
                                    if ( entry != null ) {
                                        user.setUserGroups( XmppConnectionUtils.convertGroups( entry ) );
                                    }
                                }
                            }
                        }
                    }

                    return user;
                }
            }.execute();
        }

        return card;
    }

    /**
     * The phone is encrypted before matching, because the column holds ciphertext. Only the first
     * matching row is returned; an empty phone or no match gives null.
     */
    public VCard getUserFromPhone(final String phone) {
        VCard user = null;

        if (!TextUtils.isEmpty(phone)) {
            user = new DbReadExecutable<VCard>(this,
                    "users",
                    null,
                    "phone=?",
                    new String[] { MessagesEncryptor.encryptForDatabase(phone) },
                    null,
                    null,
                    "1") {

                @Override
                protected VCard onTransactionCompleted(Cursor cursor) {
                    VCard vCard = null;

                    if (cursor != null) {
                        List<VCard> users = toUsers(cursor);
                        if (users != null && !users.isEmpty())
                            vCard = users.get(0);
                    }

                    return vCard;
                }
            }.execute();
        }

        return user;
    }

    /**
     * Delegates to getUser(jid), so roster groups are applied when available.
     */
    public void getUserAsync(final String jid, IAsyncTransactionListener<VCard> listener) {
        new DbTask<String, VCard>(listener) {
            @Override
            protected VCard doInBackground(String... params) {
                return getUser(params[0]);
            }
        }.executeEx(jid);
    }


    // groups

    public ArrayList<String> getUserGroups(String jid) {
        // Returns the names of the groups linked to the shortened jid. An empty jid gives an empty
        // list without running a query.
        ArrayList<String> rez;

        if (TextUtils.isEmpty(jid))
            rez = new ArrayList<String>(0);
        else {
            final String shortJid = Helper.getShortJid(jid);

            // The inner join drops memberships whose group_id has no row in "groups".
            rez = new DbReadExecutable<ArrayList<String>>(
                    this,
                    "SELECT g.group_name" +
                            " FROM users_groups ug" +
                            " INNER JOIN groups g ON" +
                            " g.group_id=ug.group_id" +
                            " WHERE ug.jid=?",
                    new String[] { shortJid }) {
                @Override
                protected ArrayList<String> onTransactionCompleted(Cursor cursor) {
                    ArrayList<String> rezLocal = new ArrayList<String>();

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String s = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
                            rezLocal.add(s);
                        }
                    }

                    return rezLocal;
                }
            }.execute();
        }

        return rez;
    }

}
