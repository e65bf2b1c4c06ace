package com.selvovia.messenger.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The phone's address book in a test: a provider for com.android.contacts holding contacts with
 * a display name, phone numbers and e-mail addresses. It answers the data queries the app makes
 * (Phone.CONTENT_URI, Email.CONTENT_URI, with the caller's projection, selection and order).
 */
public class PhoneBook extends ContentProvider {
    private SQLiteDatabase db;

    public static PhoneBook install() {
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact; each value is a phone number, or an e-mail address when it holds '@'. */
    public PhoneBook add(int contactId, String name, String... phonesAndEmails) {
        for (String value : phonesAndEmails) {
            ContentValues row = new ContentValues();
            row.put("contact_id", contactId);
            row.put("raw_contact_id", contactId);
            row.put("display_name", name);
            row.put("mimetype", value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            row.put("data1", value);
            row.put("data2", Phone.TYPE_MOBILE);
            db.insert("data", null, row);
        }
        return this;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " raw_contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER, data4 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String mimeType;
        if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
            mimeType = Phone.CONTENT_ITEM_TYPE;
        } else if (uri.toString().startsWith(Email.CONTENT_URI.toString())) {
            mimeType = Email.CONTENT_ITEM_TYPE;
        } else {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("data");
        builder.appendWhere("mimetype = ");
        builder.appendWhereEscapeString(mimeType);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(uri.toString());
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
