/*
 * Extends ArrayAdapter with a second list, original, that mirrors the adapter's own storage so
 * that subclasses can show a subset while keeping every item. add, remove and clear change both
 * lists, while addSuper and clearSuper change only the adapter's storage. Each of these mutating
 * methods reports the new getCount() to countListener when one is set. The bulk adds switch off
 * per-item refresh and end with a single notifyDataSetChanged().
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import com.selvovia.messenger.AnsaApplication;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {
    /**
     * Receives the item count after a mutation; the value is whatever getCount() returns, so a
     * subclass that overrides getCount reports its own count.
     */
    public interface IAdapterCountListener {
        public void onCountChanged(final int count);
    }

    protected Filter filter;
    protected boolean isFiltered = false;
    /**
     * Full item list kept beside the adapter's storage; contains() reads it, and subclasses may
     * display from it or from a filtered list instead.
     */
    protected ArrayList<T> original = new ArrayList<T>();
    protected LayoutInflater inflater;
    protected IAdapterCountListener countListener;

    public BaseArrayAdapter(final Context context) {
        // No row layout is given to ArrayAdapter, so subclasses that display rows build them in
        // their own getView.
        super(context,0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    public boolean isFiltered() {
        return isFiltered;
    }

    public static void displayImage(final String uri, final ImageView view) {
        AnsaApplication.displayAvatarRound(uri, view);
    }

    /**
     * Adds only to the displayed storage and leaves original unchanged.
     */
    public synchronized void addSuper(final T item) {
        super.add(item);
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    public synchronized void clearSuper() {
        super.clear();
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    @Override
    public synchronized void add(final T object) {
        super.add(object);
        original.add(object);
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    @Override
    public synchronized void remove(final T object) {
        super.remove(object);
        original.remove(object);
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    @Override
    public synchronized void clear() {
        super.clear();
        original.clear();
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    @Override
    public synchronized void addAll(final Collection<? extends T> collection) {
        addAll(collection,true);
    }

    public synchronized void addAll(final Collection<? extends T> collection,final boolean distinct) {
        if (collection == null) {
            if (countListener != null) {
                countListener.onCountChanged(getCount());
            }
            return;
        }

        // Turns off ArrayAdapter's automatic refresh so the add() calls below do not each redraw;
        // the notifyDataSetChanged() at the end redraws once and turns auto-refresh back on.
        this.setNotifyOnChange(false);
        for (final T el : collection)
        {
            if (distinct) {
                // Distinct mode skips an element that getPosition already finds; subclasses may
                // override getPosition to search their own list. add() puts the element in both
                // lists and fires the count listener for each element.
                if (getPosition(el) == -1) {
                    add(el);
                }
            }
            else {
                add(el);
            }
        }

        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
        notifyDataSetChanged();
    }

    @Override
    public synchronized void addAll(final T... collection) {
        addAll(true,collection);
    }

    public synchronized void addAll(final boolean distinct,final T... collection) {
        if (collection == null) {
            if (countListener != null) {
                countListener.onCountChanged(getCount());
            }
            return;
        }

        // Unlike the collection overload, this one checks original and the displayed storage
        // separately, so an element already in one list is still added to the other; for example,
        // addAll(true, a, a) stores a once in each.
        this.setNotifyOnChange(false);
        for (final T el : collection)
        {
            if (distinct) {
                if (original.indexOf(el) == -1) {
                    original.add(el);
                }

                if (getPosition(el) == -1) {
                    addSuper(el);
                }
            }
            else {
                original.add(el);
                addSuper(el);
            }
        }

        notifyDataSetChanged();

        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    /**
     * Answers from original, so items that are not currently displayed still count.
     */
    public boolean contains(final T item) {
        return original.contains(item);
    }
}
