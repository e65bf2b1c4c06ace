/*
 * Adds a search action to the options menu and refilters the subclass's Filterable adapter on
 * every change to the query text. Expanding the search item saves the title's visibility and
 * narrows the toolbar's start inset. Collapsing restores that visibility, shows the spinner only
 * when the title was gone, and resets the inset. isExpanded mirrors the current state for
 * subclasses.
 */
package com.selvovia.messenger.ui.fragments;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvovia.messenger.R;

public abstract class BaseSearchableFragment extends BaseFragment implements MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener {
    protected TextView title;
    protected Spinner spinner;
    protected MenuItem searchItem;
    protected SearchView searchView;
    protected boolean isExpanded;
    /**
     * Saved on expand and read back on collapse, so the value restored is the one from the most
     * recent expand.
     */
    private int titleVisible;

    abstract protected Filterable getAdapter();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu must contain menu_search with a SearchView action view, since the cast
        // and listener wiring below rely on it.
        inflater.inflate(R.menu.contacts_list_menu, menu);

        searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // A narrower start inset is applied while the search field is open.
        int padding = getResources().getDimensionPixelSize(R.dimen.toolbar_search_padding);
        if (title != null) {
            titleVisible = title.getVisibility();
        }

        if (toolbar != null) {
            toolbar.setContentInsetsRelative(padding, 0);
        }

        isExpanded = true;
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // The default inset comes from getDefaultContentInsetsPadding, so subclasses can change
        // what collapse restores.
        int padding = getDefaultContentInsetsPadding();
        if (title != null) {
            title.setVisibility(titleVisible);

            // Title and spinner alternate. For example, a title saved as GONE leads to a visible
            // spinner, while any other saved state hides the spinner. The spinner is touched
            // whenever title is non-null.
            if (titleVisible == View.GONE) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.GONE);
            }
        }

        if (toolbar != null) {
            toolbar.setContentInsetsRelative(padding, 0);
        }

        isExpanded = false;
        return true;
    }

    protected int getDefaultContentInsetsPadding() {
        return getResources().getDimensionPixelSize(R.dimen.big_horizontal_padding);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to SearchView's default handling; filtering already
        // happened as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // getAdapter must be non-null by the time text can be typed, as it is dereferenced here
        // without a check.
        Filter filter = getAdapter().getFilter();

        if (filter != null) {
            filter.filter(s);
        }
        return true;
    }

}
