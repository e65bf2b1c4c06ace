/*
 * Shows the user's conversation list, filled by a ConversationsLoader and then kept current by
 * service commands dispatched in handleMessageFromServiceImpl. Rows have a check mode: a long
 * press checks the first row, later taps toggle rows, switchMenu swaps the menu items to suit the
 * checked set, and endCheckMode clears it again. The adapter's checked list, the fullList copy and
 * the stored XMPP connection are shared by the click, menu and service handlers. Per-row updates
 * find the on-screen child from the adapter position plus the header count, and skip rows that are
 * scrolled off. A floating button opens the contact picker, whose result starts a chat.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ConversationsAdapter;
import com.selvovia.messenger.animations.AnimationListener;
import com.selvovia.messenger.animations.FlipAnimation;
import com.selvovia.messenger.database.DAO.ConversationDAO;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.loaders.ConversationsLoader;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.ui.dialogs.ProfileDialog;
import com.selvovia.messenger.utils.misc.AnsaChatHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.OnScrollKeyboardHider;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class ConversationsFragment extends BaseSearchableFragment implements LoaderManager.LoaderCallbacks<List<Conversation>>, IBackPressable, XmppConnector.IGetConnectionListener {


	/**
	 * Created in onCreateView and filled by the loader; almost every handler reads its checked
	 * list, so they all assume onCreateView has already run.
	 */
	private ConversationsAdapter mConversationAdapter;
	/**
	 * Views
	 */
	private ListView mList;
	private TextView emptyView;
	private TextView emptyBottomView;
	private RelativeLayout emptyViewContainer;
	private View loadingView;
	/**
	 * Kept from onCreateOptionsMenu; switchMenu dereferences it, so it must not run before the
	 * menu is inflated.
	 */
	private Menu menu;
	private ImageView floatingButton;
	/**
	 * Loaded once in onCreate with fillAfter set, so the button keeps the final slide position
	 * after each animation ends.
	 */
	private Animation slideOut;
	private Animation slideIn;

	/**
	 * Guards AnsaChatHelper.startMessages so one view instance starts it at most once;
	 * onCreateView resets it for each new view.
	 */
	private boolean isRunning = false;
	private int fixDisappearPosition = 0;

	/**
	 * Copy of the adapter's items, rebuilt after conversations are cleared and after
	 * updateAdapter, and appended to when the loader finishes.
	 */
	protected List<Conversation> fullList = new ArrayList<>();


	@Override
	protected void initActionBar() {

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.app_name);
	}

	/**
	 * In check mode it hides the four general items and shows the three selection items. It then
	 * hides open chat and view profile again when more than one row is checked or the first
	 * checked contact is in the blocked group. For example, with two rows checked only clear
	 * conversation remains. With nothing checked, the general items come back.
	 */
	private void switchMenu() {
		if (mConversationAdapter != null && !mConversationAdapter.getChecked().isEmpty()) {

			menu.findItem(R.id.menu_new_chat).setVisible(false);
			menu.findItem(R.id.menu_new_group_chat).setVisible(false);
			menu.findItem(R.id.menu_profile).setVisible(false);
			menu.findItem(R.id.menu_help).setVisible(false);

			menu.findItem(R.id.menu_open_chat).setVisible(true);
			menu.findItem(R.id.menu_view_profile).setVisible(true);
			menu.findItem(R.id.menu_clear_conversation).setVisible(true);

			if (mConversationAdapter.getChecked().size() > 1 || checkForBlock()) {
				menu.findItem(R.id.menu_open_chat).setVisible(false);
				menu.findItem(R.id.menu_view_profile).setVisible(false);
			}

		} else {

			menu.findItem(R.id.menu_open_chat).setVisible(false);
			menu.findItem(R.id.menu_view_profile).setVisible(false);
			menu.findItem(R.id.menu_clear_conversation).setVisible(false);

			menu.findItem(R.id.menu_new_chat).setVisible(true);
			menu.findItem(R.id.menu_new_group_chat).setVisible(true);
			menu.findItem(R.id.menu_profile).setVisible(true);
			menu.findItem(R.id.menu_help).setVisible(true);

		}
	}

	/**
	 * Passing true skips flipAll; callers do that when rows are being removed, when a chat is
	 * opened, or when the list is filtered. flipAll picks rows by whether their check face is
	 * visible rather than by the checked list, so unchecking first does not stop it. After that it
	 * collapses the search, hides the keyboard, and restores the title, menu and button.
	 */
	private void endCheckMode(boolean isDelete) {


		if (!mConversationAdapter.getChecked().isEmpty()) {

			mConversationAdapter.unCheckAllSilent();

		}

		if (!isDelete) {
			flipAll();
		}

		searchItem.collapseActionView();

		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		initActionBar();
		switchMenu();
		showFloatingButton();

	}


	/**
	 * Returns true only when it left check mode; otherwise the host goes on with its normal back
	 * handling.
	 */
	@Override
	public boolean onBackPressed() {
		boolean handled = false;

		if (!mConversationAdapter.getChecked().isEmpty()) {

			endCheckMode(false);
			handled = true;
		}


		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.ssb__slide_up_in);
		slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.ssb__slide_down_out);
		slideIn.setFillAfter(true);
		slideOut.setFillAfter(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A fresh view may run the first-entry message start again.
		isRunning = false;

		// Inflate the layout for this fragment
		final View root = inflater.inflate(R.layout.fragment_conversations_layout, container, false);
		assert root != null;
		mList = (ListView) root.findViewById(android.R.id.list);

		emptyView = (TextView) root.findViewById(R.id.contact_list_empty_view);
		emptyBottomView = (TextView) root.findViewById(R.id.contact_list_empty_bottom_view);
		emptyViewContainer = (RelativeLayout) root.findViewById(R.id.empty_view_container);
		loadingView = root.findViewById(R.id.loading_chats_progress);

		// Starts empty; onLoadFinished adds the loaded conversations.
		mConversationAdapter = new ConversationsAdapter(getActivity(), null, null);

		mList.setAdapter(mConversationAdapter);

		// PauseOnScrollListener pauses image loader 2 while the list is scrolled or flung, and
		// passes events on to the keyboard hider. The override also clears the current focus once
		// a touch scroll begins.
		mList.setOnScrollListener(new PauseOnScrollListener(AnsaApplication.getImageLoader(2), true, true, new OnScrollKeyboardHider(null) {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				super.onScrollStateChanged(view, scrollState);

				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {

					final View currentFocus = getActivity().getCurrentFocus();
					if (currentFocus != null) {
						currentFocus.clearFocus();
					}
				}
			}


		}));

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// ListView positions count header rows, so this subtracts them to get the adapter
				// index; with one header, a tap at 3 maps to item 2.
				position = position - mList.getHeaderViewsCount();
				fixDisappearPosition = position;

				// With nothing checked, a tap opens the chat; otherwise it toggles the row's
				// check.
				if (mConversationAdapter.getChecked().isEmpty()) {
					Conversation c = mConversationAdapter.getItem(position);

					// For a conversation with unread messages, the saved top position and offset
					// kept for its jid are zeroed before the chat opens.
					if (c.hasNewMessages()) {

						final Conversation.TopPositionHolder positions = Conversation.getTopPositionsByJid(c.getJid());
						positions.top = 0;
						positions.offset = 0;
					}
					ChatActivity.startActivity(getActivity(), c.getJid(), c.getColor());

					// Only for the "ansa" conversation, only while the first_entry preference is
					// true (true when unset), and only once per view.
					if (c.getJid().equals("ansa") && AnsaApplication.getUserPreferences().getBoolean("first_entry", true) && !isRunning) {

						isRunning = true;
						AnsaChatHelper.startMessages();

					}
				} else {
					Conversation conv = mConversationAdapter.getItem(position);

					// When checking the row returns false, the row is unchecked instead. If that
					// empties the checked set, check mode ends, and the flip-back is skipped while
					// the list is filtered.
					if (!mConversationAdapter.setChecked(conv, true, false)) {

						mConversationAdapter.setChecked(conv, false, false);

						if (mConversationAdapter.getChecked().isEmpty()) {

							if (mConversationAdapter.isFiltered()) {
								endCheckMode(true);
								return;
							} else {

								endCheckMode(false);
								return;
							}

						}
						showCheck(conv, false);

					} else {

						showCheck(conv, true);

					}
					// The title shows how many rows are checked.
					getSupportActionBar().setTitle(String.valueOf(mConversationAdapter.getChecked().size()));
					switchMenu();
				}
			}
		});

		// Enters check mode only when nothing is checked yet. It always returns true, which
		// consumes the long press so no click follows it.
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				position = position - mList.getHeaderViewsCount();

				if (mConversationAdapter.getChecked().isEmpty()) {

					final ActionBar actionBar = getSupportActionBar();

					actionBar.setDisplayHomeAsUpEnabled(true);
					hideFloatingButton();

					Conversation conv = mConversationAdapter.getItem(position);


					mConversationAdapter.setChecked(conv, true, false);

					showCheck(conv, true);

					actionBar.setTitle("1");
					switchMenu();

				}
				return true;
			}
		});

		// Passes this fragment as the listener; onConnectionEstablished stores the connection for
		// checkForBlock and the adapter.
		XmppConnector.getConnection(this);

		// The fragment's hashCode is the loader id, so onCreateActivity result and command 181
		// restart the same loader; forceLoad starts loading at once.
		getActivity().getSupportLoaderManager().restartLoader(hashCode(), null, this).forceLoad();

		floatingButton = (ImageView) root.findViewById(R.id.floating_button);
		floatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Request code 1005 is matched in onActivityResult to open the chosen contact's
				// chat.
				ManagerActivity.startSelectContactScreen(getActivity(), 1005);

			}
		});

		return root;
	}

	/**
	 * The checked count both picks the plural form and fills its format argument; with 3 checked,
	 * both strings get the count 3.
	 */
	private void showClearConversationDialog() {

		int count = mConversationAdapter.getChecked().size();

		final String title = getResources().getQuantityString(R.plurals.clear_conversations_title, count, count);
		final String message = getResources().getQuantityString(R.plurals.clear_conversations_message, count, count);


		new AlertDialogPro.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {


						// Turns off per-change notification so each remove does not redraw the
						// list; one notifyDataSetChanged runs after the loop.
						mConversationAdapter.setNotifyOnChange(false);

						ConversationDAO dao = new ConversationDAO();

						// For each checked conversation it notifies the service with command 19,
						// starts an async database delete and removes the row. This must finish
						// before endCheckMode, which unchecks everything.
						for (Conversation conversation : mConversationAdapter.getChecked()) {

							AnsaService.notifyClients(19, conversation);
							dao.removeConversationAsync(conversation.getJid());
							mConversationAdapter.remove(conversation);
						}
						// True skips the flip animation, since the flipped rows are gone.
						endCheckMode(true);
						mConversationAdapter.sort();
						mConversationAdapter.notifyDataSetChanged();

						// Rebuilds the copy from what the adapter still holds.
						fullList.clear();

						for (int i = 0; i < mConversationAdapter.getCount(); i++) {

							fullList.add(mConversationAdapter.getItem(i));

						}

					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();


	}

	@Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_common, menu);

		this.menu = menu;

		switchMenu();

	}


	/**
	 * This checks the first checked conversation. It returns false until a connection has been
	 * stored and a conversation is checked.
	 */
	private boolean checkForBlock() {

		if (connection != null && !mConversationAdapter.getChecked().isEmpty()) {

			// Only the first checked conversation is looked up; its jid is reduced to the short
			// form and expanded again before the roster lookup.
			RosterEntry entry = connection.getRoster().getEntry(Helper.getLongJid(Helper.getShortJid(mConversationAdapter.getChecked().get(0).getJid())));

			if (entry != null) {

				if (entry.getGroups().contains(connection.getRoster().getGroup("has_blocked_me"))) {
					return true;
				}
			}

		}
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		super.onQueryTextChange(s);

		// An empty query restores the no-conversations texts; any other query shows the no-results
		// text with no bottom line.
		if (TextUtils.isEmpty(s)) {
			emptyView.setText(R.string.contacts_empty_view_text);
			emptyBottomView.setText(R.string.contacts_empty_view_bottom_text);
		} else {
			emptyView.setText(R.string.chat_no_search_results);
			emptyBottomView.setText("");
		}

		return true;
	}

	@Override
	protected Filterable getAdapter() {
		return mConversationAdapter;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the fixed items; only the default branch replaces it with the superclass
		// result.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.menu_new_chat:

				ContactsActivity.startContactsScreen(getActivity(), false);

				break;
			case R.id.menu_profile:
				this.startActivity(new Intent(getActivity(), ProfileActivity.class));

				break;
			case R.id.menu_help:

				ManagerActivity.startHelp(getActivity());
				break;

			case R.id.menu_logout:

				// The progress dialog stays up until logout() hides it, on every path below.
				showProgressDialog(R.string.logout_progress_auth_message);

				XmppConnection xmppConnection = XmppConnector.getConnection();

				if (xmppConnection != null) {

					// An authenticated connection is logged out on the server first, and logout()
					// then runs from its onLogout callback. Without a connection, or when it is
					// not connected and authenticated, logout() runs at once.
					if (xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
						xmppConnection.logout(new XmppConnectionListener() {
							@Override
							public void onLogout() {
								logout();
							}
						});
					} else {
						logout();
					}

				} else {

					logout();
				}
				break;

			default:

				// The selection items act on the first checked conversation. With nothing checked,
				// or for an unknown item, control falls to the superclass.
				if (!mConversationAdapter.getChecked().isEmpty()) {

					final Conversation conversation = mConversationAdapter.getChecked().get(0);

					switch (item.getItemId()) {
						case R.id.menu_open_chat:
							ChatActivity.startActivity(getActivity(), conversation.getJid(), conversation.getColor());
							// True skips the flip animation, since the chat screen is opening.
							endCheckMode(true);

							return handled;
						case R.id.menu_view_profile:

							// The card loads asynchronously. A null card shows a toast, and the
							// dialog is shown only if the fragment is still attached when the load
							// completes.
							new UsersDAO().getUserAsync(conversation.getJid(), new IAsyncTransactionListener<VCard>() {
								@Override
								public void onTransactionComplete(VCard wrapper) {


									if (wrapper == null) {
										ThreadSafeHelper.broadcastToast(R.string.chat_user_no_data, Toast.LENGTH_SHORT);
									} else {
										if (isAdded()) {

											// Contacts whose jid is a phone number get the
											// conversation's name as the card's display name.
											if (Helper.isValidPhoneNumber(conversation.getJid())) {
												wrapper.setDisplayName(conversation.getName());
											}

											ProfileDialog.showDialog(getActivity(), wrapper, BaseActivity.INVITE_DIALOG_HELPER, conversation.getColor());
										}
									}
								}
							});

							// Check mode ends right after the request starts, not when it
							// completes. The break leaves only the inner switch, so the superclass
							// still sees the item.
							endCheckMode(false);
							break;
						case R.id.menu_clear_conversation:
							showClearConversationDialog();
							return handled;
						default:
							break;
					}
				}

				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Hides the progress dialog, notifies the service with command 666, then opens the login
	 * screen and finishes the host activity.
	 */
	private void logout() {

		hideProgressDialog();
		AnsaService.notifyClients(666, null);

		this.startActivity(LoginActivity.getStartIntent(getActivity()));
		getActivity().finish();
	}

	/**
	 * Set only by a successful onConnectionEstablished; until then checkForBlock returns false.
	 */
	private XmppConnection connection;

	@Override
	public void onResume() {
		super.onResume();

		((com.selvovia.messenger.ui.activities.BaseActivity) getActivity()).getToolbar().setNavigationIcon(null);

		// When the current user's card has a TEL field, the connection is marked as tel-verified
		// once it is obtained.
		if (AnsaApplication.getCurrentUser().getField("TEL") != null) {
			XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
				@Override
				public void onConnectionEstablished(XmppConnection xmppConnection, XMPPException e) {
					xmppConnection.setIsTelVerify(true);
				}
			});
		}


		// The subtitle tells the user when the connection cannot be used, and is removed when it
		// can.
		if (!XmppConnector.canUseConnection()) {
			getSupportActionBar().setSubtitle(R.string.not_active_network);
		} else {
			getSupportActionBar().setSubtitle(null);
		}

		// updateAdapter is posted to the UI thread and runs only while the fragment is attached.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateAdapter();
				}
			});
		}
	}

	/**
	 * Clears the rows and shows the loading view as the list's empty view until onLoadFinished
	 * swaps in the empty-text container.
	 */
	@Override
	public Loader<List<Conversation>> onCreateLoader(int id, Bundle bundle) {
		mConversationAdapter.clear();
		mList.setEmptyView(loadingView);
		emptyViewContainer.setVisibility(View.GONE);
		return new ConversationsLoader(getActivity());
	}

	/**
	 * A null result adds nothing. In both cases the empty view goes back to the text container and
	 * the loading view is hidden, so an empty list shows the empty texts.
	 */
	@Override
	public void onLoadFinished(Loader<List<Conversation>> listLoader, List<Conversation> conversations) {

		if (conversations != null) {

			mConversationAdapter.addAll(conversations);

			for (int i = 0; i < mConversationAdapter.getCount(); i++) {

				fullList.add(mConversationAdapter.getItem(i));

			}

		}
		mList.setEmptyView(emptyViewContainer);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<List<Conversation>> listLoader) {
		mConversationAdapter.clear();
	}

	/**
	 * The first dispatch depends on the object's type and the command. The second switch runs for
	 * any object type, so a command can be handled by both. Commands 8 and 11 share one case, as
	 * do 41 and 44.
	 */
	@Override
	public <T> void handleMessageFromServiceImpl(int command, T object) {


		if (object instanceof Conversation) {

			Conversation conv = (Conversation) object;

			switch (command) {

				case 6:
					appendConversation(conv);
					break;
				case 18:
					onConversationCleared(conv);
					break;
			}


		} else if (object instanceof Message) {

			Message message = (Message) object;

			switch (command) {

				case 25:
					onAddMessage(message);
					break;

				case 45:

					// Command 45 refreshes the last message only when the message status is
					// DELETED.
					if (message.getStatus() == Message.Status.DELETED) {
						onDeleteMessage(message);
					}
					break;
				case 8:

				case 11:

					onDeleteMessage(message);
					break;
			}

		} else if (object instanceof VCard) {

			VCard wrapper = (VCard) object;

			switch (command) {
				case 13:

					// Builds an unavailable presence from the card's jid, so onPresenceChanged
					// hides the row's last-active marker.
					final Presence presence = new Presence(Presence.Type.unavailable);
					presence.setFrom(wrapper.getJabberId());
					onPresenceChanged(presence);
					break;
				case 41:
				case 44:

					onContactDataLoaded(wrapper);
					break;
			}
		} else if (object instanceof Presence) {

			Presence presence = (Presence) object;
			switch (command) {
				case 4:
					onPresenceChanged(presence);
					break;
			}

		}

		// Commands 14 to 17 all re-read the last messages. Commands 53 and 55 give the adapter the
		// current connection, and command 181 reloads the list.
		switch (command) {

			case 14:

			case 15:
			case 16:
			case 17:
				updateAdapter();
				break;
			case 53:
			case 55:

				mConversationAdapter.setConnection(XmppConnector.getConnection());

				break;

			case 181:

				Log.d("CONVERSATION_RELOAD", "CONVERSATION_RELOAD");

				getActivity().getSupportLoaderManager().restartLoader(hashCode(), null, this).forceLoad();

				break;


		}
	}

	/**
	 * Converts the adapter index to a list position and then to a child index. Adapter index 5
	 * with one header gives position 6; if the first visible position is 4, the view is child 2.
	 * Rows off screen are skipped. A reversed flip turns the row back from the check to the
	 * avatar.
	 */
	private void showCheck(Conversation c, boolean showCheck) {

		int position = mConversationAdapter.getPosition(c);

		if (position != -1) {

			position = position + mList.getHeaderViewsCount();

			if (mList.getFirstVisiblePosition() <= position && position <= mList.getLastVisiblePosition()) {

				View view = mList.getChildAt(position -
						mList.getFirstVisiblePosition());
				if (view != null) {


					final ConversationsAdapter.ConversationHolder holder = (ConversationsAdapter.ConversationHolder) view.getTag();

					if (holder != null) {

						FlipAnimation flipAnimation = new FlipAnimation(holder.avatar, holder.elementCheck);

						if (!showCheck) {
							flipAnimation.reverse();
						}

						holder.avatarHolder.startAnimation(flipAnimation);

					}

					final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
			}
		}

	}

	/**
	 * The delay is 100 ms times k, where k counts only the rows that are flipped. Example: if
	 * children 1 and 3 are checked, child 0 drops k to -1 and the loop raises it back to 0. Child
	 * 1 flips at 0 ms, child 2 resets k to 1, and child 3 flips at 100 ms.
	 */
	private void flipAll() {

		// Flip checked rows back one after another, skipping rows that need no flip
		for (int i = 0, k = 0; i < mList.getChildCount(); i++, k++) {


			View view = mList.getChildAt(i);
			if (view != null) {

				final ConversationsAdapter.ConversationHolder holder = (ConversationsAdapter.ConversationHolder) view.getTag();

				if (holder != null && holder.elementCheck.getVisibility() == View.VISIBLE) {

					final FlipAnimation flipAnimation = new FlipAnimation(holder.avatar, holder.elementCheck);
					// Each flip-back lasts 300 ms; the staggered start times are added on top of
					// that.
					flipAnimation.setDuration(300);
					flipAnimation.reverse();

					final int finalK = k;
					holder.avatarHolder.postDelayed(new Runnable() {
						@Override
						public void run() {
							holder.avatarHolder.startAnimation(flipAnimation);
						}
					}, 100 * finalK);


				} else {
					k--;
					continue;
				}


			}

		}


	}


	/**
	 * Finds the row by a Conversation built from the card's short jid, then uses the adapter's own
	 * instance. It refills the visible row on the UI thread, reading the position again there
	 * because the list may have changed in between.
	 */
	private void onContactDataLoaded(VCard card) {

		Conversation c = new Conversation(Helper.getShortJid(card.getJabberId()));
		int position = mConversationAdapter.getPosition(c);
		if (position != -1) {
			c = mConversationAdapter.getItem(position);
			position = position + mList.getHeaderViewsCount();

			if (mList.getFirstVisiblePosition() <= position && position <= mList.getLastVisiblePosition()) {

				View view = mList.getChildAt(position -
						mList.getFirstVisiblePosition());
				if (view != null) {

					final ConversationsAdapter.ConversationHolder holder = (ConversationsAdapter.ConversationHolder) view.getTag();

					if (holder != null) {

						final Conversation finalC = c;
						ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
							@Override
							public void run() {
								mConversationAdapter.fillView(holder, finalC, mConversationAdapter.getPosition(finalC));
							}
						});

					}

				}
			}
		}
	}


	/**
	 * Once a connection exists, the last-active marker shows only for roster entries in the
	 * "Friends" group, and only when the presence is not offline. Without a connection the group
	 * check is skipped and only the presence decides.
	 */
	private void onPresenceChanged(Presence presence) {


		String jid = Helper.getShortJid(presence.getFrom());
		Conversation c = new Conversation(jid);
		int position = mConversationAdapter.getPosition(c);
		if (position != -1) {

			position = position + mList.getHeaderViewsCount();

			if (mList.getFirstVisiblePosition() <= position && position <= mList.getLastVisiblePosition()) {

				View view = mList.getChildAt(position -
						mList.getFirstVisiblePosition());
				if (view != null) {

					final ConversationsAdapter.ConversationHolder holder = (ConversationsAdapter.ConversationHolder) view.getTag();

					if (holder != null) {

						final XmppConnection connection = XmppConnector.getConnection();
						if (connection != null) {
							final RosterEntry entry = connection.getRoster().getEntry(Helper.getLongJidWithoutHash(presence.getFrom()));
							final RosterGroup group = connection.getRoster().getGroup("Friends");

							if (entry == null || group == null || !entry.getGroups().contains(group)) {
								holder.lastActive.setVisibility(View.GONE);
								return;
							}
						}

						if (!presence.isOffline()) {
							holder.lastActive.setVisibility(View.VISIBLE);
						} else {
							holder.lastActive.setVisibility(View.GONE);
						}

					}

				}
			}
		}
	}

	/**
	 * Checks for the conversation before and after taking the class lock, so two calls that race
	 * cannot add it twice. Add runs with notification off, and sort then places it in order.
	 */
	private synchronized void appendConversation(final Conversation c) {


		if (mConversationAdapter.getPosition(c) == -1) {

			synchronized (ConversationsFragment.class) {
				if (mConversationAdapter.getPosition(c) == -1) {

					mConversationAdapter.setNotifyOnChange(false);

					mConversationAdapter.add(c);

					mConversationAdapter.sort();

				}

			}
		}

	}

	/**
	 * Clears the last message and the new-message flag of the adapter's own copy, then re-sorts.
	 */
	private void onConversationCleared(final Conversation c) {

		synchronized (ConversationsFragment.class) {
			int index = mConversationAdapter.getPosition(c);
			if (index > -1) {
				final Conversation item = mConversationAdapter.getItem(index);
				item.setLastMessage(null);
				item.setHasNewMessages(false);
				mConversationAdapter.sort();
			}
		}

	}

	/**
	 * Queries the last incoming message type asynchronously. The callback finds the row again,
	 * since it may have moved or gone. An empty or null result clears the new-message flag, and
	 * the sort is posted to the UI thread.
	 */
	private void updateLastMessage(final Conversation c) {

		synchronized (ConversationsFragment.class) {
			if (mConversationAdapter.contains(c)) {

				MessagesDAO mDao = new MessagesDAO();
				mDao.getLastIncomingMessageTypeAsync(c.getJid(), new IAsyncTransactionListener<String>() {
					@Override
					public void onTransactionComplete(String result) {
						int i = mConversationAdapter.getPosition(c);

						if (i >= 0) {

							final Conversation c1 = mConversationAdapter.getItem(i);
							c1.setHasNewMessages(!TextUtils.isEmpty(result));
							c1.setLastMessage(result);
							ThreadSafeHelper.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mConversationAdapter.sort();
								}
							});
						}


					}
				});


			}
		}


	}


	/**
	 * A conversation not yet listed is built from the message and appended. For a listed one, the
	 * new flag follows the sender on every message, so the user's own message clears it. The last
	 * message changes only for others' messages; the timestamp always changes, and the list is
	 * then re-sorted.
	 */
	private void onAddMessage(Message message) {

		synchronized (ConversationsFragment.class) {

			final Conversation c = new Conversation(message.getConversationId());

			int index = mConversationAdapter.getPosition(c);

			if (index == -1) {


				c.setLastMessage(message.getMessageType());
				c.setHasNewMessages(!Helper.isMyObject(message.getFrom()));
				c.setLastUpdated(message.getTimestamp());

				appendConversation(c);

			} else {

				final Conversation c1 = mConversationAdapter.getItem(index);
				c1.setHasNewMessages(!Helper.isMyObject(message.getFrom()));
				if (c1.hasNewMessages()) {
					c1.setLastMessage(message.getMessageType());
				}
				c1.setLastUpdated(message.getTimestamp());

				mConversationAdapter.sort();
			}
		}
	}

	/**
	 * Refreshes the last message only for conversations that are listed.
	 */
	private void onDeleteMessage(Message message) {

		if (message != null) {
			synchronized (ConversationsFragment.class) {

				if (mConversationAdapter != null) {

					final Conversation local = new Conversation(message.getConversationId());
					if (mConversationAdapter.getPosition(local) != -1) {
						updateLastMessage(local);
					}
				}

			}
		}


	}

	/**
	 * Copies the adapter's items on the calling thread, then re-reads each one's last incoming
	 * message type in the background and changes those same objects. An empty result clears the
	 * new flag. The UI then redraws and rebuilds fullList.
	 */
	private void updateAdapter() {
		if (isAdded()) {
			final List<Conversation> items = new ArrayList<>();
			for (int i = 0; i < mConversationAdapter.getCount(); i++) {
				items.add(mConversationAdapter.getItem(i));
			}
			new AsyncTaskEx<Void, String, Void>() {

				@Override
				protected Void doInBackground(Void... voids) {

					MessagesDAO mDao = new MessagesDAO();

					for (Conversation c : items) {

						c.setLastMessage(mDao.getLastIncomingMessageType(c.getJid()));
						c.setHasNewMessages(!TextUtils.isEmpty(c.getLastMessage()));
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
						@Override
						public void run() {

							mConversationAdapter.notifyDataSetChanged();

							fullList.clear();

							for (int i = 0; i < mConversationAdapter.getCount(); i++) {

								fullList.add(mConversationAdapter.getItem(i));

							}
						}
					});
				}
			}.executeEx();
		}
	}


	/**
	 * Handles only the picker started with request code 1005. The color defaults to 0, and
	 * phone-number jids also pass the returned display name to the chat.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {

			final int color = data.getIntExtra("color_key", 0);
			final String jid = data.getStringExtra("jid_key");


			if (Helper.isValidPhoneNumber(jid)) {

				final String displayName = data.getStringExtra("display_name");

				ChatActivity.startActivity(getActivity(), jid, displayName, color);

			} else {
				ChatActivity.startActivity(getActivity(), jid, color);
			}
		}
	}

	/**
	 * A failed attempt keeps any earlier connection and leaves the adapter unchanged.
	 */
	@Override
	public void onConnectionEstablished(XmppConnection xmppConnection, XMPPException e) {
		if (e == null) {
			this.connection = xmppConnection;
			mConversationAdapter.setConnection(xmppConnection);
		}
	}

	@Override
	protected int getDefaultContentInsetsPadding() {
		return getResources().getDimensionPixelSize(R.dimen.toolbar_contentInsetEnd);
	}

	/**
	 * The button hides while the search field is open and returns when it collapses.
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem menuItem) {
		hideFloatingButton();
		return super.onMenuItemActionExpand(menuItem);
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuItem) {
		showFloatingButton();
		return super.onMenuItemActionCollapse(menuItem);
	}

	/**
	 * Already visible means no call. A show during a running slide-out also does nothing, because
	 * the button stays VISIBLE until that animation ends.
	 */
	private void showFloatingButton() {
		if (floatingButton.getVisibility() != View.VISIBLE) {
			floatingButton.setVisibility(View.VISIBLE);
			floatingButton.startAnimation(slideIn);

		}
	}

	/**
	 * The button becomes GONE only when the slide-out ends, which keeps the animation visible
	 * while it plays.
	 */
	private void hideFloatingButton() {
		if (floatingButton.getVisibility() != View.GONE) {
			final AnimationListener animationListener = new AnimationListener(floatingButton) {
				@Override
				public void onAnimationEndImpl(Animation animation) {
					floatingButton.setVisibility(View.GONE);

				}
			};
			animationListener.startAnimation(slideOut);
		}
	}

	/**
	 * Reapplies the new configuration to the resources, rebuilds the options menu and resets the
	 * action bar title.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getResources().updateConfiguration(newConfig, null);
		getActivity().invalidateOptionsMenu();
		initActionBar();
	}



}
