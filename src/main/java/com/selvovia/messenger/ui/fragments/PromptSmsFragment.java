/*
 * Runs the phone-verification screen. It shows a four-character code field and sends the code to
 * the server over an XMPP connection once four characters are present, whether typed, confirmed
 * with Enter or filled in from an incoming SMS. It also offers buttons to request a new SMS or a
 * call. A 90-second countdown keeps the call button disabled; a call-state listener restarts it
 * when a call from one fixed number ends. Every server request shares one 30-second timeout in
 * `future`, which each reply callback cancels. On success it stores the phone and leaves the
 * screen in a way that depends on the hosting activity and the registration flag.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.receivers.SmsBroadcastReceiver;
import com.selvovia.messenger.ui.activities.ChangePhoneActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class PromptSmsFragment extends BaseFragment implements IBackPressable, SmsBroadcastReceiver.SmsListener {

    /**
     * The running 90-second countdown. It is set to null when the countdown finishes while the
     * fragment is attached, and getNewTimer30 checks for that null before starting another.
     */
    private CountDownTimer timer;
    private EditText smsEditText;
    private Button btnCall;
    private String phone;
    /**
     * Pending 30-second timeout for the latest server request. Each new request cancels the
     * previous timeout, and every listener callback cancels it when a reply arrives.
     */
    private ScheduledFuture future;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Read from the arguments in onCreateView, where it defaults to true if the key is missing. It
     * stays false if the fragment has no arguments at all.
     */
    private boolean isAfterRegistration;

    /**
     * Set only after a successful verification, to the value of isAfterRegistration; it is null
     * until then.
     */
    public static Boolean SHOULD_RELOAD_CONTACTS_ON_VCARD_CHANGED = null;

    /**
     * Stores the phone and flag in the arguments under the keys that onCreateView reads back.
     */
    public static PromptSmsFragment instance(String phone, boolean isAfterRegistration) {
        PromptSmsFragment fragment = new PromptSmsFragment();
        Bundle args = new Bundle();
        args.putString("phone_key", phone);
        args.putBoolean("flag_key", isAfterRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and removed in onDetach, so onCodeReceived receives codes only while the
        // fragment is attached.
        SmsBroadcastReceiver.SMS_LISTENERS.add(this);
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            // lastState starts at -1 so that a first IDLE report is treated like the end of a
            // call. lastNumber keeps the last non-empty number seen while ringing or off-hook.
            int lastState = -1;
            String lastNumber;
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // Repeated reports of the same state are ignored. While the fragment is not added,
                // nothing happens and lastState is not updated.
                if(lastState != state && isAdded()) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // Only a non-empty, different number replaces the remembered one, so
                            // an empty number reported on off-hook keeps the number seen while
                            // ringing.
                            if (!TextUtils.equals(lastNumber, incomingNumber) && !TextUtils.isEmpty(incomingNumber)) {
                                lastNumber = incomingNumber;
                            }
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            if (!TextUtils.equals(lastNumber, incomingNumber) && !TextUtils.isEmpty(incomingNumber)) {
                                lastNumber = incomingNumber;
                            }
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // Restart the countdown once the verification call has ended
                            if ((lastState == TelephonyManager.CALL_STATE_OFFHOOK || lastState == TelephonyManager.CALL_STATE_RINGING || lastState == -1)) {
                                // Spaces, plus signs and dashes are stripped before the
                                // comparison, so "+7 123-45" becomes "712345". A null number
                                // compares as empty.
                                String number = lastNumber == null ? "" : lastNumber.replace(" ", "").replace("+", "").replace("-", "");
                                // The countdown restarts with a full 90 seconds only when the call
                                // came from this one number; ending any other call leaves the
                                // current countdown running.
                                if ("15555550100".equals(number)) {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    // The old countdown is cancelled first so that two countdowns
                                    // never write to the button at once.
                                    timer = getNewTimer();
                                    timer.start();
                                }
                            }
                            break;
                    }
                    lastState = state;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Builds a 90-second countdown that ticks each second but does not start it. Each tick shows
     * the minutes and seconds left on the call button; at the end it re-enables the button and
     * clears `timer`. For example, at 75,000 ms left, sec is 75, which is shown as 1 minute and 15
     * seconds.
     */
    private CountDownTimer getNewTimer() {
        return new CountDownTimer(90000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isAdded()) {
                    long sec = millisUntilFinished / 1000;
                    // (sec % 3600) / 60 gives the minutes within the hour; with at most 90 seconds
                    // left, that is 0 or 1.
                    btnCall.setText(getString(R.string.call_me_button_after, ((sec % 3600) / 60), (sec % 60)));
                }
            }
            @Override
            public void onFinish() {
                if (isAdded()) {
                    btnCall.setText(R.string.call_me_button);
                    btnCall.setEnabled(true);
                    // Clearing `timer` is what lets getNewTimer30 start a fresh countdown later.
                    // If the fragment is not added when the countdown finishes, `timer` keeps its
                    // old value.
                    timer = null;
                }
            }
        };
    }

    /**
     * Silent 30-second delay, started after a successful call request. When it ends it starts a
     * new 90-second countdown only if none is running, so a countdown already restarted by the
     * call-state listener is not replaced.
     */
    private CountDownTimer getNewTimer30() {
        return new CountDownTimer(30000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                if (timer == null) {
                    timer = getNewTimer();
                    timer.start();
                }
            }
        };
    }

    @Override
    public void onDetach() {
        // Reverses both registrations made in onAttach before the listener reference is dropped.
        SmsBroadcastReceiver.SMS_LISTENERS.remove(this);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prompt_sms, container, false);
        assert v != null;
        // The logo stays visible only when the host is LoginActivity.
        if (!(getActivity() instanceof LoginActivity)) {
            v.findViewById(R.id.logo).setVisibility(View.GONE);
        }

        smsEditText = ((EditText) v.findViewById(R.id.sms_edit_text));
        // The field is sized for 4 characters and starts empty, so typed digits are the whole code.
        smsEditText.setMaxEms(4);
        smsEditText.setEms(4);
        smsEditText.setText("");
        TextView text = (TextView) v.findViewById(R.id.text_view_prompt_sms);
        Button btnResend = (Button) v.findViewById(R.id.btn_resend);
        btnCall = (Button) v.findViewById(R.id.btn_call);
        // The call button stays disabled until the first countdown finishes.
        btnCall.setEnabled(false);

        // phone falls back to an empty string only when there are no arguments.
        phone = "";
        if (getArguments() != null) {
            phone = getArguments().getString("phone_key");
            isAfterRegistration = getArguments().getBoolean("flag_key", true);
        }
        // After registration, preferences record that the user is on this page and for which
        // phone; otherwise any such record is removed. Both keys are also cleared on successful
        // verification and on back press.
        if (isAfterRegistration) {
            AnsaApplication.getUserPreferences().edit().putBoolean("sms_page", true).putString("last_phone", phone).apply();
        } else {
            AnsaApplication.getUserPreferences().edit().remove("sms_page").remove("last_phone").apply();
        }
        // The prompt is formatted with the same code length of 4 that triggers verification below.
        text.setText(getString(R.string.sms_code_sent_on_phone, 4));

        smsEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit that leaves four or more characters starts a check, so each further
                // change at that length sends another request. Text set by onCodeReceived also
                // passes through here.
                if (editable.length() >= 4) {
                    verifyCode();
                }
            }
        });

        smsEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter is acted on only at key release and submits only with four characters
                // present. It is consumed even when the code is shorter, so it never reaches other
                // handlers.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                    if (smsEditText.length() >= 4) {
                        verifyCode();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the connection cannot be used, only a toast is shown and no connection is
                // attempted.
                if (!XmppConnector.canUseConnection()) {
                    ThreadSafeHelper.broadcastToast(R.string.connection_error, Toast.LENGTH_SHORT);
                } else {
                    XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                        @Override
                        public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                            if (e == null) {
                                // The wait dialog appears only once a connection has been
                                // obtained.
                                showProgressDialog(R.string.wait);
                                // Any earlier timeout is cancelled, so only the latest request can
                                // fire the connection-error toast.
                                if (future != null) {
                                    future.cancel(true);
                                }
                                // If no reply arrives within 30 seconds, the dialog is hidden and
                                // a connection error is shown.
                                future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        ThreadSafeHelper.broadcastToast(getString(R.string.connection_error), Toast.LENGTH_SHORT);
                                    }
                                }, 30, TimeUnit.SECONDS);
                                // The server's reply arrives at
                                // xmppConnectionListener.onSmsCodeRequested.
                                connection.requestSmsCode(phone, xmppConnectionListener);
                            } else {
                                ThreadSafeHelper.broadcastToast(R.string.connection_error, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }
        });

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!XmppConnector.canUseConnection()) {
                    ThreadSafeHelper.broadcastToast(R.string.connection_error, Toast.LENGTH_SHORT);
                } else {
                    XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                        @Override
                        public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                            if (e == null) {
                                showProgressDialog(R.string.wait);
                                if (future != null) {
                                    future.cancel(true);
                                }
                                future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        ThreadSafeHelper.broadcastToast(getString(R.string.connection_error), Toast.LENGTH_SHORT);
                                    }
                                }, 30, TimeUnit.SECONDS);
                                // The reply arrives at xmppConnectionListener.onCallRequested.
                                connection.requestCall(phone, xmppConnectionListener);
                            } else {
                                ThreadSafeHelper.broadcastToast(R.string.connection_error, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }
        });

        // A countdown left from an earlier view of this same fragment instance is cancelled, so
        // recreating the view restarts the full 90-second wait.
        if (timer != null) {
            timer.cancel();
        }
        timer = getNewTimer();
        timer.start();

        KeyboardHelper.showKeyboard(getActivity(), smsEditText);

        return v;
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.verification);
    }

    /**
     * Receives the replies to the SMS, call and check requests. Each callback first hides the
     * dialog and cancels the timeout, then changes the UI only while the fragment is added.
     */
    private XmppConnectionListener xmppConnectionListener = new XmppConnectionListener() {
        @Override
        public void onSmsCodeRequested(XMPPError error) {
            PromptSmsFragment.this.hideProgressDialog();
            if (future != null) {
                future.cancel(true);
            }
            if (isAdded()) {
                if (error != null) {
                    // Error code 40001 is reported as a bad format; any other code is reported as
                    // the service being unavailable.
                    ThreadSafeHelper.broadcastToast(getString(R.string.sms_request_error, error.getCode() == 40001 ? getString(R.string.error_bad_format) : getString(R.string.error_service_unavailable)), Toast.LENGTH_SHORT);
                } else {
                    ThreadSafeHelper.broadcastToast(R.string.sms_verification_allowed, Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        public void onCallRequested(XMPPError error) {
            PromptSmsFragment.this.hideProgressDialog();
            if (future != null) {
                future.cancel(true);
            }
            if (isAdded()) {
                if (error != null) {
                    // For call requests, the code reported as a bad format is 40002 rather than
                    // 40001.
                    ThreadSafeHelper.broadcastToast(getString(R.string.call_request_error, error.getCode() == 40002 ? getString(R.string.error_bad_format) : getString(R.string.error_service_unavailable)), Toast.LENGTH_SHORT);
                } else {
                    // After a successful call request, the button shows the calling text and stays
                    // disabled. The 30-second delay then starts a new countdown if none is
                    // running.
                    btnCall.setText(R.string.call_me_button_call);
                    btnCall.setEnabled(false);
                    getNewTimer30().start();
                }
            }
        }

        @Override
        public void onSmsCodeVerified(XMPPError error) {
            PromptSmsFragment.this.hideProgressDialog();
            if (future != null) {
                future.cancel(true);
            }
            if (isAdded()) {
                if (error != null) {
                    // Codes other than the three listed leave subError empty, so the message is
                    // formatted with an empty detail.
                    String subError = "";
                    if (error.getCode() == 40001) {
                        subError = getString(R.string.error_bad_format);
                    } else if (error.getCode() == 40003) {
                        subError = getString(R.string.error_service_unavailable);
                    } else if (error.getCode() == 40004) {
                        subError = getString(R.string.error_forbidden);
                    }
                    ThreadSafeHelper.broadcastToast(getString(R.string.sms_verification_error, subError), Toast.LENGTH_SHORT);
                } else {
                    // On success, the flag is published, the phone becomes the current user's TEL
                    // field, and the saved page state is removed.
                    SHOULD_RELOAD_CONTACTS_ON_VCARD_CHANGED = isAfterRegistration;
                    AnsaApplication.getCurrentUser().setField("TEL", phone);
                    AnsaApplication.getUserPreferences().edit().remove("sms_page").remove("last_phone").apply();
                    // Without registration, ChangePhoneActivity finishes with RESULT_OK and any
                    // other host shows ConnectAddressBookFragment. After registration,
                    // LoginActivity moves to TutorialFragment, ChangePhoneActivity finishes, and
                    // any other host does nothing more.
                    if (!isAfterRegistration) {
                        if (getActivity() instanceof ChangePhoneActivity) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            replaceFragment(new ConnectAddressBookFragment(), null, true);
                        }
                    } else if (getActivity() instanceof LoginActivity) {
                        replaceFragment(new TutorialFragment(), null, false);
                    } else if (getActivity() instanceof ChangePhoneActivity) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
            }
        }
    };

    /**
     * Shows a wait dialog and hides the keyboard at once, before any connection exists. Once
     * connected, it switches to the check-progress dialog, arms the 30-second timeout and sends
     * the code with the phone. The reply arrives at onSmsCodeVerified.
     */
    private void verifyCode() {
        showProgressDialog(getResources().getString(R.string.wait));
        KeyboardHelper.hideKeyboard(getActivity(), smsEditText);
        if (!XmppConnector.canUseConnection()) {
            ThreadSafeHelper.broadcastToast(R.string.connection_error, Toast.LENGTH_SHORT);
            hideProgressDialog();
        } else {
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                    if (e == null) {
                        PromptSmsFragment.this.showProgressDialog(R.string.progress_sms_check);
                        if (future != null) {
                            future.cancel(true);
                        }
                        future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                            @Override
                            public void run() {
                                PromptSmsFragment.this.hideProgressDialog();
                                ThreadSafeHelper.broadcastToast(getString(R.string.connection_error), Toast.LENGTH_SHORT);
                            }
                        }, 30, TimeUnit.SECONDS);
                        // The code is read when the connection is established, so it is whatever
                        // the field holds at that moment.
                        connection.checkSmsCode(smsEditText.getText().toString(), phone, xmppConnectionListener);
                    } else {
                        PromptSmsFragment.this.hideProgressDialog();
                        ThreadSafeHelper.broadcastToast(R.string.connection_error, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    @Override
    public void onCodeReceived(String code) {
        // Codes that arrive while the fragment is not added are dropped.
        if (isAdded()) {
            // The text watcher verifies the inserted code.
            smsEditText.setText(code);
            // Moves the cursor to the end of the inserted code.
            smsEditText.setSelection(code.length());
        }
    }

    @Override
    public boolean onBackPressed() {
        KeyboardHelper.hideKeyboard(getActivity(), smsEditText);
        AnsaApplication.getUserPreferences().edit().remove("sms_page").remove("last_phone").apply();
        return false;
    }
}
