/*
 * Deletes the rows of one table that match a where clause and its arguments, under the exclusive
 * write lock, and returns the count that SQLiteDatabase.delete reports.
 */
package com.selvovia.messenger.database;

import com.selvovia.messenger.database.DAO.BaseDAO;

public class DbDeleteExecutable extends DbExecutable<Void, Integer> {

    private final String table;
    private final String where;
    private final String[] args;

    public DbDeleteExecutable(BaseDAO dao, String table, String where, String[] args) {
        super(dao);
        this.table = table;
        this.where = where;
        this.args = args;
    }

    /**
     * The handler is released in finally, so the count and the write lock are handed back even
     * when delete throws.
     */
    public Integer execute() {
        final DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseWritable();
        try {
            return db.getDatabase().delete(table, where, args);
        } finally {
            db.release();
        }
    }

    @Override
    protected void afterTransaction(DBHelper.DatabaseHandler db, Void value) { }
}
