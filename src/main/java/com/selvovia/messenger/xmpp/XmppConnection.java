/*
 * Wraps a Smack XMPP connection with this app's account, roster, profile and phone-verification
 * operations. Most public operations take an XmppConnectionListener, create one if null and bind
 * it to this connection. They then run their work on ThreadSafeHelper.NETWORK_EXECUTOR through
 * runInBackground or submitTask, and report through XmppConnectionUtils.notify with a numeric
 * code, or -1 with an exception. Request/reply operations register a PacketListener filtered by a
 * fresh random packet ID before sending, and remove it on the first matching reply. Roster group
 * changes funnel into updateUserGroups, which resends the entry's whole group list through
 * createEntry. login needs a connected but unauthenticated connection, and it installs the shared
 * XmppListener handlers before authenticating.
 */
package com.selvovia.messenger.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.database.DAO.PostponedPacketsDAO;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.CallbackHelper;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionInstanceFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PhoneAvailableIQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Registers itself with AnsaService in the constructor, so service commands reach
 * handleMessageFromService for the lifetime of the object.
 */
public class XmppConnection extends XMPPConnection implements IServiceListener {
	/**
	 * Set to true by service commands 42 or 43 and never cleared in this class; while true,
	 * deleteAccount's fallback timer does not report a deletion.
	 */
	private boolean isDeleteError = false;
	private boolean isTelVerify = false;

	/**
	 * The configuration is altered before super sees it, so Smack sends no presence at login;
	 * login sends its own available presence with priority 1 instead.
	 */
	public XmppConnection(ConnectionConfiguration config) {
		super(withoutInitialPresence(config));
		AnsaService.addListener(this);
	}

	/**
	 * Static so it can run inside the super(...) call; it mutates and returns the same
	 * configuration object, and a null config passes through unchanged.
	 */
	private static ConnectionConfiguration withoutInitialPresence(
			ConnectionConfiguration config) {
		// the initial presence is sent manually after login
		if (config != null)
			config.setSendPresence(false);
		return config;
	}

	/**
	 * Message and Presence packets sent before authentication are only logged and dropped, not
	 * thrown; IQs and other packets still go out, which registration and the phone-check requests
	 * rely on.
	 */
	@Override
	public void sendPacket(Packet packet) {
		try {
			if ((packet instanceof Message || packet instanceof Presence)
					&& !isAuthenticated()) {
				Helper.writeLog(new IllegalStateException(
						"trying to send packet before connection is authenticated"));
			} else {
				super.sendPacket(packet);
			}
		} catch (IllegalStateException ex) {
			AnsaService.notifyClients(52, null);
			throw ex;
		}
	}

	/**
	 * Computes a roster entry's new group list and sends it. opType 1 adds groups the entry lacks,
	 * -1 removes them, and 0 sends the given groups as they are. Example: current {Friends, A}
	 * with opType 1 and {A, B} gives {Friends, A, B}; opType -1 with {A} gives {Friends}. Any
	 * other nonzero value resends the current groups unchanged. Without a roster entry nothing is
	 * sent and the input list, or an empty one, is returned.
	 */
	public Collection<String> updateUserGroups(String user,
			Collection<String> groups, int opType, RosterPacket.ItemType itemType)
			throws XMPPException {

		Roster roster = getRoster();
		RosterEntry contact = roster.getEntry(user);
		// A null group collection is treated as empty so the toArray call below never sees null.
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		if (contact != null) {

			if (opType != 0) {

				// The entry's current groups are merged here and then replace the caller's list as
				// the value sent and returned.
				Collection<String> currentGroups = XmppConnectionUtils
						.convertGroups(contact);

				switch (opType) {
				case 1:
					for (String group : groups) {
						if (!currentGroups.contains(group)) {
							currentGroups.add(group);
						}
					}
					break;
				case -1:
					currentGroups.removeAll(groups);
					break;
				}

				groups = currentGroups;
			}

			String name = contact.getName();
			// createEntry with the full array replaces the entry's groups on the server while
			// keeping its existing name; itemType may be null, as the first async overload passes.
			roster.createEntry(user, name,
					groups.toArray(new String[groups.size()]), itemType);
		}

		return groups;
	}

	/**
	 * Creates a new roster entry when the user is absent or the stored name differs from nick,
	 * which sets both name and groups at once. When the name already matches, it delegates with
	 * opType 0, so only the groups are replaced.
	 */
	public void createUser(String user, String nick,
			Collection<String> groups, RosterPacket.ItemType itemType) throws XMPPException {

		Roster roster = getRoster();
		RosterEntry contact = roster.getEntry(user);
		if (groups == null) {
			groups = new ArrayList<String>();
		}

		if (contact == null || !Helper.areEqual(contact.getName(), nick)) {
			roster.createEntry(user, nick,
					groups.toArray(new String[groups.size()]), itemType);
		} else {
			updateUserGroups(user, groups, 0, itemType);
		}
	}

	/**
	 * Removes a contact from the roster, except contacts in the "Friends" group. For those, only
	 * the "Friends" and "2_blocked" groups are stripped and the entry is kept. When the jid has no
	 * roster entry, clients get code 13 with a VCard that carries just that jid.
	 */
	public void removeUser(String jid) throws XMPPException {
		final Roster roster = getRoster();
		RosterEntry contact = roster.getEntry(jid);
		final RosterGroup friendGroup = roster.getGroup("Friends");
		if (contact != null) {
			if (friendGroup != null && contact.getGroups().contains(friendGroup)) {
				List<String> groups = Arrays.asList("Friends", "2_blocked");
				updateUserGroups(jid, groups, -1, contact.getType());
			} else {
				roster.removeEntry(contact);
			}
		} else {
			VCard user = new VCard();
			user.setJabberId(jid);
			AnsaService.notifyClients(13, user);
		}
	}

	/**
	 * Toggles Smack's reconnection-allowed flag on this connection's configuration; logout also
	 * clears it after disconnecting.
	 */
	public void setCanReconnect(boolean canReconnect) {
		ConnectionConfiguration configuration = getConfiguration();

		configuration.setReconnectionAllowed(canReconnect);
	}

	public void setIsTelVerify(boolean isTelVerify) {
		this.isTelVerify = isTelVerify;
	}

	/**
	 * TaskHolder supplies this connection to the task when the executor runs it, so the Future
	 * yields the task's own result.
	 */
	public <T> Future<T> submitTask(IXmppTask<T> aConnectionTask) {
		return ThreadSafeHelper.NETWORK_EXECUTOR
				.submit(new TaskHolder<T>(aConnectionTask));
	}

	/**
	 * Overload without an item type; updateUserGroups then sends a null itemType. The wrapper
	 * routes the result to onComplete and any XMPPException to onError.
	 */
	public Future<Collection<String>> updateUserGroupsAsync(final String user,
			final Collection<String> groups, final int opType,
			Callback<Collection<String>, XMPPException> callback) {
		return submitTask(new InternalIXmppTaskWrapper<Collection<String>, XMPPException>(
				XMPPException.class, CallbackHelper.getNotNullCallback(callback),
				new IXmppTask<Collection<String>>() {
					@Override
					public Collection<String> execute(XmppConnection connection)
							throws XMPPException {
						return connection
								.updateUserGroups(user, groups, opType, null);
					}
				}));
	}

	public Future<Collection<String>> updateUserGroupsAsync(final String user,
			final Collection<String> groups, final int opType, final RosterPacket.ItemType itemType,
			Callback<Collection<String>, XMPPException> callback) {
		return submitTask(new InternalIXmppTaskWrapper<Collection<String>, XMPPException>(
				XMPPException.class, CallbackHelper.getNotNullCallback(callback),
				new IXmppTask<Collection<String>>() {
					@Override
					public Collection<String> execute(XmppConnection connection)
							throws XMPPException {
						return connection.updateUserGroups(user, groups, opType, itemType);
					}
				}));
	}

	/**
	 * Runs createUser on the network executor; the Future's value is always null, and failures
	 * arrive through the callback's onError.
	 */
	public Future<Void> createUserAsync(final String user, final String nick,
			final Collection<String> groups, final RosterPacket.ItemType itemType, Callback<Void, XMPPException> callback) {

		return submitTask(new InternalIXmppTaskWrapper<Void, XMPPException>(XMPPException.class, CallbackHelper.getNotNullCallback(callback),
				new IXmppTask<Void>() {
					@Override
					public Void execute(XmppConnection connection) throws XMPPException {
						connection.createUser(user, nick, groups, itemType);
						return null;
					}
				}));
	}

	/**
	 * Runs removeUser on the network executor, with XMPPException delivered to the callback's
	 * onError.
	 */
	public Future<Void> removeUserAsync(final String user,
			Callback<Void, XMPPException> callback) {
		return submitTask(new InternalIXmppTaskWrapper<Void, XMPPException>(
				XMPPException.class, CallbackHelper.getNotNullCallback(callback),
				new IXmppTask<Void>() {
					@Override
					public Void execute(XmppConnection connection)
							throws XMPPException {
						connection.removeUser(user);
						return null;
					}
				}));
	}

	/**
	 * Searches for profiles by query, these profiles could be added to contact
	 * list or blocked.
	 * 
	 * @param query
	 *            Matched against the jid, first and last name fields.
	 * @param connListener
	 * @param max
	 *            The maximum number of accounts to return.
	 * @param firstLetterPos
	 *            Index passed on to the search request.
	 */
	public Future searchForUsersByJid(final String query, XmppConnectionListener connListener, final int max, final int firstLetterPos) {
		// A missing listener is replaced by a fresh one, and setConnection binds it to this
		// connection before the background task captures it.
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				// The search needs an authenticated, connected session; otherwise -1 with an
				// IllegalAccessException is reported and nothing is sent.
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);

					return;
				}

				Exception exception = null;
				ArrayList<VCard> usersJid = new ArrayList<VCard>();

				try {
					AnsaUserSearchManager searchManager = new AnsaUserSearchManager(
							XmppConnection.this);
					// The search service address is the server's service name with a "search."
					// prefix; the same address is rebuilt for the results call below.
					String saveAddress = "search."
							+ getServiceName();

					Form searchForm = searchManager.getSearchForm(saveAddress);
					Form answerForm = searchForm.createAnswerForm();
					Iterator<FormField> formFieldIterator = answerForm.getFields();
					String s = AnsaApplication.getCurrentUser().getField("TEL");
					boolean byPhone = !TextUtils.isEmpty(s);
					while (formFieldIterator.hasNext()) {
						FormField formField = formFieldIterator.next();
						String variable = formField.getVariable();
						// Only the jid, first and last fields receive the query text, so one query
						// matches any of the three; the form's other fields stay unanswered.
						if (variable.equals("jid") || variable.equals("first") || variable.equals("last"))
							answerForm.setAnswer(variable, query);
					}
					// max and firstLetterPos pass straight through to AnsaUserSearchManager, which
					// builds the actual request.
					ReportedData data = searchManager.getSearchResults(answerForm, "search." + getServiceName(), max, firstLetterPos);
					if (data != null && data.getRows() != null) {
						Iterator<ReportedData.Row> i = data.getRows();
						ReportedData.Row row;
						while (i.hasNext()) {
							row = i.next();
							VCard vcard = new VCard();
							// Each result row becomes one VCard built from the first value of the
							// jid, first, last, phone and email columns; missing columns leave
							// those fields unset, and phone is stored as the "TEL" field.
							Iterator field = row.getValues("jid");
							if (field.hasNext()) {
								vcard.setJabberId(field.next().toString());
							}
							field = row.getValues("first");
							if (field.hasNext()) {
								vcard.setFirstName(field.next().toString());
							}
							field = row.getValues("last");
							if (field.hasNext()) {
								vcard.setLastName(field.next().toString());
							}
							field = row.getValues("phone");
							if (field.hasNext()) {
								vcard.setField("TEL", field.next().toString());
							}
							field = row.getValues("email");
							if (field.hasNext()) {
								vcard.setEmail(field.next().toString());
							}
							usersJid.add(vcard);
						}
					}
				} catch (XMPPException e) {
					e.printStackTrace();
					exception = e;
				}
				assert connectionListener != null;
				// Success reports code 10 with the list, which may be empty; an XMPPException from
				// either form request reports -1.
				if (exception == null) {
					XmppConnectionUtils.notify(
							10, usersJid,
							connectionListener);
				} else {
					XmppConnectionUtils.notify(
							-1, exception,
							connectionListener);
				}
			}
		});
	}
	
	/**
	 * Matches local address-book phone numbers against server accounts. A raw "setmany" IQ
	 * carrying one item per distinct phone number is sent, and its reply is matched by packet ID.
	 * Rows in the reply are mapped back to copies of the local contacts with ID set to the found
	 * jid, then reported with code 22.
	 */
	public Future connectAddressBookAsync(final Collection<LocalContact> items, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);
					return;
				}
				
				// A random UUID as packet ID lets the PacketIDFilter below pick out only the reply
				// to this request.
				final String packetId = UUID.randomUUID().toString();
				
				StringBuilder itemsBuffer = new StringBuilder();
				// The IQ is written as a raw string because "setmany" is not one of Smack's IQ
				// types; it is addressed to and from the current user's own jid.
				itemsBuffer.append("<iq type=\"setmany\" to=\"").append(Helper.getCurrentUserJid()).append("\" id=\"").append(packetId)
						.append("\" from=\"").append(Helper.getCurrentUserJid()).append("\" version=\"").append(Presence.PRESENCE_VERSION)
							.append("\" xml:lang=\"en\">").append("<query xmlns=\"jabber:iq:search\">");
				
				final ArrayList<String> phones = new ArrayList<String>();
				
				// Contacts without phone numbers are skipped, and each number is sent once across
				// all contacts, under the first contact that has it. Example: A with [p1, p2] and
				// B with [p2] yields items p1/A and p2/A.
				for (LocalContact localContact : items) {
					
					if (localContact.Phone == null || localContact.Phone.isEmpty()) {
						continue;
					}
					
					for (String phone : localContact.Phone) {
						if (phones.contains(phone)) {
							continue;
						}
						phones.add(phone);
						itemsBuffer.append("<item><Id>").append("phone").append("</Id>");
						// Phone and name are XML-escaped because they are spliced into the raw XML
						// text.
						itemsBuffer.append("<phone>").append(StringEscapeUtils.escapeXml(phone)).append("</phone>");
						itemsBuffer.append("<name>").append(StringEscapeUtils.escapeXml(localContact.Name)).append("</name>");
						itemsBuffer.append("</item>");
					}
				}
				
				itemsBuffer.append("</query></iq>");
				final String xml = itemsBuffer.toString();
				
				Helper.writeLog(xml);
				
				// An anonymous Packet whose toXML returns the prebuilt string makes Smack send
				// that text exactly as written.
				Packet packet = new Packet() {
					@Override
					public String toXML() {
						return xml;
					}
				};
				
				final PacketListener replyListener = new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						ArrayList<String> jids = new ArrayList<String>();
						ArrayList<LocalContact> contacts = new ArrayList<LocalContact>();
						ReportedData data = ReportedData.getReportedDataFrom(packet);
						if (data != null && data.getRows() != null) {
							Iterator<ReportedData.Row> i = data.getRows();
							ReportedData.Row row;
							while (i.hasNext()) {
								row = i.next();
								String uJid = null;
								Iterator field = row.getValues("jid");
								if (field.hasNext()) {
									uJid = field.next().toString();
									// Rows for the current user's own account, compared as short
									// jids, and repeated jids are skipped, so each jid is reported
									// once.
									if (Helper.getShortJid(uJid).equals(Helper.getShortJid(AnsaApplication.getCurrentUser().getJabberId()))
											|| jids.contains(uJid)) {
										continue;
									}
									jids.add(uJid);
								}
								// Rows that carried no jid value reach this check with a null jid
								// and are dropped.
								if (TextUtils.isEmpty(uJid)) {
									continue;
								}
								if (row.getValues("phone") == null) {
									continue;
								}
								field = row.getValues("phone");
								if (field.hasNext()) {
									String phone = field.next().toString();
									// The returned phone is looked up in the original items; an
									// unmatched phone drops the row.
									LocalContact contact = getContact(phone);
									if (contact == null) {
										continue;
									}
									contact.ID = uJid;
									contacts.add(contact);
								}
							}
						}
						// The listener removes itself after the first reply, so a late duplicate
						// reply cannot report twice.
						removePacketListener(this);
						
						XmppConnectionUtils.notify(
								22, contacts,
								connectionListener);
					}
					
					// Returns a new LocalContact copied from the first item whose phone list
					// contains the number, so setting ID does not touch the caller's objects. The
					// Phone list itself is the same list object.
					private LocalContact getContact(String phone) {
						for (LocalContact contact : items) {
							if (contact.Phone == null || !contact.Phone.contains(phone)) {
								continue;
							}
							LocalContact localContact = new LocalContact();
							localContact.ID = contact.ID;
							localContact.Name = contact.Name;
							localContact.Surname = contact.Surname;
							localContact.facebook = contact.facebook;
							localContact.Phone = contact.Phone;
							localContact.Email = contact.Email;
							localContact.Photo = contact.Photo;
							return localContact;
						}
						return null;
					}
				};
				// The reply listener is registered before sending so that a fast reply cannot
				// arrive unheard.
				addPacketListener(replyListener, new PacketIDFilter(packetId));
				
				try {
					sendPacket(packet);
				} catch(IllegalStateException e) {
					removePacketListener(replyListener);
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);
				}
			}
		});
	}


	/**
	 * Changes the account password on the server and, only after the server accepts it, stores the
	 * new value under "password" in secure preferences, so saved credentials stay in step. It
	 * reports 15 on success and -1 with the XMPPException otherwise.
	 */
	public Future changePassword(String password, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final String finalPassword = password;
		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);

					return;
				}

				Exception exception = null;

				AccountManager accountManager = getAccountManager();

				try {
					accountManager.changePassword(finalPassword);
					AnsaApplication.getSecurePreferences().edit().putString("password", finalPassword).commit();
				} catch (XMPPException e) {
					e.printStackTrace();
					exception = e;
				}
				if (exception == null) {
					XmppConnectionUtils.notify(
							15,
							connectionListener);
				} else {
					XmppConnectionUtils.notify(
							-1, exception,
							connectionListener);
				}
			}
		});

	}

	/**
	 * Saves a new email in the user's vCard and reports 13, or -1 with the server error. The
	 * current user's VCard object is edited in place and saved with a random packet ID.
	 * saveListener on that ID decides the outcome, either keeping the new email or restoring the
	 * backup.
	 */
	public Future changeEmail(String email, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final String emailFinal = email;
		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);
					return;
				}
				// The backup is read before any change, because vCard is the very object returned
				// by getCurrentUser and is modified next.
				final String backupEmail = AnsaApplication.getCurrentUser().getEmail();
				VCard vCard = AnsaApplication.getCurrentUser();
				vCard.setJabberId(AnsaApplication.getCurrentUser().getJabberId());
				vCard.setEmail(emailFinal);
				vCard.setPacketID(UUID.randomUUID().toString());
				final PacketListener saveListener = new PacketListener() {
					
					@Override
					public void processPacket(Packet packet) {
						if (packet.getError() != null) {
							AnsaApplication.getCurrentUser().setEmail(backupEmail);
							XmppConnectionUtils.notify(-1, new XMPPException(packet.getError().getMessage()), connectionListener);
						} else {
							AnsaApplication.getCurrentUser().setEmail(emailFinal);
							XmppConnectionUtils.notify(13, connectionListener);
						}
						removePacketListener(this);
					}
				};
				addPacketListener(saveListener, new PacketIDFilter(vCard.getPacketID()));
				try {
					vCard.save(XmppConnection.this);
				} catch (XMPPException e) {
					e.printStackTrace();
					// An exception that carries an XMPPError came from an error reply, and that
					// same reply already reached saveListener through the matching packet ID,
					// which restored and reported.
					if (e.getXMPPError() == null) {
						// no reply arrived, so the listener will not report the result
						removePacketListener(saveListener);
						AnsaApplication.getCurrentUser().setEmail(backupEmail);
						XmppConnectionUtils.notify(-1, e, connectionListener);
					}
				}
			}
		});
	}

	/**
	 * Same pattern as changeEmail for first and last name. Both names are restored together on
	 * failure. On success, a presence with the vCard-update extension and an empty name element is
	 * also sent, followed by code 14.
	 */
	public Future changeName(String first, String last, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final String firstFinal = first;
		final String lastFinal = last;
		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);
					return;
				}

				// Both names are backed up before the shared current-user VCard is changed below.
				final String backupName = AnsaApplication.getCurrentUser().getFirstName();
				final String backupSurname = AnsaApplication.getCurrentUser().getLastName();
				VCard vCard = AnsaApplication.getCurrentUser();
				vCard.setFirstName(firstFinal);
				vCard.setLastName(lastFinal);
				vCard.setJabberId(AnsaApplication.getCurrentUser().getJabberId());
				vCard.setPacketID(UUID.randomUUID().toString());
				final PacketListener saveListener = new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						if (packet.getError() != null) {
							AnsaApplication.getCurrentUser().setFirstName(backupName);
							AnsaApplication.getCurrentUser().setLastName(backupSurname);
							XmppConnectionUtils.notify(-1, new XMPPException(packet.getError().getMessage()), connectionListener);
						} else {
							AnsaApplication.getCurrentUser().setFirstName(firstFinal);
							AnsaApplication.getCurrentUser().setLastName(lastFinal);
							sendChangeNamePresence();
							XmppConnectionUtils.notify(14, connectionListener);
						}
						removePacketListener(this);
					}
				};
				addPacketListener(saveListener, new PacketIDFilter(vCard.getPacketID()));
				try {
					vCard.save(XmppConnection.this);
				} catch (XMPPException e) {
					e.printStackTrace();
					if (e.getXMPPError() == null) {
						// no reply arrived, so the listener will not report the result
						removePacketListener(saveListener);
						AnsaApplication.getCurrentUser().setFirstName(backupName);
						AnsaApplication.getCurrentUser().setLastName(backupSurname);
						XmppConnectionUtils.notify(-1, e, connectionListener);
					}
				}
			}
		});
	}



	/**
	 * Blocking adds the "2_blocked" roster group through updateUserGroups with opType 1;
	 * unblockUser removes the same group with opType -1.
	 */
	public Future blockUser(String jid, Callback<Collection<String>, XMPPException> callback) {
		ArrayList<String> groups = new ArrayList<String>();
		groups.add("2_blocked");

		return updateUserGroupsAsync(jid, groups, 1, callback);
	}

	public Future unblockUser(String jid, Callback<Collection<String>, XMPPException> callback) {
		ArrayList<String> groups = new ArrayList<String>();
		groups.add("2_blocked");

		return updateUserGroupsAsync(jid, groups, -1, callback);
	}

	/**
	 * Moves a contact between on-the-record and off-the-record roster groups. A duration of -1
	 * adds "on_the_record" and reports 18. Any other duration removes "on_the_record" and the
	 * contact's current off-the-record group, adds the group ConstantsHelper derives for the
	 * duration, and reports 17. The entry is rewritten and reported only when the final add
	 * changed the collection.
	 */
	public Future userSwitchOffTheRecord(VCard user, int duration, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final VCard userFinal = user;
		final int durationFinal = duration;
		final XmppConnectionListener connectionListener = connListener;
		
		return runInBackground(new Runnable() {
			@Override
            public void run() {
				if (userFinal == null) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalArgumentException("user is 'null'!"),
							connectionListener);
					return;
				}
				
				Roster roster = getRoster();
				assert roster != null;

				// The group collection from the VCard is changed directly by the add and remove
				// calls below before being sent.
				Collection<String> groups = userFinal.getUserGroups();
				Collection<String> ret;

				try {
					// a duration of -1 switches the user back on the record
					if (durationFinal == -1) {
						if (groups.add("on_the_record")) {
							roster.createEntry(Helper.getLongJid(userFinal.getJabberId()), userFinal.getNickName(), groups.toArray(new String[groups.size()]));
							ret = groups;

							XmppConnectionUtils.notify(
									18,
									ret, connectionListener);
						}
					} else {
						// The previous off-the-record group is looked up in the contact's groups
						// by ConstantsHelper and removed, so only the group for the new duration
						// remains.
						groups.remove("on_the_record");
						groups.remove(ConstantsHelper.retrieveGroupOffTheRecord(userFinal.getUserGroups()));
						if (groups.add(ConstantsHelper.getGroupOffTheRecord(durationFinal))) {
							roster.createEntry(Helper.getLongJid(userFinal.getJabberId()), userFinal.getNickName(), groups.toArray(new String[groups.size()]));
							ret = groups;

							XmppConnectionUtils.notify(
									17,
									ret, connectionListener);
						}
					}
				} catch (XMPPException e) {
					XmppConnectionUtils.notify(
							-1,
							e, connectionListener);
					e.printStackTrace();
				}
				catch(IllegalStateException e) {
					e.printStackTrace();
					XmppConnectionUtils.notify(
							-1,
							e, connectionListener);
				}
			}
		});
	}

	/**
	 * Creates an account through Smack's in-band registration with first, last, nick and email as
	 * extra attributes. It reports 3 on success and -1 with the XMPPException on failure.
	 */
	public Future register(String username, String password, String first, String last, String nick, String email, XmppConnectionListener connListener) {
        if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);


        final String usernameFinal = username;
        final String passwordFinal = password;
        final String firstFinal = first;
        final String lastFinal = last;
        final String nickFinal = nick;
        final String emailFinal = email;
        final XmppConnectionListener connectionListener = connListener;

        return runInBackground(new Runnable() {

			@Override
			public void run() {
                // Registration must happen on a connected but not yet authenticated connection;
                // any other state reports -1 at once.
                if (!isConnected() || isAuthenticated()) {
                    XmppConnectionUtils.notify(-1,
                            new IllegalAccessException(
                                    "Can't use connection at this moment."),
                            connectionListener);
                    return;
                }

				Exception exception = null;
                AccountManager accountManager = getAccountManager();
                if (accountManager != null) {
					Map<String, String> attributes = new HashMap<String, String>();

					attributes.put("first", firstFinal);
					attributes.put("last", lastFinal);
					attributes.put("nick", nickFinal);
					attributes.put("email", emailFinal);

					try {
						accountManager.createAccount(usernameFinal,
								passwordFinal, attributes);
					} catch (XMPPException e) {
						e.printStackTrace();

						exception = e;
					}

					if (exception == null) {
						XmppConnectionUtils.notify(
								3,
								connectionListener);
					} else {
						XmppConnectionUtils.notify(
								-1,
								exception, connectionListener);
					}
				}
			}
		});
	}

	/**
	 * Authenticates with XmppConnector's resource and then sets up the session. On success it
	 * reports 4 to the listener and 55 to service clients. Both IllegalStateException and
	 * XMPPException from login report -1.
	 */
	public Future login(final Context context, String username, String password, boolean getUserInfo, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final String usernameFinal = username;
		final String passwordFinal = password;
		final boolean getUserInfoFinal = getUserInfo;
		
		final XmppConnectionListener connectionListener = connListener;
		
		return runInBackground(new Runnable() {
			@Override
			public void run() {
                if (!isConnected() || isAuthenticated()) {
                    XmppConnectionUtils.notify(-1,
                            new IllegalAccessException(
                                    "Can't use connection at this moment."),
                            connectionListener);
                    return;
                }

				Exception exception = null;

				try {
					// Handlers are installed before login so that packets arriving right after
					// authentication are already processed.
					XmppConnection.setListeners(context, XmppConnection.this);
                    XmppConnection.this.login(usernameFinal, passwordFinal, XmppConnector.getResource());
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
					exception = e1;
				} catch (XMPPException e2) {
					e2.printStackTrace();
					exception = e2;
				}

				if (exception == null) {
					// Needed because the constructor disabled Smack's automatic initial presence;
					// priority 1 is set explicitly.
					Presence presence = new Presence(Presence.Type.available);
					presence.setPriority(1);
					sendPacket(presence);

					// The current user's jid comes from the authenticated full jid, and the
					// per-user preferences are keyed by its short form.
					AnsaApplication.getCurrentUser()
							.setJabberId(getUser());
					AnsaApplication
							.initUserPreferences(Helper.getShortJid((getUser())));

					// When requested, the profile is loaded synchronously on this worker thread,
					// so it is in place before code 4 is reported.
					if (getUserInfoFinal) {
						fillCurrentUser();
					}

					XmppConnectionUtils.notify(
							4,
							connectionListener);
					AnsaService.notifyClients(55,
							null);
				} else {
					XmppConnectionUtils.notify(
							-1, exception,
							connectionListener);
				}
			}
		});
	}

	/**
	 * Resolves an email to a jid over HTTP. Spaces are stripped first. It reports 24 with the jid
	 * string, or -1 with the IllegalArgumentException that getJidByEmailSync returns on failure.
	 */
	public Future getJidByEmail(String email, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final String emailFinal = email;
		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				String jidEmail = emailFinal.replace(" ", "");
				Object obj = getJidByEmailSync(jidEmail);
				if (obj instanceof String) {
					XmppConnectionUtils.notify(24, obj, connectionListener);
				} else {
					XmppConnectionUtils.notify(-1, obj, connectionListener);
				}
			}
		});
	}

	/**
	 * Returns either the jid as a String or an exception object instead of throwing, and callers
	 * branch on instanceof. Only a 2xx status with a non-empty body counts as a jid. Example:
	 * status 404 with a body, or 200 with an empty body, gives a new IllegalArgumentException, and
	 * any transport exception is replaced by one too.
	 */
	private static Object getJidByEmailSync(String email) {
		HttpClient httpclient = new DefaultHttpClient();
		String baseUrl = "http://" + Constants.XMPP_SERVER + ":8080/jid?email=" + Uri.encode(email);
		// The key is appended after baseUrl is built, so the debug log line shows the request
		// without it.
		String url = baseUrl + "&key=" + Constants.GET_JID_KEY;
		Log.d(XmppConnection.class.getSimpleName(), "rest: " + baseUrl);
		HttpGet httpget = new HttpGet(url);

		String jid = null;
		Object result = null;
		HttpResponse response;
		Exception exception = null;

		try {
			response = httpclient.execute(httpget);
			jid = EntityUtils.toString(response.getEntity(), "UTF-8");
			int status = response.getStatusLine().getStatusCode();
			if (status >= 200 && status < 300) {
				result = jid;
			}
			
		} catch (ClientProtocolException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} finally {
			// A new DefaultHttpClient is made per call, so its connection manager is shut down
			// here whatever the outcome.
			httpclient.getConnectionManager().shutdown();
		}
		if (exception != null || result == null || TextUtils.isEmpty(jid)) {
			result = new IllegalArgumentException();
		}
		
		return result;
	}

	/**
	 * Static, so it works without a logged-in connection, and the listener is not bound to any
	 * connection. A null jidOrEmail throws NullPointerException on the calling thread at replace.
	 */
	public static Future resetPasswordAsync(String jidOrEmail, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }

		final String finalJidOrEmail = jidOrEmail.replace(" ", "");
		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				// Input that passes the email check, with length bounds 1 and 254, is first
				// resolved to a jid over HTTP; anything else is treated as a user name and
				// expanded by Helper.getLongJid.
				if (Helper.isValidEmail(finalJidOrEmail, 1, 254)) { //check if it is email
					Object jidObj = getJidByEmailSync(finalJidOrEmail);
					if (jidObj instanceof String) {
						resetPassword((String) jidObj, connectionListener);
					} else {
						XmppConnectionUtils.notify(-1, jidObj, connectionListener);
					}
				} else {
					String jid = Helper.getLongJid(finalJidOrEmail);
					resetPassword(jid, connectionListener);
				}
			}
		});
	}

	/**
	 * Requests a password reset over HTTP and reports code 19 with the raw HTTP status, whatever
	 * its value, so the listener must judge 2xx versus error. It reports -1 only for transport
	 * exceptions, in which case the code stays 0 and is unused.
	 */
	private static void resetPassword(String jid, XmppConnectionListener connectionListener) {
		HttpClient httpclient = new DefaultHttpClient();
		String baseUrl = "http://" + Constants.XMPP_SERVER + ":8080/reset_password?jid=" + Uri.encode(jid);
		String url = baseUrl + "&key=" + Constants.GET_JID_KEY;
		HttpGet httpget = new HttpGet(url);
		Log.d(XmppConnection.class.getSimpleName(), "rest: " + baseUrl);
		HttpResponse response;
		Exception exception = null;
		int code = 0;
		try {
			response = httpclient.execute(httpget);
			code = response.getStatusLine().getStatusCode();
			// The response body is consumed so the entity's resources are released before the
			// client shuts down.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		if (exception == null) {
			XmppConnectionUtils.notify(19, code, connectionListener);
		} else {
			XmppConnectionUtils.notify(-1, exception, connectionListener);
		}
	}

	/**
	 * Installs the shared XmppListener handlers on a connection. Each handler is removed first, so
	 * calling this again, once per login, never registers the same handler twice. A null
	 * connection is ignored.
	 */
	public static void setListeners(Context context, XmppConnection connection) {
		if (!(connection != null)) {
			return;
		}

		XmppListener xmppListener = XmppListener.getInstance(context);

		connection.removePacketInterceptor(xmppListener.packetInterceptor);
		connection.removePacketListener(xmppListener.incomingMessagesListener);
		connection.removePacketListener(xmppListener.presenceListener);
		connection.removePacketListener(xmppListener.anotherDeviceLoggedListener);
		connection.removePacketListener(xmppListener.phoneVerifiedListener);
		connection.removePacketListener(xmppListener.userUnRegistrationListener);
		connection.removePacketListener(xmppListener.userRegistrationListener);
		connection.getRoster().removeRosterListener(xmppListener.rosterListener);
		connection.removeConnectionListener(xmppListener.connectionListener);

		connection.addPacketInterceptor(xmppListener.packetInterceptor,
				new PacketTypeFilter(Message.class));
		connection.addPacketListener(xmppListener.incomingMessagesListener,
				new PacketTypeFilter(Message.class));
		connection.addPacketListener(xmppListener.presenceListener, new PacketTypeFilter(Presence.class));
		// The another-device listener only sees IQs that carry an AnotherDeviceLoggedInExtension,
		// and the phone-verified listener only sees IQs whose packet ID is "phone_verified".
		AndFilter anotherDeviceLoggedFilter = new AndFilter();
		anotherDeviceLoggedFilter.addFilter(new PacketTypeFilter(IQ.class));
		anotherDeviceLoggedFilter.addFilter(new PacketExtensionInstanceFilter(
				IQ.AnotherDeviceLoggedInExtension.class));
		connection.addPacketListener(xmppListener.anotherDeviceLoggedListener,
				anotherDeviceLoggedFilter);
		AndFilter phoneVerifiedFilter = new AndFilter();
		phoneVerifiedFilter.addFilter(new PacketTypeFilter(IQ.class));
		phoneVerifiedFilter.addFilter(new PacketIDFilter("phone_verified"));
		connection.addPacketListener(xmppListener.phoneVerifiedListener, phoneVerifiedFilter);
		
		connection.addPacketListener(xmppListener.userRegistrationListener,
				new PacketTypeFilter(FriendRegisteredIQ.class));
		connection.addPacketListener(xmppListener.userUnRegistrationListener,
				new PacketTypeFilter(FriendUnRegisteredIQ.class));
		// Outgoing packets that match PostponedPacketsDAO's filter are also passed to the outgoing
		// interceptor as they are sent.
		connection.addPacketSendingListener(
				xmppListener.outgoingPacketInterceptor,
				PostponedPacketsDAO.POSTPONED_PACKETS_FILTER);

		connection.getRoster().addRosterListener(xmppListener.rosterListener);
		// Manual subscription mode stops Smack from answering subscription requests on its own,
		// leaving them to the installed listeners.
		connection.getRoster().setSubscriptionMode(
				Roster.SubscriptionMode.manual);

		// The connection listener is attached only when the connection is already connected.
		if (connection.isConnected()) {
			connection.addConnectionListener(xmppListener.connectionListener);
		}
	}

	/**
	 * Submitted straight to the network executor as a plain Runnable, without runInBackground's
	 * PriorityRunnable wrapper.
	 */
	public Future fillCurrentUserAsync() {
		return ThreadSafeHelper.NETWORK_EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				fillCurrentUser();
			}
		});
	}

	/**
	 * Loads the user's own vCard, addressed to the long jid without hash, and makes it the current
	 * user. It stores that user as JSON under "user_profile" in user preferences and notifies
	 * clients with code 47. When the connection is unusable or loading fails, it only prints a
	 * stack trace and leaves the current user unchanged.
	 */
	public void fillCurrentUser() {
		if (!canUseConnection()) {
			new IllegalAccessException(
					"Can't use connection at this moment.").printStackTrace();
			return;
		}

		VCard card = new VCard();

		try {
			String user = getUser();
			user = Helper.getLongJidWithoutHash(user);
			card.setTo(user);

			card.load(XmppConnection.this);
			AnsaApplication.setCurrentUser(card);

			// the avatar bytes are not stored in the preferences
			GsonBuilder builder = new GsonBuilder()
					.setExclusionStrategies(new ExclusionStrategy() {
						@Override
						public boolean shouldSkipField(FieldAttributes aField) {
							return "avatar".equals(aField.getName());
						}

						@Override
						public boolean shouldSkipClass(Class<?> aClass) {
							return false;
						}
					});
			Gson gson = builder.create();
			String json = gson.toJson(card);
			AnsaApplication.getUserPreferences().edit().putString("user_profile", json).commit();

			AnsaService.notifyClients(47, card);


		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a device registration with a null id, then disconnects. Once the connection is no
	 * longer usable, it resets the current user to an empty VCard, deletes the saved password,
	 * disables reconnection and reports 5.
	 */
	public Future logout(XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				// This send must come before disconnect, because the sendPacket override throws
				// once the connection is gone; that failure is only printed.
				try {
					XmppConnection.this.registerDevice(null);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				XmppConnection.this.disconnect();
				
				if (!canUseConnection()) {
					AnsaApplication.setCurrentUser(new VCard());
					AnsaApplication.getSecurePreferences().edit().remove("password").commit();
					getConfiguration().setReconnectionAllowed(false);
					XmppConnectionUtils.notify(5, connectionListener);
				}
			}
		});
	}

	/**
	 * Sends the registration only on a usable connection; otherwise the call is silently skipped.
	 */
	public Future registerDeviceAsync(final String regId) {
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				if(canUseConnection()) {
					registerDevice(regId);
				}
			}
		});
		
	}
	
	/**
	 * Sends a SET RegisterDeviceIQ with the given id; logout passes null here. A failed send
	 * throws IllegalStateException to the caller.
	 */
	public void registerDevice(final String regId) {
		RegisterDeviceIQ addRegisteredDevice = new RegisterDeviceIQ(regId);
		addRegisteredDevice.setType(IQ.Type.SET);
		sendPacket(addRegisteredDevice);
	}

	/**
	 * Re-encodes the image at path as JPEG and saves it as the vCard avatar, reporting 12 or -1.
	 * An empty path saves nothing but still reports 12. An image that cannot be decoded becomes an
	 * XMPPException, so it reports -1.
	 */
	public Future uploadAvatar(String path, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final String pathFinal = path;
		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);

					return;
				}

				Exception exception = null;

				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				try {
					if (!TextUtils.isEmpty(pathFinal)) {
						Bitmap avatarBitmap = BitmapFactory
								.decodeFile(pathFinal);
						if (avatarBitmap == null) {
							throw new XMPPException("Can't decode avatar image.");
						}

						// JPEG quality 50 keeps the avatar small; the bitmap is recycled right
						// after, since only the compressed bytes are used.
						avatarBitmap.compress(Bitmap.CompressFormat.JPEG,
								50, bos);
						avatarBitmap.recycle();

						byte[] avatar = bos.toByteArray();

						VCard vCard = AnsaApplication.getCurrentUser();
						vCard.setJabberId(AnsaApplication.getCurrentUser().getJabberId());
						vCard.setAvatar(avatar);
						// The SHA-1 checksum of the JPEG bytes is put in the vCard's "CHECKSUM"
						// field and in preferences as "avatar_hash", which getPresence uses as a
						// fallback.
						String checkSum = EncryptionHelper.getSha1Checksum(avatar);
						vCard.setField("CHECKSUM", checkSum);
						AnsaApplication.getUserPreferences().edit().putString("avatar_hash", checkSum).commit();
						vCard.save(XmppConnection.this);
						
						// The avatar presence goes out 5000 ms later on the main handler, and only
						// if the connection is still usable then.
						ThreadSafeHelper.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (canUseConnection()) {
									sendUploadAvatarPresence();
								} 
							}
						}, 5000);
						
					}
				} catch (XMPPException e) {
					e.printStackTrace();
					exception = e;
				}

				if (exception == null) {
					XmppConnectionUtils.notify(
							12,
							connectionListener);
				} else {
					XmppConnectionUtils.notify(
							-1,
							exception, connectionListener);
				}
			}
		});
	}
	
	private void sendUploadAvatarPresence() {
		sendPacket(getPresence(Presence.Type.available,false));
	}
	
	/**
	 * Builds a presence with an x element in namespace vcard-temp:x:update whose photo value is
	 * the avatar checksum. When the vCard's CHECKSUM field is empty, the stored "avatar_hash" (or
	 * an empty string) is copied into it first. isSend adds an empty name element, which name
	 * changes use and avatar uploads do not.
	 */
	public static Presence getPresence(Presence.Type presenceType, boolean isSend) {
		DefaultPacketExtension defaultPacketExtension = new DefaultPacketExtension(
				"x", "vcard-temp:x:update");
		if (isSend) {
			defaultPacketExtension.setValue("name", "");
		}
		if (TextUtils.isEmpty(AnsaApplication
				.getCurrentUser().getField("CHECKSUM"))) {
			AnsaApplication.getCurrentUser().setField("CHECKSUM", AnsaApplication.getUserPreferences().getString("avatar_hash", ""));
		}
		defaultPacketExtension.setValue("photo",
				AnsaApplication.getCurrentUser().getField("CHECKSUM"));
		
		Presence p = new Presence(presenceType);
		p.addExtension(defaultPacketExtension);
		return p;
	}
	
	private void sendChangeNamePresence() {
		sendPacket(getPresence(Presence.Type.available, true));
	}

	/**
	 * Asks the server to delete the account with a system message whose action is
	 * "delete_account", then waits for a reply or a 5000 ms timer. An error reply reports -1. A
	 * plain reply, or the timer when no reply came and isDeleteError is false, reports 42 to
	 * service clients and 21 to the listener. Every reported outcome clears
	 * AnsaApplication.IS_REMOVING_ACCOUNT.
	 */
	public Future deleteAccount(XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				if (!canUseConnection()) {
					XmppConnectionUtils.notify(
							-1,
							new IllegalAccessException(
									"Can't use connection at this moment."),
							connectionListener);
					AnsaApplication.IS_REMOVING_ACCOUNT = false;
					return;
				}

				// A one-element array gives the anonymous listener and the timer a shared mutable
				// flag, so only the first of them reports.
				final Boolean[] notified = {false};
				
				Message deleteMsg = new Message();
				deleteMsg.setFrom(AnsaApplication.getCurrentUser().getJabberId());
				deleteMsg.setType(Message.Type.system);
				deleteMsg.setPacketID(UUID.randomUUID().toString());
				deleteMsg.setAction("delete_account");
				
				Log.i(XmppConnection.class.getSimpleName(), "send delete account packet: " + deleteMsg.getPacketID());
				
				addPacketListener(new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						if (!notified[0]) {
							notified[0] = true;
							XmppConnection.this.removePacketListener(this);
							if (packet.getError() != null) {
								XmppConnectionUtils.notify(-1, new XMPPException(packet.getError().getMessage()), connectionListener);
								AnsaApplication.IS_REMOVING_ACCOUNT = false;
								return;
							}
							Log.i(XmppListener.class.getSimpleName(), "obtain delete message");

							AnsaService.notifyClients(42, null);
							XmppConnectionUtils.notify(21,	connectionListener);
							AnsaApplication.IS_REMOVING_ACCOUNT = false;
						}
					}
				}, new PacketIDFilter(deleteMsg.getPacketID()));
				// The reply listener is added before sending, so a quick reply is caught.
				sendPacket(deleteMsg);

				// treat the account as deleted if no reply arrives in time
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						if (!notified[0] && !isDeleteError) {
							notified[0] = true;
							Log.i(XmppListener.class.getSimpleName(), "on account delete by timer");
							AnsaService.notifyClients(42, null);
							XmppConnectionUtils.notify(21,
									connectionListener);
							AnsaApplication.IS_REMOVING_ACCOUNT = false;
						}
					}
				}, 5000);
			}
		});
	}

	 /**
	  * Gate used by most operations here: a session counts as usable only when it is both
	  * connected and authenticated.
	  */
	 public boolean canUseConnection() {
		return isConnected() && isAuthenticated();
	}

	/**
	 * Sends a request whose reply replyListener waits for; if it cannot be sent, the listener is
	 * removed again before the exception goes on.
	 */
	private void sendPacket(Packet request, PacketListener replyListener) {
		try {
			sendPacket(request);
		} catch (IllegalStateException e) {
			removePacketListener(replyListener);
			throw e;
		}
	}

	/**
	 * Asks whether a phone number is available. The reply is matched on IQ type plus a random
	 * packet ID. A reply without the "jabber:iq:check_phone" extension reports -1 built from the
	 * packet's error; otherwise it reports 25 with the availability flag. There is no
	 * canUseConnection check, and the sendPacket override lets IQs through without authentication.
	 */
	public Future checkPhone(String phone, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		final String phoneFinal = phone;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				IQ checkPhoneIQ = new PhoneAvailableIQ(phoneFinal);
				checkPhoneIQ.setPacketID(UUID.randomUUID().toString());

				AndFilter filter = new AndFilter();
				filter.addFilter(new PacketTypeFilter(IQ.class));
				filter.addFilter(new PacketIDFilter(checkPhoneIQ.getPacketID()));


				final PacketListener replyListener = new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						removePacketListener(this);

						PhoneAvailableIQ.PhoneAvailableExtension ext = (PhoneAvailableIQ.PhoneAvailableExtension) packet.getExtension("jabber:iq:check_phone");
						if (ext == null) {
							XmppConnectionUtils.notify(-1, new XMPPException(packet.getError()), connectionListener);
							return;
						}
						XmppConnectionUtils.notify(25, ext.isPhoneAvailable(), connectionListener);
					}
				};
				addPacketListener(replyListener, filter);

				sendPacket(checkPhoneIQ, replyListener);
			}
		});

	}

	/**
	 * Requests an SMS code for the phone and reports 26 with the reply's XMPPError, which is null
	 * when the reply carried no error, so the listener tells success from failure by that value.
	 */
	public Future requestSmsCode(String phone, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		final String phoneFinal = phone;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				IQ requestSmsIq = new RequestSmsCodeIQ(phoneFinal);
				requestSmsIq.setPacketID(UUID.randomUUID().toString());

				AndFilter filter = new AndFilter();
				filter.addFilter(new PacketTypeFilter(IQ.class));
				filter.addFilter(new PacketIDFilter(requestSmsIq.getPacketID()));


				final PacketListener replyListener = new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						removePacketListener(this);

						XmppConnectionUtils.notify(26, packet.getError(), connectionListener);
					}
				};
				addPacketListener(replyListener, filter);

				sendPacket(requestSmsIq, replyListener);
			}
		});

	}

	/**
	 * Requests a verification call for the phone and reports 28 with the reply's XMPPError, which
	 * is null when the reply has no error.
	 */
	public Future requestCall(String phone, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		final String phoneFinal = phone;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				IQ requestCallIq = new RequestCallIQ(phoneFinal);
				requestCallIq.setPacketID(UUID.randomUUID().toString());

				AndFilter filter = new AndFilter();
				filter.addFilter(new PacketTypeFilter(IQ.class));
				filter.addFilter(new PacketIDFilter(requestCallIq.getPacketID()));

				final PacketListener replyListener = new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						removePacketListener(this);

						XmppConnectionUtils.notify(28, packet.getError(), connectionListener);
					}
				};
				addPacketListener(replyListener, filter);

				sendPacket(requestCallIq, replyListener);
			}
		});

	}

	/**
	 * Sends the code and phone for verification and reports 27 with the reply's XMPPError, which
	 * is null when the reply has no error.
	 */
	public Future checkSmsCode(String code, String phone, XmppConnectionListener connListener) {
		if (connListener == null) { connListener = new XmppConnectionListener();  }
        connListener.setConnection(this);

		final XmppConnectionListener connectionListener = connListener;
		final String codeFinal = code;
		final String phoneFinal = phone;
		return runInBackground(new Runnable() {
			@Override
			public void run() {
				IQ verifySmsIq = new VerifySmsCodeIQ(codeFinal, phoneFinal);
				verifySmsIq.setPacketID(UUID.randomUUID().toString());

				AndFilter filter = new AndFilter();
				filter.addFilter(new PacketTypeFilter(IQ.class));
				filter.addFilter(new PacketIDFilter(verifySmsIq.getPacketID()));


				final PacketListener replyListener = new PacketListener() {
					@Override
					public void processPacket(Packet packet) {
						removePacketListener(this);

						XmppConnectionUtils.notify(27, packet.getError(), connectionListener);
					}
				};
				addPacketListener(replyListener, filter);

				sendPacket(verifySmsIq, replyListener);
			}
		});

	}

	/**
	 * Static so resetPasswordAsync can use it; every task goes to the same NETWORK_EXECUTOR as
	 * submitTask, wrapped in a PriorityRunnable.
	 */
	private static Future runInBackground(final Runnable task) {
		return ThreadSafeHelper.NETWORK_EXECUTOR.submit(new PriorityRunnable() {
			@Override
			protected void runImpl() {
				task.run();
			}
		});
	}

	/**
	 * Only commands 42 and 43 matter here: both set isDeleteError, which stops deleteAccount's
	 * timer from reporting success. Other commands are ignored.
	 */
	@Override
	public <T> void handleMessageFromService(int command, T object) {
		switch (command) {
		case 42:
			isDeleteError = true;
			break;
		case 43:
			isDeleteError = true;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Callback contract with one handler per kind of outcome, covering login, roster changes,
	 * profile edits, search, account and phone-verification results, plus onError for failures.
	 */
	public interface IXmppConnectionListener {
		void onGetLogin(String login);

		void onLoadingStarted();

		void onLoadingFinished();

		void onBlockUser(ArrayList<String> users);
	
		void onUserOnTheRecord(ArrayList<String> users);
	
		void onUserOffTheRecord(ArrayList<String> users);
	
		void onRemoveUser(ArrayList<String> users);
	
		void onUnblockUser(ArrayList<String> users);
	
		void onChangeEmail();
	
		void onChangePhone(Packet packet);
	
		void onChangeFacebookId();
	
		void onChangeName();
	
		void onChangePassword();
	
		void onSearchUser(ArrayList<VCard> user);
	
		void onDeleteAccount();
	
		void onUpdateAvatar(VCard vcard);
	
		void onRegister();
	
		void onLogin();
	
		void onError(Exception exception);
	
		void onLogout();
	
		void onUploadAvatar();
	
		void onResetPassword(int code);
	
		void onMultipleSearch(Collection<LocalContact> users);
	
		void onPhoneChecked(boolean available);
	
		void onSmsCodeRequested(XMPPError error);

		void onCallRequested(XMPPError error);
	
		void onSmsCodeVerified(XMPPError error);
	}

	/**
	 * Adapts a task to a Callback. The result goes to onComplete. An exception of errorType goes
	 * to onError, and the method then returns null. Any other exception is wrapped in
	 * RuntimeException so the Future's get reports it. errorType is passed as a Class because the
	 * generic E is erased and cannot be tested with instanceof.
	 */
	private static class InternalIXmppTaskWrapper<T, E extends Exception>
			implements IXmppTask<T> {
		private final Callback<T, E> callback;
		private final IXmppTask<T> task;
		private final Class<E> errorType;

		public InternalIXmppTaskWrapper(Class<E> aErrorType, Callback<T, E> aCallback,
				IXmppTask<T> aTask) {
			callback = aCallback;
			task = aTask;
			errorType = aErrorType;
		}

		@Override
		public T execute(XmppConnection aConnection) {
			T result = null;
			try {
				Callback<T, E> temp = callback;
				// An exception thrown by onComplete itself also lands in the catch below and is
				// handled by the same type test.
				result = task.execute(aConnection);
				temp.onComplete(result);
			} catch (Exception e) {
				if (errorType.isInstance(e)) {
					// The cast matches the isInstance test on the line above.
					callback.onError((E) e);
				} else {
					throw new RuntimeException(e);
				}
			}

			return result;
		}
	}

	/**
	 * A non-static inner class, so call can hand the enclosing connection to the task; as a
	 * Callable it lets task exceptions surface through the Future.
	 */
	private class TaskHolder<T> implements Callable<T> {
		private final IXmppTask<T> myTask;

		public TaskHolder(IXmppTask<T> aTask) {
			myTask = aTask;
		}

		@Override
		public T call() throws Exception {
			return myTask.execute(XmppConnection.this);
		}
	}

	/**
	 * A unit of connection work that receives the connection when run; an XMPPException it throws
	 * goes to the wrapper or to the Future.
	 */
	public interface IXmppTask<T> {
		T execute(XmppConnection connection) throws XMPPException;
	}


}
