package com.selvovia.messenger.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.utils.contacts.ContactUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the phone-book contacts holding one phone number. The full phone-book scan of
 * LocalContactsPhonesLoader is kept and shared by all instances, so looking up number after
 * number reads the phone book once; it is read again when a number is not in it, since the phone
 * book may have changed since. Never returns null.
 */
public class CachedLocalContactsPhonesLoader extends LocalContactsPhonesLoader {

    private static List<LocalContact> cache;

    private String phone;

    public CachedLocalContactsPhonesLoader(Context context, ContentResolver resolver) {
        super(context, resolver);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public List<LocalContact> loadInBackground() {
        if (TextUtils.isEmpty(phone)) {
            return new ArrayList<LocalContact>();
        }
        List<LocalContact> found = find(getContacts(false));
        if (found.isEmpty()) {
            found = find(getContacts(true));
        }
        return found;
    }

    private List<LocalContact> getContacts(boolean reload) {
        synchronized (CachedLocalContactsPhonesLoader.class) {
            if (cache == null || reload) {
                List<LocalContact> contacts = super.loadInBackground();
                cache = contacts != null ? contacts : new ArrayList<LocalContact>();
            }
            return cache;
        }
    }

    /**
     * Contacts with the number, compared in the normalized form the phone-book scan stores.
     */
    private List<LocalContact> find(List<LocalContact> contacts) {
        List<LocalContact> found = new ArrayList<LocalContact>();
        String normalized = ContactUtils.appendCountryCode(phone);
        for (LocalContact contact : contacts) {
            if (contact.Phone.contains(phone) || contact.Phone.contains(normalized)) {
                found.add(contact);
            }
        }
        return found;
    }
}
