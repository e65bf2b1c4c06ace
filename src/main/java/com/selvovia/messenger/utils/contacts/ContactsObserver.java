/*
 * Watches the device contacts provider and forwards each change notification to one optional
 * listener. Instances come only from registerOnContext, which registers them on the context's
 * content resolver; unregister drops the listener and detaches from that same resolver.
 */
package com.selvovia.messenger.utils.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactsObserver extends ContentObserver {
    public interface OnContactsChangeListener {
        void onContactsChange();
    }

    private Context context;
    private OnContactsChangeListener onContactsChangeListener;

    private ContactsObserver(Context context) {
        // A null handler makes the resolver call onChange directly on the notifying thread, so the
        // listener cannot assume the main thread.
        super(null);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Changes arriving before a listener is set, or after unregister, are dropped.
        if (onContactsChangeListener != null) {
            Log.d("contacts Observer", "onChange");
            onContactsChangeListener.onContactsChange();
        }
    }

    public void setOnContactsChangeListener(OnContactsChangeListener onContactsChangeListener) {
        this.onContactsChangeListener = onContactsChangeListener;
    }

    public static Uri getRegisteredUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    public static ContactsObserver registerOnContext(Context context) {
        ContactsObserver observer = new ContactsObserver(context);
        // Passing true also reports changes to URIs below the contacts URI, such as a single
        // contact's entry.
        context.getContentResolver().registerContentObserver(getRegisteredUri(), true, observer);
        return observer;
    }

    public void unregister() {
        onContactsChangeListener = null;
        context.getContentResolver().unregisterContentObserver(this);
    }
}
