/*
 * Serves the app's contact reads and "add to contacts" writes from two in-memory SQLite tables,
 * raw_contacts and data, which onCreate creates. Tests fill them in one of two ways. add writes
 * data rows directly with caller-chosen ids. addContact goes through the provider's own insert, so
 * raw contact ids come from autoincrement and every data row's contact_id copies its
 * raw_contact_id. The app's queries reach query, which maps the URI path to the data table or to a
 * subquery shaped like the real view. rows lets a test read back what the app inserted.
 */
package com.selvovia.messenger.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The phone's address book in a test: a provider for com.android.contacts that keeps data rows
 * (name, phones, e-mails, birthday) as ContactsContract lays them out. It answers the contact,
 * phone, e-mail, data and phone-lookup queries the app makes (with the caller's projection,
 * selection and order), and takes the raw-contact and data inserts of "add to contacts".
 */
public class PhoneBook extends ContentProvider {
    /**
     * Stays null until onCreate runs, so every helper and override needs install to have been
     * called first.
     */
    private SQLiteDatabase db;

    public static PhoneBook install() {
        // Robolectric creates the provider, runs onCreate and registers it under the contacts
        // authority, so the app's ContentResolver calls land on this instance.
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; each value is a phone number, or an e-mail address when it holds '@'. */
    public PhoneBook add(int contactId, String name, String... phonesAndEmails) {
        // Writes one data row per value and nothing for an empty list. No structured-name row is
        // written, so these contacts never appear in the /contacts query.
        for (String value : phonesAndEmails) {
            ContentValues row = new ContentValues();
            // The contact id and raw contact id are the same number, so lookups by either find the
            // row.
            row.put("contact_id", contactId);
            row.put("raw_contact_id", contactId);
            row.put("display_name", name);
            row.put("mimetype", value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            row.put("data1", value);
            row.put("data2", Phone.TYPE_MOBILE);
            // Writes straight to the table, bypassing insert, so no raw_contacts row is created.
            db.insert("data", null, row);
        }
        // Returns this so that several add calls can be chained.
        return this;
    }

    /**
     * Adds a contact with a structured name: phones, e-mails (values with '@') and a yyyy-MM-dd
     * birthday or null. Returns its contact id.
     */
    public long addContact(String given, String family, String birthday, String... phonesAndEmails) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        // The raw contact is inserted through insert, and parseId reads back the id appended to
        // the returned URI; in a fresh database the first one is 1.
        long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        // Given name goes in data2 and family name in data3, the two columns the /contacts
        // subquery joins into a display name.
        row(id, StructuredName.CONTENT_ITEM_TYPE, null, given, family);
        for (String value : phonesAndEmails) {
            // The type is stored as a string in data2: home for addresses, mobile for numbers.
            row(id, value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, value,
                    String.valueOf(value.contains("@") ? Email.TYPE_HOME : Phone.TYPE_MOBILE), null);
        }
        if (birthday != null) {
            // The birthday text goes in data1 and the birthday event type in data2.
            row(id, Event.CONTENT_ITEM_TYPE, birthday, String.valueOf(Event.TYPE_BIRTHDAY), null);
        }
        // The returned raw contact id is also the contact id, because insert copies it onto every
        // data row.
        return id;
    }

    /** The data rows of this mimetype, as "data1|data2|data3" lines (in insertion order). */
    public String rows(String mimetype) {
        StringBuilder rows = new StringBuilder();
        // Ordering by _id gives insertion order. For example, a name row for "Ann" "Lee" yields
        // "null|Ann|Lee", since StringBuilder appends a null column as "null".
        Cursor c = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE mimetype = ? ORDER BY _id",
                new String[]{mimetype});
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('\n');
        }
        c.close();
        // Returns an empty string when no row has this mimetype.
        return rows.toString();
    }

    private void row(long rawContactId, String mimetype, String data1, String data2, String data3) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put("data1", data1);
        row.put("data2", data2);
        row.put("data3", data3);
        // Goes through insert rather than the table so that contact_id gets filled in.
        insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each install starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, raw_contact_id INTEGER,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (path.equals("/contacts")) {
            // Yields one row per structured-name row. TRIM drops the joining space when a part is
            // missing; given "Ann" with no family name gives "Ann " and then "Ann".
            builder.setTables("(SELECT contact_id AS _id, TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, ''))"
                    + " AS display_name FROM data WHERE mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "')");
        } else if (uri.toString().startsWith(Phone.CONTENT_URI.toString())
                || uri.toString().startsWith(Email.CONTENT_URI.toString())) {
            builder.setTables("data");
            builder.appendWhere("mimetype = ");
            builder.appendWhereEscapeString(path.startsWith("/data/phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
        } else if (path.equals("/data")) {
            // Plain data access; the caller's selection does all the filtering.
            builder.setTables("data");
        } else if (path.startsWith("/phone_lookup/")) {
            // display_name here is the contact id, not a name. The number must equal the last path
            // segment exactly.
            builder.setTables("(SELECT contact_id AS _id, data1 AS number, contact_id AS display_name FROM data"
                    + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')");
            builder.appendWhere("number = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
        } else {
            // Any other path gets a null cursor instead of an error.
            return null;
        }
        // The caller's projection, selection, arguments and order pass through unchanged, with no
        // grouping.
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().equals("/raw_contacts")) {
            // The new row id is appended to the request URI, which addContact parses.
            return ContentUris.withAppendedId(uri, db.insert("raw_contacts", null, values));
        }
        if (uri.getPath().equals("/data")) {
            // The caller's values are copied, and contact_id is set from raw_contact_id; if that
            // key is missing, the column is set to null.
            ContentValues row = new ContentValues(values);
            row.put(ContactsContract.Data.CONTACT_ID, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            return ContentUris.withAppendedId(uri, db.insert("data", null, row));
        }
        // Only raw_contacts and data can be inserted into; any other URI throws.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }
}
