/*
 * Lets the user pick a country and type a phone number, keeps the number formatted while it is
 * typed, and starts SMS verification over the XMPP connection. onCreateView builds the name-sorted
 * country list and picks a default from the SIM's country or the USA entry. It also attaches a
 * text watcher that formats the digits with libphonenumber's as-you-type formatter and enables the
 * Next menu item only for a valid number. Next validates the input, asks for confirmation, then
 * verifyPhone checks availability and requests an SMS code, moving to PromptSmsFragment on success
 * while a 30-second scheduled task covers a missing reply. A back-stack listener and the policy
 * flag keep the action bar and menu correct around the privacy page, and onActivityResult sets a
 * flag that onResume acts on once.
 */
package com.selvovia.messenger.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.IBackPressable;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.misc.TextWatcherAbstract;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.DispatchableLinkMovement;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.KeyboardHelper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Implements IBackPressable so the host activity can offer Back to this fragment first; see
 * onBackPressed.
 */
public class CheckPhoneFragment extends BaseFragment implements IBackPressable {

    /**
     * Shows the dialing prefix, such as "+49", of the selected spinner entry; read by the
     * formatter and by onNextPressed.
     */
    private TextView mCountryCode;
    /**
     * Holds only the local part of the number, with dashes inserted by the text watcher.
     */
    private EditText mPhoneNumber;
    private Spinner mCountry;

    private ArrayAdapter<CountryCode> mAdapter;

    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; reformat guards
     * against that case.
     */
    private MenuItem itemNext;

    /**
     * Set by onActivityResult for request code 22222 and consumed once in onResume.
     */
    private boolean shouldGoBack;
    /**
     * Read from the "flag_key" argument; when true, a pending SMS page can be restored and Back
     * returns to LoginActivity.
     */
    private boolean isAfterRegistration;
    /**
     * True while the privacy page is shown, so a menu rebuilt in that state hides Next.
     */
    private boolean isPolicyClicked;

    /**
     * Adding the privacy page to the back stack fires a change event of its own; this flag makes
     * the listener skip that event so only the later pop resets the state.
     */
    private boolean isFirstChange;

    private FragmentManager.OnBackStackChangedListener backStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (isFirstChange) {
                        isFirstChange = false;
                    } else {
                        // Runs when returning from the privacy page: Next may show again on the
                        // next menu rebuild, and the title is restored.
                        isPolicyClicked = false;
                        initActionBar();
                    }
                }
            };

    /**
     * Read from the "time_key" argument and -1 when absent; only a positive value makes onResume
     * wait before showing the block dialog.
     */
    private int waitSeconds;
    private Handler timeHandler;
    /**
     * Posted by onResume after waitSeconds; shows a dialog that cannot be cancelled and whose only
     * button finishes the activity.
     */
    private Runnable timeRunnable = new PriorityRunnable(Process.THREAD_PRIORITY_DISPLAY) {
        @Override
        public void runImpl() {
            // Skipped when the fragment is no longer attached, because the dialog needs the
            // attached activity.
            if (isAdded()) {
                new AlertDialogPro.Builder(getActivity())
                        .setTitle(R.string.sorry_string)
                        .setMessage(R.string.block_phone_msg)
                        .setPositiveButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    };

    /**
     * Stores the flag under "flag_key" only; "time_key" is not set here, so waitSeconds stays -1
     * for fragments made this way.
     */
    public static CheckPhoneFragment instance(boolean isAfterRegistration) {
        CheckPhoneFragment fragment = new CheckPhoneFragment();
        Bundle args = new Bundle();
        args.putBoolean("flag_key", isAfterRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_check_phone, container, false);

        // The logo is shown only when the host is LoginActivity.
        if (!(getActivity() instanceof LoginActivity)) {
            contentView.findViewById(R.id.check_logo).setVisibility(View.GONE);
        }

        if (getArguments() != null) {
            isAfterRegistration = getArguments().getBoolean("flag_key", false);
            waitSeconds = getArguments().getInt("time_key", -1);
        }

        if (isAfterRegistration) {
            String phoneNumber = AnsaApplication.getUserPreferences().getString("last_phone", null);
            // Restores the flow: if the SMS page was marked open and a number was saved, this
            // jumps straight to PromptSmsFragment with that number.
            if (AnsaApplication.getUserPreferences().getBoolean("sms_page", false)
                    && !TextUtils.isEmpty(phoneNumber)) {
                replaceFragment(PromptSmsFragment.instance(phoneNumber, true), null, true);
            }
        }
        // Both keys are removed on every creation, so such a restore can happen at most once.
        AnsaApplication.getUserPreferences()
                .edit()
                .remove("sms_page")
                .remove("last_phone")
                .apply();

        mCountryCode = (TextView) contentView.findViewById(R.id.edit_country_code);
        mPhoneNumber = (EditText) contentView.findViewById(R.id.edit_phone);
        mCountry = (Spinner) contentView.findViewById(R.id.spinner_country);

        TextView bottomTV = (TextView) contentView.findViewById(R.id.check_bottom_tv);
        bottomTV.setText(Html.fromHtml(getString(R.string.by_string,
                String.format("<a href=\"%s\">%s</a>", "file:///android_asset/privacy.html", getString(R.string.privacy_policy_string)))));

        DispatchableLinkMovement movementMethod = DispatchableLinkMovement.getInstance();
        // Handles only file: URLs ending in "html", by opening WebViewFragment on the back stack;
        // any other URL is reported as not dispatched.
        movementMethod.setOnUrlSelectedListener(new DispatchableLinkMovement.OnUrlSelectedListener() {
            @Override
            public boolean dispatchUrlSelected(String url) {
                boolean urlDispatched = false;
                if (url.matches("^file:.*html$")) {
                    KeyboardHelper.hideKeyboard(getActivity(), mPhoneNumber);
                    isPolicyClicked = true;
                    // Set before addFragment so the back-stack listener ignores the change this
                    // transaction causes.
                    isFirstChange = true;
                    addFragment(WebViewFragment.instance(url, getString(R.string.privacy_policy_title)), "webView", true);
                    urlDispatched = true;
                }
                return urlDispatched;
            }
        });
        bottomTV.setMovementMethod(movementMethod);

        KeyboardHelper.hideKeyboard(getActivity(), mPhoneNumber);

        String userCountryCode = null;
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Derives the dialing code from libphonenumber's example number for the SIM region, e.g.
        // ISO "de" becomes "DE", country code 49, then "+49"; if no example number exists, details
        // are logged to Crashlytics and userCountryCode stays null.
        if (!TextUtils.isEmpty(manager.getSimCountryIso())) {
            Phonenumber.PhoneNumber info = PhoneNumberUtil.getInstance().getExampleNumber(manager.getSimCountryIso().toUpperCase());
            if (info == null) {
                Crashlytics.setString("simCountryIso", "code: " + manager.getSimCountryIso().toUpperCase());
                Crashlytics.setBool("isEmptyNumber", TextUtils.isEmpty(manager.getLine1Number()));
                Crashlytics.logException(new NullPointerException("PhoneNumber is null"));
            } else {
                userCountryCode = String.format("+%d", info.getCountryCode());
            }
        }

        // Each entry is split at '|' into a dialing code, compared with values shaped like "+49",
        // and a display name.
        String[] countries = getResources().getStringArray(R.array.countries);

        CountryCode defaultCountry = null;
        CountryCode countryCode = null;


        String usaCountry = getString(R.string.usa_string);
        countryCodes = new ArrayList<>();

        for (String country : countries) {
            String[] countryInfo = TextUtils.split(country, "\\|");
            countryCode = new CountryCode(countryInfo[0], countryInfo[1]);
            countryCodes.add(countryCode);

            // A SIM code match always overwrites the choice, even after the USA fallback was
            // taken; among several entries sharing that code, the last one in the array wins.
            if (TextUtils.equals(countryCode.code, userCountryCode)) {
                defaultCountry = countryCode;
            }

            // The USA entry is used only while nothing has been chosen yet, so it serves as the
            // fallback.
            if (defaultCountry == null && TextUtils.equals(countryCode.name, usaCountry)) {
                defaultCountry = countryCode;
            }
        }

        // Sorting happens after the default is picked; the selection is then found by position in
        // the sorted list.
        Collections.sort(countryCodes, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode lhs, CountryCode rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });

        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryCodes);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountry.setAdapter(mAdapter);
        if (defaultCountry != null) {
            // indexOf matches by identity, since CountryCode does not override equals, so the same
            // object found in the loop is located.
            mCountry.setSelection(countryCodes.indexOf(defaultCountry));
        }
        mCountry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardHelper.hideKeyboard(getActivity(), mPhoneNumber);
                // Returning false lets the spinner still handle the touch and open its list.
                return false;
            }
        });
        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                mCountryCode.setText(countryCodes.get(i).code);
                // Setting the text to itself fires the watcher, so the current digits are
                // reformatted for the newly selected country.
                mPhoneNumber.setText(mPhoneNumber.getText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mPhoneNumber.addTextChangedListener(new TextWatcherAbstract() {

            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // position and added come from beforeTextChanged, removed from onTextChanged;
            // prevCountOfDashes is the dash count before the edit, used to shift the cursor after
            // deletions.
            int position, added, removed, prevCountOfDashes;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
                position = start;
                added = after;

                String text = s.toString();
                // Counts dashes by length difference, e.g. "650-2" minus "6502" gives 1.
                prevCountOfDashes = text.length() - text.replace("-", "").length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                removed = before;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detached while the text is rewritten so the change does not trigger itself
                mPhoneNumber.removeTextChangedListener(this);
                reformat(s);
                mPhoneNumber.addTextChangedListener(this);
            }

            // Strips the field to digits and feeds prefix plus digits through the formatter for
            // the prefix's region; the prefix is then cut off and spaces become dashes.
            public void reformat(Editable s) {
                String phoneNumber = removeSeparators(s);
                String countryCode = mCountryCode.getText().toString();
                int selection = 0;

                if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)) {
                    // The prefix digits are parsed to pick a region, e.g. "+44" gives 44 and
                    // region "GB".
                    int countryCodeInt = Integer.parseInt(removeSeparators(countryCode));
                    String regionCode = util.getRegionCodeForCountryCode(countryCodeInt);
                    String number = countryCode + phoneNumber;
                    String formatted = "";

                    AsYouTypeFormatter formatter = util.getAsYouTypeFormatter(regionCode);
                    char[] chars = number.toCharArray();
                    // Each inputDigit call returns the whole formatted string so far, so only the
                    // last result is kept.
                    for (char c : chars) {
                        formatted = formatter.inputDigit(c);
                    }

                    // If the formatter returned "+44 20 7031 3000", the field would receive
                    // "20-7031-3000".
                    formatted = formatted.replace(countryCode, "").trim();
                    formatted = formatted.replace(" ", "-");

                    int currentCountOfDashes = formatted.length() - formatted.replace("-", "").length();

                    mPhoneNumber.setText(formatted);
                    // Move the cursor past the edited digits, accounting for dashes added or removed
                    selection = position;
                    // Worked case: "650" plus a '2' typed at position 3 gives position 3 and added
                    // 1; if the result is "650-2", selection becomes 4, the text before it ends in
                    // '-', so the cursor moves to 5, after the '2'.
                    if (added > 0) {
                        selection += added;

                        if (position > 0) {
                            if (selection > formatted.length()) {
                                selection = formatted.length();
                            }
                            String substring =  formatted.substring(0, selection);
                            // A dash just before the cursor means a separator was inserted ahead
                            // of the typed digit, so the cursor steps over it.
                            if (substring.charAt(substring.length() - 1) == '-') {
                                selection++;
                            }
                        }
                    }

                    if (removed > 0) {
                        // Worked case: deleting the '2' of "650-2" gives position 4, removed 1,
                        // dashes 1 then 0, so selection is 3, the end of "650".
                        selection -= (prevCountOfDashes - currentCountOfDashes);
                    }

                    if (selection > formatted.length()) {
                        selection = formatted.length();
                    }

                    // A selection of 0 is not applied, so the cursor stays where setText left it.
                    if (!TextUtils.isEmpty(mPhoneNumber.getText()) && selection > 0) {
                        mPhoneNumber.setSelection(selection);
                    }

                    try {
                        Phonenumber.PhoneNumber phone = util.parse(number, regionCode);
                        // Next is enabled only when libphonenumber parses the full international
                        // number and judges it valid.
                        itemNext.setEnabled(util.isValidNumber(phone));
                    } catch (NumberParseException e) {
                        itemNext.setEnabled(false);
                    } catch (NullPointerException e) {
                        // Reached when itemNext is still null because the menu has not been
                        // created; the state is only logged.
                        Log.d("itemNext", "NullPointer");
                    }
                } else if (itemNext != null) {
                    // With no prefix or no digits, Next is disabled.
                    itemNext.setEnabled(false);
                }
            }

        });

        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending timeout so its dialog and toast do not follow a view that is gone.
        if (future != null) {
            future.cancel(true);
        }
        // Balances the registration made in onCreateView.
        getFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
    }

    private String removeSeparators(CharSequence s) {
        // Keeps digits only, e.g. "+1" becomes "1" and "650-253" becomes "650253".
        return s.toString().replaceAll("([^\\d]+)", "");
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.verification_string);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_login, menu);
        itemNext = menu.findItem(R.id.next);
        // A menu rebuilt while the privacy page is open keeps Next hidden.
        if (isPolicyClicked) {
            itemNext.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onItemSelected = true;
        switch (item.getItemId()) {
            case R.id.next:
                onNextPressed();
                break;
            default:
                onItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onItemSelected;
    }

    private void onNextPressed() {
        final String phoneNumber = removeSeparators(mPhoneNumber.getText().toString());
        final String countryCode = mCountryCode.getText().toString();
        // The confirmation text keeps the dashes, e.g. "+44-20-7031-3000", while verifyPhone gets
        // the compact "+442070313000".
        final String phone = countryCode + "-" + mPhoneNumber.getText().toString();

        // Rejects a leading trunk zero or digits that repeat the country code, e.g. prefix "+44"
        // with digits starting "44".
        if (phoneNumber.startsWith("0") || phoneNumber.startsWith(countryCode.replace("+", ""))) {
            ThreadSafeHelper.broadcastToast(R.string.phone_prefix_error, Toast.LENGTH_LONG);
        } else {
            final String verifyPhone = countryCode + phoneNumber;
            if (TextUtils.isEmpty(phoneNumber)) {
                ThreadSafeHelper.broadcastToast(R.string.phone_error, Toast.LENGTH_SHORT);
            } else if (!Helper.isValidPhoneNumber(verifyPhone)) {
                ThreadSafeHelper.broadcastToast(R.string.phone_error, Toast.LENGTH_SHORT);
            } else if (!XmppConnector.canUseConnection()) {
                ThreadSafeHelper.broadcastToast(R.string.network_connection_error, Toast.LENGTH_SHORT);
            } else {
                KeyboardHelper.hideKeyboard(getActivity(), mPhoneNumber);
                new AlertDialogPro.Builder(getActivity())
                        .setTitle(R.string.check_phone_string)
                        .setMessage(getString(R.string.confirm_phone_string, phone))
                        .setPositiveButton(getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                verifyPhone(verifyPhone);
                            }
                        })
                        .setNegativeButton(getString(R.string.no_string), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                KeyboardHelper.showKeyboard(getActivity(), mPhoneNumber);
                            }
                        })
                        .show();
            }
        }
    }

    private ScheduledFuture future;

    /**
     * Gets a connection, starts the timeout, checks the number and, only if it is available,
     * requests an SMS code; each end path hides the progress dialog.
     */
    private void verifyPhone(final String phone) {
        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(final XmppConnection connection, XMPPException e) {
                if (e != null) {
                    // On a connection error no timeout is scheduled and no request is sent.
                    ThreadSafeHelper.broadcastToast(getString(R.string.request_error_string, ""), Toast.LENGTH_SHORT);
                    hideProgressDialog();
                } else {
                    showProgressDialog(R.string.loading_string);

                    // If neither reply arrives within 30 seconds, the progress dialog is hidden
                    // and an error is shown. The handle is kept so it can be cancelled when the
                    // server answers or in onDestroyView.
                    future = ThreadSafeHelper.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            ThreadSafeHelper.broadcastToast(getString(R.string.request_error_string, ""), Toast.LENGTH_SHORT);
                        }
                    }, 30, TimeUnit.SECONDS);

                    connection.checkPhone(phone, new XmppConnectionListener() {
                        @Override
                        public void onPhoneChecked(boolean isAvailable) {
                            // An unavailable number ends with an error toast and no SMS request.
                            if (isAvailable) {
                                connection.requestSmsCode(phone, new XmppConnectionListener() {
                                    @Override
                                    public void onSmsCodeRequested(XMPPError error) {
                                        hideProgressDialog();
                                        // The timeout is cancelled once the reply arrives, so its
                                        // error toast does not follow the result.
                                        future.cancel(true);
                                        if (error != null) {
                                            ThreadSafeHelper.broadcastToast(getString(R.string.request_error_string, ""), Toast.LENGTH_SHORT);
                                        } else {
                                            // Marks the connection for phone verification before
                                            // moving to the code entry page, which receives the
                                            // same isAfterRegistration flag.
                                            connection.setIsTelVerify(true);
                                            replaceFragment(PromptSmsFragment.instance(phone, isAfterRegistration), null, true);
                                        }
                                    }
                                });
                            } else {
                                ThreadSafeHelper.broadcastToast(R.string.error_invite_string, Toast.LENGTH_SHORT);
                                hideProgressDialog();
                                future.cancel(true);
                            }
                        }

                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldGoBack) {
            // Cleared first so the action runs only once per result.
            shouldGoBack = false;

            // A positive wait shows progress and posts timeRunnable after waitSeconds times 1000
            // ms, e.g. 5 gives 5000 ms; otherwise MainActivity is started and this activity
            // finishes.
            if (waitSeconds > 0) {
                timeHandler = new Handler();
                showProgressDialog(R.string.please_wait_string);
                timeHandler.postDelayed(timeRunnable, waitSeconds * 1000);
            } else {
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 22222 is handled here; the flag is acted on in onResume, which follows
        // the result when the fragment comes back.
        if (requestCode == 22222) {
            shouldGoBack = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean isBackPressed = false;
        // Back is consumed only after registration: the keyboard is hidden, clients are notified
        // and LoginActivity replaces this activity; otherwise false leaves Back to the host.
        if (isAfterRegistration) {
            KeyboardHelper.hideKeyboard(getActivity(), mPhoneNumber);
            AnsaService.notifyClients(666, null);
            startActivity(LoginActivity.getStartIntent(getActivity()));
            getActivity().finish();
            isBackPressed = true;
        }
        return isBackPressed;
    }

    /**
     * Filled in onCreateView and sorted by name; spinner positions index directly into it.
     */
    private ArrayList<CountryCode> countryCodes;

    /**
     * toString returns the name, which is what the spinner's ArrayAdapter displays.
     */
    private class CountryCode {
        String code;
        String name;

        private CountryCode(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
