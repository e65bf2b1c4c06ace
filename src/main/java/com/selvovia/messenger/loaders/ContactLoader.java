/*
 * Reads one device contact through the ContentResolver into a PhoneContact. A first query fixes
 * the contact id and display name, matching _ID when contactUri is all digits and otherwise
 * querying the uri itself. The phone, email and birthday queries then select rows by that id.
 * Phone and email type columns are mapped onto PhoneEmailHolder's own codes by phoneType and
 * emailType.
 */
package com.selvovia.messenger.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.selvovia.messenger.model.PhoneContact;
import com.selvovia.messenger.model.PhoneEmailHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One phone-book contact for sending as a contact card: name, phones, emails and birthday. The
 * contact is given as a contacts uri (as a contact pick returns it) or as a bare contact id.
 */
public class ContactLoader extends BaseAsyncTaskLoader<PhoneContact> {

    // holder kinds and type codes of PhoneEmailHolder, as ContactPreviewFragment reads them
    private static final int PHONE = 0;
    private static final int EMAIL = 1;
    /**
     * The type codes are a range of their own and go in the second PhoneEmailHolder argument; the
     * kinds above go in the first.
     */
    private static final int TYPE_OTHER = 0;
    private static final int TYPE_MOBILE = 1;
    private static final int TYPE_WORK = 2;
    private static final int TYPE_HOME = 3;

    /**
     * Either a contacts uri string or a contact id made only of digits; loadInBackground tells
     * them apart with TextUtils.isDigitsOnly.
     */
    private final String contactUri;

    public ContactLoader(Context context, String contactUri) {
        super(context);
        this.contactUri = contactUri;
    }

    @Override
    public PhoneContact loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        PhoneContact contact = new PhoneContact();

        // Starts as the given string, so when the first query finds no row the later queries and
        // setId still receive it unchanged.
        String contactId = contactUri;
        Cursor cursor = null;
        try {
            if (TextUtils.isDigitsOnly(contactUri)) {
                cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts._ID + "=?", new String[]{contactUri}, null);
            } else {
                cursor = resolver.query(Uri.parse(contactUri),
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is _ID and column 1 DISPLAY_NAME, in projection order; only the first
                // row is read.
                contactId = cursor.getString(0);
                contact.setGivenName(cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Set even when no contact row was found, in which case the name stays unset.
        contact.setId(contactId);

        cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE},
                Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    if (!TextUtils.isEmpty(number)) {
                        // Column 1 is Phone.TYPE; for example Phone.TYPE_HOME (1) becomes
                        // TYPE_HOME (3), and a custom type becomes TYPE_OTHER.
                        contact.getPhones().add(new PhoneEmailHolder(PHONE, phoneType(cursor.getInt(1)), number));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        cursor = resolver.query(Email.CONTENT_URI, new String[]{Email.ADDRESS, Email.TYPE},
                Email.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(0);
                    if (!TextUtils.isEmpty(address)) {
                        // Email.TYPE_OTHER (3) and custom types both end up as TYPE_OTHER (0).
                        contact.getEmails().add(new PhoneEmailHolder(EMAIL, emailType(cursor.getInt(1)), address));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Birthdays live in the generic Data table, so rows are narrowed by contact id, the Event
        // mime type and the birthday event type.
        cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Event.START_DATE},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + Event.TYPE + "=?",
                new String[]{contactId, Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)}, null);
        if (cursor != null) {
            try {
                // If a contact has several birthday events, only the first row is used.
                if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                    // written as yyyy-MM-dd; a birthday without year ("--MM-dd") is left out
                    contact.setBirthday(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(cursor.getString(0)).getTime());
                }
            } catch (ParseException e) {
                // An unparsable date only leaves the birthday unset; the contact is still
                // returned.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Mobile, work and home keep their meaning; every other Phone.TYPE, custom labels included,
     * becomes TYPE_OTHER.
     */
    private static int phoneType(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE:
                return TYPE_MOBILE;
            case Phone.TYPE_WORK:
                return TYPE_WORK;
            case Phone.TYPE_HOME:
                return TYPE_HOME;
            default:
                return TYPE_OTHER;
        }
    }

    /**
     * Same mapping for Email.TYPE, with Email.TYPE_MOBILE kept as TYPE_MOBILE.
     */
    private static int emailType(int type) {
        switch (type) {
            case Email.TYPE_MOBILE:
                return TYPE_MOBILE;
            case Email.TYPE_WORK:
                return TYPE_WORK;
            case Email.TYPE_HOME:
                return TYPE_HOME;
            default:
                return TYPE_OTHER;
        }
    }
}
