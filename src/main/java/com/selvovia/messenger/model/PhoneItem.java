/*
 * Immutable triple of an int phone id, a contact id string and the phone text, all set in the
 * constructor and exposed through getters only.
 */
package com.selvovia.messenger.model;

public class PhoneItem {

    private int phoneId;
    private String contactId;
    private String phone;

    public PhoneItem(final int id, final String contactId, final String phone) {
        this.phoneId = id;
        this.contactId = contactId;
        this.phone = phone;
    }

    public int getPhoneId() {
        return phoneId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getPhone() {
        return phone;
    }
}
