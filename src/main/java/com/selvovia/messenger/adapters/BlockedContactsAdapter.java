/*
 * Lists contacts from original or, while a search is active, from filteredList. getCount, getItem,
 * getPosition and contains all choose their list by isFiltered, and search matches are drawn from
 * original.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;

import java.util.Collection;

import org.jivesoftware.smackx.packet.VCard;

public class BlockedContactsAdapter extends BaseContactsAdapter {
    public BlockedContactsAdapter(final Context context) {
        super(context);
    }

    @Override
    public VCard getItem(final int pos) {
        // An index outside 0..getCount()-1 of the current list throws rather than returning null.
        if (pos >= getCount() || pos < 0) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }

        return isFiltered ? filteredList.get(pos) : original.get(pos);
    }

    @Override
    public int getCount() {
        return isFiltered ? filteredList.size() : original.size();
    }

    @Override
    public boolean contains(final VCard item) {
        return isFiltered ? filteredList.contains(item) : original.contains(item);
    }

    @Override
    protected void fillFound(Collection<VCard> collection, final String searchString) {
        fillFound(original,collection,searchString);
    }

    @Override
    public int getPosition(final VCard item) {
        return isFiltered ? filteredList.indexOf(item) : original.indexOf(item);
    }
}
