package com.selvovia.messenger.utils.misc;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Item click and long-click listeners for a RecyclerView, attached to every item view the list
 * lays out.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, View view, int position, long id);
    }

    /**
     * One support object per list, so addTo on the same list returns the same object. The support
     * holds its list weakly, so the entry goes with the list.
     */
    private static final Map<RecyclerView, ItemClickSupport> SUPPORTS = new WeakHashMap<RecyclerView, ItemClickSupport>();

    private final WeakReference<RecyclerView> mRecyclerView;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView recyclerView = mRecyclerView.get();
            if (mOnItemClickListener != null && recyclerView != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                int position = holder.getAdapterPosition();
                // a view being removed has no position any more
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(recyclerView, v, position, holder.getItemId());
                }
            }
        }
    };

    private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            RecyclerView recyclerView = mRecyclerView.get();
            if (mOnItemLongClickListener != null && recyclerView != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    return mOnItemLongClickListener.onItemLongClick(recyclerView, v, position, holder.getItemId());
                }
            }
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener);
            }
            if (mOnItemLongClickListener != null) {
                view.setOnLongClickListener(mOnLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = new WeakReference<RecyclerView>(recyclerView);
        recyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        synchronized (SUPPORTS) {
            ItemClickSupport support = SUPPORTS.get(view);
            if (support == null) {
                support = new ItemClickSupport(view);
                SUPPORTS.put(view, support);
            }
            return support;
        }
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        applyToChildren();
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        applyToChildren();
        return this;
    }

    /**
     * Item views already on screen get the listeners too.
     */
    private void applyToChildren() {
        RecyclerView recyclerView = mRecyclerView.get();
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                mAttachListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
            }
        }
    }
}
