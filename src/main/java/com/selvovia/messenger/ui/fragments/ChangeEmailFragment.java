/*
 * Lets the signed-in user change the account email. The form takes the current password and the
 * new email twice, and submit checks all of them locally before asking the XMPP connection to
 * change the email on the server. ChangeFragment supplies the error-label helpers and calls submit
 * from its save menu item. While the request runs, a progress dialog is shown, and a 30-second
 * timer held in the future field closes it if no answer comes. Each server callback cancels that
 * timer. On success the screen either finishes a ManagerActivity host or pops its own back-stack
 * entry.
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
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;

public class ChangeEmailFragment extends ChangeFragment implements IBackPressable {

    EditText mPassword;
    EditText mEmail1;
    EditText mEmail2;
    private TextView errorEmail1;
    private TextView errorEmail2;
    private TextView errorPassword;
    /**
     * Timeout task from the latest request. It is shared between submit and the server callbacks
     * so that any callback can cancel it, and it stays null until the first request is sent.
     */
    private ScheduledFuture future;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_email, container, false);

        mPassword = (EditText) v.findViewById(R.id.password);
        mEmail1 = (EditText) v.findViewById(R.id.email1);
        mEmail2 = (EditText) v.findViewById(R.id.email2);

        errorEmail1 = (TextView) v.findViewById(R.id.emailError1);
        errorEmail2 = (TextView) v.findViewById(R.id.emailError2);
        errorPassword = (TextView) v.findViewById(R.id.passwordError);

        mPassword.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);
        mEmail1.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);
        mEmail2.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);

        return v;
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.change_email);
    }

    @Override
    public boolean onBackPressed() {
        KeyboardHelper.hideKeyboard(getActivity(), mPassword);
        KeyboardHelper.hideKeyboard(getActivity(), mEmail1);
        KeyboardHelper.hideKeyboard(getActivity(), mEmail2);

        return false;
    }

    @Override
    protected void submit() {
        // Labels are hidden at once, without animation, so only errors from this submit remain
        // visible. hideError does nothing while the fragment is detached.
        hideError(errorEmail1, false);
        hideError(errorEmail2, false);
        hideError(errorPassword, false);

        String password = mPassword.getText().toString();
        String em1 = mEmail1.getText().toString();
        String em2 = mEmail2.getText().toString();
        // Every check below runs even after one fails, so several labels can show at once. A later
        // showError on the same label replaces the earlier text.
        boolean wasError = false;

        if (!Helper.isValidText(password, 6, 32)) {
            showError(errorPassword, getString(R.string.password_invalid));
            wasError = true;
        }

        if (!Helper.isValidEmail(em1, 1, 254)) {
            showError(errorEmail1, getString(R.string.email_invalid));
            wasError = true;
        }

        if (!Helper.isValidEmail(em2, 1, 254)) {
            showError(errorEmail2, getString(R.string.email_invalid));
            wasError = true;
        }

        // check emails are equals
        if (!em1.equals(em2)) {
            showError(errorEmail2, getString(R.string.emails_not_equals));
            wasError = true;
        }

        // The new email has to differ from the email on the current user object.
        if (em1.equals(AnsaApplication.getCurrentUser().getEmail())) {
            showError(errorEmail1, getString(R.string.email_same));
            wasError = true;
        }

        // The entered password is compared with the value stored under "password". If null comes
        // back, equals is false and the wrong-password error shows.
        if (!password.equals(AnsaApplication.getSecurePreferences().getString("password", null))) {
            showError(errorPassword, getString(R.string.password_wrong));
            wasError = true;
        }

        // A missing connection only raises a toast, but wasError still stops the request.
        if (!XmppConnector.canUseConnection()) {
            ThreadSafeHelper.broadcastToast(R.string.no_connection, Toast.LENGTH_SHORT);
            wasError = true;
        }

        if (!wasError) {
            // hide keyboard
            KeyboardHelper.hideKeyboard(getActivity(), mPassword);
            KeyboardHelper.hideKeyboard(getActivity(), mEmail1);
            KeyboardHelper.hideKeyboard(getActivity(), mEmail2);

            showProgressDialog(R.string.change_email_progress);

            // A timer from an earlier submit is cancelled first, so only the newest one stays
            // pending.
            if (future != null) {
                future.cancel(true);
            }

            // give up waiting for the server after a timeout
            future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs only if no callback cancelled it within 30 seconds. It closes the
                    // dialog and shows a no-connection toast.
                    hideProgressDialog();
                    ThreadSafeHelper.broadcastToast(getString(R.string.no_internet_connection, ""), Toast.LENGTH_SHORT);
                }
            }, 30, TimeUnit.SECONDS);

            // Copied into a final local so the anonymous listeners can capture it.
            final String email = em1;

            // change email on server
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, final XMPPException e) {
                    // On connection failure the timer is stopped, the dialog closed and the error
                    // shown.
                    if (e != null) {
                        if (future != null) {
                            future.cancel(true);
                        }
                        hideProgressDialog();
                        ThreadSafeHelper.broadcastToast(e.toString(), Toast.LENGTH_SHORT);
                    } else {
                        // The connection is used only when e is null.
                        connection.changeEmail(email, new XmppConnectionListener() {
                            @Override
                            public void onChangeEmail() {
                                // The timer is cancelled before the dialog closes, so the timeout
                                // toast does not follow a success.
                                if (future != null)
                                    future.cancel(true);

                                hideProgressDialog();
                                // Navigation goes through runOnUiThread. getActivity is checked
                                // for null because the fragment may have been detached before the
                                // reply arrived.
                                ThreadSafeHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            // A ManagerActivity host closes with RESULT_OK. Any
                                            // other host pops the back stack up to and including
                                            // the entry named "changeEmail", so the transaction
                                            // that added this fragment needs that name for the pop
                                            // to remove it.
                                            if (activity instanceof ManagerActivity) {
                                                activity.setResult(FragmentActivity.RESULT_OK);
                                                activity.finish();
                                            } else
                                                activity.getSupportFragmentManager().popBackStackImmediate("changeEmail", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                // On a server error the timer is stopped, the dialog is closed and
                                // the exception text appears as a toast.
                                if (future != null)
                                    future.cancel(true);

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
