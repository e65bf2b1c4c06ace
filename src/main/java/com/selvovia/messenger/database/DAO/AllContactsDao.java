/*
 * Keeps the phone-book copy of contacts in two tables: all_contacts holds one row per contact, and
 * contact_phones holds its numbers, linked by raw_contact_id. Names and phone numbers are
 * encrypted with MessagesEncryptor before they are stored or compared, so every lookup by phone
 * compares the encrypted search value with the stored column. The show column marks visibility: 0
 * lists the contact and 1 hides it. Reads join the two tables and turn rows into VCards through
 * toContactsJoin, while addContacts writes the phones first and then decides per contact whether
 * to insert, update or skip it.
 */
package com.selvovia.messenger.database.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DBHelper;
import com.selvovia.messenger.database.DbMultipleWriteExecutable;
import com.selvovia.messenger.database.DbReadExecutable;
import com.selvovia.messenger.database.DbSingleUpdateExecutable;
import com.selvovia.messenger.model.PhoneItem;
import com.selvovia.messenger.utils.encryption.MessagesEncryptor;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

public class AllContactsDao extends BaseDAO {
	/*
     * All users info
     */
	String[] allColumns = {
			"contacts.name as ContactsName",
			"contacts.avatar_uri as ContactsAvatarUri",
			"contacts.phone_id as ContactsPhoneId",
			"contacts.show as ContactsShow",
			"phones.phone_id as PhonesPhoneId",
			"phones.phone as PhonesPhone",
			"contacts.raw_contact_id as ContactsId"
	};

	/**
	 * The encrypted phone is put here, but addContacts removes it before the row is written and
	 * restores it only to build the returned VCard.
	 */
	private static ContentValues toContentValues(VCard user, int show) {
		ContentValues cv = new ContentValues();
		cv.put("name", MessagesEncryptor.encryptForDatabase(user.getFirstName()));
		cv.put("phone", MessagesEncryptor.encryptForDatabase(user.getField("TEL")));
		cv.put("avatar_uri", user.getAvatarUri());
		cv.put("raw_contact_id", user.getJabberId());
		cv.put("phone_id", user.getField("phone_id"));
		cv.put("show", show);
		return cv;
	}

	private static ContentValues toContentValuesPhones(PhoneItem phone) {
		ContentValues cv = new ContentValues();
		cv.put("phone", MessagesEncryptor.encryptForDatabase(phone.getPhone()));
		cv.put("raw_contact_id", phone.getContactId());
		cv.put("phone_id", phone.getPhoneId());
		return cv;
	}

	/**
	 * Rebuilds a VCard from a row as addContacts wrote it; the phone and name are decrypted, and
	 * raw_contact_id becomes the jabber id.
	 */
	private VCard toContact(ContentValues cv) {
		VCard user = new VCard();
		user.setJabberId(cv.getAsString("raw_contact_id"));
		user.setDisplayName(MessagesEncryptor.decryptForDatabase(cv.getAsString("name")));
		user.setFirstName(user.getDisplayName());
		user.setField("TEL", MessagesEncryptor.decryptForDatabase(cv.getAsString("phone")));
		user.setAvatarUri(cv.getAsString("avatar_uri"));
		return user;
	}

	/**
	 * Returns null rather than an empty list when the cursor has no rows, so callers must test for
	 * null before using the result.
	 */
	private List<VCard> toContactsJoin(Cursor c) {
		List<VCard> userList = null;
		if(c.moveToFirst()) {
			userList = new ArrayList<>();
			int idIndex = c.getColumnIndexOrThrow("ContactsId");
			int nameIndex = c.getColumnIndexOrThrow("ContactsName");
			int phoneIndex = c.getColumnIndexOrThrow("PhonesPhone");
			int avatarIndex = c.getColumnIndexOrThrow("ContactsAvatarUri");

			do {
				VCard user = new VCard();
				user.setContactId(c.getString(idIndex));
				user.setDisplayName(MessagesEncryptor.decryptForDatabase(c.getString(nameIndex)));
				user.setFirstName(user.getDisplayName());
				user.setField("TEL", MessagesEncryptor.decryptForDatabase(c.getString(phoneIndex)));
				user.setAvatarUri(c.getString(avatarIndex));
				userList.add(user);
			} while (c.moveToNext());
		}
		return userList;
	}

	/**
	 * Check if a contact's phone exists
	 */
	public boolean phoneExists(VCard jabberUser) {
		// Besides the join, the WHERE also requires phones.phone_id to equal contacts.phone_id, so
		// only the phone row a contact points to can match, not its other numbers.
		Boolean result = new DbReadExecutable<Boolean>(this, "SELECT phones.phone FROM " +
				"all_contacts as contacts INNER JOIN " +
				"contact_phones as phones on " +
				"contacts.raw_contact_id = " +
				"phones.raw_contact_id" +
				" WHERE " + "contacts.raw_contact_id" + "=" +
				"phones.raw_contact_id" +
				" AND " + "contacts.phone_id" + "=" +
				"phones.phone_id" +
				" AND " + "phones.phone" + "=?",
				new String[]{MessagesEncryptor.encryptForDatabase(jabberUser.getField("TEL"))}) {

			@Override
			protected Boolean onTransactionCompleted(Cursor c) {
				return c != null && c.getCount() > 0;
			}
		}.execute();
		// A null result from the read is treated as false.
		return result != null && result;
	}

	/**
	 * Clear the all contacts and contact phones tables
	 */
	public void clearTable() {
		// Both tables are emptied by two separate statements, all_contacts first.
		getDbHelper().getWritableDatabase().execSQL("delete from all_contacts");
		getDbHelper().getWritableDatabase().execSQL("delete from contact_phones");
	}

	/**
	 * check if a contact exists
	 */
	public boolean contactExists(VCard vcardUser) {
		// The contact's jabber id is compared with raw_contact_id, so this checks the contact row
		// only and not its phones.
		Boolean result = new DbReadExecutable<Boolean>(this, "SELECT " +
				"raw_contact_id" + " FROM " +
				"all_contacts" +
				" WHERE " + "raw_contact_id" + "=?",
				new String[]{vcardUser.getJabberId()}) {

			@Override
			protected Boolean onTransactionCompleted(Cursor c) {
				return c != null && c.getCount() > 0;
			}
		}.execute();
		return result != null && result;
	}


	public VCard getUser(VCard jabberUser) {

		String whereClause = "phone" + "=?";
		String[] whereArgs = new String[]{
				MessagesEncryptor.encryptForDatabase(jabberUser.getField("TEL"))
		};

		// The sixth argument is the GROUP BY, not the ORDER BY, so rows are grouped by the stored
		// encrypted name and no order is requested.
		return new DbReadExecutable<VCard>(this,
				"all_contacts as contacts INNER JOIN " +
						"contact_phones as phones on " +
						"contacts.raw_contact_id = " +
						"phones.raw_contact_id",
				allColumns,
				whereClause,
				whereArgs,
				"name", null) {

			@Override
			protected VCard onTransactionCompleted(Cursor c) {
				List<VCard> userList = null;
				if (c != null) {
					userList = toContactsJoin(c);
				}
				// Takes the first row when several match and returns null when none does.
				return userList != null ? userList.get(0) : null;
			}
		}.execute();
	}

	/**
	 * Get all users
	 */
	public ArrayList<VCard> getAllUsers() {
		// Only visible contacts (show 0) are read; because of the GROUP BY name, contacts with the
		// same stored name collapse into one entry.
		String whereClause = "show" + "=?";
		String[] whereArgs = new String[]{String.valueOf(0)};

		return (ArrayList<VCard>) new DbReadExecutable<ArrayList<VCard>>(this,
				"all_contacts as contacts INNER JOIN " +
						"contact_phones as phones on " +
						"contacts.raw_contact_id = " +
						"phones.raw_contact_id",
				allColumns,
				whereClause,
				whereArgs,
				"name", null) {

			@Override
			protected ArrayList<VCard> onTransactionCompleted(Cursor c) {
				List<VCard> userList = null;
				if (c != null) {
					userList = toContactsJoin(c);
				}
				// The cast holds because toContactsJoin builds an ArrayList; the result is null
				// when nothing is visible.
				return (ArrayList<VCard>) userList;
			}
		}.execute();
	}

	/**
	 * Show a contact (if "by" is true matches by name, possibly several contacts with the same name,
	 * otherwise by phone)
	 */
	public boolean showContact(VCard jUser, final boolean by) {
		// With by true the first name is matched, so every contact with that name is shown;
		// otherwise the phone is matched through the subquery on the contact's own phone_id row.
		String text = by ? jUser.getFirstName() : jUser.getField("TEL");
		String where1 = "name=?";
		String where2 = "raw_contact_id IN (" +
				"SELECT raw_contact_id FROM contact_phones WHERE " +
				"phone_id=all_contacts.phone_id AND phone=?)";
		Long result = new DbSingleUpdateExecutable<VCard>(this, "all_contacts", jUser, by ? where1 : where2, new String[]{
				MessagesEncryptor.encryptForDatabase(text)}) {

			@Override
			protected ContentValues toContentValues(VCard user) {
				ContentValues cv = new ContentValues();
				cv.put("show", 0);
				return cv;
			}

			@Override
			protected void afterTransaction(DBHelper.DatabaseHandler db, VCard user) {
			}
		}.execute();
		// The update returns the number of rows changed, so true means at least one contact was
		// shown.
		return result != null && result > 0L;
	}

	/**
	 * Hide a contact (if "by" is true matches by name, possibly several contacts with the same name,
	 * otherwise by phone)
	 */
	public boolean deleteContact(VCard jUser, final boolean by) {
		// Rows are not removed; setting show to 1 only hides the matching contacts, which
		// showContact can reverse.
		String text = by ? jUser.getFirstName() : jUser.getField("TEL");
		String where1 = "name=?";
		String where2 ="raw_contact_id IN (" +
				"SELECT raw_contact_id FROM contact_phones WHERE "+
						"phone_id=all_contacts.phone_id AND phone=?)";
		Long result = new DbSingleUpdateExecutable<VCard>(this, "all_contacts", jUser, by ? where1 : where2, new String[]{
				MessagesEncryptor.encryptForDatabase(text)}) {

			@Override
			protected ContentValues toContentValues(VCard user) {
				ContentValues cv = new ContentValues();
				cv.put("show", 1);
				return cv;
			}

			@Override
			protected void afterTransaction(DBHelper.DatabaseHandler db, VCard user) {
			}
		}.execute();
		return result != null && result > 0L;
	}

	/**
	 * option 1 allows inserts only, 2 allows updates of existing contacts only, and 3 allows both.
	 * An empty userList returns an empty list before anything is written. Phones are written before
	 * contacts. The result holds only the contacts that produced a positive write result.
	 */
	public ArrayList<VCard> addContacts(List<VCard> userList, List<PhoneItem> phoneList, int option) {
		// For example, option 0 sets neither flag, so the phones are still written and the display
		// names cleared, yet no contact row is written and the result is empty.
		boolean allowInsert = false, allowUpdate = false;
		ArrayList<VCard> users = new ArrayList<>();

		if(option == 1 || option == 3) allowInsert = true;
		if(option == 2 || option == 3) allowUpdate = true;
		if(userList.isEmpty())
			return users;
		UsersDAO usersDAO = new UsersDAO();
		// Clear display names before repopulating the contacts
		usersDAO.clearDisplayNames();

		new DbMultipleWriteExecutable<PhoneItem>(this, "contact_phones", phoneList) {
			@Override
			protected ContentValues toContentValues(PhoneItem phone) {
				return toContentValuesPhones(phone);
			}
		}.execute();

		// Final copies are needed because the anonymous class below captures these locals and the
		// flags were reassigned above.
		final boolean finalAllowInsert = allowInsert, finalAllowUpdate = allowUpdate;
		new DbMultipleWriteExecutable<VCard>(this, "all_contacts", userList) {
			@Override
			protected ContentValues toContentValues(VCard user) {
				// The show value 1 is a placeholder; customTransaction always overwrites show with
				// 0 or 1 before writing.
				return AllContactsDao.toContentValues(user, 1);
			}

			@Override
			protected boolean customTransaction(DBHelper.DatabaseHandler db, VCard user, ContentValues cv) {
				int writeResult = 0;

				UsersDAO usersDAO = new UsersDAO();
				// The phone is left out of the all_contacts row and kept only in contact_phones.
				cv.remove("phone");

				// The current user's own number is skipped, so writeResult stays 0 and that entry
				// is left out of the result; TextUtils.equals also accepts nulls.
				if (!TextUtils.equals(AnsaApplication.getCurrentUser().getField("TEL"), user.getField("TEL"))) {
					if (!usersDAO.contactExists(user)) {
						cv.put("show", 0); // all show
						// The update runs only when updates are allowed and a row with this
						// raw_contact_id exists; otherwise an insert runs if inserts are allowed,
						// so with option 2 a new contact is never written.
						if(finalAllowUpdate && contactExists(user)) {
							writeResult = db.getDatabase().update("all_contacts", cv,
									"raw_contact_id" + "=?",
									new String[]{user.getJabberId()});

						}
						else if(finalAllowInsert)
							writeResult = (int) db.getDatabase().insert("all_contacts", null, cv);
					}
					else { // contact is already a messenger user
						// A contact who already uses the messenger is hidden from the phone-book
						// list, and their display name is copied into their messenger record
						// below.
						cv.put("show", 1); //deletion - do not show after sync
						if(finalAllowUpdate && contactExists(user)) {
							writeResult = db.getDatabase().update("all_contacts", cv,
																	"raw_contact_id" + "=? ",
									new String[]{user.getJabberId()});
						} else if(finalAllowInsert)
							writeResult = (int) db.getDatabase().insert("all_contacts", null, cv);

						// display name for the ansa contact is set here from the phone book fields
						VCard vcardUser = usersDAO.getUserFromPhone(user.getField("TEL"));
						vcardUser.setDisplayName(user.getFirstName());
						usersDAO.updateUser(vcardUser);
					}
				}
				// A positive value is either the updated row count or the insert's ROWID.
				if(writeResult > 0) {
					// The encrypted phone goes back in only so that toContact can decrypt it into
					// the returned VCard's TEL field.
					cv.put("phone", MessagesEncryptor.encryptForDatabase(user.getField("TEL")));
					VCard vcardUser = toContact(cv);
					users.add(vcardUser);
				}
				return true;
			}
		}.execute();
		return users;
	}
}
