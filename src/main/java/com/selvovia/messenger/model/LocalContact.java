/*
 * Serializable record of a device contact's name, surname, phone, email and facebook lists and
 * photo Uri. Its equality is based on shared phone numbers, and toString builds a display string
 * from the name parts.
 */
package com.selvovia.messenger.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalContact implements Serializable {

    public String ID;
    public String Name = "";
    public String Surname = "";
    public List<String> Phone = new ArrayList<String>();
    public List<String> Email = new ArrayList<String>();
    public List<String> facebook = new ArrayList<String>();
    public Uri Photo;

    @Override
    public boolean equals(final Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        final LocalContact that = (LocalContact) o;

        // contacts are equal when they share at least one phone number, ignoring '+'
        for (String phone : Phone) {
            if (!TextUtils.isEmpty(phone)){
                // Strips every '+', so "+380501234567" and "380501234567" match in the check
                // below.
                phone = phone.replace("+", "");
            }
            for (String phoneOther : that.Phone) {
                if (!TextUtils.isEmpty(phoneOther)){
                    phoneOther = phoneOther.replace("+", "");
                }
                // TextUtils.equals treats two nulls as equal, so a null entry on each side counts
                // as a match.
                if (TextUtils.equals(phone, phoneOther)){
                    return true;
                }
            }

        }

        // Reached when no pair matched, which includes the case where either Phone list is empty;
        // two distinct contacts with no phones are unequal.
        return false;
    }

    @Override
    public String toString(){
        final List<String> values = new ArrayList<String>();

        // Empty parts are skipped, so a contact with only a surname prints it without a leading
        // space, and one with neither prints "".
        if (!TextUtils.isEmpty(Name)){
            values.add(Name);
        }
        if (!TextUtils.isEmpty(Surname)){
            values.add(Surname);
        }

        return TextUtils.join(" ", values);
    }
}
