/*
 * Shows the user's friends in a filterable list and searches the XMPP server for a user whose
 * short JID exactly matches the typed query, offering an invite to such a user. Loader 4 fills the
 * adapter with friends through FriendFindLoader. A query of three or more characters resets paging
 * and asks XmppConnector for a connection, and its callback runs the server search for the current
 * page index. Scrolling to the end of the list raises the index and repeats the search. Service
 * events either restart loader 4 or patch the adapter and visible rows in place, with onCardLoaded
 * and onPresenceChanged serialized on one shared monitor.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.BaseContactsAdapter;
import com.selvovia.messenger.adapters.SearchFriendsAdapter;
import com.selvovia.messenger.loaders.FriendFindLoader;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.ui.widgets.TypefacedTextView;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.OutValue;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class FindFriendsFragment extends BaseVcardListFragment<VCard> implements LoaderManager.LoaderCallbacks<List<VCard>>, AbsListView.OnScrollListener, XmppConnector.IGetConnectionListener {

    /**
     * Lock held by onCardLoaded and onPresenceChanged so their adapter lookups and edits on the
     * same cards do not interleave.
     */
    final Object monitor = new Object();
    private RelativeLayout findLayout;
    private TypefacedTextView findName;
    private ImageView findImage;
    /**
     * Last query given to performSearch; the search callback, onScroll paging and the filter
     * reapplied in onLoadFinished all read it.
     */
    private String query;
    /**
     * Page index passed to the server search: 0 for a fresh query, raised by one on each onScroll
     * trigger.
     */
    private int index;
    /**
     * Exact matches from the latest non-empty result page that are not already in the adapter; the
     * add button invites the first of them.
     */
    private ArrayList<VCard> users;
    /**
     * totalItemCount seen when paging last fired, so one scroll to the bottom triggers only one
     * extra page.
     */
    private int prevTotalCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = super.onCreateView(inflater, container, savedInstance);

        // This row echoes the query and holds the add button; it starts hidden and is shown when
        // the search view expands or text is typed.
        findLayout = (RelativeLayout) rootView.findViewById(R.id.friendsSearchLayout);
        findName = (TypefacedTextView) rootView.findViewById(R.id.friendsSearchText);
        findImage = (ImageView) rootView.findViewById(R.id.friendAdd);
        findLayout.setVisibility(View.GONE);

        findImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // users stays null until a non-empty result page arrives, so a click before that
                // does nothing.
                if (users != null && !users.isEmpty()) {
                    addUser(users.get(0));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(this);
        // forceLoad starts the friend load at once under id 4, which onCreateLoader and
        // onLoadFinished both key on.
        getActivity().getSupportLoaderManager().initLoader(4, null, this).forceLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onContactClick(position);
    }

    @Override
    protected void createAdapter() {
        mAdapter = new SearchFriendsAdapter(getActivity());
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        findLayout.setVisibility(View.GONE);
        return super.onMenuItemActionCollapse(menuItem);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        findLayout.setVisibility(View.VISIBLE);
        return super.onMenuItemActionExpand(menuItem);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        super.onQueryTextSubmit(query);
        performSearch(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Each keystroke resets the empty text and hides the add button until a fresh search
        // result says otherwise.
        emptyView.setText(getResources().getString(R.string.contacts_no_users_found));
        findImage.setVisibility(View.GONE);
        findName.setText(text);

        if (!TextUtils.isEmpty(text)) {
            findLayout.setVisibility(View.VISIBLE);
        }

        // Example: "ab" only shows the row, while "abc" starts a server search.
        if (!TextUtils.isEmpty(text) && text.length() > 2) {
            performSearch(text);
        }

        return super.onQueryTextChange(text);
    }

    /**
     * Entry point for both submit and text change; it validates the length, resets paging and
     * defers the real search until a connection is delivered.
     */
    protected void performSearch(String query) {
        this.query = query;

        if (XmppConnector.canUseConnection()) {
            // Only a submitted query can be this short, because onQueryTextChange searches only
            // from three characters.
            if (query.length() < 3) {
                emptyView.setText(getResources().getString(R.string.contacts_no_users_found));
                findImage.setVisibility(View.GONE);
                ThreadSafeHelper.broadcastToast(R.string.contacts_search_string_is_too_short, Toast.LENGTH_SHORT);
            } else {
                // A new query restarts from page 0 and clears the scroll trigger so paging can
                // fire again for the new result list.
                prevTotalCount = 0;
                index = 0;
                startLoading();
                // The search itself runs in onConnectionEstablished once the connector hands back
                // a connection.
                XmppConnector.getConnection(this);
            }
        } else {
            ThreadSafeHelper.broadcastToast(R.string.no_network, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends the query with 20 and the current index, and turns the result page into the add-button
     * state.
     */
    private void searchForContact(XmppConnection connection) throws XMPPException {
        if (connection != null) {
            connection.searchForUsersByJid(query, new XmppConnectionListener() {
                @Override
                public void onSearchUser(ArrayList<VCard> foundUsers) {
                    // Results may arrive after the fragment is detached, when getResources and the
                    // views must not be touched.
                    if (FindFriendsFragment.this.isAdded()) {
                        if (foundUsers == null || foundUsers.isEmpty()) {
                            // An empty later page leaves the state from earlier pages alone; only
                            // an empty first page resets it.
                            if (index == 0) {
                                emptyView.setText(getResources().getString(R.string.contacts_no_users_found));
                                findImage.setVisibility(View.GONE);
                            }
                        } else {
                            // Works on a copy so removing from users does not disturb iteration
                            // over foundUsers.
                            users = (ArrayList<VCard>) foundUsers.clone();
                            for (VCard user : foundUsers) {
                                // Keeps a user only if its short JID equals the query and the
                                // adapter lacks it. Example: for query "bob", a result list of bob
                                // and bobby leaves just bob, or nothing if bob is already listed.
                                if (Helper.getShortJid(user.getJabberId()).equals(query) && !mAdapter.contains(user)) {
                                    continue;
                                }

                                users.remove(user);
                            }

                            // The views are updated only while the search action view is expanded.
                            if (isExpanded) {
                                if (users.isEmpty()) {
                                    emptyView.setText(getResources().getString(R.string.contacts_no_users_found));
                                    findImage.setVisibility(View.GONE);
                                } else {
                                    emptyView.setText("");
                                    findImage.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Reached for empty and non-empty pages alike, so the loading state always
                        // ends on a result.
                        stopLoading();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // The error path runs regardless of whether the fragment is still added.
                    super.onError(e);
                    ThreadSafeHelper.broadcastToast(R.string.xmpp_general_error, Toast.LENGTH_SHORT);
                    stopLoading();
                }
            }, 20, index);
        }
    }

    /**
     * In the unfiltered list, only rows below the friends count react. In the filtered list,
     * membership in the "Friends" group decides. A pending request_flag always leads to the invite
     * dialog.
     */
    private void onContactClick(int position) {
        VCard vCard = mAdapter.getItem(position);
        String contactJid = vCard.getJabberId();

        if (!mAdapter.isFiltered()) {
            if (position < ((SearchFriendsAdapter) mAdapter).getFriendsCount()) {
                // Opening a chat parses the "color" field with Integer.parseInt, which throws if
                // the field is missing or not a number.
                if (vCard.getField("request_flag") == null) {
                    ChatActivity.startActivity(getActivity(), Helper.getShortJid(contactJid),
                            Integer.parseInt(vCard.getField("color")));
                } else {
                    InviteDialog.showDialog(getActivity(), vCard, null, BaseActivity.INVITE_DIALOG_HELPER);
                }
            }
        } else {
            // Filtered positions no longer line up with the friends count, so group membership is
            // used instead.
            Collection<String> groups = vCard.getUserGroups();
            if (groups.contains("Friends")) {
                if (vCard.getField("request_flag") == null) {
                    ChatActivity.startActivity(getActivity(), Helper.getShortJid(contactJid),
                            Integer.parseInt(vCard.getField("color")));
                } else {
                    InviteDialog.showDialog(getActivity(), vCard, null, BaseActivity.INVITE_DIALOG_HELPER);
                }
            } else {
                InviteDialog.showDialog(getActivity(), vCard, null, BaseActivity.INVITE_DIALOG_HELPER);
            }
        }
    }

    /**
     * Opens the invite dialog for a found user; after an invite is sent, the add button is hidden
     * and the empty text restored.
     */
    private void addUser(VCard user) {
        InviteDialog.showDialog(getActivity(), user, new InviteDialog.ButtonClickListener() {
            @Override
            public void onSendInviteClick(String number, String name) {
                findImage.setVisibility(View.GONE);
                emptyView.setText(getResources().getString(R.string.contacts_no_users_found));
            }
        }, BaseActivity.INVITE_DIALOG_HELPER);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_find_friends);
    }

    @Override
    public void onConnectionEstablished(XmppConnection xmppConnection, XMPPException e) {
        if (e == null) {
            try {
                searchForContact(xmppConnection);
            } catch (XMPPException e1) {
                e1.printStackTrace();
            }
        } else {
            ThreadSafeHelper.broadcastToast(R.string.xmpp_general_error, Toast.LENGTH_SHORT);
            // stopLoading changes views, so it is posted to the UI thread instead of running on
            // the callback's thread.
            ThreadSafeHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLoading();
                }
            });
        }
    }

    @Override
    protected void startLoading() {
        super.startLoading();

        if (index > 0) {
            header.setText("");
            mList.setEmptyView(loadingView);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void stopLoading() {
        super.stopLoading();

        // The loading view is hidden explicitly here, on top of whatever the base class does when
        // loading stops.
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible, the item count differs from the last trigger and a
        // query exists. Example: with 20 items, first visible 12 and 8 visible, 12 + 8 = 20, so
        // with prevTotalCount 0 page 1 is requested and 20 is stored.
        if (firstVisibleItem + visibleItemCount == totalItemCount && prevTotalCount != totalItemCount && totalItemCount > 0
                && !TextUtils.isEmpty(query)) {
            prevTotalCount = totalItemCount;
            index = index + 1;
            startLoading();
            XmppConnector.getConnection(this);
        }
    }

    @Override
    public Loader<List<VCard>> onCreateLoader(int id, Bundle args) {
        Loader<List<VCard>> loader = null;

        switch (id) {
            case 4:
                startLoading();
                loader = new FriendFindLoader(getActivity());
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<VCard>> loader, List<VCard> users) {
        if (loader.getId() == 4) {
            // Change notifications are off, so clear, add and filter end in a single
            // notifyDataSetChanged below.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();
            ((SearchFriendsAdapter) mAdapter).addAllAnsaFriends(users);
            stopLoading();

            if (!TextUtils.isEmpty(query)) {
                // Reapplies the current query so a reload keeps the filtered view the user was
                // looking at.
                mAdapter.getFilter().filter(query);
            }

            mAdapter.notifyDataSetChanged();
            // The search row is hidden after every reload, even while a query is active.
            findLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<VCard>> loader) {
    }

    @Override
    public <T> void handleMessageFromServiceImpl(int action, T entry) {
        if (entry instanceof VCard) {
            VCard contact = (VCard) entry;
            switch (action) {
                case 12:
                case 15:
                    Collection<String> groups = contact.getUserGroups();
                    // blocked contacts are skipped for command 12
                    if (action == 12 && groups.contains("2_blocked")) {
                        break;
                    }
                    // Only contacts in the "Friends" group trigger a full reload, after their
                    // blocked and online fields are filled from the current connection.
                    if (groups.contains("Friends")) {
                        fillBlockedAndOnlineFields(contact, XmppConnector.getConnection());
                        getActivity().getSupportLoaderManager()
                                .restartLoader(4, null, this)
                                .forceLoad();

                        Log.d(ContactsFragment.class.getSimpleName(), "contact unblocked or added: " + contact.getJabberId());
                    }
                    break;
                // Codes 13 and 14 drop the contact from the friends section in place, with no
                // reload.
                case 13:
                case 14:
                    ((SearchFriendsAdapter) mAdapter).removeAnsaFriend(contact);
                    mAdapter.notifyDataSetChanged();

                    Log.d(ContactsFragment.class.getSimpleName(), "contact blocked or removed: " + contact.getJabberId());
                    break;
                // Code 58 removes a pending invite matched through the contact's phone.
                case 58:
                    ((SearchFriendsAdapter) mAdapter).removeInviteByPhone(contact);
                    mAdapter.notifyDataSetChanged();
                    break;
                // These codes carry an updated card, which is merged into the listed copy in
                // place.
                case 16:
                case 17:
                case 41:
                case 44:
                    onCardLoaded(contact);
                    break;
                // Code 391 removes the friend and shows the add button again.
                case 391:
                    ((SearchFriendsAdapter) mAdapter).removeAnsaFriend(contact);
                    findImage.setVisibility(View.VISIBLE);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        else if(entry instanceof Presence) {
            Presence presence = (Presence) entry;
            switch (action) {
                // Only presence action 4 is handled; the row is patched first and then the adapter
                // is notified.
                case 4:
                    onPresenceChanged(presence);
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
        // Codes 48, 49 and 55 reload the friend list for any entry, including a null one.
        // getActivity is checked because the event may arrive while the fragment is detached.
        switch (action) {
            case 48:
            case 49:
            case 55:
                if(getActivity() != null) {
                    getActivity().getSupportLoaderManager().restartLoader(4, null, this).forceLoad();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Merges an incoming card into the matching listed card and moves it within its section. It
     * then refreshes, on the UI thread, every visible row between the old and new positions.
     * Contacts not in the adapter are ignored.
     */
    public void onCardLoaded(VCard contact) {
        if (contact != null) {
            synchronized (monitor) {
                int position = mAdapter.getPosition(contact);
                if (position != -1) {
                    final VCard card = mAdapter.getItem(position);
                    // The groups are copied before the merge so they can be restored if the merge
                    // replaces them.
                    Collection<String> oldGroups = new ArrayList<String>(card.getUserGroups());
                    // An incoming card with an empty display name keeps the name already shown.
                    if (TextUtils.isEmpty(contact.getDisplayName())) {
                        contact.setDisplayName(card.getDisplayName());
                    }
                    contact.fill(card);

                    // For a "to" subscription the listed card keeps its previous groups and does
                    // not take the merged ones.
                    if (RosterPacket.ItemType.to.name().equals(card.getField("subscription"))) {
                        card.setUserGroups(oldGroups);
                    }

                    // moveContactInSection writes the card's new row into this holder, which
                    // starts at 0.
                    final OutValue<Integer> newPosition = new OutValue<>(0);
                    ((SearchFriendsAdapter) mAdapter).moveContactInSection(card, newPosition);
                    final int startPos = position;

                    ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            BaseContactsAdapter.ViewHolder targetHolder = getHolder(newPosition.value);
                            if (targetHolder != null) {
                                ((SearchFriendsAdapter) mAdapter).fillHolder(targetHolder, card, newPosition.value);
                            }

                            // Rows shifted by the move are refilled in either direction. Example:
                            // moving from 2 to 5 refills rows 2..4 here; moving from 4 to 1
                            // refills rows 2..4 in the next loop.
                            for (int i = startPos; i < newPosition.value; i++) {
                                BaseContactsAdapter.ViewHolder fillHolder = getHolder(i);
                                if (fillHolder != null) {
                                    ((SearchFriendsAdapter) mAdapter).fillHolder(fillHolder, mAdapter.getItem(i), i);
                                }
                            }

                            for (int i = newPosition.value + 1; i <= startPos; i++) {
                                BaseContactsAdapter.ViewHolder fillHolder = getHolder(i);
                                if (fillHolder != null) {
                                    ((SearchFriendsAdapter) mAdapter).fillHolder(fillHolder, mAdapter.getItem(i), i);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Updates the online fields of the listed card for the presence sender. It then patches that
     * contact's visible row directly: the status dot follows the presence, and with no roster
     * entry a placeholder avatar and name are shown.
     */
    private void onPresenceChanged(Presence presence) {
        synchronized (monitor) {
            String shortJid = Helper.getShortJid(presence.getFrom());
            String longJid = Helper.getLongJid(shortJid);
            // A throwaway VCard holding only the long JID serves as the lookup key for getPosition
            // and equals.
            VCard contact = new VCard();
            contact.setJabberId(longJid);

            XmppConnection connection = XmppConnector.getConnection();

            if (connection != null) {
                int position = mAdapter.getPosition(contact);
                if (position != -1) {
                    /*
                     * looking for roster entry to determine VCard status for right
                     * xmpp contact
                     */
                    VCard vCard = mAdapter.getItem(position);
                    RosterEntry entry = connection.getRoster().getEntry(longJid);
                    fillIsOnline(vCard, connection, entry);
                }
            }

            // Only rows on screen have views to patch, and the scan stops at the adapter's end.
            int firstVisibleItem = mList.getFirstVisiblePosition();
            int lastVisibleItem = mList.getLastVisiblePosition();
            int position;
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                if (i >= mAdapter.getCount()) {
                    break;
                }

                VCard item = mAdapter.getItem(i);
                if (item.equals(contact)) {
                    position = i;

                    if (mList.getFirstVisiblePosition() <= position && position <= mList.getLastVisiblePosition()) {
                        // Child views are indexed from the first visible row, so the adapter
                        // position is shifted by it.
                        View itemView = mList.getChildAt(position - mList.getFirstVisiblePosition());
                        if (itemView == null) {
                            break;
                        }

                        BaseContactsAdapter.ViewHolder holder = (BaseContactsAdapter.ViewHolder) itemView.getTag();
                        if (holder == null) {
                            break;
                        }

                        // Any presence that is not offline shows the status indicator.
                        if (!presence.isOffline()) {
                            holder.status.setVisibility(View.VISIBLE);
                        } else {
                            holder.status.setVisibility(View.GONE);
                        }

                        if (connection != null) {
                            RosterEntry rosterEntry = connection.getRoster().getEntry(
                                    Helper.getLongJid(longJid));
                            if (rosterEntry == null) {
                                // show contact as undefined only if roster entry is null
                                holder.avatar.setLetter('?');
                                holder.avatar.setImageDrawable(null);
                                holder.name.setText(getString(R.string.xmpp_no_information));
                            }
                        }
                        itemView.invalidate();
                    }

                }
            }
        }
    }

    /**
     * Maps an adapter position to its on-screen ViewHolder, counting header views; it returns null
     * for rows off screen. Example: first visible 10 with one header, position 12 gives child 3.
     */
    private BaseContactsAdapter.ViewHolder getHolder(int pos) {
        BaseContactsAdapter.ViewHolder holder = null;
        if (mList.getFirstVisiblePosition() <= pos && pos <= mList.getLastVisiblePosition()) {
            int headers = mList.getHeaderViewsCount();
            int p = (pos - mList.getFirstVisiblePosition() + headers);
            View v = mList.getChildAt(p);
            if (v != null) {
                holder = (BaseContactsAdapter.ViewHolder) v.getTag();
            }
        }
        return holder;
    }
}
