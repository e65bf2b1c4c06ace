/*
 * Sign-in entry screen. onCreate first ends a duplicate launcher start, then handles launch-mode
 * and friend-request extras, then adds a login fragment unless one was restored. After a
 * successful login (onLoggedIn), a share intent with a stream goes to ShareActivity; any other
 * intent opens MainActivity with the launch extras, and this screen finishes either way. Pressing
 * back while the phone check is showing asks for confirmation, then disconnects and finishes.
 */
package com.selvovia.messenger.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.ui.fragments.CheckPhoneFragment;
import com.selvovia.messenger.ui.fragments.DeveloperFragment;
import com.selvovia.messenger.ui.fragments.LoginFragment;
import com.selvovia.messenger.ui.fragments.LoginSelectionFragment;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.crashlytics.android.Crashlytics;
import com.tapjoy.TapjoyConnect;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class LoginActivity extends BaseActivity implements LoginFragment.ILoginCallback {

    /**
     * @see BaseActivity#closeIfPhoneNotVerified()
     */
    @Override
    protected boolean closeIfPhoneNotVerified() {
        return false;
    }

    @Override
    protected boolean showConnectingLabel() {
        return false;
    }

    /**
     * Holds the launching intent, captured in onCreate and read by onLoggedIn.
     */
    public Intent mIntent;

    @Override
    protected int getDefaultTheme() {
        return R.style.AppTheme_Login;
    }

    /**
     * @see BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the setting is already in place while
        // BaseActivity.onCreate runs.
        setCheckForegroundTask(false);
        super.onCreate(savedInstanceState);
        setShowLocalNotification(false);
        mIntent = getIntent();
        // When the launcher icon starts a new instance while this task already has other
        // activities below it, the new instance finishes so the existing task comes back instead.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        Crashlytics.start(this);
        TapjoyConnect.requestTapjoyConnect(getApplicationContext(), "YOUR_TAPJOY_APP_ID",
                "YOUR_TAPJOY_SECRET_KEY");

        setContentView(R.layout.activity_base);
        handleIntent(getIntent());
        // A fragment restored after recreation is kept; a new one is added only when the container
        // is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        if (fragment == null) {
            if ("release".contains("release")) {
                addFragment(new LoginSelectionFragment(), null, false);
            } else {

                addFragment(new DeveloperFragment(), null, false);
            }
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra gives -1, which matches no case.
            int launchMode = intent.getIntExtra("launch_mode_key", -1);
            switch (launchMode) {
                // invalid credentials
                case 1:
                    // The dialog is posted to the UI thread and skipped when the activity is
                    // finishing or flagged as in the background.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !isInBackground) {
                                new AlertDialogPro.Builder(LoginActivity.this)
                                        .setTitle(R.string.error_login_title)
                                        .setMessage(R.string.invalid_credentials)
                                        .setPositiveButton(getString(R.string.ok), null).show();
                            }
                        }
                    });
                    // Command 666 is sent once the connector answers, whether or not the
                    // connection came back with an exception.
                    XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                        @Override
                        public void onConnectionEstablished(XmppConnection xmppConnection, XMPPException ex) {
                            AnsaService.notifyClients(666, null);
                        }
                    });
                    break;
            }
            if (intent.hasExtra("friend_request_jid_key")) {
                // Only one pending friend request is fetched at a time: nothing is loaded while
                // the shared list holds any entry.
                if (PENDING_FRIEND_REQUESTS.isEmpty()) {
                    new UsersDAO().getUserAsync(intent.getStringExtra("friend_request_jid_key"), new IAsyncTransactionListener<VCard>() {
                        @Override
                        public void onTransactionComplete(VCard vCard) {
                            // In effect, only a non-null card whose groups include neither
                            // "Friends" nor "invite_send" is queued.
                            if ((vCard == null || (!vCard.getUserGroups().contains("Friends")
                            && !vCard.getUserGroups().contains("invite_send"))) && vCard != null) {
                                PENDING_FRIEND_REQUESTS.add(vCard);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * @see LoginFragment.ILoginCallback#onLoggedIn(XmppConnection)
     */
    @Override
    public void onLoggedIn(XmppConnection xmppConnection) {
        Log.d(LoginActivity.class.getSimpleName(), "onLoggedIn");
        Bundle extras = mIntent.getExtras();
        String sharedAction = mIntent.getAction();
        // A send without a stream extra just closes this screen, because finish runs whether or
        // not ShareActivity was started.
        if (Intent.ACTION_SEND.equals(sharedAction)) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Intent intent = new Intent(LoginActivity.this, ShareActivity.class);
                intent.setAction(sharedAction);
                intent.putExtras(extras);
                ShareActivity.startActivity(this, intent);
            }
            finish();
        } else {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            // Launch extras, such as a friend request jid, are carried on into MainActivity.
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            // The user's avatar is fetched only when it is not already cached.
            if (!AnsaApplication.getInstance().isUserAvatarInCache()) {
                AnsaApplication.getInstance().updateUserAvatar();
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        // Only the phone-check fragment asks before leaving; every other fragment uses normal back
        // handling.
        if (currentFragment instanceof CheckPhoneFragment) {
            new AlertDialogPro.Builder(LoginActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.exit_check_number)
                    .setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                                @Override
                                public void onConnectionEstablished(XmppConnection xmppConnection, XMPPException ex) {
                                    // The disconnect happens only when the connection came back
                                    // without an exception, but the activity finishes in both
                                    // cases.
                                    if (ex == null) {
                                        xmppConnection.disconnect();
                                    }
                                    LoginActivity.this.finish();
                                }
                            });
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_button_no), null).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task and closes the
     * activities above it.
     */
    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
