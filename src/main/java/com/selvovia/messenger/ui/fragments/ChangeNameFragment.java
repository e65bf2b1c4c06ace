/*
 * Lets the user edit first and last name. A factory method stores the current names in the
 * fragment arguments, and onCreateView prefills the fields from them. submit is called from
 * ChangeFragment's save item. It trims and checks both names, then sends them through the XMPP
 * connection behind a progress dialog. On success the host activity gets RESULT_OK followed by a
 * back press.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPException;

public class ChangeNameFragment extends ChangeFragment implements IBackPressable {

    private EditText mFirstname;
    private EditText mLastname;
    private TextView errorFirstName;
    private TextView errorLastName;

    /**
     * Use this rather than the constructor to get prefilled fields. The two keys are the ones read
     * back in onCreateView, so changing one means changing both.
     */
    public static ChangeNameFragment instance(String firstname, String lastname) {
        ChangeNameFragment fragment = new ChangeNameFragment();
        Bundle args = new Bundle();
        args.putString("firstname_key", firstname);
        args.putString("lastname_key", lastname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_name, container, false);

        mFirstname = (EditText) v.findViewById(R.id.first_name);
        mLastname = (EditText) v.findViewById(R.id.last_name);

        errorFirstName = (TextView) v.findViewById(R.id.firstNameError);
        errorLastName = (TextView) v.findViewById(R.id.lastNameError);

        // Without arguments, such as after the plain constructor, the fields keep whatever text
        // the layout gives them.
        if (getArguments() != null) {
            String fName = getArguments().getString("firstname_key");
            String lName = getArguments().getString("lastname_key");

            mFirstname.setText(fName);
            mLastname.setText(lName);
        }

        mFirstname.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);
        mLastname.setOnFocusChangeListener(KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER);

        return v;
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.change_name);
    }

    @Override
    public boolean onBackPressed() {
        KeyboardHelper.hideKeyboard(getActivity(), mFirstname);
        KeyboardHelper.hideKeyboard(getActivity(), mLastname);

        return false;
    }

    @Override
    protected void submit() {
        // Labels are hidden at once so that only errors from this submit remain.
        hideError(errorFirstName, false);
        hideError(errorLastName, false);

        String enteredFirstName = mFirstname.getText().toString();
        String enteredLastName = mLastname.getText().toString();

        // Trimming comes before the checks, so "  Ann " is both checked and sent as "Ann", and a
        // name made only of spaces becomes empty.
        enteredFirstName = enteredFirstName.trim();
        enteredLastName = enteredLastName.trim();

        boolean firstNameValid = Helper.isValidText(enteredFirstName, 1, 32);
        boolean lastNameValid = Helper.isValidText(enteredLastName, 0, 32);

        boolean wasError = false;
        // Each name is checked on its own: the first name needs 1 to 32 characters, the last name
        // may be empty but is at most 32.
        if (!firstNameValid) {
            showError(errorFirstName, getString(R.string.first_name_invalid));
            wasError = true;
        }
        if (!lastNameValid) {
            showError(errorLastName, getString(R.string.last_name_invalid));
            wasError = true;
        }

        // check symbols
        Pattern p = Pattern.compile("[^\\p{L}\\- ]", Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(enteredFirstName);
        // Runs even if the length check already failed, so this message replaces the length
        // message on the same label.
        if (m.find()) {
            showError(errorFirstName, getString(R.string.name_contains_not_allowed_characters, getString(R.string.first_name)));
            wasError = true;
        }

        m = p.matcher(enteredLastName);
        // An empty last name has no characters to match, so it passes this check.
        if (m.find()) {
            showError(errorLastName, getString(R.string.name_contains_not_allowed_characters, getString(R.string.last_name)));
            wasError = true;
        }

        // A missing connection only raises a toast, but it still stops the request.
        if (!XmppConnector.canUseConnection()) {
            ThreadSafeHelper.broadcastToast(R.string.no_connection, Toast.LENGTH_SHORT);
            wasError = true;
        }

        if (!wasError) {
            // hide keyboard
            KeyboardHelper.hideKeyboard(getActivity(), mFirstname);
            KeyboardHelper.hideKeyboard(getActivity(), mLastname);

            showProgressDialog(R.string.change_name_progress);

            // Final copies of the trimmed values, captured by the anonymous listeners.
            final String firstName = enteredFirstName;
            final String lastName = enteredLastName;

            // change name on server
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, final XMPPException e) {
                    // On connection failure the dialog is closed and the error is shown. No
                    // timeout is scheduled on this screen.
                    if (e != null) {
                        hideProgressDialog();
                        ThreadSafeHelper.broadcastToast(e.toString(), Toast.LENGTH_SHORT);
                    } else {
                        connection.changeName(firstName, lastName, new XmppConnectionListener() {
                            @Override
                            public void onChangeName() {
                                // The dialog is closed before navigation is posted to the UI
                                // thread.
                                hideProgressDialog();

                                ThreadSafeHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null when the fragment was detached before the reply
                                        // arrived, in which case nothing happens.
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            activity.setResult(Activity.RESULT_OK);
                                            // Sets RESULT_OK and then hands off to the activity's
                                            // own back handling, instead of finishing or popping
                                            // directly as the email and password screens do.
                                            activity.onBackPressed();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                // On a server error the dialog closes and the exception text
                                // appears as a toast.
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
