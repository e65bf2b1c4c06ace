/*
 * Shows the contacts found by a phone book synchronization as a searchable list, and opens a chat
 * when a contact is clicked. When the view is created it starts a sync through the
 * PhoneBookSynchronizer singleton and shows a progress view. The listener then fills the adapter,
 * reports how many new contacts were found in a dialog, swaps the progress view for the empty text
 * and clears the synchronizer's in-progress flag. While attached it turns off the host
 * BaseActivity's local notifications and puts back the earlier setting on detach. Back navigation
 * and the dialog's skip choice depend on which activity hosts the fragment.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ConnectAddressBookAdapter;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.activities.TutorialActivity;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Collection;

import org.jivesoftware.smackx.packet.VCard;

/**
 * The Fragment for The synchronization of the Contacts
 * 
 */
public class ConnectAddressBookFragment extends BaseSearchableFragment implements IBackPressable
{
    /**
     * Created in onCreateView, so it is null before the view exists; it backs the list, receives
     * the synchronized contacts and is handed to the search base class through getAdapter for
     * filtering.
     */
    private ConnectAddressBookAdapter mAdapter;

    private ListView                  list;

    protected TextView                emptyView;

    private View                      loadingView;

    /**
     * Set by the sync listener once the adapter is filled, so onResume can swap the progress view
     * for the empty text when the fragment comes back after the result has already arrived.
     */
    private boolean                   isDataLoaded;

    /**
     * The host's local notification setting as it was in onAttach, written back in onDetach; it
     * stays false when the host is not a BaseActivity.
     */
    private boolean                   lastShowLocalNotification;

    /**
     * Passed to synchronizeContacts in onViewCreated; only the new contacts are added to the list,
     * and the old ones are not used here.
     */
    protected PhoneBookSynchronizer.ISynchronizeListener synchronizeListener = new PhoneBookSynchronizer.ISynchronizeListener()
                                                          {

                                                              @Override
                                                              public void onContactsSynchronized(
                                                                      Collection<VCard> oldContacts,
                                                                      Collection<VCard> newContacts)
                                                              {

                                                                  // Results are reset before the isAdded check, so
                                                                  // they are cleared even when the fragment is no
                                                                  // longer attached.
                                                                  PhoneBookSynchronizer.getInstance().resetResults();

                                                                  // A detached fragment has no activity or views to
                                                                  // update, so only the client notification is sent
                                                                  // and the UI steps below are skipped.
                                                                  if (!isAdded())
                                                                  {
                                                                      AnsaService.notifyClients(49, null);
                                                                      return;
                                                                  }

                                                                  // Automatic change notification is turned off so
                                                                  // that adding and sorting lead to one refresh
                                                                  // through the notifyDataSetChanged call below.
                                                                  mAdapter.setNotifyOnChange(false);

                                                                  if (newContacts != null)
                                                                  {
                                                                      mAdapter.addAll(newContacts);
                                                                  }

                                                                  mAdapter.sortNewUsers();
                                                                  mAdapter.notifyDataSetChanged();

                                                                  isDataLoaded = true;

                                                                  // A null collection counts as zero. For example,
                                                                  // null gives 0 and the contacts_not_sync text, while
                                                                  // 3 contacts pass 3 as both the plural quantity and
                                                                  // the format argument.
                                                                  int newContactsCount = newContacts != null ? newContacts
                                                                          .size() : 0;

                                                                  String message;
                                                                  if (newContactsCount == 0)
                                                                  {
                                                                      message = getString(R.string.contacts_not_sync);
                                                                  }
                                                                  else
                                                                  {
                                                                      message = getResources().getQuantityString(
                                                                              R.plurals.contacts_synchronized,
                                                                              newContactsCount, newContactsCount);
                                                                  }

                                                                  // The dialog is built on the host activity, which
                                                                  // the isAdded check above ensures is present.
                                                                  new AlertDialogPro.Builder(getActivity())
                                                                          .setTitle(R.string.users_sync)
                                                                          .setMessage(message)
                                                                          .setPositiveButton(
                                                                                  getString(R.string.invite_contacts),
                                                                                  new DialogInterface.OnClickListener()
                                                                                  {
                                                                                      @Override
                                                                                      public void onClick(
                                                                                              DialogInterface dialog,
                                                                                              int which)
                                                                                      {
                                                                                          // Invite replaces this fragment with the phone
                                                                                          // invite list, built with 9 as it stands.
                                                                                          replaceFragment(
                                                                                                  InviteContactsPhoneFragment
                                                                                                          .instance(9),
                                                                                                  null, false);
                                                                                      }
                                                                                  })
                                                                          .setNegativeButton(getString(R.string.skip),
                                                                                  new DialogInterface.OnClickListener()
                                                                                  {
                                                                                      @Override
                                                                                      public void onClick(
                                                                                              DialogInterface dialog,
                                                                                              int which)
                                                                                      {
                                                                                          // Skip navigates away only when the list is still
                                                                                          // empty and the fragment still has an activity. When
                                                                                          // contacts were found, the dialog simply closes and
                                                                                          // the user stays on the list.
                                                                                          if (mAdapter.getCount() == 0
                                                                                                  && getActivity() != null)
                                                                                          {
                                                                                              // A tutorial host is finished. A login host starts
                                                                                              // MainActivity first and then finishes, so the login
                                                                                              // screen is not left behind. Any other host runs its
                                                                                              // normal back handling.
                                                                                              if (getActivity() instanceof TutorialActivity)
                                                                                              {
                                                                                                  getActivity()
                                                                                                          .finish();
                                                                                              }
                                                                                              else if (getActivity() instanceof LoginActivity)
                                                                                              {
                                                                                                  Intent intent = new Intent(
                                                                                                          getActivity(),
                                                                                                          MainActivity.class);
                                                                                                  startActivity(intent);
                                                                                                  getActivity()
                                                                                                          .finish();
                                                                                              }
                                                                                              else
                                                                                              {
                                                                                                  getActivity()
                                                                                                          .onBackPressed();
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }).show();

                                                                  // The list's empty view becomes the text, so an
                                                                  // empty result shows a message instead of a spinner.
                                                                  hideLoadingProgressBar();

                                                                  AnsaService.notifyClients(49, null);

                                                                  // The in-progress flag is cleared last, after the
                                                                  // list and dialog have been updated.
                                                                  PhoneBookSynchronizer.getInstance().setNotInProgress();
                                                              }
                                                          };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View row = inflater.inflate(R.layout.connect_address_book_list, container, false);

        list = (ListView) row.findViewById(R.id.common_list);
        emptyView = (TextView) row.findViewById(R.id.empty_loading_progress_bar);
        loadingView = row.findViewById(R.id.loading_AddressBook_progress);

        // PauseOnScrollListener pauses image loading while the list scrolls and while it flings
        // (the two true flags), so loading does not slow scrolling.
        list.setOnScrollListener(new PauseOnScrollListener(AnsaApplication.getImageLoader(2), true, true));
        mAdapter = new ConnectAddressBookAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
            {
                // The chat opens with the contact's Jabber id and the vCard's "color" field, which
                // is parsed as an int.
                VCard user = mAdapter.getItem(pos);
                ChatActivity.startActivity(getActivity(), user.getJabberId(),
                        Integer.parseInt(user.getField("color")));
            }
        });

        return row;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // make manual sync on create
        PhoneBookSynchronizer.getInstance().synchronizeContacts(getActivity(), synchronizeListener);
        // The progress view stays visible as the list's empty view until the listener calls
        // hideLoadingProgressBar.
        showLoadingProgressBar();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super
                .onAttach(activity);
        // The current setting is saved and local notifications are turned off only when the host
        // is a BaseActivity.
        if (activity instanceof BaseActivity)
        {
            BaseActivity act = (BaseActivity) activity;
            lastShowLocalNotification = act.showLocalNotification();
            act.setShowLocalNotification(false);
        }
    }

    /**
     * Puts back the saved setting before super.onDetach, while getActivity still returns the host.
     */
    @Override
    public void onDetach()
    {
        ((BaseActivity) getActivity()).setShowLocalNotification(lastShowLocalNotification);
        super.onDetach();
    }

    /**
     * ListView shows its empty view only while the adapter has no items, so the spinner is visible
     * only during an empty load, and the text is hidden meanwhile.
     */
    protected void showLoadingProgressBar()
    {
        list.setEmptyView(loadingView);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The reverse of showLoadingProgressBar: the text becomes the empty view and the spinner is
     * hidden.
     */
    protected void hideLoadingProgressBar()
    {
        list.setEmptyView(emptyView);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void initActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.users_sync);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This covers a resume after the sync has finished. Before that, the progress view set in
        // onViewCreated stays in place.
        if (isDataLoaded)
        {
            hideLoadingProgressBar();
        }
    }

    @Override
    public boolean onBackPressed()
    {
        boolean backPressConsumed = true;
        if (getActivity() instanceof LoginActivity)
        {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        else if (getActivity() instanceof ManagerActivity)
        {
            backPressConsumed = false;
        }
        else
        {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return backPressConsumed;
    }

    /**
     * The search base class filters the list through this adapter.
     */
    @Override
    protected Filterable getAdapter()
    {
        return mAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // The base class applies the query. The empty text then matches it: an empty query shows
        // no_contacts, and a query such as "ann" formats no_users with "ann". Returning true marks
        // the change as handled.
        super.onQueryTextChange(newText);
        if (TextUtils.isEmpty(newText))
        {
            emptyView.setText(R.string.no_contacts);
        }
        else
        {
            emptyView.setText(getResources().getString(R.string.no_users, newText));
        }

        return true;
    }
}
