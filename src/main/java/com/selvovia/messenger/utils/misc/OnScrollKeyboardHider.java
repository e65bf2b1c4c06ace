/*
 * Wraps another list scroll listener. When the user starts dragging the list and an EditText
 * inside it has focus, it hides the soft keyboard and clears that focus. Every callback is then
 * passed on to the wrapped listener, or to a no-op listener when null was given.
 */
package com.selvovia.messenger.utils.misc;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;

import com.selvovia.messenger.AnsaApplication;

public class OnScrollKeyboardHider implements OnScrollListener {
    private final OnScrollListener listener;

    /**
     * -1 matches no scroll state, so the first callback always counts as a change.
     */
    private int scrollStateLast = -1;

    public OnScrollKeyboardHider(final OnScrollListener listener) {
        this.listener = listener == null
                ? new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Do nothing
            }
        } : listener;
    }

    /**
     * The default looks for the focused view inside the list's own hierarchy; subclasses can
     * override it to look elsewhere.
     */
    protected View getFocus(AbsListView view) {
        return view != null ? view.findFocus() : null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only on a change of state, so repeated reports of the same state don't hide the
        // keyboard again.
        if (scrollStateLast != scrollState) {
            scrollStateLast = scrollState;

            if (scrollStateLast == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                View currentFocus = getFocus(view);
                if (currentFocus instanceof EditText) {
                    KeyboardHelper.hideKeyboard(AnsaApplication.getInstance(), currentFocus);
                    currentFocus.clearFocus();
                }
            }
        }
        // Passed on for every call, whether or not the state changed.
        listener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
