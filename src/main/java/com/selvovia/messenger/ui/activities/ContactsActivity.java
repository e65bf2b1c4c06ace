/*
 * Contact list screen with a toolbar spinner that switches between all contacts (position 0) and
 * blocked contacts (position 1). Each selection replaces the content fragment. Fragments control
 * the toolbar through IContactsActivity: switchActionBarMode shows either the spinner or a custom
 * title view, hides the other, and the mode survives recreation through the saved state. setTitle
 * writes into that custom view, because onCreate hides the action bar's own title.
 */
package com.selvovia.messenger.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.BaseContactsFragment;
import com.selvovia.messenger.ui.fragments.BlockedContactsFragment;
import com.selvovia.messenger.ui.fragments.ContactsFragment;

public class ContactsActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseContactsFragment.IContactsActivity {

    private Spinner spinnerToolbar;
    private TextView titleTextView;
    /**
     * Starts as SPINNER; onCreate replaces it with the saved value when the activity is recreated.
     */
    private BaseContactsFragment.ActionBarMode actionBarMode = BaseContactsFragment.ActionBarMode.SPINNER;

    /**
     * isBlocked decides which spinner item is selected first, and so which list is shown.
     */
    public static void startContactsScreen(Context context, boolean isBlocked) {
        Intent intent = new Intent(context, ContactsActivity.class);
        intent.putExtra("blocked", isBlocked);
        context.startActivity(intent);
    }

    @Override
    protected boolean showConnectingLabel() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        getToolbar().getBackground().setAlpha(255);
    }


    /**
     * Needs the title view that onCreate looks up, so it must not be called before onCreate has
     * run.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    @Override
    public void setTitle(int resid) {
        titleTextView.setText(resid);
    }

    @Override
    public void switchActionBarMode(BaseContactsFragment.ActionBarMode mode) {
        // The mode is stored even while the views are still null, so a later updateToolbar can
        // apply it; a null mode hides both the spinner and the title.
        this.actionBarMode = mode;
        if (spinnerToolbar != null) {
            spinnerToolbar.setVisibility(mode != null && mode.equals(BaseContactsFragment.ActionBarMode.SPINNER) ? View.VISIBLE : View.GONE);
        }
        if (titleTextView != null) {
            titleTextView.setVisibility(mode != null && mode.equals(BaseContactsFragment.ActionBarMode.TITLE) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateToolbar() {
        // Applies the stored mode again, for example after a fragment has changed the toolbar.
        switchActionBarMode(actionBarMode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        int toolbarLeftOffset = getResources().getDimensionPixelSize(R.dimen.toolbar_left_keyline);
        // Uses the same keyline inset on both sides, so the spinner and title line up with the
        // list content.
        getToolbar().setContentInsetsRelative(toolbarLeftOffset, toolbarLeftOffset);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        boolean isBlocked = getIntent().getBooleanExtra("blocked", false);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.list_item_spinner, new String[]{getString(R.string.contacts), getString(R.string.action_blocked_contacts)});
        spinnerArrayAdapter.setDropDownViewResource(R.layout.list_item_spinner_dropdown);

        titleTextView = (TextView) findViewById(R.id.toolbar_title);
        spinnerToolbar = (Spinner) findViewById(R.id.spinner_nav);
        spinnerToolbar.setAdapter(spinnerArrayAdapter);
        // The listener is set before the selection, so the initial selection reaches
        // onItemSelected and loads the first fragment; onCreate never adds one directly.
        spinnerToolbar.setOnItemSelectedListener(this);
        spinnerToolbar.setSelection(isBlocked ? 1 : 0);
        if (savedInstanceState != null) {
            // The saved mode is restored here; it takes effect on the views once
            // switchActionBarMode or updateToolbar runs.
            actionBarMode = (BaseContactsFragment.ActionBarMode) savedInstanceState.getSerializable("mode");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a fragment's TITLE mode is not lost and reset to SPINNER on rotation.
        outState.putSerializable("mode", actionBarMode);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        showFragment(i);
    }

    /**
     * Position 0 shows all contacts and any other position shows blocked contacts; each call
     * builds a new fragment and replaces the current one.
     */
    private void showFragment(int position) {
        if (position == 0) {
            replaceFragment(new ContactsFragment(), null, false);
        } else {
            replaceFragment(new BlockedContactsFragment(), null, false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        //do nothing
    }
}
