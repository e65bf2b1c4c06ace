/*
 * Screen for adding friends; the mode passed to startActivity picks its content, and only mode 1
 * adds InviteContactsPhoneFragment.
 */
package com.selvovia.messenger.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.InviteContactsPhoneFragment;

public class AddFriendsActivity extends BaseActivity {

    public static void startActivity(Context context, int mode){
        Intent intent = new Intent(context, AddFriendsActivity.class);
        intent.putExtra("mode_key", mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_contacts_activity);

        final int mode = getIntent().getIntExtra("mode_key", 0);
        // The null check stops a second fragment being added when the activity is recreated,
        // because the fragment manager restores the earlier one.
        if (savedInstanceState == null && mode == 1) {
            addFragment(new InviteContactsPhoneFragment(), null, false);
        }
    }
}
