/*
 * Builds the settings screen from a preferences resource, opens change screens for name, email,
 * password and phone, and refreshes the email and phone summaries when those screens return OK.
 * Only the push and status switches act on change, through onPreferenceChange; the other switches
 * are simply saved by the framework. A notification tone dialog lists the stored tones with a
 * default entry first, plays each tapped tone with one MediaPlayer, and saves the chosen tone as
 * JSON in user preferences. Account deletion clears the logged-in state before asking for an XMPP
 * connection and restores it if that fails; later results arrive through handleMessageFromService
 * while the fragment is registered between onCreate and onDestroy.
 */
package com.selvovia.messenger.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.NotificationTonesDAO;
import com.selvovia.messenger.interfaces.IDialogManager;
import com.selvovia.messenger.interfaces.IServiceListener;
import com.selvovia.messenger.model.NotificationTone;
import com.selvovia.messenger.ui.activities.BaseActivity;
import com.selvovia.messenger.ui.activities.ChangeActivity;
import com.selvovia.messenger.ui.activities.ChangePhoneActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.ui.widgets.ObservableListView;
import com.selvovia.messenger.ui.widgets.ObservableScrollView;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.DebugHelper;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.NotificationsHelper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Serves as change listener for six switches, as progress-dialog manager that hands off to the
 * hosting BaseActivity, and as a service listener.
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, IDialogManager, IServiceListener {
    private String mJid;
    private Preference email;
    private Preference phone;
    private Preference tone;
    private Preference password;
    private ObservableListView list;
    /**
     * Holds the tone dialog only while it exists; null means the next tap on the tone row builds a
     * new dialog, list and selector.
     */
    AlertDialogPro notificationToneDialog;
    /**
     * Set in onViewCreated; true when the device reports no vibrator, which disables the vibration
     * switch.
     */
    boolean disableVibration;

    /**
     * Computed once at construction, so it reflects whichever user is current when the fragment is
     * instantiated.
     */
    public SettingsFragment() {
        mJid = Helper.getShortJid(Helper.getCurrentUserJid());
    }

    /**
     * Writes the whole tone, serialized by Gson, under the same key as the tone preference, and
     * commits synchronously. Called from the dialog's positive button and after an audio file is
     * picked.
     */
    protected void setNotificationTone(NotificationTone notificationTone) {
        assert notificationTone != null;
        tone.setSummary(notificationTone.getTitle());
        AnsaApplication.getUserPreferences().edit().putString("new_message_tone",
            new Gson().toJson(notificationTone)).commit();
    }

    /**
     * The cast requires the host to be a BaseActivity; the same holds for the two methods below.
     */
    @Override
    public void showProgressDialog(String message) {
        ((BaseActivity) getActivity()).showProgressDialog(message);
    }

    @Override
    public void showProgressDialog(int resMessage) {
        ((BaseActivity) getActivity()).showProgressDialog(resMessage);
    }

    @Override
    public void hideProgressDialog() {
        // Guarded because it is called from connection callbacks and service messages that can
        // arrive after the fragment is detached, when getActivity() returns null.
        if (isAdded()) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true for every key lets the framework save the new value; only push_key and
        // status_key trigger extra work.
        if (TextUtils.equals(preference.getKey(), "push_key")) {
            // Turning push on stores the flag in secure preferences and registers with GCM;
            // turning it off clears the flag and unregisters.
            if (((boolean) newValue)) {
                AnsaApplication.getSecurePreferences().edit().putBoolean("push_key", true).commit();
                GCMRegistrar.register(AnsaApplication.getInstance(), "YOUR_GCM_SENDER_ID");
            } else {
                AnsaApplication.getSecurePreferences().edit().putBoolean("push_key", false).commit();
                GCMRegistrar.unregister(AnsaApplication.getInstance());
            }
        } else if (TextUtils.equals(preference.getKey(), "status_key")) {
            // The switch means online, so its value is inverted: checked true sets the global
            // offline state to false.
            AnsaApplication.setGlobalOfflineState(!((boolean) newValue), true, true);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold a list with id android.R.id.list that is an ObservableListView,
        // because onViewCreated casts it.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the findPreference calls below, which return null for keys not yet
        // loaded.
        addPreferencesFromResource(R.xml.preferences);

        list = (ObservableListView) view.findViewById(android.R.id.list);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with the list as parent only to get layout params, then sized to the toolbar
        // height so the first preference starts below the toolbar. The cast requires the host to
        // be a ProfileActivity.
        View header = inflater.inflate(R.layout.fragment_settings_header, list, false);
        // stretch list header to the size of toolbar
        list.addHeaderView(header);
        header.getLayoutParams().height = ((ProfileActivity) getActivity()).getToolbarHeight();

        // set progress bar visibility
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            header.findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
            header.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        tone = findPreference("new_message_tone");
        email = findPreference("email");
        phone = findPreference("phone");
        password = findPreference("password");
        final Preference vibrationCheckbox = findPreference("vibration");
        Preference deleteAccount = findPreference("delete_account");

        email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each change screen gets its own request code (666 here, 555 for name, 777 for
                // password, 888 for phone). onActivityResult refreshes the summaries only for
                // these four codes.
                ChangeActivity.changeScreen(getActivity(), 4, 666);
                return true;
            }
        });

        findPreference("name").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ChangeActivity.changeScreen(getActivity(), 3, 555);
                return true;
            }
        });

        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ChangeActivity.changeScreen(getActivity(), 5, 777);
                return true;
            }
        });

        phone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Started from the hosting activity, so the result is delivered to that activity.
                Intent intent = new Intent(getActivity(), ChangePhoneActivity.class);
                intent.putExtra("flag_key", false);
                getActivity().startActivityForResult(intent, 888);
                return true;
            }
        });

        deleteAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without a usable connection, only a toast is shown. Otherwise deletion waits for
                // confirmation in the dialog below.
                if (!XmppConnector.canUseConnection()) {
                    ThreadSafeHelper.broadcastToast(R.string.wait_got_disconnection, Toast.LENGTH_SHORT);
                    return true;
                }

                new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.action_bar_delete_account)
                    .setMessage(R.string.remove_warning)
                    .setPositiveButton(getString(R.string.ok_ru), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAccount();
                        }
                    })
                    .setNegativeButton(getString(2131231040), null)
                    .show();
                return true;
            }
        });

        SwitchPreference status = (SwitchPreference) findPreference("status_key");
        final SwitchPreference push = (SwitchPreference) findPreference("push_key");
        SwitchPreference silent = (SwitchPreference) findPreference("silence");
        SwitchPreference inAppSounds = (SwitchPreference) findPreference("in_app_sounds");
        SwitchPreference inAppVibration = (SwitchPreference) findPreference("in_app_vibration");
        SwitchPreference vibration = (SwitchPreference) findPreference("vibration");

        silent.setOnPreferenceChangeListener(this);
        inAppSounds.setOnPreferenceChangeListener(this);
        inAppVibration.setOnPreferenceChangeListener(this);
        vibration.setOnPreferenceChangeListener(this);
        push.setOnPreferenceChangeListener(this);
        status.setOnPreferenceChangeListener(this);

        // hasVibrator exists from Honeycomb on; on older releases the only check is whether the
        // vibrator service is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            disableVibration = (null == vib) || (!vib.hasVibrator());
        } else {
            disableVibration = getActivity().getSystemService(Context.VIBRATOR_SERVICE) == null;
        }
        if (disableVibration) {
            vibrationCheckbox.setEnabled(false);
        }

        // The tone row works only when the user has a tone. Otherwise it and the in-app sounds
        // switch are cut loose from their dependency and disabled, so the preference they depend
        // on cannot enable them again.
        NotificationTone userTone = NotificationTonesDAO.getUserNotificationTone();
        if (userTone != null) {
            tone.setSummary(userTone.getTitle());
            tone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Loads every stored tone with Integer.MAX_VALUE as the limit. When there is a
                    // default tone, it is retitled and put at index 0 so it is listed first.
                    List<NotificationTone> tones = NotificationTonesDAO.getNotificationTones(Integer.MAX_VALUE);
                    NotificationTone defaultTone = NotificationTonesDAO.defaultNotificationTone();
                    if (tones == null) {
                        return false;
                    }
                    if (defaultTone != null) {
                        defaultTone.setTitle(getString(2131230807));
                        tones.add(0, defaultTone);
                    }
                    if (tones.isEmpty()) {
                        return false;
                    }
                    // indexOf gives -1 when the user's tone is not in the list, and the max turns
                    // that into 0, so the first row (the default when present) is pre-checked.
                    // Example: a tone at index 2 stays 2, and a missing one becomes 0.
                    int toneIndex = Math.max(tones.indexOf(NotificationTonesDAO.getUserNotificationTone()), 0);
                    // The array is captured by the selector and filled into the adapter in the
                    // same order, so adapter positions index it directly.
                    final NotificationTone[] entities = tones.toArray(new NotificationTone[tones.size()]);
                    tones.clear();

                    final NotificationToneSelector selector = new NotificationToneSelector() {
                        MediaPlayer player;
                        MediaPlayer.OnCompletionListener completionListener;

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            super.onItemClick(parent, view, position, id);

                            // The player and its completion listener are created on the first tap
                            // and reused until release() is called.
                            if (player == null) {
                                player = new MediaPlayer();
                                completionListener = new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.reset();
                                    }
                                };
                            }

                            if (player.isPlaying()) {
                                player.stop();
                            }
                            // Calling the completion listener by hand resets the player to the
                            // idle state, which setDataSource requires. Without this, a second tap
                            // would fail with IllegalStateException.
                            completionListener.onCompletion(player);
                            try {
                                Context ctx = AnsaApplication.getInstance();
                                // The partial wake lock keeps the CPU awake during playback. The
                                // notification stream makes the preview follow notification
                                // volume.
                                player.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
                                player.setDataSource(ctx, Uri.parse(entities[position].getUri()));
                                player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                player.setOnCompletionListener(completionListener);
                                player.setLooping(false);
                                // prepare() is synchronous. On either caught exception nothing
                                // plays, but super.onItemClick has already recorded the selection.
                                player.prepare();
                                player.start();
                            } catch (IllegalStateException e) {
                                Crashlytics.logException(e);
                            } catch (IOException e) {
                                DebugHelper.printStackTrace(e);
                            }
                        }

                        @Override
                        protected void release() {
                            if (player != null) {
                                player.release();
                                player = null;
                            }
                        }

                        @Override
                        public void onClick(View v) {
                            // selectedPosition starts at the row pre-checked through toneIndex
                            // and changes when a row is tapped.
                            setNotificationTone(entities[selectedPosition]);
                        }
                    };
                    selector.selectedPosition = toneIndex;
                    // The dialog, its adapter and its positive button are built when no dialog is
                    // held. Dismissing it clears the reference, so the next open builds them again.
                    if (notificationToneDialog == null) {

                        // Inflated with no parent, since the dialog supplies the container.
                        View viewWithList = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_notification_select, null);

                        ListAdapter adapter = new ListAdapter(getActivity(), selector);
                        adapter.setSelectedIndex(toneIndex);
                        for (NotificationTone tone : entities) {
                            adapter.add(tone.toString());
                        }
                        ListView list = (ListView)viewWithList.findViewById(R.id.list_notification_select);
                        // The "add tone" row reuses the radio row layout with the radio hidden. As
                        // a list header it sits above the tones and is outside the adapter's
                        // positions, so tone indices stay aligned with entities.
                        View addButton = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_radiobutton, list, false);
                        addButton.findViewById(R.id.notification_radio_button).setVisibility(View.GONE);
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent addNotificationTone = new Intent();
                                addNotificationTone.setType("audio/*");
                                addNotificationTone.setAction(Intent.ACTION_GET_CONTENT);
                                // Opens the system content picker for audio. Request code 257 is
                                // handled in onActivityResult.
                                getActivity().startActivityForResult(addNotificationTone, 257);
                            }
                        });
                        TextView addButtonText = (TextView)addButton.findViewById(R.id.notification_tone_title);
                        addButtonText.setText(R.string.add_notification_tone);
                        list.addHeaderView(addButton);
                        list.setAdapter(adapter);
                        notificationToneDialog = new AlertDialogPro.Builder(getActivity())
                            .setTitle(R.string.notification_tones)
                            .setView(viewWithList)
                            .setPositiveButton(R.string.set_tone, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves entities[selectedPosition]. The negative button has no
                                    // listener and only closes the dialog.
                                    selector.onClick(null);
                                }
                            })
                            .setNegativeButton(2131230780, null)
                            .create();
                        notificationToneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Releasing the player here stops a preview that is still playing
                                // when the dialog closes.
                                selector.release();
                                notificationToneDialog = null;
                            }
                        });
                    }
                    notificationToneDialog.show();
                    return true;
                }
            });
        } else {
            tone.setSummary(2131230806);
            tone.setDependency(null);
            tone.setEnabled(false);
            inAppSounds.setDependency(null);
            inAppSounds.setChecked(false);
            inAppSounds.setEnabled(false);
        }

        // Scroll events are forwarded only when the host implements the listener interface.
        if (getActivity() instanceof ObservableScrollView.IOnScrollChanged) {
            list.setOnScrollChanged((ObservableScrollView.IOnScrollChanged) getActivity());
        }

        updateSettingsScreen(AnsaApplication.getCurrentUser());
        // Posted so the selection is applied after the list's first layout, leaving the list at
        // its top row with the header visible.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setSelection(0);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeListener in onDestroy; service messages reach this fragment only
        // between these two calls.
        AnsaService.addListener(this);
    }

    @Override
    public void onDestroy() {
        AnsaService.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked audio URI is looked up as a tone and saved if found. On RESULT_OK the dialog
        // is dismissed even when the lookup returns null, which also releases the player.
        if (requestCode == 257) {
            if (resultCode == Activity.RESULT_OK) {
                NotificationTone tone = NotificationTonesDAO.getNotificationTone(data.getData());
                if (tone != null) {
                    setNotificationTone(tone);
                }
                if (notificationToneDialog != null) {
                    notificationToneDialog.dismiss();
                }
            }
        } else if (resultCode == Activity.RESULT_OK
                && (requestCode == 555
                || requestCode == 666
                || requestCode == 888
                || requestCode == 777)) {
            // Only the four change-screen codes refresh, and only on RESULT_OK; any other result
            // is ignored.
            updateSettingsScreen(AnsaApplication.getCurrentUser());
        }
    }

    /**
     * A single-choice list of strings with a radio button per row. A tap on the row or on its
     * radio sets selectedIndex, redraws every row so only one is checked, and then forwards the
     * click to itemClickListener with a null parent.
     */
    static class ListAdapter extends ArrayAdapter<String> {

        static class Holder {
            public RadioButton radioButton;
            public TextView text;
        }

        private AdapterView.OnItemClickListener itemClickListener;
        private LayoutInflater inflater;
        private int selectedIndex = -1;

        public ListAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
            super(context, 0);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position reports type 1 and all others type 0, so the ListView keeps the
            // last row's views in a separate recycling pool.
            return (position == getCount() - 1) ? 1 : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder h;
            // Views are inflated once and their children cached in a Holder tag; recycled views
            // reuse the holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_radiobutton, parent, false);

                h = new Holder();
                h.text = (TextView) convertView.findViewById(R.id.notification_tone_title);
                h.radioButton = (RadioButton) convertView.findViewById(R.id.notification_radio_button);
                h.radioButton.setVisibility(View.VISIBLE);

                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }

            String item = getItem(position);
            h.text.setText(item);
            // With the initial selectedIndex of -1, no row is checked until setSelectedIndex or a
            // tap sets one.
            h.radioButton.setChecked(selectedIndex == position);

            final View finalConvertView = convertView;
            // A new listener is bound on each getView call and replaces the one on a recycled
            // view, so a reused row always reports its current position.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, finalConvertView, position, getItemId(position));
                    }
                }
            };

            convertView.setOnClickListener(listener);
            h.radioButton.setOnClickListener(listener);

            return convertView;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Tracks the chosen row position. The base onItemClick only records the position, and
     * release() does nothing unless overridden.
     */
    private abstract class NotificationToneSelector implements View.OnClickListener, AdapterView.OnItemClickListener {
        protected int selectedPosition;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
        }

        protected void release() {
        }
    }

    private void deleteAccount() {
        showProgressDialog(R.string.remove_progress);
        // Logged-out state and first_entry are set before the connection is requested. The failure
        // branch below rolls back the logged-in state, IS_REMOVING_ACCOUNT and first_entry.
        AnsaApplication.setUserLoggedIn(false);
        AnsaApplication.getUserPreferences().edit().putBoolean("first_entry", true).commit();
        AnsaApplication.IS_REMOVING_ACCOUNT = true;

        // Clears shown notifications before the connection is requested.
        NotificationsHelper.cancelNotification(getActivity());

        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                // Rolls back all three flags set above, hides the progress dialog and shows a
                // toast; nothing is deleted.
                if (e != null) {
                    AnsaApplication.setUserLoggedIn(true);
                    AnsaApplication.IS_REMOVING_ACCOUNT = false;
                    AnsaApplication.getUserPreferences().edit().putBoolean(
                            "first_entry", false).commit();

                    Log.i(SettingsFragment.class.getSimpleName(), "error retrieving connection");

                    hideProgressDialog();

                    ThreadSafeHelper.broadcastToast(R.string.not_connection, Toast.LENGTH_SHORT);
                    return;
                }

                // On success the progress dialog stays up. It is hidden only by commands 42 or 43
                // in handleMessageFromService.
                connection.deleteAccount(null);
            }
        });
    }

    @Override
    public <T> void handleMessageFromService(int command, final T object) {
        switch (command) {
            case 47:
                updateSettingsScreen((VCard) object);
                break;

            case 42:
                hideProgressDialog();
                getActivity().finish();
                break;

            case 43:
                hideProgressDialog();
                ThreadSafeHelper.broadcastToast(R.string.remove_account_completed, Toast.LENGTH_SHORT);
                new AlertDialogPro.Builder(getActivity())
                        .setTitle(R.string.remove_account_completed_title)
                        .setMessage(R.string.remove_account_completed)
                        .setPositiveButton(getString(R.string.ok_ru), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(LoginActivity.getStartIntent(getActivity()));
                            }
                        })
                        .show();
                break;
        }
    }

    private void updateSettingsScreen(VCard userVCard) {
        // Skipped when detached, since preferences and resources are not available then. The VCard
        // is passed through checkIfVCardCorrect before email and TEL are read.
        if (isAdded()) {
            VCard vCard = Helper.checkIfVCardCorrect(userVCard);

            email.setSummary(vCard.getEmail());
            phone.setSummary(vCard.getField("TEL"));
        }
    }
}
