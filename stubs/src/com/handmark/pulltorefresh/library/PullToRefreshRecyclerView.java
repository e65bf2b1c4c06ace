// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshRecyclerView, a RecyclerView flavour
// of the served pull-to-refresh library that no registry serves. Written from the app's ChatFragment
// and the library's own PullToRefreshScrollView: the real PullToRefreshBase does the pulling; a pull
// may start when the RecyclerView cannot scroll further that way.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class PullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {

	public PullToRefreshRecyclerView(Context context) {
		super(context);
	}

	public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
		RecyclerView recyclerView = new RecyclerView(context, attrs);
		// The attributes carry this view's id; the list gets its own, as the library's ListView does.
		recyclerView.setId(android.R.id.list);
		return recyclerView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return !mRefreshableView.canScrollVertically(-1);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return !mRefreshableView.canScrollVertically(1);
	}
}
