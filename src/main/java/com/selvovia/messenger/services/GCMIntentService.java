/*
 * Handles GCM callbacks. Incoming pushes become notifications for the signed-in user, and
 * registration ids are sent to the server over XMPP. registerDevice runs GCM registration on a
 * background thread. GCM then calls onRegistered with the id, which is sent over a connection
 * obtained asynchronously from XmppConnector. On unregistration an empty id is sent in its place.
 */
package com.selvovia.messenger.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.NotificationsHelper;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.jivesoftware.smack.XMPPException;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // Must match the sender id passed to GCMRegistrar.register in registerDevice.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String s) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Initializes the application if needed before the user and preference lookups below.
        if (!AnsaApplication.IS_INITED) {
            AnsaApplication.init();
        }
        // Notifications are shown only when a user jid is present and the "push_key" preference is
        // not false; the preference defaults to true.
        boolean isUserPushesEnabled = !TextUtils.isEmpty(Helper.getCurrentUserJid()) && AnsaApplication.getSecurePreferences().getBoolean("push_key", true);
        if (isUserPushesEnabled && intent != null && intent.getExtras() != null) {
            String toJid = intent.getStringExtra("toJid");
            // A push without toJid is always shown. Otherwise the short forms of the target jid
            // and the current user's jid must be equal.
            if (TextUtils.isEmpty(toJid)
                    || TextUtils.equals(Helper.getShortJid(Helper.getCurrentUserJid()), Helper.getShortJid(toJid))) {
                NotificationsHelper.updateNotification(intent.getExtras());
            }
        }
    }

    private void sendRegistrationToBackend(final String regId) {
        XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
            @Override
            public void onConnectionEstablished(XmppConnection xmppConnection, XMPPException ex) {
                // If the connection fails, the id is dropped; nothing here retries.
                if (ex == null) {
                    xmppConnection.registerDeviceAsync(regId);
                }
            }
        });
    }

    @Override
    protected void onRegistered(Context context, String s) {
        Log.d("GCMRegistrar", "OnRegistered");
        sendRegistrationToBackend(s);
    }

    @Override
    protected void onUnregistered(Context context, String s) {
        Log.d("GCMRegistrar", "OnUnRegistered");
        sendRegistrationToBackend("");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returning true tells the GCM library to retry after a recoverable error.
        return true;
    }

    public static void registerDevice(final Context context, final boolean pushEnabled) {
        ThreadSafeHelper.runInBackground(new PriorityRunnable() {
            @Override
            public void runImpl() {
                try {
                    // Throws IllegalStateException if the manifest lacks GCM declarations; that is
                    // caught and logged below, so registration is skipped. When pushEnabled is
                    // false, only this check runs.
                    GCMRegistrar.checkManifest(context);
                    if (pushEnabled) {
                        GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                        Log.d("RegisterId", GCMRegistrar.getRegistrationId(context));
                    }
                } catch (IllegalStateException ex) {
                    Log.e("ERROR", ex.toString());
                }
            }
        });
    }
}
