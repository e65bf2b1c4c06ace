/*
 * Tells whether the device's contacts hold a given phone number, by querying the contacts
 * provider's phone lookup and treating any matching row as a yes.
 */
package com.selvovia.messenger.utils.misc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class PhoneContactHelper {

    public static boolean isContactExists(Context context, String number) {
        // The number is URI-encoded so characters such as "+" or spaces stay inside one path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };

        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                return true;
            }
        } finally {
            // Closed in every case; a null cursor yields false.
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }
}
