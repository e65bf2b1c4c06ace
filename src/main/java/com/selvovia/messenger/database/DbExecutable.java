/*
 * Base for database operations that reach the shared DBHelper through the DAO they are given.
 */
package com.selvovia.messenger.database;

import com.selvovia.messenger.database.DAO.BaseDAO;

public abstract class DbExecutable<TIn, TOut> {

    protected final BaseDAO dao;

    public DbExecutable(BaseDAO dao) {
        this.dao = dao;
    }
    protected abstract void afterTransaction(DBHelper.DatabaseHandler db, TIn value);
}
