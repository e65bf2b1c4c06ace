/*
 * Adds a selection of checked items, kept in mChecked. Each change goes through the listener's
 * before hook, which can refuse it, then through the on and after hooks, and then through
 * process(). process() shows or hides the registered views depending on whether anything is
 * checked. It also ticks the registered checkboxes when the checked count equals the allowed
 * count. Subclasses read getChecked() to draw rows and override getIndicatorForPosition for their
 * section letters.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseSelectableAdapter<T> extends BaseArrayAdapter<T> {
    public interface IOnCheckedChangeListener {
        /**
         * Gets the count before the change and returns false to cancel it; the other two hooks get
         * the count after the change.
         */
        boolean beforeCheckedCountChange(final int count, final boolean removing);
        void onCheckedCountChange(final int count);
        void afterCheckedCountChange(final int count);
    }

    /**
     * Used when no listener is given; it allows every change and ignores the other hooks, so the
     * code can call the listener without null checks.
     */
    protected static final IOnCheckedChangeListener CHECKED_CHANGE_LISTENER_STUB = new IOnCheckedChangeListener() {
        @Override public boolean beforeCheckedCountChange(int count, boolean removing) {return true;}
        @Override public void onCheckedCountChange(int count) {}
        @Override public void afterCheckedCountChange(int count) {}
    };

    /**
     * Starts at 0 until setAllowedCheckCount is called; process() compares the checked count with
     * it.
     */
    private int mAllowedCheckCount;
    protected final List<T> filteredList = new ArrayList<T>();
    protected IOnCheckedChangeListener mCheckedListener = CHECKED_CHANGE_LISTENER_STUB;
    protected List<T> mChecked = new ArrayList<T>();
    /**
     * Views made visible while at least one item is checked; mHideOnCheck works the other way
     * round.
     */
    protected List<View> mShowOnCheck = new ArrayList<View>();
    protected List<View>  mHideOnCheck = new ArrayList<View>();
    protected List<CheckBox> mCheckOnAllCheck = new ArrayList<CheckBox>();
    protected LayoutInflater mInflater;

    public BaseSelectableAdapter(final Context context, final IOnCheckedChangeListener checkedListener) {
        super(context);
        mCheckedListener = checkedListener == null ? CHECKED_CHANGE_LISTENER_STUB : checkedListener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<T> getChecked() {
        return mChecked;
    }

    public void setAllowedCheckCount(final int allowedCheckCount) {
        mAllowedCheckCount = allowedCheckCount;
    }

    private void process(final boolean notifyDatasetChanged) {
        int visibility = !mChecked.isEmpty() ? View.VISIBLE : View.GONE;
        for (final View v : mShowOnCheck) {
            if (v != null && v.getVisibility() != visibility)
                v.setVisibility(visibility);
        }

        visibility = !mChecked.isEmpty() ? View.GONE : View.VISIBLE;
        for (final View v : mHideOnCheck) {
            if (v != null && v.getVisibility() != visibility)
                v.setVisibility(visibility);
        }

        // Example: with an allowed count of 5, five checked items and ten rows, every checkbox in
        // mCheckOnAllCheck is ticked; with four checked items they are unticked.
        final boolean check = mChecked.size() == mAllowedCheckCount && getCount() > 0;
        for (final CheckBox cb : mCheckOnAllCheck) {
            if (cb != null)
                cb.setChecked(check);
        }

        if (notifyDatasetChanged)
            notifyDataSetChanged();
    }

    private static <T> void changeChecked(final Collection<T>  checked, final T item, final boolean check) {
        if (check)
            checked.add(item);
        else
            checked.remove(item);
    }

    public boolean setChecked(final T item, final boolean check) {
        return setChecked(item, check, true);
    }

    public boolean setChecked(final T item, final boolean check, boolean runProcess) {
        // Nothing happens, and false is returned, when the item is already in the requested state
        // or the before hook refuses the change.
        if (check != mChecked.contains(item) && mCheckedListener.beforeCheckedCountChange(mChecked.size(), !check)) {
            changeChecked(mChecked, item, check);
            mCheckedListener.onCheckedCountChange(mChecked.size());
            mCheckedListener.afterCheckedCountChange(mChecked.size());
            process(runProcess);
            return true;
        }

        return false;
    }

    public int changeChecked(final List<Integer> positions, final boolean check, final boolean notifyDatasetChanged) {
        int count = 0;
        // The selection is replaced, not extended: mChecked is emptied first and then filled from
        // the positions.
        mChecked.clear();

        if (positions != null) {
            for (int i: positions) {
                // Positions outside 0..getCount()-1 are skipped and are not counted.
                if (i < getCount() && i >= 0) {
                    // A refusal from the before hook stops the loop; items handled before it stay
                    // checked and are counted.
                    if (!mCheckedListener.beforeCheckedCountChange(mChecked.size(), check)) {
                        break;
                    }

                    changeChecked(mChecked, getItem(i), check);
                    mCheckedListener.onCheckedCountChange(mChecked.size());
                    ++count;
                }
            }
        } else {
            // A null positions list means every row, in order.
            for (int i = 0, imax = getCount(); i < imax; ++i) {
                if (!mCheckedListener.beforeCheckedCountChange(mChecked.size(), check)) {
                    break;
                }

                changeChecked(mChecked, getItem(i), check);
                mCheckedListener.onCheckedCountChange(mChecked.size());
                ++count;
            }
        }

        mCheckedListener.afterCheckedCountChange(mChecked.size());

        process(notifyDatasetChanged);
        return count;
    }

    /**
     * Checks every row, subject to the before hook, and refreshes the list.
     */
    public void checkAll() {
        changeChecked(null, true, true);
    }

    /**
     * Empties the selection and updates the registered views without calling notifyDataSetChanged.
     */
    public void unCheckAllSilent() {
        changeChecked(null, false, false);
    }

    /**
     * By default there is no section letter; BaseContactsAdapter overrides this.
     */
    public String getIndicatorForPosition(final int childposition, final int groupposition) {
        return null;
    }
}
