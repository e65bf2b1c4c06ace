/*
 * Hosts the main screen after login and routes the user through the post-login checks. onCreate
 * first calls checkInit, which sends the user to login and finishes when XmppConnector has no
 * server. Otherwise it sets up the rating prompt, warns when offline, adds the conversations list
 * and passes the launch intent to onNewIntent. The phone check can start ChangePhoneActivity
 * (request 100). A good result leads to TutorialActivity (request 102) and then to the friends
 * dialog, while any other result notifies the service and disconnects XMPP. Service code 55 runs
 * the phone check again.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.receivers.NetworkChangeReceiver;
import com.selvovia.messenger.ui.fragments.BaseFragment;
import com.selvovia.messenger.ui.fragments.ConversationsFragment;
import com.selvovia.messenger.ui.misc.apprate.AppRate;
import com.selvovia.messenger.utils.misc.AnsaChatHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.NotificationsHelper;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.Collection;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class MainActivity extends BaseActivity {

    /**
     * Passes only the newly found friends to the dialog and ignores oldFriends.
     */
    private PhoneBookSynchronizer.ISynchronizeListener synchronizer = new PhoneBookSynchronizer.ISynchronizeListener() {
        @Override
        public void onContactsSynchronized(Collection<VCard> oldFriends, Collection<VCard> newFriends) {
            showFriendsDialog(newFriends);
        }
    };

    public MainActivity() {
        // Passes false to the base class's local notification setting before any lifecycle
        // callback runs.
        setShowLocalNotification(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // When checkInit returns false the login screen is already started and this activity is
        // finishing, so none of the setup below runs.
        if (checkInit()) {
            // The thresholds (20 launches, 6 days since install, 3-day remind interval, no neutral
            // button) are set before monitor() and the condition check, so that check uses them.
            AppRate.with(this)
                    .setLaunchTimes(20)
                    .setInstallDays(6)
                    .setRemindInterval(3)
                    .setShowNeutralButton(false)
                    .monitor();

            AppRate.showRateDialogIfMeetsConditions(this);

            // Shows a warning when offline; Settings opens the system settings screen and Cancel
            // only dismisses.
            if (!NetworkChangeReceiver.isConnected(this)) {
                new AlertDialogPro.Builder(this)
                        .setTitle(R.string.q_alerts)
                        .setMessage(R.string.no_connection)
                        .setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                MainActivity.this.startActivity(intent);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();

            }

            // Added only on a fresh start; after recreation the fragment manager restores the
            // existing fragment, and adding another would stack a duplicate.
            if (savedInstanceState == null) {
                addFragment(new ConversationsFragment(), null, false);
            }
            // Sends the launch intent through the same routing as later intents, so a cold start
            // with launch_mode_key 2 also opens the chat.
            onNewIntent(getIntent());

            // Runs only for a logged-in user on a fresh start, so rotation does not repeat the
            // dialogs or screens below.
            if (AnsaApplication.isLoggedIn() && savedInstanceState == null) {
                checkPhoneNumber();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationsHelper.cancelNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getToolbar().getBackground().setAlpha(255);
    }

    /**
     * Function that checks if current user has filled in his phone number
     */
    private void checkPhoneNumber() {
        // The cast assumes the container holds a BaseFragment or nothing. An empty container gives
        // null, which fails instanceof and so goes on into the checks.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (!(fragment instanceof ConversationsFragment)) {
            // If the phone number is missing but required, open the "change phone" screen
            if (TextUtils.isEmpty(AnsaApplication.getCurrentUser().getField("TEL")) && !TextUtils.isEmpty(AnsaApplication.getCurrentUser().getField("ISPHONEREQUIERED")) && Boolean.parseBoolean(AnsaApplication.getCurrentUser().getField("ISPHONEREQUIERED"))) {

                // For example, an empty TEL with ISPHONEREQUIERED "true" reaches this branch,
                // while "false" or an empty value goes to the else branch. Request 100 with
                // flag_key true is handled in onActivityResult, where any result other than OK
                // logs out.
                Intent intent = new Intent(this, ChangePhoneActivity.class);
                intent.putExtra("flag_key", true);
                startActivityForResult(intent, 100);

            } else {
                // Does something only when the launch intent carries after_registration.
                checkFriends();

                // The preference is written with a synchronous commit before the dialog shows, so
                // the dialog appears at most once even if it is dismissed or the app is killed.
                if(TextUtils.isEmpty(AnsaApplication.getCurrentUser().getField("TEL")) && !AnsaApplication.getUserPreferences().getBoolean("account_verification_dialog", false)) {
                    AnsaApplication.getUserPreferences().edit().putBoolean("account_verification_dialog", true).commit();

                    new AlertDialogPro.Builder(this)
                            .setTitle(R.string.you_are_about_to)
                            .setMessage(R.string.phone_verification_dialog_message)
                            .setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(MainActivity.this, ChangePhoneActivity.class);
                                    intent.putExtra("flag_key", false);
                                    intent.putExtra("request_code_key", 101);
                                    // onActivityResult has no branch for 101, so this result
                                    // reaches only the base class handler.
                                    MainActivity.this.startActivityForResult(intent, 101);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                }
            }
        }
    }


    /**
     * Returns false after starting the login screen and finishing, and callers must stop their own
     * setup when it does.
     */
    protected boolean checkInit() {
        boolean handled = true;
        if (XmppConnector.getServer() == null) {
            Intent intent = LoginActivity.getStartIntent(this);
            startActivity(intent);
            finish();
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            // A missing extra gives -1, and only mode 2 acts. The extra is removed from this same
            // Intent object, so a later pass over it does not open the chat again. getIntent() is
            // not replaced here, so checkFriends keeps reading the launch intent.
            int mode = intent.getIntExtra("launch_mode_key", -1);
            if(mode == 2) {
                intent.removeExtra("launch_mode_key");
                ChatActivity.startActivity(this, intent.getStringExtra("jid_key"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 comes from the required-phone screen. OK moves on to the tutorial (102), and
        // any other result, including a cancel, logs out and closes.
        if(requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                startActivityForResult(new Intent(MainActivity.this, TutorialActivity.class), 102);
            } else {
                // Tells the service clients (code 57) before the connection is torn down.
                AnsaService.notifyClients(57, null);
                final XmppConnection connection = XmppConnector.getConnection();
                if(connection != null) {
                    // The disconnect runs off the main thread because it does network I/O, and
                    // finish() does not wait for it.
                    ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                        @Override
                        public void runImpl() {
                            connection.disconnect();
                        }
                    });
                    finish();
                } else {
                    // With no connection held, one is requested and disconnected once it is
                    // established. If the callback reports an error there is nothing to
                    // disconnect, and finish() still runs at once.
                    XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                        @Override
                        public void onConnectionEstablished(XmppConnection conn, XMPPException error) {
                            if(error == null) {
                                conn.disconnect();
                            }
                        }
                    });
                    finish();
                }

            }
        } else if(requestCode == 102) {
            // Any result from the tutorial marks the launch intent, so checkFriends below shows
            // the dialog.
            getIntent().putExtra("after_registration", true);
            checkFriends();
        }
    }

    /**
     * Right after registration, show a dialog that suggests adding friends
     * and send the first message.
     */
    private void checkFriends() {
        // The flag is removed before anything else, so the dialog and first message happen at most
        // once for each launch intent.
        if(getIntent().getBooleanExtra("after_registration", false)) {
            getIntent().removeExtra("after_registration");
            // The collection is passed on, but showFriendsDialog builds its text from a fixed
            // string resource, so its contents do not change what is shown.
            Collection<VCard> newFriends = PhoneBookSynchronizer.getInstance().getLastNewFriends();
            showFriendsDialog(newFriends);

            AnsaChatHelper.firstMessage();
        }
    }

    private void showFriendsDialog(Collection<VCard> newFriends) {
        String message = getString(R.string.some_of_your_q_alerts_contacts_already_use_q_a);
        // The dialog is skipped while the activity is finishing, because a dialog attached to a
        // closing window can fail to show. The positive button opens AddFriendsActivity with
        // argument 1.
        if(!isFinishing()) {
            new AlertDialogPro.Builder(this)
            .setTitle(R.string.this_is_still_a_beta)
            .setMessage(message)
            .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AddFriendsActivity.startActivity(MainActivity.this, 1);
                }
            })
            .setNegativeButton(getString(R.string.appear_ofline), null)
            .show();
        }
    }

    @Override
    public <T> void handleMessageFromService(int code, T text) {
        super.handleMessageFromService(code, text);
        // Code 55 from the service runs the phone check again on top of the base handling.
        if (code == 55) {
            checkPhoneNumber();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home button is forwarded to a back-pressable fragment in content_fragment. This is
        // skipped once the state tracker reports the saved state.
        if ((item.getItemId() == android.R.id.home) && !stateTracker.isInSavedState()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
            if (fragment instanceof IBackPressable) {
                ((IBackPressable) fragment).onBackPressed();
            }
        }

        // Always returns false, even after the Home button is forwarded, so the item is never
        // reported as consumed.
        return false;
    }

    @Override
    protected boolean closeIfPhoneNotVerified() {
        return false;
    }
}
