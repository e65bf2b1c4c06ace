/*
 * Shows address-book contacts, reading every lookup from either the filtered or the full list
 * depending on isFiltered. Rows show a first-letter avatar, a name that falls back from display
 * name to full name to the short JID, and a loaded avatar image, with the header and checkbox
 * hidden. Searches always run against the full list.
 */
package com.selvovia.messenger.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.loaders.ContactsLoader;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smackx.packet.VCard;

public class ConnectAddressBookAdapter extends BaseContactsAdapter {

    public ConnectAddressBookAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getViewId() {
        return R.layout.list_contact;
    }

    @Override
    public VCard getItem(int position) {
        // Indexes into whichever list is active and throws ArrayIndexOutOfBoundsException for a
        // position outside it.
        if (position < getCount() && position >= 0) {
            if (isFiltered)
                return filteredList.get(position);
            else
                return original.get(position);
        }

        throw new ArrayIndexOutOfBoundsException(position);
    }

    @Override
    public int getCount() {
        if (isFiltered)
            return filteredList.size();
        return original.size();
    }

    @Override
    public boolean contains(VCard item) {
        if (isFiltered)
            return filteredList.contains(item);
        return original.contains(item);
    }

    @Override
    public int getPosition(VCard item) {
        if (isFiltered)
            return filteredList.indexOf(item);
        return original.indexOf(item);
    }

    @Override
    public void fillHolder(ViewHolder holder, VCard user, int position) {
        holder.avatar.setLetter(user.getJabberId().substring(0, 1).toUpperCase().charAt(0));

        holder.header.setVisibility(View.GONE);

        String name = user.getDisplayName();
        // If neither display name nor full name is set, the short JID becomes the main line and
        // the username line is hidden to avoid repeating it.
        if (TextUtils.isEmpty(name))
            name = user.getFullName();
        String username = Helper.getShortJid(user.getJabberId());
        if (TextUtils.isEmpty(name)) {
            holder.name.setText(username);
            holder.username.setVisibility(View.GONE);
        } else {
            holder.name.setText(name);
            holder.username.setText(username);
            holder.username.setVisibility(View.VISIBLE);
        }
        holder.checkBox.setVisibility(View.GONE);
        displayImage(AnsaApplication.getAvatarUriFor(username), holder.avatar);
    }

    @Override
    protected void fillFound(Collection<VCard> found, String substring) {
        // Searches the unfiltered list, so each new search starts from all contacts and not from
        // the previous result.
        fillFound(original, found, substring);
    }

    public void sortNewUsers() {
        // Sorts the full list in place; this method itself sends no change notification.
        Collections.sort(original, ContactsLoader.CONTACTS_COMPARATOR);
    }
}
