package com.selvovia.messenger.database;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

/**
 * A class used to fast convert methods that fetch data from the database into AsyncTasks;
 * it performs an asynchronous task on the database executor, and calls a callback when finished
 * @param <TIn>           the type of the input of the task
 * @param <TOut>           the type of the output of the task
 */
public abstract class DbTask<TIn, TOut> extends AsyncTaskEx<TIn, Void, TOut> {
	/**
	 * A single raw-typed do-nothing listener serves every result type, which is why the unchecked
	 * cast is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private static final IAsyncTransactionListener TRANSACTION_LISTENER_BASE_STUB = new IAsyncTransactionListener() {
		@Override
		public void onTransactionComplete(Object result) {
		}
	};

	private final IAsyncTransactionListener<TOut> listener;

	@SuppressWarnings("unchecked")
	protected static <R> IAsyncTransactionListener<R> getNotNullAsyncTransactionListener(IAsyncTransactionListener<R> listener) {
		return listener == null ? TRANSACTION_LISTENER_BASE_STUB : listener;
	}

	public DbTask(IAsyncTransactionListener<TOut> listener) {
		super(ThreadSafeHelper.DATABASE_EXECUTOR);
		// The listener is never null after construction, so onPostExecute can call it without a
		// check.
		this.listener = getNotNullAsyncTransactionListener(listener);
	}
	
	@Override
	public void executeEx(TIn... args) {
		// While an account is being removed, the task is silently dropped and the listener is
		// never called.
		if (!AnsaApplication.IS_REMOVING_ACCOUNT) {
			super.executeEx(args);
		}
	}	
	
	@Override
	protected void onPostExecute(TOut t) {
		super.onPostExecute(t);
		// Called after the base post-execute step, with whatever result the task produced,
		// including null.
		listener.onTransactionComplete(t);
	}
}
