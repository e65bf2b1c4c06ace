/*
 * Hosts one account-editing fragment, chosen by the integer mode in the launch Intent. Callers
 * start it for a result through changeScreen, which puts the mode under mode_key. handleMode maps
 * the inherited mode to a fragment and adds it to the content container.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.ChangeEmailFragment;
import com.selvovia.messenger.ui.fragments.ChangeNameFragment;
import com.selvovia.messenger.ui.fragments.ChangePasswordFragment;
import com.selvovia.messenger.utils.misc.Helper;

import org.jivesoftware.smackx.packet.VCard;

public class ChangeActivity extends ManagerActivity {

    private static Intent createIntent(final Context context, final int mode) {
        Intent intent = new Intent(context, ChangeActivity.class);
        intent.putExtra("mode_key", mode);
        return intent;
    }

    public static void changeScreen(final Activity activity, final int mode, final int requestCode) {
        changeScreen(activity, mode, null, requestCode);
    }

    /**
     * Extras from the bundle are added after mode_key, so a bundle that also has mode_key replaces
     * the mode.
     */
    public static void changeScreen(final Activity activity, final int mode, final Bundle bundle, final int requestCode) {
        Intent intent = createIntent(activity, mode);
        if (bundle != null)
            intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void handleMode(Bundle savedInstanceState) {
        // Mode 4 opens email, 5 opens password and 3 opens the name form filled with the current
        // user's names. Any other mode adds nothing.
        switch (mode) {
            case 3:
            case 4:
            case 5:
                VCard user = AnsaApplication.getCurrentUser();
                user = Helper.checkIfVCardCorrect(user);
                Fragment fragment;
                switch (mode) {
                    case 4:
                        fragment = new ChangeEmailFragment();
                        break;
                    case 5:
                        fragment = new ChangePasswordFragment();
                        break;
                    default:
                        fragment = ChangeNameFragment.instance(user.getFirstName(), user.getLastName());
                        break;
                }
                // After recreation the fragment manager restores the existing fragment, so adding
                // another here would duplicate it.
                if (savedInstanceState == null) {
                    addFragment(fragment, null, false);
                }
                break;
        }
    }

    @Override
    protected int getDefaultTheme() {
        return R.style.AppTheme;
    }

}
