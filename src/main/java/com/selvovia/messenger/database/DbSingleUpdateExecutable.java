package com.selvovia.messenger.database;

import com.selvovia.messenger.database.DAO.BaseDAO;

/**
 * Executable for updating a single record into database
 * <br>Subclasses should define a function
 * {@link #afterTransaction(DBHelper.DatabaseHandler, Object)}
 * to execute custom tasks after the update.
 * <br>Subclasses should also define a function {@link #toContentValues(Object)}
 * which converts the data passed to {@link #DbSingleUpdateExecutable(BaseDAO, String, Object, String, String[])}
 * to an Android query compatible set of table columns values.
 * @param <TIn>                    the type of the data that gets updated
 */
public abstract class DbSingleUpdateExecutable<TIn> extends DbSingleWriteExecutable<TIn> {
    private final String where;
    private final String[] args;

    /**
     * Creates an executable for update a single record in the database
     *
     * @param dao        {@link com.selvovia.messenger.database.DAO.BaseDAO DAO} object associated with the executable.
     * @param table      name of the affected table
     * @param value      the item to be written to the database
     * @param where      the selection for the update operation
     * @param whereArgs  extra arguments to the selection operation
     */
    public DbSingleUpdateExecutable(BaseDAO dao, String table, TIn value, String where, String[] whereArgs) {
        super(dao, table, value);
        this.where = where;
        this.args = whereArgs;
    }

    /**
     * Replaces the parent's insert with an update. The result is the number of rows changed, not a
     * row id, so 0 means nothing matched.
     */
    @Override
    public Long execute() {
        DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseWritable();
        try {
            // Passes where and args to SQLiteDatabase.update; a null where clause updates every
            // row of the table.
            long nbRows = db.getDatabase().update(table, toContentValues(value), where, args);
            // Runs while the writable handle is still held. It is skipped if update throws, but
            // the handle is still released.
            afterTransaction(db, value);
            return nbRows;
        } finally {
            db.release();
        }
    }

    /**
     * Normally update returns the number of updated rows, while
     * insert returns the ROWID of the inserted item.
     * @param db                a handler on the database used to update the information
     * @param value           the item to be written to the database after a successful transaction.
     * Be careful; it could be null, depending on the type of the input
     * item (whether single/multiple writing is done).
     */
    @Override
    protected void afterTransaction(DBHelper.DatabaseHandler db, TIn value) {
        // Delegates to the parent's no-op, so subclasses that do not override this get no after
        // step.
        super.afterTransaction(db, value);
    }
}
