/*
 * Changes the account password. The form takes the current password and the new one twice, and a
 * TextLimitWatcher caps each field at 32 characters. submit, triggered from ChangeFragment's save
 * item, checks the lengths, that the two new entries agree, that the new password differs from the
 * stored one, that the old one matches it, and that a connection is usable. Only after all of
 * these pass is the new password sent through the XMPP connection behind a progress dialog.
 * Success either finishes a ManagerActivity host or pops the "changePassword" back-stack entry.
 */
package com.selvovia.messenger.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.misc.TextLimitWatcher;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.XMPPException;

public class ChangePasswordFragment extends ChangeFragment implements IBackPressable {

    EditText mPassword;
    EditText mPassword1;
    EditText mPassword2;
    private TextView errorPassword1;
    private TextView errorPassword2;
    private TextView errorPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        mPassword = (EditText) v.findViewById(R.id.password);
        mPassword1 = (EditText) v.findViewById(R.id.password1);
        mPassword2 = (EditText) v.findViewById(R.id.password2);

        errorPassword1 = (TextView) v.findViewById(R.id.password1_error);
        errorPassword2 = (TextView) v.findViewById(R.id.password2_error);
        errorPassword = (TextView) v.findViewById(R.id.passwordError);

        mPassword.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);
        mPassword1.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);
        mPassword2.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);

        // Each watcher is bound to the field it watches, with limit 32, the same upper bound that
        // submit checks.
        mPassword.addTextChangedListener(new TextLimitWatcher(mPassword, 32));
        mPassword1.addTextChangedListener(new TextLimitWatcher(mPassword1, 32));
        mPassword2.addTextChangedListener(new TextLimitWatcher(mPassword2, 32));

        return v;
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.change_password);
    }

    @Override
    public boolean onBackPressed() {
        KeyboardHelper.hideKeyboard(getActivity(), mPassword);
        KeyboardHelper.hideKeyboard(getActivity(), mPassword1);
        KeyboardHelper.hideKeyboard(getActivity(), mPassword2);

        return false;
    }

    @Override
    protected void submit() {
        // Labels are hidden at once so that only errors from this submit remain.
        hideError(errorPassword, false);
        hideError(errorPassword1, false);
        hideError(errorPassword2, false);

        String password = mPassword.getText().toString();
        String newPassword = mPassword1.getText().toString();
        String newPasswordRepeat = mPassword2.getText().toString();
        // Every check runs, and a later message on the same label overwrites an earlier one.
        boolean wasError = false;

        // A current password outside 6 to 32 gets the same text as the mismatch check below, so
        // the label reads the same in both cases.
        if (!Helper.isValidText(password, 6, 32)) {
            showError(errorPassword, getString(R.string.old_password_wrong));
            wasError = true;
        }

        // check passwords are equals
        if (!newPassword.equals(newPasswordRepeat)) {
            // Example: new "secret1" and repeat "abc" first set the mismatch text here, and then
            // the length check on the repeat replaces it.
            showError(errorPassword2, getString(R.string.passwords_not_equals));
            wasError = true;
        }

        if (!Helper.isValidText(newPassword, 6, 32)) {
            // The 6 and 32 are format arguments filled into the length message.
            showError(errorPassword1, getString(R.string.password_invalid_length, 6, 32));
            wasError = true;
        }

        if (!Helper.isValidText(newPasswordRepeat, 6, 32)) {
            showError(errorPassword2, getString(R.string.password_invalid_length, 6, 32));
            wasError = true;
        }

        // If the stored value is null, equals is false and no same-password error is raised.
        if (newPassword.equals(AnsaApplication.getSecurePreferences().getString("password", null))) {
            showError(errorPassword1, getString(R.string.password_same));
            wasError = true;
        }

        // The current password is compared with the value stored under "password", and a null
        // stored value always yields this error.
        if (!password.equals(AnsaApplication.getSecurePreferences().getString("password", null))) {
            showError(errorPassword, getString(R.string.old_password_wrong));
            wasError = true;
        }

        // A missing connection only raises a toast, but it still stops the request.
        if (!XmppConnector.canUseConnection()) {
            ThreadSafeHelper.broadcastToast(R.string.no_connection, Toast.LENGTH_SHORT);
            wasError = true;
        }

        if (!wasError) {
            // hide keyboard
            KeyboardHelper.hideKeyboard(getActivity(), mPassword);
            KeyboardHelper.hideKeyboard(getActivity(), mPassword1);
            KeyboardHelper.hideKeyboard(getActivity(), mPassword2);

            showProgressDialog(R.string.change_password_progress);

            // Here newPassword equals newPasswordRepeat, so either can be sent.
            final String pass = newPassword;

            // change password on server
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, final XMPPException e) {
                    // Unlike the email screen, no timeout is scheduled. On connection failure the
                    // dialog is closed and the error is shown.
                    if (e != null) {
                        // On connection failure the dialog closes and the exception text appears
                        // as a toast.
                        hideProgressDialog();
                        ThreadSafeHelper.broadcastToast(e.toString(), Toast.LENGTH_SHORT);
                    } else {
                        connection.changePassword(pass, new XmppConnectionListener() {
                            @Override
                            public void onChangePassword() {
                                // The dialog is closed before navigation is posted to the UI
                                // thread.
                                hideProgressDialog();

                                ThreadSafeHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null when the fragment was detached before the reply
                                        // arrived, in which case nothing happens.
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            // A ManagerActivity host closes with RESULT_OK.
                                            // Otherwise the back stack is popped through the entry
                                            // named "changePassword", inclusive.
                                            if (activity instanceof ManagerActivity) {
                                                activity.setResult(FragmentActivity.RESULT_OK);
                                                activity.finish();
                                            } else
                                                activity.getSupportFragmentManager().popBackStackImmediate("changePassword", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                // Unlike the email and name screens, this calls the listener's own
                                // onError first, before the dialog closes and the toast appears.
                                super.onError(e);
                                hideProgressDialog();
                                ThreadSafeHelper.broadcastToast(e.toString(), Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            });
        }
    }
}
