/*
 * Builds the list of device contacts that can be reached by email from a single Email query. The
 * rows are folded into a LinkedHashMap keyed by contact id, each LocalContact gathering its
 * distinct non-empty addresses. The map's values are then sorted by lowercased name.
 */
package com.selvovia.messenger.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device contacts that have email addresses, one LocalContact per contact id with all its
 * addresses, sorted by name ignoring case. Null when the contacts cannot be queried.
 */
public class LocalContactsEmailsLoader extends BaseAsyncTaskLoader<List<LocalContact>> {

    /**
     * The query goes through this resolver, not the one of getContext().
     */
    private final ContentResolver mResolver;

    public LocalContactsEmailsLoader(Context context, ContentResolver resolver) {
        super(context);
        mResolver = resolver;
    }

    @Override
    public List<LocalContact> loadInBackground() {
        // The contact's name: Email.DISPLAY_NAME is the address's own label column (data4).
        Cursor cursor = mResolver.query(Email.CONTENT_URI,
                new String[]{Email.CONTACT_ID, Contacts.DISPLAY_NAME, Email.ADDRESS},
                null, null, Contacts.DISPLAY_NAME + " ASC");
        // Null here is distinct from an empty list, which is returned when no row has an address.
        if (cursor == null) {
            return null;
        }

        // One row per address, so a contact with several addresses comes on several rows.
        Map<String, LocalContact> byId = new LinkedHashMap<String, LocalContact>();
        try {
            // Column indexes are looked up once by name instead of relying on projection order.
            int id = cursor.getColumnIndex(Email.CONTACT_ID);
            int name = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            int address = cursor.getColumnIndex(Email.ADDRESS);
            while (cursor.moveToNext()) {
                String email = cursor.getString(address);
                if (TextUtils.isEmpty(email)) {
                    continue;
                }
                String contactId = cursor.getString(id);
                // For rows (7, a@x), (7, b@x), (7, a@x) this yields one contact 7 with addresses
                // [a@x, b@x].
                LocalContact contact = byId.get(contactId);
                if (contact == null) {
                    contact = new LocalContact();
                    contact.ID = contactId;
                    // Name and photo come from the first row seen for that id.
                    contact.Name = cursor.getString(name);
                    contact.Photo = Helper.getContactPhoto(contactId);
                    byId.put(contactId, contact);
                }
                if (!contact.Email.contains(email)) {
                    contact.Email.add(email);
                }
            }
        } finally {
            cursor.close();
        }

        List<LocalContact> contacts = new ArrayList<LocalContact>(byId.values());
        // Sorted again because the query's order follows the provider's collation; here names are
        // lowercased with the default locale, and a null name counts as "", so it sorts first.
        Collections.sort(contacts, new Comparator<LocalContact>() {
            @Override
            public int compare(LocalContact lhs, LocalContact rhs) {
                String nameL = lhs.Name != null ? lhs.Name.toLowerCase() : "";
                String nameR = rhs.Name != null ? rhs.Name.toLowerCase() : "";
                return nameL.compareTo(nameR);
            }
        });
        return contacts;
    }
}
