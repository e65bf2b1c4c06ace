package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that reports how far its content has scrolled, in pixels from the top of the first
 * row, to an ObservableScrollView.IOnScrollChanged listener. A ListView does not move its scroll
 * position when it scrolls, so the offset is computed from the rows: the heights of the rows
 * above the first visible one (remembered while they were on screen) plus how far that row has
 * moved out of view.
 */
public class ObservableListView extends ListView {

    private ObservableScrollView.IOnScrollChanged onScrollChanged;
    private final SparseIntArray rowHeights = new SparseIntArray();
    private int lastScrollY = 0;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChanged(ObservableScrollView.IOnScrollChanged onScrollChanged) {
        this.onScrollChanged = onScrollChanged;
    }

    /**
     * AbsListView calls this (with dummy values) every time its rows move.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChanged == null || getChildCount() == 0) {
            return;
        }

        int firstPosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            rowHeights.put(firstPosition + i, getChildAt(i).getHeight());
        }

        View firstChild = getChildAt(0);
        int scrollY = -firstChild.getTop();
        for (int position = 0; position < firstPosition; position++) {
            scrollY += rowHeights.get(position, firstChild.getHeight());
        }

        if (scrollY != lastScrollY) {
            int oldScrollY = lastScrollY;
            lastScrollY = scrollY;
            onScrollChanged.onScrollChanged(0, scrollY, 0, oldScrollY);
        }
    }
}
