/*
 * Lists device contacts so that some can be picked and invited, in one of two modes set by an int
 * argument: mode 9 loads contacts with phone numbers and invites them by SMS, and any other value
 * loads contacts with emails and invites them by email. The mode is stored in the arguments by the
 * factory and read again in onViewCreated before the base class builds the adapter. onViewCreated
 * then starts loader 7, whose result fills the adapter and lets every loaded row be checked. The
 * invite menu action gathers one address per checked contact and launches a sending intent. The
 * back key's behaviour depends on which activity hosts the fragment.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filterable;
import android.widget.Toast;

import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.InviteContactsPhoneAdapter;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.loaders.LocalContactsEmailsLoader;
import com.selvovia.messenger.loaders.LocalContactsPhonesLoader;
import com.selvovia.messenger.model.LocalContact;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsPhoneFragment extends BaseContactsFragment<LocalContact> implements LoaderManager.LoaderCallbacks<List<LocalContact>>, IBackPressable {

    private int mMode;

    public static InviteContactsPhoneFragment instance(int mode) {
        InviteContactsPhoneFragment fragment = new InviteContactsPhoneFragment();
        Bundle args = new Bundle();
        args.putInt("mode_key", mode);
        fragment.setArguments(args);
        // The field is set here too, but onViewCreated overwrites it from the arguments, which
        // survive the fragment being recreated while the field does not.
        fragment.mMode = mode;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments the fragment falls back to phone/SMS mode. Read before super, which
        // creates the adapter for this mode.
        mMode = 9;

        if (getArguments() != null) {
            mMode = getArguments().getInt("mode_key", 9);
        }

        super.onViewCreated(view, savedInstanceState);

        // The adapter is only bound to the list after super has run, since that call is what
        // creates it.
        mList.setAdapter(mAdapter);

        // The loader manager belongs to the activity, so id 7 is shared across it: initLoader
        // reuses an existing loader with that id, and forceLoad starts a fresh load in either
        // case.
        getActivity().getSupportLoaderManager().initLoader(7, null, this).forceLoad();
    }

    @Override
    protected boolean hasContextMenu() {
        return false;
    }

    @Override
    protected void createAdapter() {
        // Phone mode passes 0 and every other mode passes 1, so mode 9 gives 0 and mode 3 gives 1.
        mAdapter = new InviteContactsPhoneAdapter(getActivity(),
                mMode == 9 ? 0 : 1, null);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(2131231103);

        int contentInsetStart = getResources().getDimensionPixelSize(2131493042);

        if (toolbar != null) {
            toolbar.setContentInsetsRelative(contentInsetStart, 0);
        }
    }

    @Override
    protected void switchMenu() {
        // Only the invite action stays visible; every other listed action is hidden while this
        // list is shown.
        menu.findItem(R.id.action_invite).setVisible(true);
        menu.findItem(R.id.action_new_chat).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_more).setVisible(false);
        menu.findItem(R.id.action_select_all).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_block).setVisible(false);
        menu.findItem(R.id.action_copy).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_new_group).setVisible(false);
        menu.findItem(R.id.action_new_contact).setVisible(false);
    }

    @Override
    protected Filterable getAdapter() {
        return mAdapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Invite is handled here and reports true; any other item's result comes from super.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_invite:
                invite();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void invite() {
        List<LocalContact> checked = mAdapter.getChecked();

        // With nothing checked, a toast is shown and no intent is built.
        if (checked == null || checked.isEmpty()) {
            ThreadSafeHelper.broadcastToast(2131230818, Toast.LENGTH_SHORT);
            return;
        }

        List<String> contacts = new ArrayList<>();

        // Only the first phone number or first email of each contact is used. Email mode also
        // requires Helper.isValidEmail with the bounds 1 and 254, and contacts failing a check are
        // skipped without notice.
        for (LocalContact contact : checked) {
            if (mMode == 9) {
                if (contact.Phone != null && contact.Phone.size() > 0) {
                    contacts.add(contact.Phone.get(0));
                }
            } else {
                if (contact.Email != null && contact.Email.size() > 0 && Helper.isValidEmail(contact.Email.get(0), 1, 254)) {
                    contacts.add(contact.Email.get(0));
                }
            }
        }

        // If every checked contact was skipped, a mode-specific toast replaces the intent.
        if (contacts.isEmpty()) {
            if (mMode == 9) {
                ThreadSafeHelper.broadcastToast(2131231114, Toast.LENGTH_SHORT);
            } else {
                ThreadSafeHelper.broadcastToast(2131231113, Toast.LENGTH_SHORT);
            }
            return;
        }

        Intent i;

        if (mMode == 9) {
            // SMS recipients are joined into one string, so the numbers "555" and "777" become
            // "555;777".
            String smsRecipients = TextUtils.join(";", contacts);
            i = Helper.getInviteSmsIntent(getActivity(), smsRecipients);
        } else {
            i = Helper.getInviteEmailIntent(getActivity());
            // Email recipients go in the EXTRA_EMAIL array instead of a joined string.
            i.putExtra(Intent.EXTRA_EMAIL, contacts.toArray(new String[contacts.size()]));
        }

        // When an activity can handle the intent it is started directly; otherwise it is wrapped
        // in a chooser.
        if (getActivity().getPackageManager() != null && i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        } else {
            startActivity(Intent.createChooser(i, getString(2131230847)));
        }
    }

    @Override
    public Loader<List<LocalContact>> onCreateLoader(int i, Bundle bundle) {

        // Paired with stopLoading in onLoadFinished.
        startLoading();

        if (mMode == 9) {
            return new LocalContactsPhonesLoader(getActivity(), getActivity().getContentResolver(), true);
        } else {
            return new LocalContactsEmailsLoader(getActivity(), getActivity().getContentResolver());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<LocalContact>> loader, List<LocalContact> contacts) {

        stopLoading();

        // A null result, or a result from another loader id, still stops the loading indicator but
        // leaves the adapter untouched.
        if (contacts != null && loader.getId() == 7) {
            mAdapter.addAll(contacts);
            // addAll appends to what the adapter already holds, and the check limit is raised to
            // the full row count.
            mAdapter.setAllowedCheckCount(mAdapter.getCount());
        }
    }

    @Override
    public void onLoaderReset(Loader<List<LocalContact>> loader) {
        mAdapter.clear();
    }

    @Override
    public boolean onBackPressed() {
        // From login, back opens MainActivity and finishes login; under ManagerActivity it returns
        // false so the activity handles it; elsewhere the whole back stack is popped if it has any
        // entries.
        if (getActivity() instanceof LoginActivity) {
            Intent i = new Intent(getActivity(), MainActivity.class);
            startActivity(i);
            getActivity().finish();
            return true;
        } else if (getActivity() instanceof ManagerActivity) {
            return false;
        } else {
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true;
            } else {
                return false;
            }
        }
    }
}
