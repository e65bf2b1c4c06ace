/*
 * Takes a file shared from another app, asks the user to pick a contact, and sends the file to
 * that contact as an image chat message. onCreate turns the shared stream into a file path and
 * opens the contact picker. onActivityResult stores the chosen jid and calls checkExpireTime,
 * which sets the self-destruct time and then runs SendImageTask. The task builds the message,
 * creates the conversation if needed, passes both to AnsaService and closes the activity. The
 * fields contactJid, path and autodestruction are set in that order before the task reads them.
 */
package com.selvovia.messenger.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.utils.contacts.ContactUtils;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.File;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public class ShareActivity extends BaseActivity {

	private String contactJid;
	private String path;

	/**
	 * Expiry passed to Message.setExpire; stays -1 unless checkExpireTime assigns another value,
	 * and -1 is what on-the-record contacts get.
	 */
	private int autodestruction = -1;

	public static void startActivity(Context context, Intent intent) {
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2130903072);
		Intent receiverIntent = getIntent();
		Bundle extras = receiverIntent.getExtras();
		String action = receiverIntent.getAction();
		// If the action is not a send with a stream, path stays null and SendImageTask later
		// returns without sending anything.
		if (Intent.ACTION_SEND.equals(action)
				&& extras.containsKey(Intent.EXTRA_STREAM)) {
			Uri uri = (Uri) receiverIntent
					.getParcelableExtra(Intent.EXTRA_STREAM);

			path = ContactUtils.getRealPathFromURI(this, uri);
		}

		// The picker opens whether or not a file was shared; 1007 is the request code matched in
		// onActivityResult.
		ManagerActivity.startSelectContactScreen(this, 1007);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for other request codes are ignored here.
		if (requestCode == 1007) {
			if (resultCode == RESULT_OK) {
				contactJid = data.getStringExtra("jid_key");
				checkExpireTime();
			} else {
				// Cancelling the picker ends the share flow with nothing sent.
				finish();
			}
		}
	}

	/**
	 * Checks if the chat with the selected user is on the record or off the
	 * record. If is off the record it retrieves the time lapse for the message
	 * to self destruct.
	 */
	private void checkExpireTime() {

		final String conversationId = Helper.getShortJid(contactJid);

		XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
			@Override
			public void onConnectionEstablished(XmppConnection connection,
					XMPPException xmppException) {

				// When no connection can be made, the expiry comes from the locally stored user
				// instead of the roster; with no stored user it defaults to 30.
				if (xmppException != null) {
					UsersDAO usersDAO = new UsersDAO();
					usersDAO.getUserAsync(conversationId,
							new IAsyncTransactionListener<VCard>() {

								@Override
								public void onTransactionComplete(VCard result) {
									if (result == null) {
										autodestruction = 30;
									} else {
										autodestruction = ConstantsHelper
												.getGroupOffTheRecordDuration(ConstantsHelper
														.retrieveGroupOffTheRecord(result
																.getUserGroups()));
									}

									SendImageTask sendImageTask = new SendImageTask();
									sendImageTask
											.execute();
								}

							});
				} else {
					// An empty jid ends the flow without sending.
					if (!TextUtils.isEmpty(conversationId)) {
						RosterGroup group = connection.getRoster().getGroup(
								"on_the_record");
						RosterEntry rosterEntry = connection.getRoster()
								.getEntry(
										Helper.getLongJid(Helper
												.getShortJid(conversationId)));

						// A contact in the on_the_record group gets -1; any other case, including
						// a missing group, takes the duration from the entry's off-the-record
						// group.
						if (rosterEntry != null
								&& group != null
								&& rosterEntry.getGroups()
										.contains(group)) {
							autodestruction = -1;
						} else {
							autodestruction = ConstantsHelper
									.getGroupOffTheRecordDuration(ConstantsHelper
											.retrieveGroupOffTheRecord(rosterEntry));
						}

						SendImageTask sendImageTask = new SendImageTask();
						sendImageTask
								.execute();
					} else {
						finish();
					}
				}
			}
		});
	}

	private class SendImageTask extends AsyncTaskEx<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(2131231122);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String jid = Helper.getShortJid(contactJid);
			String displayName = jid;
			// Phone-number jids get their display name from the contacts store; for any other jid
			// the display name stays the short jid.
			if (Helper.isValidPhoneNumber(jid)) {
				VCard user = new VCard();
				user.setJabberId(jid);
				user.setField("TEL", jid);

				AllContactsDao contactsDao = new AllContactsDao();
				displayName = contactsDao.getUser(user).getDisplayName();
			}

			// Phone-number jids are addressed as they are, while others are widened to the long
			// jid.
			Message msg = Message
					.getMediaMessage(
							!Helper.isValidPhoneNumber(jid) ? Helper
									.getLongJid(jid) : jid, displayName, "");

			msg.setFrom(Helper.getCurrentUserJid());
			msg.setExpire(autodestruction);
			msg.setType(Message.Type.chat);
			msg.setMessageType("image_message");
			// The message is built before this check, but with no path it is dropped and the task
			// reports success.
			if (path == null) {
				return true;
			}
			File file = new File(path);
			msg.setFile(file);

			if (!TextUtils.isEmpty(contactJid)) {

				final Conversation conversation = new Conversation(jid);
				conversation.setName(displayName);

				// Create the conversation on the db
				ConversationDAO conversationDAO = new ConversationDAO();
				// Creation runs asynchronously, and clients are notified with the conversation
				// only when the callback reports true.
				conversationDAO
						.createConversationIfNotExistsAsync(
								conversation,
								new IAsyncTransactionListener<Boolean>() {

									@Override
									public void onTransactionComplete(
											Boolean result) {

										if (result)
											AnsaService
													.notifyClients(
															6,
															conversation);
									}
								});

				// The message is handed off without waiting for the conversation to be created.
				AnsaService.notifyClients(37,
						msg);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The activity closes whatever the result.
			finish();
		}

	}
}
