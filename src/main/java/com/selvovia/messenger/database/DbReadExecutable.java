package com.selvovia.messenger.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.selvovia.messenger.database.DAO.BaseDAO;

/**
 * Executable for reading from the database
 * @param <TOut> the type of the output of the read operation
 */
public abstract class DbReadExecutable<TOut> extends DbExecutable<Void, TOut> {
	private final String sql;
	private final String[] args;

	/**
	 * Creates an executable to read from the database, using a readable database
	 * @param dao                      the associated DAO
	 * @param sql                      the SQL query for the read operation
	 * @param args                     extra arguments to use with the SQL query
	 */
	public DbReadExecutable(BaseDAO dao, String sql, String[] args) {
		super(dao);
		this.sql = sql;
		this.args = args;
	}
	
	public DbReadExecutable(BaseDAO dao, String table, String columns[], String whereClause, String[] whereArgs, String groupBy, String orderBy) {
		super(dao);
		this.sql = getSql(table, columns, whereClause, groupBy, orderBy, null);
		this.args = whereArgs;
	}
	
	public DbReadExecutable(BaseDAO dao, String table, String columns[], String whereClause, String[] whereArgs, String groupBy, String orderBy, String limit) {
		super(dao);
		this.sql = getSql(table, columns, whereClause, groupBy, orderBy, limit);
		this.args = whereArgs;
	}
	
	/**
	 * Builds "SELECT cols FROM table [WHERE] [GROUP BY] [ORDER BY] [LIMIT]". A null or empty
	 * columns array selects "*". For example, columns {"a", "b"}, table "t", where "x=?" and limit
	 * "5" give "SELECT a, b FROM t WHERE x=? LIMIT 5". The where arguments are not inlined here;
	 * they are bound later by rawQuery.
	 */
	private String getSql(String table, String columns[], String whereClause, String groupBy, String orderBy, String limit) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT ");
		
		if (columns == null || columns.length == 0) {
			sb.append("*");
		}
		else {
			sb.append(columns[0]);
			if (columns.length > 1) {
				for (int i = 1; i < columns.length; i++) {
					sb.append(", ").append(columns[i]);
				}
			}
		}
		
		sb.append(" FROM ").append(table);
		
		if (!TextUtils.isEmpty(whereClause)) {
			sb.append(" WHERE ").append(whereClause);
		}
		
		if (!TextUtils.isEmpty(groupBy)) {
			sb.append(" GROUP BY ").append(groupBy);
		}
		
		if (orderBy != null) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		
		if (!TextUtils.isEmpty(limit)) {
			sb.append(" LIMIT ").append(limit);
		}
		
		return sb.toString();
	}

	public TOut execute() {
		// The locked readable handle is released in finally, on success or on exception.
		DBHelper.DatabaseHandler db = dao.getDbHelper().acquireLockedDatabaseReadable();
		Cursor c = null;
		try {
			c = db.getDatabase().rawQuery(sql, args);
			
			// this should only be called on successful execution (end of try block)
			return onTransactionCompleted(c);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			db.release();
		}
	}
	
	/**
	 * Never called by execute(); reads have no after step.
	 */
	@Override
	protected void afterTransaction(DBHelper.DatabaseHandler db, Void value) {
	}
	
	/**
	 * Called on successful reading from the database
	 * @param c the cursor containing the data resulted from the SQL query
	 * @return the data that was adapted from the database content
	 */
	protected abstract TOut onTransactionCompleted(Cursor c);
}
