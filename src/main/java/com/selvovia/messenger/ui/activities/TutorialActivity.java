/*
 * Hosts the tutorial in a single fragment container, starting with TutorialFragment and limiting
 * what the back button does.
 */
package com.selvovia.messenger.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.ConnectAddressBookTutorialFragment;
import com.selvovia.messenger.ui.fragments.InviteContactsPhoneFragment;
import com.selvovia.messenger.ui.fragments.TutorialFragment;

public class TutorialActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2130903069);

		// Don't check it should show local notification in this activity
		setShowLocalNotification(false);

		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.content_fragment);
		// The fragment is added only when the container is empty, so a recreated activity keeps
		// its restored fragment.
		if (fragment == null)
			addFragment(new TutorialFragment(), null, false);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.content_fragment);

		// Back closes the activity only on these two fragments; since super is never called, back
		// does nothing on any other fragment.
		if (fragment instanceof InviteContactsPhoneFragment
				|| fragment instanceof ConnectAddressBookTutorialFragment) {
			finish();
		}
	}
}
