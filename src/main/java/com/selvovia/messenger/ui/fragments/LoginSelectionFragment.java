package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.xmpp.XmppConnector;

/**
 * Start screen: log in or create an account. A stored account, or a session that is still logged
 * in, skips this screen and goes straight to LoginFragment, which logs in.
 */
public class LoginSelectionFragment extends BaseFragment {

    @Override
    protected void initActionBar() {
        // The start screen has no action bar; the next screens show it again.
        getSupportActionBar().hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && (hasStoredAccount()
                || (AnsaApplication.isLoggedIn() && XmppConnector.canUseConnection()))) {
            // On the back stack, so back from a failed login returns to this screen.
            replaceFragment(new LoginFragment(), null, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_selection, container, false);

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new LoginFragment(), null, true);
            }
        });
        view.findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new RegistrationFragment(), null, true);
            }
        });
        return view;
    }

    private boolean hasStoredAccount() {
        return !TextUtils.isEmpty(AnsaApplication.getSecurePreferences().getString("user", null))
                && !TextUtils.isEmpty(AnsaApplication.getSecurePreferences().getString("password", null));
    }
}
