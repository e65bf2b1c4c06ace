/*
 * Hosts the phone-number check screen for a running session, with local notifications turned off
 * and the base class's phone-verification check returning false. On a fresh start it adds a
 * CheckPhoneFragment, passing the boolean "flag_key" extra. Leaving that fragment with back drops
 * the XMPP connection and notifies service clients, but only when MainActivity started this screen
 * for a result with a request code other than 101.
 */
package com.selvovia.messenger.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.fragments.CheckPhoneFragment;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;

public class ChangePhoneActivity extends BaseActivity {
    /**
     * @see BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        setShowLocalNotification(false);
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and adding another would stack a second copy.
        if (savedInstanceState == null) {
            addFragment(CheckPhoneFragment.instance(getIntent().getBooleanExtra("flag_key", false)), null, false);
        }
    }

    /**
     * @see BaseActivity#closeIfPhoneNotVerified()
     */
    @Override
    protected boolean closeIfPhoneNotVerified() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getToolbar().getBackground().setAlpha(255);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        // Back behaves normally in any of these cases: another fragment is showing, no activity is
        // waiting for a result (getCallingActivity is null), the caller is not MainActivity, or
        // the request code extra is 101.
        if (!(f instanceof CheckPhoneFragment) || getCallingActivity() == null
                || !getCallingActivity().getClassName().equals(MainActivity.class.getName())
                || getIntent().getIntExtra("request_code_key", -1) == 101) {
            super.onBackPressed();
            return;
        }
        // The disconnect runs off the UI thread, and the null check covers the case where no
        // connection exists yet.
        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
            @Override
            public void runImpl() {
                XmppConnection connection = XmppConnector.getConnection();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        // Command 57 goes out at once, without waiting for the background disconnect to finish.
        AnsaService.notifyClients(57, null);
        super.onBackPressed();
    }
}
