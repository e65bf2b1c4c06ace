/*
 * Reacts to an unread count from an async transaction. If the count is non-zero and the
 * conversation is not the one open in ChatActivity, it hands off to
 * NotificationsHelper.updateNotification, which also updates the widget. Otherwise it plays the
 * notification tone and vibrates, unless the "silence" preference is set or no context was given,
 * and sends the count to the home widget.
 */
package com.selvovia.messenger.utils.misc;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.receivers.AnsaHomeWidget;
import com.selvovia.messenger.ui.activities.ChatActivity;

public final class OnNewMessagesNotifier implements IAsyncTransactionListener<Integer> {
    private String jid;
    private Context context;

    /**
     * The jid is stored in short form for the later comparison with
     * ChatActivity.CURRENT_CONVERSATION.
     */
    public OnNewMessagesNotifier(Context context, String jid) {
        this.jid = Helper.getShortJid(jid);
        this.context = context;
    }

    @Override
    public void onTransactionComplete(Integer totalUnread) {
        // Show the notification for unread messages outside the open chat;
        // otherwise only play the sound and update the widget.
        if (totalUnread != 0 && !TextUtils.equals(jid, ChatActivity.CURRENT_CONVERSATION))
            NotificationsHelper.updateNotification();
        else {
            if (context != null) {
                //Check on the preference
                boolean silen = AnsaApplication.getUserPreferences().getBoolean("silence", false);
                if (!silen) {
                    final Uri sound = AnsaApplication.getNotificationSound();

                    try {
                        // Any failure, including a null ringtone, is caught and logged, so the
                        // widget update below still runs.
                        Ringtone r = RingtoneManager.getRingtone(context, sound);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (AnsaApplication.shouldVibrate())
                        Helper.vibrate(AnsaApplication.getInstance());
                }
            }
            AnsaHomeWidget.updateWidget(totalUnread);
        }
    }
}
