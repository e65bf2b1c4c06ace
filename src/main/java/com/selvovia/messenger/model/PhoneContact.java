/*
 * Contact record that maps to JSON via Gson annotations: id, given and family names, a fallback
 * full name, phone and email entry lists, and an optional birthday. getFullName prefers the joined
 * name parts and otherwise uses the stored full name. Two static helpers convert between a Smack
 * VCard and a small JSONObject carrying "jid", "given" and "family", and each reads back what the
 * other writes.
 */
package com.selvovia.messenger.model;

import android.net.Uri;
import android.text.TextUtils;

import com.selvovia.messenger.utils.misc.Helper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContact {

    @Expose
    private String id;

    @Expose
    @SerializedName("given")
    private String givenName;
    @Expose
    @SerializedName("family")
    private String familyName;
    @SerializedName("name")
    private String fullName;

    @Expose
    @SerializedName("emails")
    private List<PhoneEmailHolder> emails = new ArrayList<PhoneEmailHolder>();
    @Expose
    @SerializedName("phones")
    private List<PhoneEmailHolder> phones = new ArrayList<PhoneEmailHolder>();
    /**
     * Boxed so that an absent birthday can stay null instead of becoming 0.
     */
    @Expose
    @SerializedName("birthday")
    private Long birthday;

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String name) {
        this.givenName = name;
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Joins the non-empty name parts with a space. For example, given "Anna" and an empty family
     * name give "Anna". If both parts are empty, it returns fullName, which may be null.
     */
    public String getFullName() {
        final List<String> strings = new ArrayList<String>();
        if (!TextUtils.isEmpty(givenName)){
            strings.add(givenName);
        }
        if (!TextUtils.isEmpty(familyName)){
            strings.add(familyName);
        }
        String result = TextUtils.join(" ", strings);
        if (TextUtils.isEmpty(result)) {
            result = fullName;
        }
        return result;
    }

    public List<PhoneEmailHolder> getEmails() {
        return emails;
    }

    public List<PhoneEmailHolder> getPhones() {
        return phones;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(final Long birthday) {
        this.birthday = birthday;
    }

    public Uri getContactUri(){
        return Helper.getContactPhoto(id);
    }


    public void setId(String id) {
        this.id = id;
    }

    /**
     * org.json's put with a null value stores no key, so missing VCard names are omitted rather
     * than written as JSON null.
     */
    public static JSONObject vCardToJson(final VCard user) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("jid", user.getJabberId());
        result.put("given", user.getFirstName());
        result.put("family", user.getLastName());
        return result;
    }

    public static VCard jsonToVCard(final JSONObject json) throws JSONException {
        final VCard result = new VCard();
        // isNull is true for both a missing key and an explicit JSON null, so either form leaves
        // that VCard field unset.
        if (!json.isNull("jid")){
            result.setJabberId(json.getString("jid"));
        }
        if (!json.isNull("given")){
            result.setFirstName(json.getString("given"));
        }
        if (!json.isNull("family")){
            result.setLastName(json.getString("family"));
        }
        // Runs after the first and last names are set, because the display name is taken from the
        // full name those values produce.
        result.setDisplayName(result.getFullName());
        return result;
    }
}
