/*
 * Runs on the loader's background thread: reads all stored users through UsersDAO, keeps those in
 * the blocked group and sorts them, while BaseAsyncTaskLoader caches and redelivers the list.
 */
package com.selvovia.messenger.loaders;

import android.content.Context;

import com.selvovia.messenger.database.DAO.UsersDAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Stored users the current user has blocked ("2_blocked" group), sorted; empty when none.
 */
public class BlockedContactsLoader extends BaseAsyncTaskLoader<List<VCard>> {

    public BlockedContactsLoader(Context context) {
        super(context);
    }

    @Override
    public List<VCard> loadInBackground() {
        List<VCard> blocked = new ArrayList<>();
        List<VCard> users = new UsersDAO().getAllUsers();
        // A null user list from UsersDAO yields an empty list rather than null.
        if (users != null) {
            for (VCard user : users) {
                if (user.getUserGroups().contains("2_blocked")) {
                    blocked.add(user);
                }
            }
        }
        // Sorting after the filter means only blocked users are compared.
        Collections.sort(blocked, ContactsLoader.CONTACTS_COMPARATOR);
        return blocked;
    }
}
