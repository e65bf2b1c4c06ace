/*
 * Runs the account-creation screen on top of the inherited login screen: it collects a username,
 * email, password and optional avatar, checks them locally, then registers and logs in over XMPP.
 * onDonePressed validates the form and asks XmppConnector for a connection, whose
 * LoginConnectionListener chains register, then login, then device registration, credential
 * storage and avatar upload. While the username is typed, CheckUsernameTask asks an HTTP endpoint
 * whether the name exists and sets the indicator icon; isCanceled keeps a late answer from
 * overwriting a local rejection. Camera or gallery results pass through UploadPhotoDialog, which
 * reports a Bitmap to done(); done() stores the scaled file path in avatarThumb, which the upload
 * later reads. The repeats field carries state between successive onError calls.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.interfaces.ILoadListener;
import com.selvovia.messenger.network.amazon.AmazonUploader;
import com.selvovia.messenger.receivers.NetworkChangeReceiver;
import com.selvovia.messenger.ui.dialogs.UploadPhotoDialog;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.Constants;
import com.selvovia.messenger.utils.misc.DispatchableLinkMovement;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.misc.TextLimitWatcher;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPException;

public class RegistrationFragment extends LoginFragment
        implements IBackPressable, ILoadListener {

    {
        // Runs on every construction, before onCreate, so each instance has the inherited
        // isRegistration flag set to true.
        isRegistration = true;
    }

    /**
     * Starts at 100 pixels and is replaced in onCreateView from a dimension resource; done()
     * scales the chosen avatar to this height.
     */
    private int CROP_AVATAR_HEIGHT = 100;

    /**
     * Starts at 100 pixels and is replaced in onCreateView; it is both the scale width in done()
     * and the size handed to UploadPhotoDialog.
     */
    private int CROP_AVATAR_WIDTH = 100;

    private ImageView avatar;
    private ImageView isUserExist;
    private EditText email;
    private EditText username;
    /**
     * Absolute path of the scaled PNG written by done(). It stays null until an avatar is chosen,
     * and in that case uploadAvatarToServer only refreshes the current user.
     */
    private String avatarThumb;
    private EditText password;
    private TextView errorHint;
    private TextView selAvatar;
    /**
     * Set to true when the typed username fails the local check and to false when a server check
     * starts, so a CheckUsernameTask still running cannot replace the rejection icon.
     */
    private boolean isCanceled;

    /**
     * Keeps the username, email and password as read when Done was pressed, so later edits to the
     * fields do not change what gets registered or stored.
     */
    private class LoginConnectionListener implements XmppConnector.IGetConnectionListener {

        final String usernameString;
        final String emailString;
        final String passwordString;

        public LoginConnectionListener(String username, String email, String password) {

            this.usernameString = username;
            this.emailString = email;
            this.passwordString = password;
        }

        @Override
        public void onConnectionEstablished(final XmppConnection connection, XMPPException e) {

            // A null exception means a connection is available; any exception ends the attempt
            // with a no-connection toast and no registration.
            if (e == null) {
                // The same listener object receives the register, login and error callbacks,
                // because onRegister passes it on to connection.login.
                XmppConnectionListener registrationListener = new XmppConnectionListener() {

                    private void onUserAlreadyExists() {

                        // Callbacks can arrive after the fragment is detached, so the views are
                        // touched only while it is added.
                        if (RegistrationFragment.this.isAdded()) {
                            username.setText(null);
                            username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
                        }
                    }

                    @Override
                    public void onRegister() {
                        // Also called directly from onError to retry a name that already exists as
                        // a login with the typed password; success continues in onLogin and
                        // failure comes back to onError.
                        connection.login(getActivity(), usernameString, passwordString, false, this);
                    }

                    @Override
                    public void onLogin() {
                        // Runs only after a successful login: the device is registered, the
                        // credentials go into secure preferences, then the avatar upload or user
                        // refresh starts.
                        registerDevice(connection);
                        AnsaApplication.getSecurePreferences().edit().putString("user", usernameString)
                                .putString("password", passwordString).commit();

                        uploadAvatarToServer(connection, avatarThumb);
                    }

                    @Override
                    public void onError(Exception e) {

                        String error = e.getMessage();
                        if (!TextUtils.isEmpty(error)) {
                            // Strips the status prefix, so "(400) User already exists" becomes
                            // "User already exists" for the contains checks below; a null or empty
                            // message becomes "" and shows an empty hint.
                            error = error.replace("(400) ", "");
                        } else {
                            error = "";
                        }

                        if (RegistrationFragment.this.isAdded()) {

                            // The first "User already exists" result sets repeats and is retried
                            // once as a login with the typed credentials. While repeats is above
                            // zero, the next error of any kind (the failed login) is reported as
                            // an existing user and the count resets to 0.
                            if (repeats > 0) {
                                onUserAlreadyExists();
                                error = getString(R.string.error_user_already_exists);
                                repeats = 0;
                            }

                            else if (error.contains("User already exists")) {
                                // With repeats at 0 the test succeeds and repeats becomes 1, so
                                // the login retry runs and the method returns early, skipping the
                                // account deletion and disconnect below.
                                if (repeats++ == 0) {
                                    onRegister();
                                    return;
                                }
                                onUserAlreadyExists();
                                error = getString(R.string.error_user_already_exists);
                            }

                            else if (error.contains("Email already in use by another account"))
                            {
                                // Clears the email field and marks it, leaving the username
                                // untouched so the user only has to change the address.
                                error = getString(R.string.error_email_already_used);
                                email.setText("");
                                email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
                            }

                            // Any message not matched above is shown as received, after the prefix
                            // strip.
                            errorHint.setText(error);
                            errorHint.setVisibility(View.VISIBLE);
                        }

                        // The partly created account is deleted and the connection closed off
                        // the UI thread. Delete runs first because it needs the still-open
                        // connection. This happens whether or not the fragment is attached.
                        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                            @Override
                            public void runImpl() {
                                connection.deleteAccount(null);
                                connection.disconnect();
                            }
                        });
                        // The progress dialog is closed and only the stored password is removed on
                        // every error; the stored user entry is left as it was.
                        hideProgressDialog();
                        AnsaApplication.getSecurePreferences().edit().remove("password").commit();
                    }
                };
                // The three empty strings fill the positional arguments between the password and
                // the email.
                connection.register(usernameString, passwordString, "", "", "", emailString, registrationListener);
            } else {
                // Closes the dialog opened by onDonePressed, because no registration callbacks
                // will follow.
                hideProgressDialog();
                ThreadSafeHelper.broadcastToast(R.string.error_no_internet_connection, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the soft keyboard hidden initially
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View returnedView = inflater.inflate(R.layout.fragment_registration, container, false);
        assert returnedView != null;

        isUserExist = (ImageView) returnedView.findViewById(R.id.is_user_exist);
        username = (EditText)returnedView.findViewById(R.id.et_username);
        avatar = (ImageView)returnedView.findViewById(R.id.iv_register_avatar);
        selAvatar = (TextView) returnedView.findViewById(R.id.tv_select_avatar);
        email = (EditText) returnedView.findViewById(R.id.et_email);
        password = (EditText) returnedView.findViewById(R.id.et_password);
        errorHint = (TextView) returnedView.findViewById(R.id.error_hint);
        TextView serviceText = (TextView) returnedView.findViewById(R.id.tv_service_text);

        // All three fields share one focus listener, which hides the error hint and clears the
        // field's marker when it gains focus.
        username.setOnFocusChangeListener(FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER);
        email.setOnFocusChangeListener(FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER);
        password.setOnFocusChangeListener(FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER);

        // Enables the Done menu item only while all three fields are non-empty; itemNext is null
        // until the options menu has been created.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (itemNext != null) {
                    itemNext.setEnabled(isFormFilled());
                }
            }
        };
        TextWatcher watcherForUserName = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Each change that passes the local rule starts its own server check. For example, "a"
            // fails because the pattern needs at least two characters, "1abc" fails because it
            // must start with a letter, and "ab_c" passes, so a task runs.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (username.getText().toString().length() > 0) {
                    isUserExist.setVisibility(View.VISIBLE);
                    if (Helper.isValidText(username.getText().toString(), 3,
                            32) && username.getText().toString().matches("^[A-Za-z][A-Za-z_\\-0-9]+")) {
                        isCanceled = false;
                        new CheckUsernameTask().execute(username.getText().toString());
                    } else {
                        isCanceled = true;
                        // Uses the same drawable that CheckUsernameTask shows for a taken name or
                        // a failed check.
                        isUserExist.setImageDrawable(getResources().getDrawable(2130838537));
                    }
                } else {
                    // An empty field hides the indicator entirely instead of showing a result.
                    isUserExist.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (itemNext != null) {
                    itemNext.setEnabled(isFormFilled());
                }
            }
        };

        email.addTextChangedListener(watcher);
        username.addTextChangedListener(watcherForUserName);
        password.addTextChangedListener(watcher);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                    final KeyEvent event) {

                // The keyboard's Done action submits only when every field has text; returning
                // false lets the framework apply its default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE && isFormFilled()) {
                    onDonePressed();
                }
                return false;
            }
        });

        final CheckBox passwordHideToggle = (CheckBox) returnedView
                .findViewById(R.id.cb_hide_password);
        View.OnClickListener passwordHidingListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                passwordHideToggle.toggle();
            }
        };
        // The label next to the checkbox toggles it, so tapping either one shows or hides the
        // password.
        returnedView.findViewById(R.id.tv_hide_password).setOnClickListener(passwordHidingListener);
        passwordHideToggle.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            // Captured once when the listener is built and reapplied after each input-type change,
            // so switching between visible and hidden text keeps the layout's font.
            final Typeface LAYOUT_TYPEFACE = password.getTypeface();

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                password.setInputType(InputType.TYPE_CLASS_TEXT
                        | (isChecked
                                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                password.setTypeface(LAYOUT_TYPEFACE);
                //put the cursor at the very end
                password.setSelection(password.length());
            }
        });
        // Starts with the password hidden; the listener is called only if this actually changes
        // the checked state.
        passwordHideToggle.setChecked(false);

        // Builds two anchor links to bundled asset pages and substitutes them into the
        // service_text string before converting the HTML to styled text.
        serviceText.setText(Html.fromHtml(getString(R.string.service_text,
                "<a href=\"file:///android_asset/terms.html\">" + getString(R.string.link_span_terms)
                        + "</a>",
                "<a href=\"file:///android_asset/privacy.html\">" + getString(R.string.link_span_privacy)
                        + "</a>")));
        final DispatchableLinkMovement linkMovementMethod = DispatchableLinkMovement.getInstance();
        linkMovementMethod.setOnUrlSelectedListener(new DispatchableLinkMovement.OnUrlSelectedListener() {

            @Override
            public boolean dispatchUrlSelected(final String url) {

                boolean isLocalLink = false;
                Matcher m = Pattern.compile("^file:.*android_asset/(.*html$)").matcher(url);
                if (m.find()) {
                    switch (m.group(1)) {
                        case "terms.html":
                            isLocalLink = true;
                            // The keyboard is hidden from each field before the fragment is
                            // replaced, so it does not stay open over the web view.
                            KeyboardHelper.hideKeyboard(getActivity(), email);
                            KeyboardHelper.hideKeyboard(getActivity(), username);
                            KeyboardHelper.hideKeyboard(getActivity(), password);
                            replaceFragment(WebViewFragment
                                    .instance(url, getString(R.string.drawer_item_terms)), "webView", true);
                            break;
                        case "privacy.html":
                            isLocalLink = true;
                            KeyboardHelper.hideKeyboard(getActivity(), email);
                            KeyboardHelper.hideKeyboard(getActivity(), username);
                            KeyboardHelper.hideKeyboard(getActivity(), password);
                            replaceFragment(WebViewFragment
                                    .instance(url, getString(R.string.drawer_item_privacy)), "webView", true);
                            break;
                    }
                }

                return isLocalLink;
            }
        });
        serviceText.setMovementMethod(linkMovementMethod);

        View.OnClickListener avatarChangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Option order must match the switch below: position 0 starts the camera and
                // position 1 starts the gallery.
                final CharSequence[] options = {
                        getString(R.string.splh_photo_intent_text),
                        getString(R.string.splh_gallery_intent_text) };

                new AlertDialogPro.Builder(getActivity())
                        .setTitle(R.string.select_avatar)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                switch (position) {
                                    case 0:
                                        startImageCapture();
                                        break;
                                    case 1:
                                        startImagePick();
                                        break;
                                }
                            }
                        }).show();
            }
        };

        avatar.setOnClickListener(avatarChangeListener);
        selAvatar.setOnClickListener(avatarChangeListener);

        // Caps typing at 32 characters, the same upper bound that onDonePressed enforces for
        // passwords.
        password.addTextChangedListener(new TextLimitWatcher(password, 32));

        // Overwrites the 100-pixel defaults with resource dimensions converted to pixels and
        // truncated to int.
        CROP_AVATAR_WIDTH = (int) getResources().getDimension(R.dimen.current_user_photo_size);
        CROP_AVATAR_HEIGHT = (int) getResources().getDimension(2131493021);

        // Makes sure the action bar is visible, since the Done item lives there.
        getSupportActionBar().show();
        return returnedView;
    }

    /**
     * Asks a camera app to write the photo to a fixed temporary file, deleting any earlier copy
     * first. Request code 1 is the value that onActivityResult compares against prev_request_code
     * to restart capture after a cancelled crop.
     */
    private void startImageCapture() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File photo = StorageHelper.getTempFile("image_send.jpg");
        if (photo.exists()) {
            photo.delete();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // If the package manager is null or no activity resolves the intent, a chooser is launched
        // instead, with the same request code.
        if (getActivity().getPackageManager() != null
                && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(intent,
                    1);
        } else {
            getActivity().startActivityForResult(
                    Intent.createChooser(intent, getActivity().getString(R.string.take_photo_with)),
                    1);
        }
    }

    /**
     * Opens the gallery for any image type under request code 2, which onActivityResult uses to
     * restart picking after a cancelled crop.
     */
    private void startImagePick() {
        Intent i = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        if (getActivity().getPackageManager() != null
                && i.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(i,
                    2);
        } else {
            getActivity().startActivityForResult(Intent
                    .createChooser(i, getActivity().getString(R.string.take_photo_with)),
                    2);
        }
    }

    @Override
    protected void initActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.create_account);
    }

    /**
     * Null until onCreateOptionsMenu runs; both text watchers check for null before enabling it.
     */
    private MenuItem itemNext;

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.register, menu);
        itemNext = menu.findItem(R.id.menu_item_done);
        itemNext.setTitle(R.string.done);
        // Sets the initial state from the current fields, so text that is already present, for
        // example after the view is restored, enables Done at once.
        itemNext.setEnabled(isFormFilled());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only the Done item is handled here; every other item goes to the inherited handler.
        if (item.getItemId() == R.id.menu_item_done) {
            onDonePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server's HTTP API whether the typed JID exists. A 404 shows the done icon, a 200
     * shows the other icon, and any other status leaves the icon as it was. A failed request, or a
     * check made stale by isCanceled, also shows the other icon.
     */
    class CheckUsernameTask extends AsyncTask<String, Void, Void > {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(String... arg0) {

            try {

                // Targets port 8080 on the XMPP server host, passing the typed name through
                // Helper.getShortJid as the jid query value.
                String url = "http://"+ Constants.XMPP_SERVER+":8080/api/get_jid?jid=" + Helper.getShortJid(arg0[0]);

                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(url);
                try {
                    response = httpclient.execute(httpget);
                } finally {
                    // The connection manager is shut down whether or not execute threw; only the
                    // status line of the response is read later, in onPostExecute.
                    httpclient.getConnectionManager().shutdown();
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Protocol and IO exceptions are swallowed, leaving response null, which onPostExecute
            // treats as a failed check.
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task can finish after the fragment is detached, so the icon is updated only
            // while it is added.
            if (isAdded())
            {
                if (response != null && !isCanceled) {
                    if (response.getStatusLine().getStatusCode() == 404) {
                        isUserExist.setImageDrawable(getResources().getDrawable(R.drawable.done));
                    }
                    else if (response.getStatusLine().getStatusCode() == 200) {
                        isUserExist.setImageDrawable(getResources().getDrawable(2130838537));
                    }
                } else {
                    isUserExist.setImageDrawable(getResources().getDrawable(2130838537));
                }
            }
        }

        /**
         * Each task instance has its own response field, written in the background and read in
         * onPostExecute.
         */
        HttpResponse response;
    }

    /**
     * Clears every field marker, then stops at the first failed check and shows only that error.
     * For example, "ab" fails the 3 to 32 length rule and "a b" fails the pattern. The email must
     * be 1 to 254 characters and the password 6 to 32. Registration starts only after all checks
     * and the network check pass.
     */
    private void onDonePressed() {

        final String usernameString = username.getText().toString();
        final String emailString = email.getText().toString();
        final String passwordString = password.getText().toString();

        email.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (!Helper.isValidText(usernameString, 3, 32)) {
            errorHint.setText(getString(R.string.error_wrong_login_length, 3, 32));
            errorHint.setVisibility(View.VISIBLE);
            username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
        } else if (!usernameString.matches("[A-Za-z_\\-0-9]+")) {
            errorHint.setText(getString(R.string.error_wrong_login_pattern));
            errorHint.setVisibility(View.VISIBLE);
            username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
        } else if (TextUtils.isEmpty(emailString)) {
            errorHint.setText(getString(R.string.error_wrong_email_empty));
            errorHint.setVisibility(View.VISIBLE);
            email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
        } else if (!Helper.isValidEmail(emailString, 1, 254)) {
            errorHint.setText(getString(R.string.error_wrong_email));
            errorHint.setVisibility(View.VISIBLE);
            email.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
        } else if (TextUtils.isEmpty(passwordString)) {
            errorHint.setText(getString(R.string.error_wrong_password_empty));
            errorHint.setVisibility(View.VISIBLE);
            password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
        } else if (!Helper.isValidText(passwordString, 6, 32)) {
            errorHint.setText(getString(R.string.error_wrong_password_length, 6, 32));
            errorHint.setVisibility(View.VISIBLE);
            password.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.exclimationmark, 0);
        } else if (!NetworkChangeReceiver.isConnected(getActivity())) {
            ThreadSafeHelper.broadcastToast(R.string.error_no_internet_connection, Toast.LENGTH_SHORT);
        } else {
            // The progress dialog stays open until LoginConnectionListener closes it on a
            // connection or registration error.
            showProgressDialog(R.string.registering_on_server);
            XmppConnector.getConnection(new LoginConnectionListener(usernameString, emailString, passwordString));
        }
    }

    private boolean isFormFilled() {

        // Checks only that the fields are non-empty; length and format rules are left to
        // onDonePressed.
        return (email.length() > 0 && password.length() > 0 && username.length() > 0);
    }

    // Communication with server

    private void uploadAvatarToServer(XmppConnection connection, String thumbAbsolutePath) {

        // With no avatar chosen, the current user is filled in at once; otherwise the refresh
        // waits for the avatar upload callback.
        if (TextUtils.isEmpty(thumbAbsolutePath)) {
            connection.fillCurrentUserAsync();
        }
        else {
            // When the XMPP avatar upload reports completion, the thumbnail is copied into the
            // avatars directory and the current user is refreshed.
            XmppConnectionListener connectionListener = new XmppConnectionListener() {

                @Override
                public void onUploadAvatar() {
                    copyAvatar();
                    getConnection().fillCurrentUserAsync();
                }
            };

            connection.uploadAvatar(thumbAbsolutePath, connectionListener);

            // The storage key is the MD5 checksum of the current user's short JID. It names both
            // the uploaded object and the local file in the avatars directory, and its hashCode is
            // passed as the integer argument.
            String imageId = EncryptionHelper.getMd5Checksum(Helper.getShortJid(Helper.getCurrentUserJid()));

            // Sends the cropped temporary image, not the scaled thumbnail that the XMPP upload
            // uses, to the bucket named by the first argument.
            AmazonUploader.add("your-s3-bucket", imageId,
                    StorageHelper.getTempFile("image_send_cropped.jpg"), new File(StorageHelper.getAvatarsDir(), imageId),
                    imageId.hashCode(), null);
        }
    }

    private void copyAvatar() {
        // The copy is named after the typed username's short JID plus ".png", and any existing
        // file with that name is deleted first.
        File userAvatar = new File(StorageHelper.getAvatarsDir(), Helper.getShortJid(username.getText().toString()) + ".png");
        if (userAvatar.exists()) {
            userAvatar.delete();
        }
        // avatarThumb is non-null here because this runs only from the upload listener, which
        // exists only when the path was non-empty.
        File thumbPath = new File(avatarThumb);

        StorageHelper.copyFile(thumbPath, userAvatar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded with the crop width and this fragment as listener; the Bitmap
        // it produces arrives in done().
        UploadPhotoDialog.onActivityResult(requestCode, resultCode, data, CROP_AVATAR_WIDTH, getActivity(), this);

        // A cancelled crop restarts the capture or pick that led to it
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                // A missing extra yields -1, which matches neither branch, so nothing restarts.
                int prevRequest = data.getIntExtra("prev_request_code", -1);
                if (prevRequest == 1) {
                    startImageCapture();
                } else if (prevRequest == 2) {
                    startImagePick();
                }
            }
        }
    }

    @Override
    public void done(final Object pObject) {

        // A null Bitmap is ignored and the current avatar stays as it is.
        final Bitmap bitmap = (Bitmap)pObject;
        if (bitmap != null) {

            new AsyncTaskEx<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {

                    File thumb = StorageHelper.getTempFile("thumb.jpg");

                    FileOutputStream fos = null;
                    Bitmap result = null;
                    try {

                        // Scales to the crop width and height whatever the source's aspect ratio,
                        // then writes the result as PNG; the quality of 100 does not matter for
                        // lossless PNG.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                CROP_AVATAR_WIDTH, CROP_AVATAR_HEIGHT, true);
                        fos = new FileOutputStream(thumb);

                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        // The rounded copy, made with radius 0, is only displayed; the file on
                        // disk is the plain scaled bitmap.
                        result = ImageUtils.rounded(scaledBitmap, 0);

                        // Set only after the file was written without an exception; if opening the
                        // file fails, result stays null and the previous avatarThumb remains.
                        avatarThumb = thumb.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(final Bitmap pBitmap) {

                    if (pBitmap != null) {
                        // Posts the update through the helper with the current activity, so the
                        // image is set on the UI thread.
                        ThreadSafeHelper.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                avatar.setImageBitmap(pBitmap);
                            }
                        });
                    }
                }
            }.executeEx();
        }
    }

    /**
     * Counts "User already exists" errors so that the first triggers a login retry and the next
     * error reports the existing user; see onError.
     */
    private int repeats = 0;

    private final View.OnFocusChangeListener FORM_EDIT_TEXT_FOCUS_CHANGE_LISTENER = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {

            // The KeyboardHelper listener runs first; on gaining focus the error hint is then
            // hidden and the field's right-hand marker is removed.
            KeyboardHelper.EDIT_TEXT_FIELD_FOCUS_CHANGE_LISTENER.onFocusChange(v, hasFocus);
            if (hasFocus) {
                errorHint.setVisibility(View.GONE);
                if (v instanceof TextView) {
                    ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }
    };

    @Override
    public boolean onBackPressed() {

        // Hides the keyboard from each of the three fields and always returns false.
        KeyboardHelper.hideKeyboard(getActivity(), username);
        KeyboardHelper.hideKeyboard(getActivity(), email);
        KeyboardHelper.hideKeyboard(getActivity(), password);

        return false;
    }
}
