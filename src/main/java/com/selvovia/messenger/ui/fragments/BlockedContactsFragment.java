/*
 * Lists blocked contacts. Loader id 2 runs BlockedContactsLoader, showing the loading view until
 * its result replaces the adapter contents. Menu items follow the checked contacts: with any
 * checked, remove and unblock are shown, plus profile for a single contact not in has_blocked_me;
 * with none checked, sorting is offered. Unblock and remove go through the shared XMPP connection
 * and end check mode on success. Service messages update or drop list entries by command code.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.BlockedContactsAdapter;
import com.selvovia.messenger.interfaces.Callback;
import com.selvovia.messenger.loaders.BlockedContactsLoader;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.dialogs.ProfileDialog;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Fragment for showing blocked contacts list.
 */
public class BlockedContactsFragment extends BaseContactsFragment<VCard> implements LoaderManager.LoaderCallbacks<List<VCard>> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList.setAdapter(mAdapter);
        // The loader is registered with the activity's loader manager under id 2. forceLoad starts
        // a load immediately, even when initLoader returns an existing loader.
        getActivity().getSupportLoaderManager().initLoader(2, null, this).forceLoad();
    }

    @Override
    protected void createAdapter() {
        mAdapter = new BlockedContactsAdapter(getActivity());
    }

    @Override
    protected void initActionBar() {
        // Safe here since onViewCreated runs while attached, when getSupportActionBar returns the
        // host's action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	int padding = getResources().getDimensionPixelSize(R.dimen.big_horizontal_padding);

    	if (toolbar != null) {
    		toolbar.setContentInsetsRelative(padding, 0);
    	}
    }

    @Override
    protected void switchMenu() {
		// These items are hidden in every state of this screen.
		menu.findItem(R.id.menu_call).setVisible(false);
		menu.findItem(R.id.menu_list_type).setVisible(false);
		menu.findItem(R.id.menu_check_mode).setVisible(false);
		menu.findItem(R.id.menu_add_groups).setVisible(false);
		menu.findItem(R.id.menu_toggle_all).setVisible(false);
		menu.findItem(R.id.menu_export_contacts).setVisible(false);

		if (mAdapter != null && !mAdapter.getChecked().isEmpty()) {
			menu.findItem(R.id.menu_remove).setVisible(true);
			menu.findItem(R.id.menu_profile).setVisible(true);
			menu.findItem(R.id.menu_unblock).setVisible(true);
			menu.findItem(R.id.menu_sort_by_first_name).setVisible(false);
			menu.findItem(R.id.menu_sort_by_last_name).setVisible(false);

			// The first checked contact decides profile visibility. With two checked contacts, or
			// one in has_blocked_me, profile is hidden.
			VCard vCard = mAdapter.getChecked().get(0);
			boolean blockedMe = vCard.getUserGroups().contains("has_blocked_me");

			if (mAdapter.getChecked().size() > 1 || blockedMe) {
				menu.findItem(R.id.menu_profile).setVisible(false);
			}

		} else {
			menu.findItem(R.id.menu_remove).setVisible(false);
			menu.findItem(R.id.menu_profile).setVisible(false);
			menu.findItem(R.id.menu_unblock).setVisible(false);
			menu.findItem(R.id.menu_sort_by_first_name).setVisible(true);
			menu.findItem(R.id.menu_sort_by_last_name).setVisible(true);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	      boolean handled = false;

        if (item.getItemId() == R.id.menu_profile) {
            // Reachable only when profile is shown, which switchMenu allows only when exactly one
            // contact is checked.
            VCard vCard = mAdapter.getChecked().get(0);
            ProfileDialog.showDialog(getActivity(), vCard, BaseActivity.INVITE_DIALOG_HELPER);

            endCheckMode(false);
			handled = true;
        } else if (item.getItemId() == R.id.menu_unblock) {
            // Each checked contact is unblocked separately, and each success calls endCheckMode on
            // its own.
            for (int i = 0; i < mAdapter.getChecked().size(); i++) {
            	VCard vCard = mAdapter.getChecked().get(i);
            	onContactUnblock(vCard);
            }
            handled = true;
        } else if (item.getItemId() == R.id.menu_remove) {
            onContactRemove(mAdapter.getChecked());
            handled = true;
        } else {
    			handled = super.onOptionsItemSelected(item);
    		}

        return handled;
    }

    private void onContactRemove(final List<VCard> users) {
        String message = null;

        // users must be non-empty because the single-contact message reads users.get(0). For
        // example, three contacts give the plural message with the count 3.
        if (users.size() > 1) {
            message = getString(R.string.dlg_confirm_remove_contacts, users.size());
        } else {
            message = getString(R.string.dlg_confirm_remove_contact, Helper.getShortJid(users.get(0).getJabberId()));
        }

        new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.confirm_remove_contact)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        XmppConnection connection = XmppConnector.getConnection();

                        // The connection is checked when OK is pressed, not when the dialog opens.
                        if (connection != null && connection.canUseConnection()) {
                            for (int i = 0; i < users.size(); i++) {
                                connection.removeUserAsync(users.get(i).getJabberId(), null);
                            }

                            endCheckMode(true);
                        } else {
                            ThreadSafeHelper.broadcastToast(R.string.internet_connection_problem, Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), null)
                .show();
    }

    private void onContactUnblock(final VCard user) {
           XmppConnection connection = XmppConnector.getConnection();

           if (connection != null && connection.canUseConnection()) {
               // Only contacts in the "2_blocked" group are sent to unblockUser. Others are
               // skipped without a toast.
               if (user.getUserGroups().contains("2_blocked")) {
                   connection.unblockUser(user.getJabberId(), new Callback<Collection<String>, XMPPException>() {

                    @Override
                    public void onComplete(Collection<String> collection) {
                        // The callback may arrive off the UI thread, so the UI change is posted
                        // and skipped once the fragment is detached.
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	endCheckMode(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(XMPPException e) {
                           // Every unblock error is reported with the same already-unblocked
                           // toast.
                           ThreadSafeHelper.broadcastToast(R.string.object_is_already_unblocked, Toast.LENGTH_SHORT);
                       }
                   });
               }

           } else {
                ThreadSafeHelper.broadcastToast(R.string.internet_connection_problem, Toast.LENGTH_SHORT);
           }

    }

    // **********************************************************************************************
    // Loading blocked contacts
    // **********************************************************************************************

    @Override
    public Loader<List<VCard>> onCreateLoader(int id, Bundle args) {
       Loader<List<VCard>> loader = null;

       // Only id 2 builds a loader, and the loading view is shown as it starts. Any other id
       // returns null.
       switch (id) {
           case 2:
           startLoading();
           loader = new BlockedContactsLoader(getActivity());
           break;
       }

       return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<VCard>> loader, List<VCard> listResult) {
       if (loader.getId() == 2) {
           stopLoading();
           // The list is replaced rather than merged, so entries gone from the new result
           // disappear.
           mAdapter.clear();
           mAdapter.addAll(listResult);
           mAdapter.notifyDataSetChanged();
       }
    }

    @Override
    public void onLoaderReset(Loader<List<VCard>> loader) {
    }

    private void onUpdateVCard(VCard user) {
		// A contact no longer in "Friends" is dropped from the list instead of being merged.
		if (!user.getUserGroups().contains("Friends")) {
			mAdapter.remove(user);
			mAdapter.notifyDataSetChanged();
			return;
		}

		int position = mAdapter.getPosition(user);

		// Only rows currently on screen are merged. A position outside the first to last visible
		// range returns without changes.
		if (position < mList.getFirstVisiblePosition() || position > mList.getLastVisiblePosition()) {
			return;
		}

		VCard old = mAdapter.getItem(position);

		// Just in case of getting VCards, which were modified partially
		if (TextUtils.isEmpty(user.getDisplayName())) {
			// Keeps the old name when the incoming card has none.
			user.setDisplayName(old.getDisplayName());
		}

		user.fill(old);
		mAdapter.notifyDataSetChanged();
    }

	public void removeUserFromList(VCard user) {
		mAdapter.remove(user);
		mAdapter.notifyDataSetChanged();
	}

    @Override
    public <T> void handleMessageFromServiceImpl(int command, T object) {
        // Payloads that are not VCards are ignored, as are commands without a case. For command 13
        // the contact is merged while it stays in "2_blocked" and removed otherwise.
        if (object instanceof VCard) {
            VCard vCard = (VCard) object;

            switch (command) {
                case 13:
                    if (vCard.getUserGroups().contains("2_blocked")) {
                        onUpdateVCard(vCard);
					} else {
						removeUserFromList(vCard);
					}
					break;
				case 16:
				case 17:
				case 41:
				case 44:
					onUpdateVCard(vCard);
					break;
				case 15:
					removeUserFromList(vCard);
					break;
				case 14:
					mAdapter.remove(vCard);
					mAdapter.notifyDataSetChanged();
					break;
			}
        }
    }

}
