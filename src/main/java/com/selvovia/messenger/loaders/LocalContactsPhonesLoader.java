/*
 * Builds the list of device address-book contacts that have at least one usable phone number.
 * Every phone row is read from the contacts provider, each row's contact is queried again for all
 * its numbers, and those numbers are normalized with ContactUtils.appendCountryCode. Contacts are
 * grouped by ID in a SparseArray, and numbers are merged when the same contact is reached again. A
 * contact holding the signed-in user's own number is dropped, and in skipAnsaFriends mode so is
 * any contact sharing a number with a mutual-subscription Friends user; the result is sorted by
 * lower-cased name.
 */
package com.selvovia.messenger.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.utils.contacts.ContactUtils;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class LocalContactsPhonesLoader extends AsyncTaskLoader<List<LocalContact>>
{
    ContentResolver mResolver;
    private String[] phones;
    private Context context;
    private boolean skipAnsaFriends;

    /**
     * Chains to the varargs constructor with a null phone array; in this mode the array is only
     * filled later in loadInBackground from the stored users.
     */
    public LocalContactsPhonesLoader(Context context, ContentResolver resolver, boolean skipAnsaFriends)
    {
        this(context, resolver, (String[]) null);
        this.context = context;
        this.skipAnsaFriends = skipAnsaFriends;
    }

    /**
     * With this constructor skipAnsaFriends stays false, and the given phones are later compared
     * as exact strings against normalized device numbers.
     */
    public LocalContactsPhonesLoader(Context context, ContentResolver resolver, String... phones)
    {
        super(context);
        mResolver = resolver;
        this.phones = phones;
    }

    @Override
    public List<LocalContact> loadInBackground()
    {
        VCard curUser = AnsaApplication.getCurrentUser();
        String currentPhone = curUser.getField("TEL");
        // Normalized the same way as each device number below, so the self-number equality check
        // compares like with like.
        currentPhone = ContactUtils.appendCountryCode(currentPhone);
        if (skipAnsaFriends)
        {
            UsersDAO dao = new UsersDAO();
            List<VCard> contacts = dao.getAllUsers();
            // A null or empty user list leaves phones as the constructor set it (null in this
            // mode), so no device contact is then skipped as a friend.
            if (contacts != null && !contacts.isEmpty())
            {
                List<String> phones = new ArrayList<String>();

                for (VCard card : contacts)
                {
                    // Only users with a two-way subscription who are in the Friends group count;
                    // their raw TEL value is kept without normalizing.
                    if (RosterPacket.ItemType.both.name().equals(card.getField("subscription")) &&
                            card.getUserGroups().contains("Friends"))
                    {
                        String phone = card.getField("TEL");

                        if (!TextUtils.isEmpty(phone))
                        {
                            phones.add(phone);
                        }
                    }
                }
                this.phones = phones.toArray(new String[phones.size()]);
            }
        }
        SparseArray<LocalContact> array = new SparseArray<LocalContact>();
        Set<String> allNames = new HashSet<String>();
        List<LocalContact> contacts = new ArrayList<LocalContact>();

        List<String> projection = new ArrayList<String>();
        List<String> projectionRaw = new ArrayList<String>();
        projectionRaw.add(Phone._ID);
        projectionRaw.add(Phone.CONTACT_ID);

        projection.add(Phone.CONTACT_ID);
        projection.add(Phone.DISPLAY_NAME);
        projection.add(Phone.NUMBER);
        // The provider returns one row per phone number, ordered by display name, so a contact
        // with several numbers is visited several times.
        Cursor cursor = mResolver.query(Phone.CONTENT_URI, projection.toArray(new String[projection.size()]),
                null, null, Phone.DISPLAY_NAME + " ASC");

        if (cursor == null)
        {
            // A missing provider result yields null rather than an empty list.
            return null;
        }

        try
        {
            int id = cursor.getColumnIndex(Phone.CONTACT_ID);
            int name = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            cursor.getColumnIndex(Phone.NUMBER);

            List<String> knownPhones = null;
            if (this.phones != null) knownPhones = Arrays.asList(this.phones);
            List<String> skippedContacts = new ArrayList<String>();

            while (cursor.moveToNext())
            {
                String contactId = cursor.getString(id);
                String nameS = cursor.getString(name);
                List<String> phones = new ArrayList<String>();

                // Fetches every number of this contact, so the first visit already collects all of
                // them; later visits merge into the existing entry.
                Cursor cursorPhone = mResolver.query(Phone.CONTENT_URI, null,
                        Phone.CONTACT_ID + " = " + contactId, null, null);

                while (cursorPhone.moveToNext())
                {
                    String number = cursorPhone.getString(cursorPhone.getColumnIndex(Phone.NUMBER));
                    Log.i("Number", number);
                    if (number != null && !number.contains("*") && !number.contains("#"))
                    {
                        phones.add(number);
                    }
                }
                cursorPhone.close();

                // pos mirrors the loop index: every entry already passed the same filter when it
                // was collected, so none reaches the continue below.
                boolean isMyPhone = false;
                int pos = 0;
                for (String phone : phones)
                {
                    if (phone == null || phone.startsWith("*") || phone.contains("*") || phone.contains("#"))
                    {
                        continue;
                    }
                    phone = ContactUtils.appendCountryCode(phone);

                    // Matching the user's own normalized number stops the scan and drops the whole
                    // contact; later entries stay unnormalized, but the contact is skipped anyway.
                    if (phone.equals(currentPhone))
                    {
                        isMyPhone = true;
                        break;
                    }

                    // A match against knownPhones only leads to skipping when skipAnsaFriends is
                    // set. One shared number is enough, and because skippedContacts is checked by
                    // contact ID, the contact is also dropped on every later visit.
                    if (knownPhones != null && !knownPhones.isEmpty())
                    {
                        boolean contains = knownPhones.contains(phone);
                        boolean skipAnsaFriend;

                        if (skipAnsaFriends)
                        {
                            skipAnsaFriend = contains;
                        }
                        else
                        {
                            skipAnsaFriend = !contains;
                        }

                        if (skipAnsaFriend)
                        {
                            if (skipAnsaFriends)
                            {
                                if (!skippedContacts.contains(contactId))
                                {
                                    skippedContacts.add(contactId);
                                }
                            }
                        }
                    }

                    // Replacing an element with set is not a structural change, so the for-each
                    // iterator keeps working while the list is rewritten in place with normalized
                    // numbers.
                    phones.set(pos, phone);
                    pos++;
                }

                if (isMyPhone)
                {
                    skippedContacts.add(contactId);
                }

                if (skippedContacts.contains(contactId)) continue;

                // Contact IDs are parsed into int keys for the SparseArray; a non-numeric ID would
                // throw NumberFormatException.
                int uid = Integer.parseInt(contactId);
                LocalContact contact = array.get(uid);
                if (phones.isEmpty()) continue;
                if (contact == null)
                {
                    contact = new LocalContact();
                    contact.ID = contactId;
                    contact.Name = nameS;
                    contact.Photo = Helper.getContactPhoto(contactId);
                    contact.Phone = new ArrayList<String>();
                    contact.Phone.addAll(phones);
                    // Display names are unique in the result: a different contact with a name
                    // already used is dropped, so under the ascending name order the first one
                    // reached wins.
                    if (allNames.contains(contact.Name)) continue;
                    allNames.add(contact.Name);
                    array.append(uid, contact);
                }
                else
                {
                    // Merge path for repeat visits: only numbers not already present are appended.
                    for (String phone : phones)
                    {
                        if (!contact.Phone.contains(phone))
                        {
                            contact.Phone.add(phone);
                        }
                    }
                }
            }
        }
        finally
        {
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        // SparseArray iterates in key order, which is why the list is sorted by name afterwards.
        for (int i = 0; i < array.size(); i++)
        {
            LocalContact contact = array.get(array.keyAt(i));
            contacts.add(contact);
        }
        Collections.sort(contacts, new Comparator<LocalContact>()
        {
            @Override
            public int compare(LocalContact lhs, LocalContact rhs)
            {
                // Null contacts or names compare as empty strings and so sort first; lowercasing
                // makes the order case-insensitive, so "adam" comes before "Bob".
                String nameL = "";
                String nameR = "";
                if (lhs != null && lhs.Name != null)
                {
                    nameL = lhs.Name.toLowerCase();
                }
                if (rhs != null && rhs.Name != null)
                {
                    nameR = rhs.Name.toLowerCase();
                }
                return nameL.compareTo(nameR);
            }
        });
        return contacts;
    }
}
