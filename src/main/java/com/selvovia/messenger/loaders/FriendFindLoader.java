package com.selvovia.messenger.loaders;

import android.content.Context;

import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

/**
 * The friends shown under the find-friends search; the search itself goes to the server from
 * FindFriendsFragment.
 */
public class FriendFindLoader extends BaseAsyncTaskLoader<List<VCard>> {

    public FriendFindLoader(Context context) {
        super(context);
    }

    @Override
    public List<VCard> loadInBackground() {
        return ContactsLoader.loadFriends();
    }
}
