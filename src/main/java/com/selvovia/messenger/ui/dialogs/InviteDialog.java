/*
 * Shows a friend-request dialog for one contact and carries out the chosen action over XMPP.
 * showDialog looks up a stored request, falls back to request fields on the VCard, configures the
 * dialog and shows it. onCreate then binds the views and shows either the accept/decline box for
 * an incoming request or the send-invite box. Each button dismisses the dialog, checks the
 * connection, then updates the request store, the roster and other clients through
 * AnsaService.notifyClients. While open, the dialog listens to the service for avatar updates,
 * expiry of the message it was opened from and cleared chats, and it unregisters on dismiss.
 */
package com.selvovia.messenger.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IInviteDialogListener;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionUtils;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class InviteDialog extends AvatarDisplayDialog implements
		DialogInterface.OnDismissListener, IServiceListener {

	/**
	 * No-op implementation, so callers can override only the callbacks they need.
	 */
	public static class ButtonClickListener implements IButtonClickListener {

		@Override
		public void onSendInviteClick(String jid, String message) {
		}

		@Override
		public void onAccept() {
		}

		@Override
		public void onDecline() {
		}

	}

	public interface IButtonClickListener {

		public void onSendInviteClick(String jid, String message);
		public void onAccept();
		public void onDecline();
	}

	TextView name;
	TextView messageTv;

	EditText message;

	Button sendInvite;
	Button accept;
	Button decline;
	View acceptBox;
	View sendInviteBox;
	String messageText;
	String nameText;
	String inviteButtonText;
	/**
	 * Chooses the incoming (accept/decline) or outgoing (send invite) layout; it is read once, in
	 * onCreate.
	 */
	boolean isAcceptBoxVisible;
	boolean useAddButtonLabel;

	IButtonClickListener buttonClickListener;
	
	/**
	 * The message the dialog was opened from, if any; it is used to close the dialog when that
	 * message expires or its chat is cleared.
	 */
	private Message fromMessage;

	/**
	 * A null VCard gives an empty one, so getJid returns null. The VCard the superclass built is
	 * replaced by the one passed in. The constructor is private, so instances come from
	 * showDialog.
	 */
	private InviteDialog(Context context, VCard user, Message m, IButtonClickListener buttonClickListener) {
		super(context, user == null ? null : user.getJabberId());
		this.context = context;
		this.m = m;
		this.buttonClickListener = buttonClickListener;
		
		this.user = user;
		if (this.user == null){
			this.user = new VCard();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered here and removed in onDismiss, which showDialog also calls when showing
		// fails.
		AnsaService.addListener(this);
		setOnDismissListener(this);
		setContentView(R.layout.dialog_invite_friend);

		name = (TextView) findViewById(R.id.nameTV);
		messageTv = (TextView) findViewById(R.id.invite_text);
		message = (EditText) findViewById(R.id.edit_text_message);
		accept = (Button) findViewById(R.id.buttonAccept);
		decline = (Button) findViewById(R.id.buttonDecline);
		acceptBox =  findViewById(R.id.box_accept_decline);
		sendInviteBox =  findViewById(R.id.box_send_invite);
		sendInvite = (Button) findViewById(R.id.button_send_invite);
		
		timerText = (TimerTextView) findViewById(R.id.conversation_message_timer);
		// The countdown is shown only for a non-error message from someone else that has an
		// expiry. Its listener is keyed by the hash of the packet ID and removed in onDismiss.
		if (m != null && !m.getStatus().equals(Message.Status.ERROR) && !Helper.isMyObject(m.getFrom()) && m.getExpire() != 0) {
			timerText.setVisibility(View.VISIBLE);
			timerText.setMessage(m);
			OTRService.putTimerListener(m.getPacketID().hashCode(), timerText, m);
		}
		
		// Uses the short JID when no name text is set. The uppercased first character of whatever
		// is shown becomes the avatar letter, e.g. "bob" gives 'B'.
		if (TextUtils.isEmpty(nameText)) {
			name.setText(Helper.getShortJid(getJid()));
		} else {
			name.setText(nameText);
		}
		avatar.setLetter(name.getText().toString().toUpperCase().charAt(0));
		
		// Text set through setMessageText takes priority; otherwise the VCard's request_text field
		// is used.
		if (TextUtils.isEmpty(messageText)){
			messageText = user.getField("request_text");
		}
		
		if (!TextUtils.isEmpty(messageText)) {
			messageTv.setText(messageText);
			message.setText(messageText);
		}

		if (!TextUtils.isEmpty(inviteButtonText)) {
			sendInvite.setText(inviteButtonText);
		}

		// Puts the caret after any prefilled text.
		message.setSelection(message.length());

		if (isAcceptBoxVisible) {
			acceptBox.setVisibility(View.VISIBLE);
			sendInviteBox.setVisibility(View.GONE);
		} else {
			acceptBox.setVisibility(View.GONE);
			sendInviteBox.setVisibility(View.VISIBLE);
		}

		// The label set here is the one left on the button; showDialog's short form passes true,
		// which gives the add label.
		if (useAddButtonLabel){
			sendInvite.setText(R.string.chat_dialog_add_button);
		} else sendInvite.setText(R.string.chat_dialog_invite_button);

		sendInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onSendInvite();

			}
		});
		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onAccept();
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onDecline();
			}
		});
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Needs the views bound above, since the background image is written into background.
		updateBackground();
	}
	
	
	/**
	 * Dismiss runs before the connection check, so the dialog closes even when nothing can be
	 * sent. On success the stored request is removed and a decline packet goes to the long JID.
	 * Other clients then get a VCard that holds only that JID.
	 */
	private void onDecline(){
		dismiss();
		if (!XmppConnector.canUseConnection()) {
			ThreadSafeHelper.broadcastToast(
					R.string.error_cant_establish_connection,
					Toast.LENGTH_SHORT);
		} else {
			deleteRequest();
			String to = Helper.getLongJid(getJid());
			// send packet
			AnsaService.notifyClients(37,
					Message.getDeclineFriendRequestMessage(to));
			VCard vCard = new VCard();
			vCard.setJabberId(to);
			// friend declined
			AnsaService.notifyClients(391,
					vCard);

			if (buttonClickListener != null) {
				buttonClickListener.onDecline();
			}
		}
	}
	
	/**
	 * The dialog always closes first. If no stored user exists, the vCard is loaded from the server
	 * and saved; a load failure ends the accept with an error and keeps the stored request, which
	 * is deleted only once the user is known.
	 */
	private void onAccept() {
		dismiss();
		if (!XmppConnector.canUseConnection()) {
			ThreadSafeHelper.broadcastToast(
					R.string.error_cant_establish_connection,
					Toast.LENGTH_SHORT);
		} else {
			new UsersDAO().getUserAsync(getJid(), new IAsyncTransactionListener<VCard>() {
				
				@Override
				public void onTransactionComplete(VCard result) {
					// A missing stored user becomes an empty VCard, whose empty JID triggers the
					// server load below.
					final VCard _user = result != null ? result : new VCard();
					XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
						
						@Override
						public void onConnectionEstablished(XmppConnection connection,
								XMPPException e) {
							if (e == null) {
								
								if (TextUtils.isEmpty(_user.getJabberId())){
									try {
										_user.load(connection, getJid());
										_user.setInfoLoaded(true);
										new UsersDAO().createUserIfNotExistAsync(_user);
									} catch (XMPPException exmpp) {
										exmpp.printStackTrace();
										ThreadSafeHelper.broadcastToast(R.string.error_cant_establish_connection,
												Toast.LENGTH_SHORT);
										return;
									}
		
								}
								deleteRequest();
								// Groups are copied from the roster entry for this JID, if one
								// exists, before the roster item is created.
								_user.setUserGroups(XmppConnectionUtils.convertGroups(
										connection.getRoster().getEntry(_user.getJabberId())));
		
								final ArrayList<String> groups = new ArrayList<String>();
								groups.add(ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT);
								groups.add("Friends");
								
								// Adds the contact with both groups and a two-way subscription.
								// The listener's onAccept below fires as soon as this call is
								// started, without waiting for its result.
								connection.createUserAsync(getJid(), _user.getFullName(), groups, RosterPacket.ItemType.force_both, new Callback<Void,XMPPException>() {

									@Override
									public void onComplete(Void result) {
										
										// Addressed to the user's JID as stored or loaded, with
										// the current user as sender and an expiry of 30.
										Message message = new Message(_user.getJabberId());
										message.setExpire(30);
										message.setType(Message.Type.chat);
										message.setMessageType("text_message");
										message.addExtension(new Message.DontAddToDBExtension());
										message.setFrom(Helper.getCurrentUserJid());
										
										// send packet, then friend accepted and accept request notifications
										AnsaService.notifyClients(37, message);
										AnsaService.notifyClients(39,
												_user);
										AnsaService.notifyClients(12,
												_user);
									}

									@Override
									public void onError(XMPPException error) {
										error.printStackTrace();
										// Creation failed after deleteRequest had already run, so
										// an incoming request is stored again from the short JID
										// and the request text on the dialog's own VCard.
										FriendRequest restored = new FriendRequest();
										restored.setJid(Helper.getShortJid(getJid()));
										restored.setIncoming(true);
										restored.setRequestText(user.getField("request_text"));
										new FriendRequestsDAO().createRequestIfNotExistsAsync(restored, null);
										ThreadSafeHelper.broadcastToast(
												R.string.error_cant_establish_connection,
												Toast.LENGTH_SHORT);
									}
								});
		
								if (buttonClickListener != null) {
									buttonClickListener.onAccept();
								}
							}
						}

					});
				}
			});
		}

	}

	private void onSendInvite() {
		
		dismiss();
		if (!XmppConnector.canUseConnection()) {
			ThreadSafeHelper.broadcastToast(
					R.string.error_cant_establish_connection,
					Toast.LENGTH_SHORT);
		} else {

			final FriendRequest fr = new FriendRequest();
			fr.setJid(getJid());
			XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {

				@Override
				public void onConnectionEstablished(XmppConnection connection,
						XMPPException e) {

					if (e == null) {
						String jid = Helper.getLongJid(getJid());
						RosterEntry entry = connection.getRoster().getEntry(jid);

						RosterGroup group = connection.getRoster().getGroup(
								"Friends");
						RosterGroup group_block = connection.getRoster()
								.getGroup(
										"2_blocked");
						// The contact already counts as a friend when the roster entry has no
						// groups but a subscription type other than none, or sits in the Friends
						// group; nothing is then sent and the listener is not called.
						if (entry != null
								&& ((entry.getGroups().isEmpty() && entry
										.getType() != RosterPacket.ItemType.none) || (group != null
										&& entry.getGroups().contains(group)))) {
							// already friend
						} else {
							if (entry != null
									&& entry.getGroups()
											.contains(group_block)) {
								// A contact in the blocked group is unblocked asynchronously. The
								// subscription below is sent without waiting, and only an unblock
								// failure is reported.
								connection
								.unblockUser(
												user.getJabberId(),
												new Callback<Collection<String>, XMPPException>() {

													@Override
													public void onComplete(Collection<String> result) {
													}

													@Override
													public void onError(XMPPException error) {
														ThreadSafeHelper.broadcastToast(
																R.string.error_contact_unblock,
																Toast.LENGTH_SHORT);
													}
												});
							}
							// The typed text travels as a presence extension on a subscribe
							// presence sent to the long JID.
							String text = message.getText().toString();
							Presence presence = XmppConnection.getPresence(
									Presence.Type.subscribe, false);
							presence.setTo(jid);
							presence.addExtension(new Presence.InvitationTextExtension(
									text));
							// subscription request
							AnsaService.notifyClients(31,
									presence);
							// Stored as an outgoing request under the short JID. The text is also
							// kept on the VCard, so the new-request notification carries it; that
							// notification fires only when the store returns true.
							FriendRequest fr = new FriendRequest();
							fr.setJid(Helper.getShortJid(jid));
							fr.setIncoming(false);
							fr.setRequestText(text);
							user.setField("request_text", text);
							new FriendRequestsDAO().createRequestIfNotExistsAsync(fr,
									new IAsyncTransactionListener<Boolean>() {
										
										@Override
										public void onTransactionComplete(Boolean result) {
											if (result != null && result) {
												// new friend request
												AnsaService.notifyClients(48,
														user);
											}
											
										}
									});

							if (buttonClickListener != null) {
								buttonClickListener.onSendInviteClick(
										Helper.getLongJid(getJid()), message
												.getText().toString());
							}
						}
					}

				}
			});
		}
	}

	/**
	 * Requests are keyed by short JID, matching how onSendInvite and the restore in onAccept store
	 * them.
	 */
	private void deleteRequest() {
		new FriendRequestsDAO().removeRequestAsync(Helper.getShortJid(getJid()), null);
	}

	/**
	 * Before onCreate the views are still null, so only the field and the VCard change and
	 * onCreate applies the text. After onCreate both views update at once. Returns this for
	 * chaining.
	 */
	public InviteDialog setMessageText(String messageText) {
		this.messageText = messageText;
		user.setField("request_text", messageText);
		if (message != null) {
			message.setText(messageText);
		}
		if (messageTv != null) {
			messageTv.setText(messageText);
		}
		return this;
	}

	public InviteDialog setAcceptBoxVisible(boolean isAcceptBoxVisible) {
		this.isAcceptBoxVisible = isAcceptBoxVisible;
		return this;
	}

	@Override
	protected ImageView getAvatarImageView() {
		return avatar;
	}

	/**
	 * Short form: no source message, and the add button label.
	 */
	public static void showDialog(final Context context, final VCard vCard, final IButtonClickListener buttonClickListener,
			final IInviteDialogListener inviteDialogListener) {
		showDialog(context, vCard, buttonClickListener, inviteDialogListener, null, true);
	}
	

	/**
	 * vCard must be non-null. The dialog is built and shown inside the lookup callback, so it
	 * appears only after the stored request has been read.
	 */
	public static void showDialog(final Context context, final VCard vCard, final IButtonClickListener buttonClickListener,
			final IInviteDialogListener inviteDialogListener, Message message, boolean useAddButtonLabel) {
		new FriendRequestsDAO().getRequestAsync(vCard.getJabberId(), new IAsyncTransactionListener<FriendRequest>() {
			
			@Override
			public void onTransactionComplete(FriendRequest fr) {
				FriendRequest _fr = fr;
				// With no stored request, one is built from the VCard's request_text and
				// request_flag fields; e.g. request_flag "true" makes it incoming, so
				// accept/decline is shown.
				if (_fr == null) {
					_fr = new FriendRequest();
					_fr.setJid(Helper.getShortJid(vCard.getJabberId()));
					_fr.setRequestText(vCard.getField("request_text"));
					_fr.setIncoming(Boolean.parseBoolean(vCard.getField("request_flag")));
				}
				InviteDialog inviteDialog = new InviteDialog(context, vCard, message, buttonClickListener);
				inviteDialog.useAddButtonLabel = useAddButtonLabel;
				inviteDialog.fromMessage = message;
				// An empty stored text falls back to the VCard field.
				String requestText = TextUtils.isEmpty(_fr.getRequestText()) ? vCard.getField("request_text") : _fr.getRequestText();
				final InviteDialog _inviteDialog = inviteDialog.setMessageText(requestText).setAcceptBoxVisible(_fr.isIncoming());
				// The avatar is loaded on show, once onCreate has bound the avatar view.
				_inviteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface dialogInterface) {
						inviteDialog.displayAvatar();						
					}
				});
				try {
					_inviteDialog.show();
					if (inviteDialogListener != null) {
						inviteDialogListener.onDialogCreated(_inviteDialog);
					}
	
				} catch (WindowManager.BadTokenException ex) {
					ex.printStackTrace();
					// If the window token is no longer valid, show throws. Calling onDismiss
					// directly releases the service listener and any timer registration that
					// onCreate made.
					_inviteDialog.onDismiss(_inviteDialog);
				}
			}
		});
				
	}

	@Override
	public <T> void handleMessageFromService(int command, T object) {
		// 41: avatar info, 11: timer expired, 18: chat cleared
		if (command == 41){
			VCard vCard = (VCard) object;
			// Avatar updates are matched on short JID, so resource parts are ignored. The dialog
			// then takes the new VCard and redraws the avatar.
			if (TextUtils.equals(Helper.getShortJid(vCard.getJabberId()),
					Helper.getShortJid(user.getJabberId()))) {
				user = vCard;
				displayAvatar();
			}
		} else if (command == 11 && fromMessage != null) {
			Message m = (Message) object;
			if (fromMessage.equals(m)) {
				dismiss();
			}
		} else if (command == 18 && fromMessage != null) {
			Conversation c = (Conversation) object;
			if (TextUtils.equals(c.getJid(),
					fromMessage.getConversationId())
					&& !Helper.isMyObject(fromMessage.getFrom())) {
				dismiss();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Clearing the listener first stops later dismiss calls from running this cleanup again.
		setOnDismissListener(null);
		AnsaService.removeListener(this);
		OTRService.deleteTimerListener(timerText);
	}
}
