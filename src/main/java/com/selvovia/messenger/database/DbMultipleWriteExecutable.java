/*
 * Writes a collection of values into one table in a single transaction under the write lock.
 * Subclasses turn each value into ContentValues and may write a value themselves instead of the
 * default insert.
 */
package com.selvovia.messenger.database;

import android.content.ContentValues;

import com.selvovia.messenger.database.DAO.BaseDAO;

import java.util.Collection;

public abstract class DbMultipleWriteExecutable<TIn> extends DbExecutable<TIn, Exception> {

    private final Collection<TIn> values;
    private final String table;

    public DbMultipleWriteExecutable(BaseDAO dao, String table, Collection<TIn> values) {
        super(dao);
        this.table = table;
        this.values = values;
    }

    /**
     * Returns null on success or the caught exception. On failure setTransactionSuccessful is
     * skipped, so endTransaction rolls back every row written so far. toContentValues is called a
     * second time for each value that customTransaction declines.
     */
    public Exception execute() {
        Exception ex = null;
        DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseWritable();
        try {
            db.getDatabase().beginTransaction();
            for (TIn v : values) {
                if (!customTransaction(db, v, toContentValues(v)))
                    db.getDatabase().insert(table, null, toContentValues(v));
            }
            db.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            ex = e;
        } finally {
            db.getDatabase().endTransaction();
            db.release();
        }
        return ex;
    }

    /**
     * Return true when the subclass has written the value itself; the default false makes execute
     * insert it into the table.
     */
    protected boolean customTransaction(DBHelper.DatabaseHandler db, TIn value, ContentValues cv) {
        return false;
    }

    @Override
    protected void afterTransaction(DBHelper.DatabaseHandler db, TIn value) {
        return;
    }

    protected abstract ContentValues toContentValues(TIn value);
}
