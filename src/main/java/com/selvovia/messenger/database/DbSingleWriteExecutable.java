package com.selvovia.messenger.database;

import android.content.ContentValues;

import com.selvovia.messenger.database.DAO.BaseDAO;

/**
 * Executable for writing a single record into database
 * <br>Subclasses should define a function
 * {@link #afterTransaction(DBHelper.DatabaseHandler, Object)}
 * to execute custom tasks after the insertion.
 * <br>Subclasses should also define a function {@link #toContentValues(Object)}
 * which converts the data passed to {@link #DbSingleWriteExecutable(BaseDAO, String, Object)}
 * to an Android query compatible set of table columns values.
 * @param <TIn>                    the type of the data that gets inserted
 */
public abstract class DbSingleWriteExecutable<TIn> extends DbExecutable<TIn, Long> {
	protected final String table;
	protected final TIn value;

	/**
	 * Creates an executable for inserting a single record in the database
	 * @param dao                      {@link com.selvovia.messenger.database.DAO.BaseDAO DAO}
	 *                                 object associated with the executable.
	 * @param table                    name of the affected table
	 * @param value                    the item to be written to the database
	 */
	public DbSingleWriteExecutable(BaseDAO dao, String table, TIn value) {
		super(dao);
		this.table = table;
		this.value = value;
	}
	
	/**
	 * Inserts one row under the locked writable handle and returns the ROWID.
	 * SQLiteDatabase.insert returns -1 on failure rather than throwing.
	 */
	public Long execute() {
		DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseWritable();
		try {
			long rowId = db.getDatabase().insert(table, null, toContentValues(value));
			// Runs inside the lock, before release, even when the insert returned -1.
			afterTransaction(db, value);
			return rowId;
		} finally {
			db.release();
		}
	}

	/**
	 * Normally update returns the number of updated rows, while
	 * insert returns the ROWID of the inserted item.
	 * @param db                a handler on the database used to insert the information
	 * @param value           the item to be written to the database after a successful transaction.
	 * Be careful; it could be null, depending on the type of the input
	 * item (whether single/multiple writing is done).
	 */
	@Override
	protected void afterTransaction(DBHelper.DatabaseHandler db, TIn value) {
	}

	/**
	 * Called inside the locked section for every execute(), so it should not acquire the database
	 * itself.
	 */
	protected abstract ContentValues toContentValues(TIn value);
}
