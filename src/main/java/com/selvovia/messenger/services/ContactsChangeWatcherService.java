/*
 * Watches the device contacts and triggers a phone-book sync. If contacts change while the app is
 * in the foreground, it syncs at once. Otherwise it stores a pending "isUpdated" flag in the
 * private "isEdited" preferences. That flag is checked again when the service is created and
 * whenever AppFocusService's local broadcast reports the app has come to the foreground. Listeners
 * registered in onCreate are removed in onDestroy.
 */
package com.selvovia.messenger.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.utils.contacts.ContactsObserver;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.PhoneBookSynchronizer;

import org.jivesoftware.smackx.packet.VCard;

public class ContactsChangeWatcherService extends Service {

    private ContactsObserver contactsObserver;

    private SharedPreferences prefs;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before the observer and receiver are set up, because both callbacks
        // read prefs.
        prefs = getSharedPreferences("isEdited", MODE_PRIVATE);
        contactsObserver = ContactsObserver.registerOnContext(this);
        contactsObserver.setOnContactsChangeListener(new ContactsObserver.OnContactsChangeListener() {
            @Override
            public void onContactsChange() {
                Log.d("contactsService", "contacts changed event");
                if (AppFocusService.isForeground()) {
                    syncContacts();
                } else {
                    prefs.edit().putBoolean("isUpdated", true).apply();
                }
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(foregroundStateReceiver,
                new IntentFilter(AppFocusService.ACTION_FOREGROUND_APPLICATION));
        Log.d("contactsService", "started");
        // The flag persists in preferences, so a change recorded before this service was created
        // is synced now, even if the app is not in the foreground.
        if (prefs.getBoolean("isUpdated", false)) {
            syncContacts();
        }
    }

    private void syncContacts() {
        Log.d("contactsService", "start autosync contacts");
        // Cleared before syncing, so a change recorded while the sync runs sets the flag again
        // instead of being erased afterwards.
        prefs.edit().putBoolean("isUpdated", false).apply();
        VCard user = AnsaApplication.getCurrentUser();
        Helper.checkIfVCardCorrect(user);
        // If the user's vCard has no TEL value, the sync is skipped and the pending flag stays
        // cleared.
        if (!TextUtils.isEmpty(user.getField("TEL"))) { //check if vcard structure isn't broken

            PhoneBookSynchronizer.getInstance().synchronizeContacts(this, null);
        }
    }

    private BroadcastReceiver foregroundStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("contactsService", "on Foreground state changed");
            boolean isForeground;
            if (AppFocusService.ACTION_FOREGROUND_APPLICATION.equals(action)) {
                // A broadcast without the extra counts as background, so it never triggers a sync.
                isForeground = intent.getBooleanExtra(AppFocusService.EXTRA_IS_FOREGROUND, false);
            } else {
                if (!AppFocusService.isForeground()) {
                    return;
                }
                isForeground = Intent.ACTION_SCREEN_ON.equals(action);
            }
            Log.d("contactsService", "isForeground = " + isForeground);
            if (isForeground && prefs.getBoolean("isUpdated", false)) {
                syncContacts();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        contactsObserver.unregister();
        Log.d("contactsService", "destroyed");
        // Matches the registration in onCreate; the local receiver would stay registered
        // otherwise.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foregroundStateReceiver);
    }
}
