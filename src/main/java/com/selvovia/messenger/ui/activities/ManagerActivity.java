/*
 * Hosts one fragment, chosen by the integer mode_key extra that the static starters put into the
 * intent. The mode is read before super.onCreate, so the theme and phone-verification answers
 * given during base setup already see it. handleMode adds the fragment only on a fresh start, so a
 * recreated activity keeps what the fragment manager restores. All SharedPreferences lookups made
 * through this activity are routed to the user preferences.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.CheckPhoneFragment;
import com.selvovia.messenger.ui.fragments.ConnectAddressBookFragment;
import com.selvovia.messenger.ui.fragments.CropFragment;
import com.selvovia.messenger.ui.fragments.FindFriendsFragment;
import com.selvovia.messenger.ui.fragments.InviteContactsPhoneFragment;
import com.selvovia.messenger.ui.fragments.MainHelpFragment;
import com.selvovia.messenger.ui.fragments.SelectOneContactFragment;
import com.selvovia.messenger.ui.fragments.ShareContactFragment;
import com.selvovia.messenger.utils.misc.Helper;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

public class ManagerActivity extends BaseActivity {

    /**
     * -1 when the intent has no mode_key. The default branch of handleMode can reassign it.
     */
    protected int mode;
    /**
     * These modes keep the base theme and are the only ones that do not ask the base class to
     * close when the phone is not verified.
     */
    private static final List<Integer> ALLOWED_MODES = Arrays.asList(-1, 6, 7);

    /**
     * Mode 1 (crop). The target size and both paths go to CropFragment, and prevRequestCode rides
     * along in the intent for the receiving side.
     */
    public static void startCropActivity(Activity context, String avatarAbsPath, String avatarResultPath, int size, int requestCode, int prevRequestCode) {
        Intent intent = createIntent(context, 1);
        intent.putExtra("image_load_key", avatarAbsPath);
        intent.putExtra("image_load_key", avatarAbsPath);
        intent.putExtra("image_save_key", avatarResultPath);
        intent.putExtra("size_key", size);
        intent.putExtra("prev_request_code", prevRequestCode);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Every starter builds its intent here, so mode_key is always present when one of them was
     * used.
     */
    private static Intent createIntent(Context context, int mode) {
        Intent intent = new Intent(context, ManagerActivity.class);
        intent.putExtra("mode_key", mode);
        return intent;
    }

    /**
     * Mode 7 falls to the default branch of handleMode and shows the help fragment.
     */
    public static void startHelp(Context context) {
        Intent intent = createIntent(context, 7);
        context.startActivity(intent);
    }

    /**
     * The caller picks the mode. 9 and 10 open the invite screen, 12 find friends and 2 the
     * address book or phone check, and anything unmatched shows help.
     */
    public static void startInviteContactsScreen(Context context, int mode) {
        Intent intent = createIntent(context, mode);
        context.startActivity(intent);
    }

    public static void startSelectContactScreen(Activity context, int requestCode) {
        Intent intent = createIntent(context, 11);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startChooseContactScreen(Activity context, int requestCode) {
        Intent intent = createIntent(context, 14);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getDefaultTheme() {
        // For example, modes -1, 2, 6, 7, 9, 10 and 12 get the base theme, while 1, 11 and 14 get
        // the black theme.
        return ALLOWED_MODES.contains(mode) || mode == 9 || mode == 10 ||
                mode == 12 || mode == 2 ?
                super.getDefaultTheme() : R.style.AppTheme_Black;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so getDefaultTheme sees the real mode during base setup.
        mode = getIntent().getIntExtra("mode_key", -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        handleMode(savedInstanceState);
    }

    protected void handleMode(Bundle savedInstanceState) {
        // False for every mode, so the fragment added is the root and Back leaves the activity.
        boolean addToBackStack = false;
        switch (mode) {
            case 1:
                String avatarAbsPath = getIntent().getStringExtra("image_load_key");
                String avatarResultPath = getIntent().getStringExtra("image_save_key");
                int size = getIntent().getIntExtra("size_key", 0);
                if(savedInstanceState == null) {
                    addFragment(CropFragment.instance(size, avatarAbsPath, avatarResultPath), null, addToBackStack);
                }
                break;
            case 11:
                if(savedInstanceState == null) {
                    addFragment(new SelectOneContactFragment(), null, addToBackStack);
                }
                break;
            case 12:
                if(savedInstanceState == null) {
                    addFragment(new FindFriendsFragment(), null, addToBackStack);
                }
                break;
            case 9:
            case 10:
                if(savedInstanceState == null) {
                    addFragment(InviteContactsPhoneFragment.instance(mode), null, addToBackStack);
                }
                break;
            case 14:
                if(savedInstanceState == null) {
                    addFragment(new ShareContactFragment(), null, addToBackStack);
                }
                break;
            // Mode 2 adds its fragment only on a fresh start. A user with a TEL field goes
            // to the address book screen, and one without goes to the phone check.
            case 2:
                VCard vCard = AnsaApplication.getCurrentUser();
                // The current user's card is passed to this helper before its TEL field is read.
                Helper.checkIfVCardCorrect(vCard);
                if(savedInstanceState == null) {
                    if(!TextUtils.isEmpty(vCard.getField("TEL"))) {
                        addFragment(new ConnectAddressBookFragment(), null, addToBackStack);
                    } else {
                        addFragment(CheckPhoneFragment.instance(false), null, addToBackStack);
                    }
                }
                break;
            default:
                String imageUrl = null;
                if(getIntent() != null && getIntent().getExtras() != null) {
                    // With extras present but no mode_key this yields 6, and with no extras the
                    // mode stays -1. Both are in ALLOWED_MODES. Any data URI on the intent is
                    // passed to the help fragment as a string.
                    mode = getIntent().getIntExtra("mode_key", 6);
                    Uri appLinkData = getIntent().getData();
                    if (appLinkData != null) {
                        imageUrl = appLinkData.toString();
                    }
                }
                if(savedInstanceState == null) {
                    addFragment(MainHelpFragment.instance(imageUrl), null, addToBackStack);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the toolbar background to full opacity (255) on every resume.
        getToolbar().getBackground().setAlpha(255);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return AnsaApplication.getUserPreferences();
    }

    @Override
    protected boolean closeIfPhoneNotVerified() {
        // True for every mode other than -1, 6 and 7, for example 1, 2, 9, 11 or 14.
        return !ALLOWED_MODES.contains(mode);
    }
}
