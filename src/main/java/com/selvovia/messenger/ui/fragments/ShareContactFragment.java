/*
 * Lets the user pick one contact and returns it to the calling activity as a result. A loader with
 * id 1 fills a ContactsAdapter with requests, invites and friends. A tap maps the row to a VCard,
 * puts 2003 or 2004 under common_contact_key and a jid or contact id under jid_key, then finishes
 * the activity. The search item's expand and query events go to this fragment.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ContactsAdapter;
import com.selvovia.messenger.loaders.ContactsLoader;
import com.selvovia.messenger.loaders.ShareContactsLoader;

import org.jivesoftware.smackx.packet.VCard;

public class ShareContactFragment extends BaseContactsFragment<VCard> implements
        LoaderManager.LoaderCallbacks<ContactsLoader.LoaderResults> {

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_contacts_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList.setAdapter(mAdapter);

        // Uses the activity's loader manager and forces an immediate load. Id 1 must match the
        // checks in onCreateLoader and onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(1, null, this).forceLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onContactClick(position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_contacts, menu);

        searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    protected boolean hasContextMenu() {
        return false;
    }

    public void onContactClick(int position) {
        // The list position counts header rows, so the header count is subtracted to get the
        // adapter index.
        VCard contact = mAdapter.getItem(position - mList.getHeaderViewsCount());

        Intent result = new Intent();
        if (!mAdapter.isFiltered()) {
            // Unfiltered, the raw position is compared with the friends count. Example: with 5
            // friends, position 3 gives 2003 and position 7 gives 2004. When filtered, membership
            // in the "Friends" group decides instead.
            if (position < ((ContactsAdapter) mAdapter).getFriendsCount()) {
                result.putExtra("common_contact_key", 2003);
            } else {
                result.putExtra("common_contact_key", 2004);
            }
        } else {
            if (contact.getUserGroups().contains("Friends")) {
                result.putExtra("common_contact_key", 2003);
            } else {
                result.putExtra("common_contact_key", 2004);
            }
        }
        // Falls back to the contact id when the contact has no Jabber id.
        if (!TextUtils.isEmpty(contact.getJabberId())) {
            result.putExtra("jid_key", contact.getJabberId());
        } else {
            result.putExtra("jid_key", contact.getContactId());
        }
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public Loader<ContactsLoader.LoaderResults> onCreateLoader(int id, Bundle args) {
        // Only id 1 creates a loader, and it first shows the loading state; any other id returns
        // null.
        Loader<ContactsLoader.LoaderResults> loader = null;
        switch (id) {
            case 1:
                startLoading();
                loader = new ShareContactsLoader(getActivity(), getActivity().getContentResolver());
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ContactsLoader.LoaderResults> loader, ContactsLoader.LoaderResults data) {
        if (loader.getId() == 1) {
            // Change notifications are off during the clear and the three adds, so the list
            // redraws once after loading stops.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            ((ContactsAdapter) mAdapter).addAllRequest(data.requests);
            ((ContactsAdapter) mAdapter).addAllInvite(data.invites);
            ((ContactsAdapter) mAdapter).addAllAnsaFriends(data.contacts);

            stopLoading();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ContactsLoader.LoaderResults> loader) {
        // do nothing here
    }

    @Override
    protected void createAdapter() {
        // The casts in onContactClick and onLoadFinished depend on this adapter being a
        // ContactsAdapter.
        mAdapter = new ContactsAdapter(getActivity());
    }
}
