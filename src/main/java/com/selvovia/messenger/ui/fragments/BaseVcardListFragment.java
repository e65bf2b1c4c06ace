/*
 * Shared list screen for contacts. It inflates fragment_contact_list, lets the subclass create its
 * adapter in onViewCreated, and wires the empty view and item clicks. startLoading and stopLoading
 * swap which view the list shows while it has no items. The static helpers write "isBlocked" and
 * "isOnline" string fields onto a VCard from the XMPP roster.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.BaseSelectableAdapter;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Base fragment for displaying list of vCards ListView with, empty view and loading view. This fragment also has search enabled capability.
 */
public abstract class BaseVcardListFragment<T> extends BaseSearchableFragment implements AdapterView.OnItemClickListener {
    /**
     * Assigned by createAdapter and returned by getAdapter, so the search filter and the
     * subclasses work on the same instance.
     */
    protected BaseSelectableAdapter<T> mAdapter;
    protected ListView mList;
    protected TextView emptyView;
    protected View loadingView;
    protected TextView header;
    protected T vCard;
    protected List<VCard> fullList = new ArrayList<>();

    /**
     * Creates adapter
     */
    protected abstract void createAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain contacts_list, empty_view, loading_view and header, which
        // onViewCreated uses without null checks.
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);

        mList = (ListView) view.findViewById(R.id.contacts_list);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        loadingView = view.findViewById(R.id.loading_view);
        header = (TextView) view.findViewById(R.id.header);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // super.onViewCreated has already run initActionBar. createAdapter must assign mAdapter
        // here, before subclasses attach it to the list.
        createAdapter();

        header.setVisibility(View.VISIBLE);
        mList.setEmptyView(emptyView);
        mList.setOnItemClickListener(this);
    }

    @Override
    protected void initActionBar() {
    }

    /**
     * Starts loading view
     */
    protected void startLoading() {
        if (isAdded()) {
            // Posting to the UI thread lets loaders or background callbacks call this. The isAdded
            // guard avoids a null activity. While the list is empty the loading view replaces the
            // empty text.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mList.setEmptyView(loadingView);
                    emptyView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Stops loading view
     */
    protected void stopLoading() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reverses startLoading: an empty list shows the empty text again and the
                    // loading view is hidden.
                    mList.setEmptyView(emptyView);
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected Filterable getAdapter() {
        return mAdapter;
    }

    /**
     * @param vCard       contact to fill blocked and online info
     * @param mConnection xmpp connection, may be null
     */
    protected static void fillBlockedAndOnlineFields(VCard vCard, XMPPConnection mConnection) {
        // When no connection is passed, the shared XmppConnector connection is used. If that is
        // also null, neither field is written.
        if (mConnection == null) {
            mConnection = XmppConnector.getConnection();
        }

        if (mConnection != null) {
            // The entry is null for a JID not in the roster, and the helpers then write "false".
            RosterEntry entry = mConnection.getRoster().getEntry(vCard.getJabberId());
            fillBlocked(vCard, mConnection, entry);
            fillIsOnline(vCard, mConnection, entry);
        }
    }

    protected static void fillBlocked(VCard vCard, XMPPConnection mConnection, RosterEntry entry) {
        // The result is "true" only when the roster entry exists and belongs to the has_blocked_me
        // group. It is stored as a string through Boolean.toString.
        boolean blockedMe = false;

        if (entry != null) {
            RosterGroup blockedMeGr = mConnection.getRoster().getGroup("has_blocked_me");

            if (blockedMeGr != null && blockedMeGr.contains(entry)) {
                blockedMe = true;
            } else {
                blockedMe = false;
            }
        }

        vCard.setField("isBlocked", Boolean.toString(blockedMe));
    }

    protected static void fillIsOnline(VCard vCard, XMPPConnection mConnection, RosterEntry entry) {
        boolean visible = false;
        // The Friends group may be null. It is checked inside the condition before contains is
        // called.
        RosterGroup friendsGroup = mConnection.getRoster().getGroup("Friends");

        if (entry != null) {
            // && binds tighter than ||. With a null Friends group but "Friends" in the vCard's own
            // groups, the test still passes. The contact then counts as online only when its
            // presence is available and it is not offline.
            if (friendsGroup != null && friendsGroup.contains(entry) || vCard.getUserGroups().contains("Friends")) {
                if (entry.getPresence() == Presence.Type.available && !entry.isOffline()) {
                    visible = true;
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
        }

        // Every path writes the field. An absent roster entry or a non-friend gives "false".
        vCard.setField("isOnline", Boolean.toString(visible));
    }
}
