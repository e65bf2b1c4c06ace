/*
 * Shows the user's contacts (friend requests, invites and friends) in one list, filters it from a
 * search box, and asks the server whether a typed name exists so it can be offered for adding.
 * List data comes from a ContactsLoader through onCreateLoader and onLoadFinished. Service
 * messages in handleMessageFromServiceImpl then patch the adapter or restart the loader, and the
 * phone-book sync broadcast only redraws it. Search text runs from onQueryTextChange to
 * performSearch, then to searchOnServer on the network executor; that result is posted back to the
 * UI thread and kept in username, which the find row's click handler compares with query before
 * opening an invite dialog. While items are checked, switchMenu picks the visible actions using
 * isAnsaContact, which isRightItem sets.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.BaseArrayAdapter;
import com.selvovia.messenger.adapters.BaseContactsAdapter;
import com.selvovia.messenger.adapters.ContactsAdapter;
import com.selvovia.messenger.database.DAO.AllContactsDao;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.loaders.ContactsLoader;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.ui.dialogs.ProfileDialog;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.ui.widgets.TypefacedTextView;
import com.selvovia.messenger.utils.misc.AnimationHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.OutValue;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class ContactsFragment extends BaseContactsFragment<VCard> implements LoaderManager.LoaderCallbacks<ContactsLoader.LoaderResults> {

	/**
	 * Static lock shared by every instance of this fragment; onQueryTextChange and onCardLoaded
	 * hold it, so search updates and card merges do not interleave.
	 */
	private static final Object synchObject = new Object();

	private RelativeLayout findLayout;
	/**
	 * True while the find row is expanded, so the expand and collapse animations run once per
	 * transition rather than on every keystroke.
	 */
	private boolean isSearchStart = false;
	private TypefacedTextView findName;
	private ImageView findImage;
	private LetterImageView findAvatar;
	/**
	 * Latest search text. Filtering after reloads, the find-row click and several service messages
	 * all compare against it.
	 */
	private String query;
	/**
	 * Name that the server lookup confirmed can be added; it stays empty after a 404, when the
	 * person is already a friend or pending, and after the search box collapses.
	 */
	private String username;
	private View shadow;
	private View loadingContacts;

	private SharedPreferences sp;

	/**
	 * Pending server lookup. A newer search asks it to cancel before submitting its own.
	 */
	private Future currentFuture;

	/**
	 * Set by isRightItem from the first checked item: true when that item is in the adapter's
	 * ansaList or requestList. switchMenu reads it to pick which actions fit the selection.
	 */
	private boolean isAnsaContact;
	/**
	 * Read once per view creation from the dev_server preference; it only decides whether the
	 * resync menu entry may appear.
	 */
	private boolean customServer;

	/**
	 * Registered in onResume and unregistered in onPause, so it only fires while the fragment is
	 * resumed; it redraws the adapter without reloading data.
	 */
	private BroadcastReceiver syncedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
			Log.d("sync", "updateAdapter");
		}
	};

	@Override
	protected void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		int padding = getResources().getDimensionPixelSize(R.dimen.bar_padding);

		// The toolbar can be absent, so the content inset is applied only when it exists.
		if (toolbar != null) {
			toolbar.setContentInsetsRelative(padding, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		customServer = TextUtils.equals(sp.getString("dev_server", null), "192.168.1.17");
		findLayout = (RelativeLayout) view.findViewById(R.id.findLayout);
		findName = (TypefacedTextView) view.findViewById(R.id.findName);
		findImage = (ImageView) view.findViewById(R.id.findImage);
		findAvatar = (LetterImageView) view.findViewById(R.id.avatar_user_find);
		shadow = view.findViewById(R.id.shad);
		loadingContacts = view.findViewById(R.id.loadingContacts);
		// Search widgets start hidden; onQueryTextChange reveals them once text is typed.
		loadingContacts.setVisibility(View.GONE);
		findAvatar.setVisibility(View.GONE);
		findLayout.setVisibility(View.GONE);
		emptyView.setText("");

		findLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when the server-confirmed name equals the current query ignoring case
				// and the add icon is showing. Example: a lookup confirmed "bob" and the box holds
				// "Bob", so a stub card with bob's long JID is offered for inviting. If the user
				// has since typed "bobx", nothing happens.
				if (!TextUtils.isEmpty(username) && username.toLowerCase().equals(query.toLowerCase()) && findImage.getVisibility() != View.GONE) {
					VCard user = new VCard();
					user.setJabberId(Helper.getLongJid(username));
					addUser(user);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(syncedBroadcastReceiver, new IntentFilter(PhoneBookSynchronizer.ACTION_SYNCED));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws.
		getActivity().unregisterReceiver(syncedBroadcastReceiver);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mList.setAdapter(mAdapter);
		// Loader id 1 is the only id onCreateLoader builds. forceLoad makes an already existing
		// loader fetch again instead of reusing old results.
		getActivity().getSupportLoaderManager().initLoader(1, null, this).forceLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onContactClick(position);
	}

	@Override
	protected void switchMenu() {
		// The request, send and resync entries are hidden first, and the branches below switch on
		// only what fits. Reordering these steps would leave entries from an earlier selection
		// visible.
		MenuItem item = menu.findItem(R.id.menu_reject_request);
		item.setVisible(false);
		menu.findItem(R.id.menu_accept_request).setVisible(false);
		menu.findItem(2131558754).setVisible(false);
		menu.findItem(R.id.send_requests).setVisible(false);
		menu.findItem(R.id.action_resync).setVisible(false);

		// Nothing checked: only the find entries stay, plus resync when customServer is set.
		if (mAdapter == null || mAdapter.getChecked().isEmpty()) {
			menu.findItem(R.id.menu_accept_request).setVisible(false);
			menu.findItem(R.id.menu_remove_contact).setVisible(false);
			menu.findItem(R.id.menu_block_contact).setVisible(false);
			menu.findItem(R.id.menu_bookmarks_open_chat).setVisible(false);
			menu.findItem(R.id.menu_add_contacts).setVisible(false);
			menu.findItem(R.id.menu_reject_request).setVisible(false);
			if (customServer) {
				menu.findItem(R.id.action_resync).setVisible(true);
			}
			menu.findItem(R.id.item_find_by_contacts).setVisible(true);
			menu.findItem(R.id.item_find_by_qr).setVisible(true);
		} else {
			menu.findItem(R.id.menu_remove_contact).setVisible(true);
			menu.findItem(R.id.menu_block_contact).setVisible(true);
			menu.findItem(R.id.menu_bookmarks_open_chat).setVisible(true);
			menu.findItem(R.id.menu_add_contacts).setVisible(true);
			menu.findItem(R.id.item_find_by_contacts).setVisible(false);
			menu.findItem(R.id.item_find_by_qr).setVisible(false);

			if (customServer) {
				menu.findItem(R.id.action_resync).setVisible(false);
			}

			// Several contacts, or a blocked state from checkForBlock: a member selection keeps
			// only remove, while a non-member selection (phone-book invites) keeps only
			// send_requests.
			if ((mAdapter.getChecked().size() > 1) || checkForBlock()) {
				if (isAnsaContact) {
					menu.findItem(R.id.menu_add_contacts).setVisible(false);
					menu.findItem(R.id.menu_bookmarks_open_chat).setVisible(false);
					menu.findItem(R.id.menu_block_contact).setVisible(false);
				} else {
					menu.findItem(R.id.menu_add_contacts).setVisible(false);
					menu.findItem(R.id.menu_bookmarks_open_chat).setVisible(false);
					menu.findItem(R.id.menu_block_contact).setVisible(false);
					menu.findItem(R.id.menu_remove_contact).setVisible(false);
					menu.findItem(R.id.send_requests).setVisible(true);
				}
			} else if (mAdapter.getChecked().size() == 1) {
				// A single request item shows no chat, add or block. Accept appears only when
				// request_flag parses as true, which marks an incoming request; Boolean.valueOf
				// gives true only for "true" in any case.
				if (isAnsaContact) {
					VCard vCard = mAdapter.getChecked().get(0);
					if (vCard.getField("request_flag") != null) {
						menu.findItem(R.id.menu_add_contacts).setVisible(false);
						menu.findItem(R.id.menu_block_contact).setVisible(false);
						menu.findItem(R.id.menu_bookmarks_open_chat).setVisible(false);

						boolean isIncoming = Boolean.valueOf(vCard.getField("request_flag"));
						if (isIncoming) {
							menu.findItem(R.id.menu_accept_request).setVisible(true);
							menu.findItem(R.id.menu_accept_request).setTitle(R.string.accept).setIcon(R.drawable.ic_add_outgoing);
						} else {
							menu.findItem(R.id.menu_accept_request).setVisible(false);
						}
					}
				} else {
					// A single non-member (a phone-book entry) can be added or sent an SMS invite,
					// but not blocked or removed.
					menu.findItem(R.id.menu_add_contacts).setVisible(true);
					menu.findItem(R.id.menu_block_contact).setVisible(false);
					menu.findItem(R.id.menu_remove_contact).setVisible(false);
					menu.findItem(R.id.send_requests).setVisible(true);
				}
			}
		}
	}

	/**
	 * Reads the vCard field inherited from the base fragment, not the checked items; true when its
	 * groups contain "has_blocked_me".
	 */
	private boolean checkForBlock() {
		return (vCard != null && vCard.getUserGroups().contains("has_blocked_me"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_bookmarks_open_chat:
			VCard vCard = mAdapter.getChecked().get(0);
			// Opens the chat for the first checked contact by looking up its current adapter
			// position, then reusing the same path as a row tap.
			onContactClick(mAdapter.getPosition(mAdapter.getChecked().get(0)));
			endCheckMode(false);
			break;
		case R.id.menu_add_contacts:
			vCard = mAdapter.getChecked().get(0);
			ProfileDialog.showDialog(getActivity(), vCard, BaseActivity.INVITE_DIALOG_HELPER);
			endCheckMode(false);
			break;
		case R.id.menu_accept_request:
			vCard = mAdapter.getChecked().get(0);
			onAccept(vCard);
			endCheckMode(true);
			break;
		case R.id.menu_block_contact:
			// Each checked contact is blocked with its own server call; results arrive separately
			// through their callbacks.
			for (int i = 0; i < mAdapter.getChecked().size(); i++) {
				vCard = mAdapter.getChecked().get(i);
				onContactBlock(vCard);
			}
			break;
		case R.id.menu_remove_contact:
			onContactRemove(mAdapter.getChecked());
			break;
		case R.id.action_resync:
			showProgressDialog("Syncing");
			// The stored phone-book table is emptied before a full resync. When the synchronizer
			// broadcasts ACTION_SYNCED, syncedBroadcastReceiver redraws the list.
			AllContactsDao allContactsDao = new AllContactsDao();
			allContactsDao.clearTable();
			PhoneBookSynchronizer.getInstance().synchronizeContacts(getActivity(), null);
			break;
		case R.id.send_requests:
			// Because of the fall-through, handled takes super's return value here instead of
			// staying true.
			inviteToAnsa();
			// falls through to the default handling
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Collects the TEL field of each checked contact, skipping those without one, and joins them
	 * with ";". For example, numbers "111" and "222" become "111;222" for one SMS intent. If none
	 * have a number, only a toast is shown and check mode stays on.
	 */
	private void inviteToAnsa() {
		List<VCard> checked = mAdapter.getChecked();
		List<String> contacts = new ArrayList<>();

		for (VCard contact : checked) {
			if (contact.getField("TEL") != null) {
				contacts.add(contact.getField("TEL"));
			}
		}

		if (contacts.isEmpty()) {
			ThreadSafeHelper.broadcastToast(R.string.toast_message_no_contacts_checked, Toast.LENGTH_SHORT);
		} else {
			Intent intent = Helper.getInviteSmsIntent(getActivity(), TextUtils.join(";", contacts));

			// Starts the SMS app directly when one resolves the intent; otherwise a chooser is
			// shown.
			if ((getActivity().getPackageManager() != null) && (intent.resolveActivity(getActivity().getPackageManager()) != null)) {
				startActivity(intent);
			} else {
				startActivity(Intent.createChooser(intent, getString(R.string.select_application_chooser)));
			}
			endCheckMode(false);
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuItem) {

		// Clearing both stops the find-row click and the query-based refiltering from acting on an
		// old search.
		query = "";
		username = "";

		return super.onMenuItemActionCollapse(menuItem);
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem menuItem) {
		return super.onMenuItemActionExpand(menuItem);
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Submitting reuses the change handler, so a submit filters and searches exactly like
		// typing.
		super.onQueryTextSubmit(s);
		onQueryTextChange(s);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// For non-empty text, the first character shown expands the find row, a letter avatar is
		// drawn from the first character, and the add icon is hidden until a lookup succeeds;
		// empty text collapses the row. The adapter filter runs for any text. A server lookup
		// starts only for more than two characters, all letters, digits, underscore or hyphen.
		// Example: "ab" only filters, "bo.b" only filters, "bob" filters and searches.
		synchronized (synchObject) {
			if (!TextUtils.isEmpty(s)) {
				if ((s.length() > 0) && !isSearchStart) {
					isSearchStart = true;
					AnimationHelper.expand(findLayout, 5, shadow);
				}
				findAvatar.setVisibility(View.VISIBLE);
				findAvatar.setLetter(s.toUpperCase().charAt(0));
				BaseArrayAdapter.displayImage(Helper.getAvatarApi(""), findAvatar);
				mList.setSelection(mList.getFirstVisiblePosition());
				hideAddition();
				findName.setText(s.toLowerCase());
			} else {
				if (isSearchStart) {
					isSearchStart = false;
					AnimationHelper.collapse(findLayout, 5, shadow);
				}
			}
			// The filter is checked for null before use.
			Filter filter = getAdapter().getFilter();
			if (filter != null) {
				filter.filter(s);
			}
			query = s;
			// The empty view is restored and the loading view hidden on every change, so a filter
			// with no matches shows the empty view.
			mList.setEmptyView(emptyView);
			loadingView.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(s)) {
				if ((s.length() > 2) && s.matches("[A-Za-z_\\-0-9]+")) {
					hideAddition();
					performSearch(s);
				}
			}
		}
		return true;
	}

	/**
	 * Stores the query and shows the spinner. A lookup is submitted only with a usable connection
	 * and at least three characters; the query is lowercased before searchOnServer.
	 */
	protected void performSearch(final String query) {
		this.query = query;
		loadingContacts.setVisibility(View.VISIBLE);
		if (!XmppConnector.canUseConnection()) {
			ThreadSafeHelper.broadcastToast(R.string.common_errmsg, Toast.LENGTH_SHORT);
			loadingContacts.setVisibility(View.GONE);
		} else if (query.length() < 3) {
			hideAddition();
			ThreadSafeHelper.broadcastToast(R.string.not_found, Toast.LENGTH_SHORT);
		} else {
			loadingContacts.setVisibility(View.VISIBLE);
			// Any earlier lookup is cancelled with interruption, so overlapping keystrokes do not
			// queue one request per character.
			if (currentFuture != null) {
				currentFuture.cancel(true);
			}
			currentFuture = ThreadSafeHelper.NETWORK_EXECUTOR.submit(new Runnable() {
				@Override
				public void run() {
					searchOnServer(query.toLowerCase());
				}
			});
		}
	}

	@Override
	protected void createAdapter() {
		mAdapter = new ContactsAdapter(getActivity());
	}

	/**
	 * Both the filtered and unfiltered branches reach the same choice. Any item with request_flag
	 * opens the invite dialog. A Friends member without it opens a chat by short JID. Anything
	 * else opens a chat by its TEL number and display name. The color field is parsed with
	 * Integer.parseInt, so a missing or non-numeric value throws NumberFormatException.
	 */
	private void onContactClick(int position) {
		VCard vCard = mAdapter.getItem(position);
		String opponentJid = vCard.getJabberId();
		if (!mAdapter.isFiltered()) {
			if (!vCard.getUserGroups().contains("Friends") && vCard.getField("request_flag") == null) {
				ChatActivity.startActivity(getActivity(), vCard.getField("TEL"), vCard.getDisplayName(), Integer.parseInt(vCard.getField("color")));
			} else if (vCard.getField("request_flag") == null) {
				ChatActivity.startActivity(getActivity(), Helper.getShortJid(opponentJid), Integer.parseInt(vCard.getField("color")));
			} else {
				InviteDialog.showDialog(getActivity(), vCard, null, BaseActivity.INVITE_DIALOG_HELPER);
			}
		} else {
			if (vCard.getUserGroups().contains("Friends")) {
				if (vCard.getField("request_flag") == null) {
					ChatActivity.startActivity(getActivity(), Helper.getShortJid(opponentJid), Integer.parseInt(vCard.getField("color")));
				} else {
					InviteDialog.showDialog(getActivity(), vCard, null, BaseActivity.INVITE_DIALOG_HELPER);
				}
			} else {
				if (vCard.getField("request_flag") == null) {
					ChatActivity.startActivity(getActivity(), vCard.getField("TEL"), vCard.getDisplayName(), Integer.parseInt(vCard.getField("color")));
				} else {
					InviteDialog.showDialog(getActivity(), vCard, null, BaseActivity.INVITE_DIALOG_HELPER);
				}
			}
		}
	}

	@Override
	public Loader<ContactsLoader.LoaderResults> onCreateLoader(int i, Bundle bundle) {
		Loader<ContactsLoader.LoaderResults> loader = null;
		// Only id 1 shows the loading state and builds a ContactsLoader; any other id returns
		// null.
		switch (i) {
		case 1:
			startLoading();
			loader = new ContactsLoader(getActivity());
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<ContactsLoader.LoaderResults> listLoader, ContactsLoader.LoaderResults results) {
		// Results from any loader other than id 1 only clear the loading state.
		if (listLoader.getId() != 1) {
			stopLoading();
		} else {
			// Change notifications are paused while the adapter is cleared and refilled (requests,
			// then invites, then friends), so the list is not redrawn half-built. The explicit
			// notify after it brings it back.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			((ContactsAdapter) mAdapter).addAllRequest(results.requests);
			((ContactsAdapter) mAdapter).addAllInvite(results.invites);
			((ContactsAdapter) mAdapter).addAllAnsaFriends(results.contacts);
			stopLoading();
			mAdapter.notifyDataSetChanged();
			// Reapplies the active search, so a reload under a search box still shows only
			// matching rows.
			if (!TextUtils.isEmpty(query)) {
				mAdapter.getFilter().filter(query);
			}
			stopLoading();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<ContactsLoader.LoaderResults> listLoader) {

	}

	/**
	 * Opens the invite dialog for a stub card. Sending hides the add icon on the UI thread, but
	 * only while the fragment is still attached.
	 */
	private void addUser(VCard user) {
		InviteDialog.showDialog(getActivity(), user, new InviteDialog.ButtonClickListener() {
			@Override
			public void onSendInviteClick(String jid, String message) {
				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideAddition();
						}
					});
				}
			}
		}, BaseActivity.INVITE_DIALOG_HELPER);
	}

	/**
	 * Needs a usable connection, or a toast is shown. On success the groups returned by the server
	 * replace the user's groups and are saved asynchronously. Only then is message 14 broadcast,
	 * an id this fragment's handler answers by removing the contact from the friends section, and
	 * check mode ends.
	 */
	private void onContactBlock(final VCard user) {
		XmppConnection xmppConnection = XmppConnector.getConnection();
		if ((xmppConnection != null) && xmppConnection.canUseConnection()) {
			xmppConnection.blockUser(user.getJabberId(), new Callback<Collection<String>, XMPPException>() {
				@Override
				public void onComplete(Collection<String> result) {
					user.setUserGroups(result);
					new UsersDAO().updateUserAsync(user, new IAsyncTransactionListener<Void>() {
						@Override
						public void onTransactionComplete(Void result) {
							AnsaService.notifyClients(14, user);
							endCheckMode(true);
						}
					});
				}

				@Override
				public void onError(XMPPException exception) {
					ThreadSafeHelper.broadcastToast(R.string.server_error, Toast.LENGTH_SHORT);
				}
			});
		} else {
			ThreadSafeHelper.broadcastToast(R.string.common_errmsg, Toast.LENGTH_SHORT);
		}
	}

	private void onContactRemove(final List<VCard> users) {
		String message;

		if (users.size() > 1) {
			message = getString(R.string.contacts_delete_message_multiple, users.size());
		} else {
			// The single-contact text reads index 0, so this path assumes at least one checked
			// contact.
			message = getString(R.string.contacts_delete_message_single, Helper.getShortJid(users.get(0).getJabberId()));
		}

		new AlertDialogPro.Builder(getActivity()).setTitle(R.string.delete).setMessage(message).setPositiveButton(getString(2131231222), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

				XmppConnection connection = XmppConnector.getConnection();

				if ((connection != null) && connection.canUseConnection()) {

					for (int j = 0; j < users.size(); j++) {
						// If a removed contact is the one currently searched, the find row is
						// expanded (when collapsed) and its add icon shown again, since that
						// person can now be re-added.
						if ((!TextUtils.isEmpty(query)) && query.equals(Helper.getShortJid(users.get(j).getJabberId()))) {
							username = query;
							showUserAvatar(users.get(j));
							if (isSearchStart) {
								findImage.setVisibility(View.VISIBLE);
							} else {
								AnimationHelper.expand(findLayout, 5, shadow);
								isSearchStart = true;
								findImage.setVisibility(View.VISIBLE);
							}
						}

						// Pending requests are not removed from the roster. Instead their groups
						// are updated, a decline message is broadcast, and the stored request is
						// deleted; the adapter drops it afterwards. It returns to the friends
						// section only when its groups include "addressbook_friends_in_ansa".
						if (((ContactsAdapter) mAdapter).requestList.contains(users.get(j))) {
							final VCard request = users.get(j);
							connection.updateUserGroupsAsync(request.getJabberId(), Arrays.asList("Friends"), -1, new Callback<Collection<String>, XMPPException>() {
								@Override
								public void onComplete(Collection<String> result) {
									AnsaService.notifyClients(37, Message.getDeclineFriendRequestMessage(request.getJabberId()));
									new FriendRequestsDAO().removeRequestAsync(request.getJabberId(), new IAsyncTransactionListener<Void>() {
										@Override
										public void onTransactionComplete(Void result) {
											((ContactsAdapter) mAdapter).removeRequest(request);
											if (request.getUserGroups().contains("addressbook_friends_in_ansa")) {
												((ContactsAdapter) mAdapter).addAnsaFriend(request);
											}
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mAdapter.notifyDataSetChanged();
												}
											});
										}
									});
									// The section header is hidden once the friends list is empty.
									if (((ContactsAdapter) mAdapter).ansaList.isEmpty()) {
										header.setVisibility(View.GONE);
									}
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mAdapter.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onError(XMPPException exception) {
									ThreadSafeHelper.broadcastToast(R.string.server_error, Toast.LENGTH_SHORT);
								}
							});
						} else {
							// The removed user is copied before endCheckMode below runs, so the
							// callback sees the user as it was when the removal was confirmed.
							final List<VCard> curUsers = new ArrayList<>();
							curUsers.add(users.get(j));
							connection.removeUserAsync(users.get(j).getJabberId(), new Callback<Void, XMPPException>() {
								@Override
								public void onComplete(Void result) {
									// After a roster removal, a contact with a display name is
									// turned back into a phone-book invite when
									// AllContactsDao.showContact allows it.
									for (int k = 0; k < curUsers.size(); k++) {
										if (!TextUtils.isEmpty(curUsers.get(k).getDisplayName())) {
											AllContactsDao aDao = new AllContactsDao();
											if (aDao.showContact(curUsers.get(k), false)) {
												((ContactsAdapter) mAdapter).addInvite(aDao.getUser(curUsers.get(k)));
											}
										}
									}

									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mAdapter.notifyDataSetChanged();
										}
									});
								}

								@Override
								public void onError(XMPPException exception) {
									ThreadSafeHelper.broadcastToast(R.string.server_error, Toast.LENGTH_SHORT);
								}
							});
						}
					}
					// Runs as soon as all requests are sent, before any callback completes; each
					// callback notifies the adapter again when its result arrives.
					endCheckMode(true);
					mAdapter.notifyDataSetChanged();
				} else {
					ThreadSafeHelper.broadcastToast(R.string.common_errmsg, Toast.LENGTH_SHORT);
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	@Override
	public <T> void handleMessageFromServiceImpl(int messageID, T obj) {
		if (obj instanceof VCard) {
			VCard vCard = (VCard) obj;

			switch (messageID) {
			case 16:
			case 17:
			case 41:
			case 44:
				onCardLoaded(vCard);
				break;
			case 58:
				((ContactsAdapter) mAdapter).removeInviteByPhone(vCard);
				mAdapter.notifyDataSetChanged();
				break;
			case 13:
			case 14:
				((ContactsAdapter) mAdapter).removeAnsaFriend(vCard);
				mAdapter.notifyDataSetChanged();
				Log.d(ContactsFragment.class.getSimpleName(), "contact blocked or removed: " + vCard.getJabberId());
				break;
			case 12:
				// a contact that is still in the blocked group does not trigger a reload
				if (vCard.getUserGroups().contains("2_blocked")) {
					break;
				}
				// falls through
			case 15:
				if (vCard.getUserGroups().contains("Friends")) {
					Log.d(ContactsFragment.class.getSimpleName(), "USER_ADDED");
					getActivity().getSupportLoaderManager().restartLoader(1, null, this).forceLoad();
					Log.d(ContactsFragment.class.getSimpleName(), "contact unblocked or added: " + vCard.getJabberId());
				}
				break;
			// A resolved request leaves the request section. If it is the searched name, the
			// filter is rerun and the add icon shown again.
			case 391:
				((ContactsAdapter) mAdapter).removeRequest(vCard);
				if (!TextUtils.isEmpty(query) && Helper.getShortJid(vCard.getJabberId()).equals(query)) {
					mAdapter.getFilter().filter(query);
					showUserAvatar(vCard);
					findImage.setVisibility(View.VISIBLE);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 48:
				// The flag is set to "false" to mark an outgoing request before it is added, so
				// switchMenu will not offer accept for it. The add icon is hidden because a
				// request is already pending.
				vCard.setField("request_flag", "false");
				((ContactsAdapter) mAdapter).addRequest(vCard);
				if (!TextUtils.isEmpty(query)) {
					mAdapter.getFilter().filter(query);
				}
				mAdapter.notifyDataSetChanged();
				findImage.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		} else if (obj instanceof Presence) {
			Presence presence = (Presence) obj;
			switch (messageID) {
			case 4:
				onPresenceChanged(presence);
			default:
				break;
			}
		} else if (obj instanceof FriendRequest) {
			final FriendRequest fr = (FriendRequest) obj;

			switch (messageID) {
			case 30:
				// Uses the stored user when one exists and otherwise a stub with only the JID. It
				// is marked as an incoming request with its text, inserted, and the adapter is
				// resorted with the loader's comparator, so it lands where a full reload would put
				// it.
				new UsersDAO().getUserAsync(Helper.getShortJid(fr.getJid()), new IAsyncTransactionListener<VCard>() {
					@Override
					public void onTransactionComplete(VCard user) {
						if (user == null) {
							user = new VCard();
							user.setJabberId(Helper.getLongJid(fr.getJid()));
						}
						user.setField("request_flag", String.valueOf(true));
						user.setField("request_text", fr.getRequestText());
						user.setField("request_flag", Boolean.toString(true));
						((ContactsAdapter) mAdapter).addRequest(user);
						mAdapter.sort(ContactsLoader.CONTACTS_COMPARATOR);
						ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});

						Log.d(ContactsFragment.class.getSimpleName(), "new friend request: " + user.getJabberId());
					}
				});
				break;
			case 301:
				onFriendRequestUpdated(fr);
				break;
			default:
				break;
			}
		}

		switch (messageID) {
		case 49:
			// The two reload branches guard differently: one only needs a non-null activity, the
			// other requires the fragment to be added.
			if (getActivity() != null) {
				Log.d(ContactsFragment.class.getSimpleName(), "FRIEND_REQUEST_SENT - RELOAD_CONTACT_LIST");
				getActivity().getSupportLoaderManager().restartLoader(1, null, this).forceLoad();
			}
			break;
		case 55:
		case 191:
			Log.d("Update", "Contacts");
			if (isAdded()) {
				getActivity().getSupportLoaderManager().restartLoader(1, null, this).forceLoad();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The sender address is reduced to a short JID and rebuilt as a long JID. A probe card
	 * carrying only that JID is used to find the row, so lookups rely on the adapter matching
	 * items by that card. The roster-based online state is filled first, then overwritten by this
	 * presence's offline flag before redrawing.
	 */
	private void onPresenceChanged(Presence presence) {
		synchronized (ContactsAdapter.class) {
			String jid = Helper.getLongJid(Helper.getShortJid(presence.getFrom()));
			VCard c = new VCard();
			c.setJabberId(jid);

			XmppConnection xmppConnection = XmppConnector.getConnection();

			if (xmppConnection != null) {
				int position = mAdapter.getPosition(c);
				if (position != -1) {
					VCard user = mAdapter.getItem(position);
					RosterEntry entry = xmppConnection.getRoster().getEntry(jid);
					fillIsOnline(user, xmppConnection, entry);
				}
			}
			if (mAdapter.contains(c)) {
				mAdapter.getItem(mAdapter.getPosition(c)).setField("isOnline", Boolean.toString(!presence.isOffline()));
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Merges a freshly loaded card into the row already in the adapter; cards not in the adapter
	 * are ignored. An empty display name keeps the old one, and for subscription "to" the groups
	 * saved before fill are put back. moveContactInSection reports the row's new index through the
	 * OutValue, and only the visible rows between the old and new index are refilled.
	 */
	public void onCardLoaded(final VCard card) {
		if (card != null) {
			synchronized (synchObject) {
				final int position = mAdapter.getPosition(card);
				if (position != -1) {
					final VCard adapterUser = mAdapter.getItem(position);
					Collection<String> groups = new ArrayList<>(adapterUser.getUserGroups());

					if (TextUtils.isEmpty(card.getDisplayName())) {
						card.setDisplayName(adapterUser.getDisplayName());
					}

					card.fill(adapterUser);

					if (RosterPacket.ItemType.to.name().equals(adapterUser.getField("subscription"))) {
						adapterUser.setUserGroups(groups);
					}

					final OutValue<Integer> newPosition = new OutValue<>(0);
					((ContactsAdapter) mAdapter).moveContactInSection(adapterUser, newPosition);

					ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
						@Override
						public void run() {
							BaseContactsAdapter.ViewHolder holder = getHolder(newPosition.value);
							if (holder != null) {
								((ContactsAdapter) mAdapter).fillHolder(holder, adapterUser, newPosition.value);
							}

							// Rows between the two indexes shifted by one. Example: moving from 2
							// to 5 refills 2, 3 and 4 here, and row 5 above. Moving from 5 to 2
							// skips this loop, and the next one refills 3, 4 and 5.
							for (int i = position; i < newPosition.value; i++) {
								holder = getHolder(i);
								if (holder != null) {
									((ContactsAdapter) mAdapter).fillHolder(holder, mAdapter.getItem(i), i);
								}
							}

							for (int i = newPosition.value + 1; i <= position; i++) {
								holder = getHolder(i);
								if (holder != null) {
									((ContactsAdapter) mAdapter).fillHolder(holder, mAdapter.getItem(i), i);
								}
							}

						}
					});
				}
			}
		}
	}

	/**
	 * Maps an adapter position to a child of the list by subtracting the first visible position
	 * and adding the header count. Example: first visible 10, position 12, one header gives child
	 * 3. Off-screen positions return null, so callers skip them.
	 */
	private BaseContactsAdapter.ViewHolder getHolder(int pos) {
		BaseContactsAdapter.ViewHolder holder = null;
		if ((mList.getFirstVisiblePosition() <= pos) && (pos <= mList.getLastVisiblePosition())) {
			int position = pos - mList.getFirstVisiblePosition() + mList.getHeaderViewsCount();
			View view = mList.getChildAt(position);
			if (view != null) {
				holder = (BaseContactsAdapter.ViewHolder) view.getTag();
			}
		}
		return holder;
	}

	@Override
	protected boolean isRightItem(int position) {

		VCard user = mAdapter.getItem(position);
		if ((((ContactsAdapter) mAdapter).ansaList.contains(user) || (((ContactsAdapter) mAdapter).requestList.contains(user)))) {
			isAnsaContact = true;
		} else {
			isAnsaContact = false;
		}
		return true;
	}

	@Override
	protected boolean isRightSecondItem(int position) {
		VCard user = mAdapter.getItem(position);

		// A further item is accepted only when its membership matches the flag set by isRightItem,
		// so members and phone-book invites cannot be checked together.
		return (isAnsaContact == (((ContactsAdapter) mAdapter).ansaList.contains(user) || (((ContactsAdapter) mAdapter).requestList.contains(user))));

	}

	@Override
	protected void stopLoading() {
		// Views are changed on the UI thread, and only while the fragment is attached.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mList.setEmptyView(emptyView);
					loadingView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * An existing row only gets the new request text, with no redraw. An unknown sender is added
	 * as an incoming request stub, then the list is resorted and redrawn.
	 */
	private void onFriendRequestUpdated(final FriendRequest fr) {
		VCard user = new VCard();
		user.setJabberId(Helper.getLongJid(fr.getJid()));
		int index = mAdapter.getPosition(user);
		if (index > -1) {
			VCard u = mAdapter.getItem(index);
			u.setField("request_text", fr.getRequestText());
		} else {
			user.setField("request_flag", Boolean.toString(true));
			((ContactsAdapter) mAdapter).addRequest(user);
			mAdapter.sort(ContactsLoader.CONTACTS_COMPARATOR);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void hideAddition() {
		findImage.setVisibility(View.GONE);
	}

	private void onSearchFailed() {
		ThreadSafeHelper.broadcastToast(R.string.common_errmsg, Toast.LENGTH_SHORT);
		// Attachment is checked again inside the Runnable because the fragment can detach before
		// the posted work runs.
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						loadingContacts.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private void showUserAvatar(final VCard card) {
		if (!TextUtils.isEmpty(card.getField("color"))) {
			findAvatar.setShapeColor(Integer.parseInt(card.getField("color")));
		}

		String username = Helper.getShortJid(card.getJabberId());

		if (!TextUtils.isEmpty(card.getAvatarUri())) {
			if (!card.getAvatarUri().startsWith("drawable://")) {
				Uri uri = Uri.parse(card.getAvatarUri());
				BaseArrayAdapter.displayImage(uri.toString(), findAvatar);
			}
		} else {
			if (!TextUtils.isEmpty(query)) {
				findAvatar.setVisibility(View.VISIBLE);
				findAvatar.setLetter(query.toUpperCase().charAt(0));
			} else {
				findAvatar.setVisibility(View.GONE);
			}
			BaseArrayAdapter.displayImage(Helper.getAvatarApi(username), findAvatar);
		}
	}

	/**
	 * Runs on the network executor. It sends a GET for the encoded short JID to the server's
	 * get_jid endpoint on port 8080 and only uses the status code; the body is consumed and
	 * dropped. The connection manager is shut down in finally even if execute throws. Views are
	 * then updated on the UI thread, because this method is not on it.
	 */
	private void searchOnServer(final String name) {
		try {
			String jid = URLEncoder.encode(Helper.getShortJid(name), "utf8");
			String url = "http://" + Constants.XMPP_SERVER + ":8080/api/get_jid?jid=" + jid;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			final HttpResponse response;
			try {
				response = httpclient.execute(httpget);
				if (response != null && response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						if (response == null) {
							findImage.setVisibility(View.GONE);
							loadingContacts.setVisibility(View.GONE);
						} else if (response.getStatusLine().getStatusCode() == 404) {
							findImage.setVisibility(View.GONE);
							loadingContacts.setVisibility(View.GONE);
							username = "";
						} else if (response.getStatusLine().getStatusCode() == 200) {
							XmppConnection xmppConnection = XmppConnector.getConnection();
							if (xmppConnection != null) {
								RosterEntry entry = xmppConnection.getRoster().getEntry(Helper.getLongJid(name));
								// The add icon stays hidden when the roster entry is in Friends or
								// a request is pending, when the current query has shrunk below
								// three characters, or when the name is the signed-in user's own.
								if ((entry != null && (entry.getGroups().contains(xmppConnection.getRoster().getGroup("Friends")) || ((ContactsAdapter) mAdapter).isInRequests(name))) || (query.length() < 3) || name.equals(Helper.getShortJid((AnsaApplication.getCurrentUser()).getJabberId()))) {
									findImage.setVisibility(View.GONE);
									loadingContacts.setVisibility(View.GONE);
									username = "";
								} else {
									// Storing the name here is what lets the find-row click
									// handler open the invite dialog.
									username = name;
									findImage.setVisibility(View.VISIBLE);
									loadingContacts.setVisibility(View.GONE);
									VCard user = new VCard();
									user.setJabberId(Helper.getLongJid(username));
									showUserAvatar(user);
								}
							}
							loadingContacts.setVisibility(View.GONE);
						}
					}
				}
			});
		} catch (ClientProtocolException e) {
			// Network and protocol failures, including an unsupported encoding name since that is
			// an IOException, show a toast and hide the spinner.
			onSearchFailed();
		} catch (IOException e) {
			onSearchFailed();
		}
	}
}
