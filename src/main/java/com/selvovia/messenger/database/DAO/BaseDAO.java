package com.selvovia.messenger.database.DAO;

import android.text.TextUtils;

import com.selvovia.messenger.database.DBHelper;
import com.selvovia.messenger.utils.misc.Helper;

/**
 * Base of the DAOs: binds a DAO to the per-user database. The key is the name the database file
 * is opened under, which is the user's short jid (the same name DBHelper.deleteAccount removes).
 */
public abstract class BaseDAO {

    private final DBHelper dbHelper;

    /**
     * Works on the database of the current user.
     *
     * @throws IllegalArgumentException when no user is known yet
     */
    public BaseDAO() {
        this(Helper.getShortJid(Helper.getCurrentUserJid()));
    }

    /**
     * @param key short jid of the user whose database is used
     * @throws IllegalArgumentException when the key is empty, since no database can be named
     */
    public BaseDAO(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("No database key (user) given");
        }
        // Opening the helper creates or upgrades the database right away.
        dbHelper = DBHelper.getInstance(key);
    }

    public DBHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Placeholders for an IN clause, e.g. 3 gives "?,?,?". Fewer than 1 gives "".
     */
    public static String makePlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
