package com.selvovia.messenger.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.google.android.gcm.GCMRegistrar;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.receivers.NetworkChangeReceiver;
import com.selvovia.messenger.services.GCMIntentService;
import com.selvovia.messenger.ui.misc.TextWatcherAbstract;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Login screen: a user name or e-mail address and a password. An e-mail address is first turned
 * into the account's name through the server. A successful login stores the credentials in the
 * secure preferences ("user", "password"), registers the device for pushes and hands the
 * connection to the host activity through ILoginCallback. Stored credentials log in on their own
 * when the screen opens. The screen also starts the password reset.
 * <p/>
 * RegistrationFragment builds on this class (isRegistration): it logs in itself after creating
 * the account and calls registerDevice; the host is told once the new user's vCard is loaded, so
 * the next screen sees the account's phone requirement.
 */
public class LoginFragment extends BaseFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Implemented by the activity that hosts the login, to move on once logged in.
     */
    public interface ILoginCallback {
        void onLoggedIn(XmppConnection xmppConnection);
    }

    /**
     * Set by RegistrationFragment before any lifecycle callback.
     */
    protected boolean isRegistration = false;

    /**
     * The logged-in connection while a registration waits for the user's vCard.
     */
    private XmppConnection registeredConnection;

    /**
     * Stored credentials are tried once per fragment, not again after a failure.
     */
    private boolean isAutoLoginDone = false;

    private EditText username;
    private EditText password;
    private TextView errorHint;
    private MenuItem itemNext;

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        username = (EditText) view.findViewById(R.id.et_username);
        password = (EditText) view.findViewById(R.id.et_password);
        errorHint = (TextView) view.findViewById(R.id.error_hint);

        username.setOnFocusChangeListener(FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER);
        password.setOnFocusChangeListener(FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER);

        TextWatcher watcher = new TextWatcherAbstract() {
            @Override
            public void afterTextChanged(Editable s) {
                // itemNext is null until onCreateOptionsMenu has run.
                if (itemNext != null) {
                    itemNext.setEnabled(isFormFilled());
                }
            }
        };
        username.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && isFormFilled()) {
                    onLoginPressed();
                }
                return false;
            }
        });

        view.findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordPressed();
            }
        });

        getSupportActionBar().show();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isRegistration || isAutoLoginDone) {
            return;
        }
        isAutoLoginDone = true;

        String storedUser = AnsaApplication.getSecurePreferences().getString("user", null);
        String storedPassword = AnsaApplication.getSecurePreferences().getString("password", null);
        if (!TextUtils.isEmpty(storedUser)) {
            username.setText(storedUser);
        }

        // A session that is still logged in, e.g. when content is shared into the app, goes on at
        // once; otherwise a stored account logs in again.
        if (AnsaApplication.isLoggedIn() && XmppConnector.canUseConnection()) {
            onLoginCompleted(XmppConnector.getConnection());
        } else if (!TextUtils.isEmpty(storedUser) && !TextUtils.isEmpty(storedPassword)) {
            login(storedUser, storedPassword);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_login, menu);
        itemNext = menu.findItem(R.id.next);
        itemNext.setEnabled(isFormFilled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.next) {
            onLoginPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends this device's push token with the logged-in connection. Without a token yet, the GCM
     * registration is started and GCMIntentService sends the token when it arrives. Nothing is
     * sent while pushes are switched off. A registration calls this once logged in, so the
     * connection is kept until the new user's vCard arrives.
     */
    protected void registerDevice(XmppConnection connection) {
        if (isRegistration) {
            registeredConnection = connection;
        }

        Context context = AnsaApplication.getInstance();
        if (!AnsaApplication.getSecurePreferences().getBoolean("push_key", true)) {
            return;
        }
        String regId = GCMRegistrar.getRegistrationId(context);
        if (TextUtils.isEmpty(regId)) {
            GCMIntentService.registerDevice(context, true);
        } else {
            connection.registerDeviceAsync(regId);
        }
    }

    @Override
    protected <T> void handleMessageFromServiceImpl(int command, T object) {
        super.handleMessageFromServiceImpl(command, object);
        // 47: the current user's vCard is loaded. A registration moves on only now, so that
        // the next screen knows whether the phone must be verified.
        if (command == 47 && object instanceof VCard && isRegistration && registeredConnection != null) {
            XmppConnection connection = registeredConnection;
            registeredConnection = null;
            onLoginCompleted(connection);
        }
    }

    private boolean isFormFilled() {
        return username != null && password != null && username.length() > 0 && password.length() > 0;
    }

    /**
     * Only the first failing check is shown. An input with '@' is checked as an e-mail address,
     * anything else as a user name.
     */
    private void onLoginPressed() {
        final String loginString = username.getText().toString().trim();
        final String passwordString = password.getText().toString();

        username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (TextUtils.isEmpty(loginString)) {
            showError(username, getString(R.string.error_wrong_email_empty));
        } else if (loginString.contains("@") && !Helper.isValidEmail(loginString, 1, 254)) {
            showError(username, getString(R.string.error_wrong_email));
        } else if (!loginString.contains("@") && !Helper.isValidText(loginString, 3, 32)) {
            showError(username, getString(R.string.error_wrong_login_length, 3, 32));
        } else if (TextUtils.isEmpty(passwordString)) {
            showError(password, getString(R.string.error_wrong_password_empty));
        } else {
            KeyboardHelper.hideKeyboard(getActivity(), username);
            KeyboardHelper.hideKeyboard(getActivity(), password);
            login(loginString, passwordString);
        }
    }

    private void showError(EditText field, String error) {
        errorHint.setText(error);
        errorHint.setVisibility(View.VISIBLE);
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
    }

    /**
     * Connects, resolves an e-mail address to its user name, then logs in with the user's vCard.
     */
    private void login(final String loginString, final String passwordString) {
        if (!NetworkChangeReceiver.isConnected(getActivity())) {
            ThreadSafeHelper.broadcastToast(R.string.error_no_internet_connection, Toast.LENGTH_SHORT);
            return;
        }
        showProgressDialog(R.string.please_wait);

        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(final XmppConnection connection, XMPPException e) {
                if (e != null || connection == null) {
                    hideProgressDialog();
                    ThreadSafeHelper.broadcastToast(R.string.error_cant_establish_connection, Toast.LENGTH_SHORT);
                    return;
                }
                // The shared connection may still be logged in from an earlier session.
                if (connection.isAuthenticated()) {
                    ThreadSafeHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoginCompleted(connection);
                        }
                    });
                    return;
                }
                if (Helper.isValidEmail(loginString, 1, 254)) {
                    connection.getJidByEmail(loginString, new XmppConnectionListener() {
                        @Override
                        public void onGetLogin(String jid) {
                            login(connection, Helper.getShortJid(jid.trim()), passwordString);
                        }

                        @Override
                        public void onError(Exception exception) {
                            // No account has this address.
                            onLoginFailed(connection, exception, true);
                        }
                    });
                } else {
                    login(connection, loginString, passwordString);
                }
            }
        });
    }

    private void login(final XmppConnection connection, final String usernameString, final String passwordString) {
        connection.login(AnsaApplication.getInstance(), usernameString, passwordString, true, new XmppConnectionListener() {
            @Override
            public void onLogin() {
                // The credentials are stored before anything else, so a later start and the
                // network-change login use them.
                AnsaApplication.getSecurePreferences().edit().putString("user", usernameString)
                        .putString("password", passwordString).commit();
                registerDevice(connection);
                onLoginCompleted(connection);
            }

            @Override
            public void onError(Exception exception) {
                // Smack reports a refused login as "SASL authentication ... failed".
                String message = exception.getMessage();
                boolean isInvalidCredentials = exception instanceof XMPPException && message != null
                        && message.toLowerCase().contains("authentication");
                onLoginFailed(connection, exception, isInvalidCredentials);
            }
        });
    }

    private void onLoginCompleted(XmppConnection connection) {
        Log.d(TAG, "logged in");
        hideProgressDialog();
        if (isAdded() && getActivity() instanceof ILoginCallback) {
            ((ILoginCallback) getActivity()).onLoggedIn(connection);
        }
    }

    /**
     * The stored password is dropped, so it is not tried again. After a failed XMPP login the
     * connection is closed: Smack does not authenticate again on a stream whose login was refused,
     * and the next attempt connects anew. The close runs on the connector's own thread, so that
     * attempt's connect waits for it instead of reopening the stream while it is being closed.
     */
    private void onLoginFailed(final XmppConnection connection, Exception exception, boolean isInvalidCredentials) {
        Log.d(TAG, "login failed: " + exception);
        hideProgressDialog();
        AnsaApplication.getSecurePreferences().edit().remove("password").commit();
        if (exception instanceof XMPPException) {
            ThreadSafeHelper.XMPP_CONNECTOR_EXECUTOR.submit(new PriorityRunnable() {
                @Override
                public void runImpl() {
                    if (connection.isConnected() && !connection.isAuthenticated()) {
                        connection.disconnect();
                    }
                }
            });
        }

        if (isAdded()) {
            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.error_login_title)
                    .setMessage(isInvalidCredentials ? R.string.invalid_credentials : R.string.xmpp_general_error)
                    .setPositiveButton(getString(R.string.ok), null).show();
        }
    }

    /**
     * Asks the server to reset the password of the user name or e-mail address typed in the
     * login field, and shows the outcome.
     */
    private void onForgotPasswordPressed() {
        String loginString = username.getText().toString().trim();
        if (TextUtils.isEmpty(loginString)) {
            showError(username, getString(R.string.error_wrong_email_empty));
            return;
        }
        KeyboardHelper.hideKeyboard(getActivity(), username);
        showProgressDialog(R.string.please_wait);

        XmppConnection.resetPasswordAsync(loginString, new XmppConnectionListener() {
            @Override
            public void onResetPassword(int code) {
                hideProgressDialog();
                if (!isAdded()) {
                    return;
                }
                if (code == 200) {
                    new AlertDialogPro.Builder(getActivity())
                            .setTitle(R.string.title_success)
                            .setMessage(R.string.letter_sent_to_email)
                            .setPositiveButton(getString(R.string.ok), null).show();
                } else {
                    new AlertDialogPro.Builder(getActivity())
                            .setTitle(R.string.title_error)
                            .setMessage(getString(R.string.request_error_string, String.valueOf(code)))
                            .setPositiveButton(getString(R.string.ok), null).show();
                }
            }

            @Override
            public void onError(Exception exception) {
                hideProgressDialog();
                if (!isAdded()) {
                    return;
                }
                // An unknown e-mail address comes back as IllegalArgumentException.
                new AlertDialogPro.Builder(getActivity())
                        .setTitle(R.string.title_error)
                        .setMessage(exception instanceof IllegalArgumentException
                                ? R.string.error_email_not_right : R.string.error_check_internet_connection)
                        .setPositiveButton(getString(R.string.ok), null).show();
            }
        });
    }

    private final View.OnFocusChangeListener FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // Gaining focus hides the error text and clears that field's marker.
            KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER.onFocusChange(v, hasFocus);
            if (hasFocus) {
                errorHint.setVisibility(View.GONE);
                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    };
}
