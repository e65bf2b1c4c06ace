/*
 * Builds and posts the app's message notification under one fixed id, using data loaded by
 * NotificationsDAO, and updates the home widget with the unread count. updateNotification holds a
 * partial wake lock while a background task loads the data and calls createNotification; a newer
 * call tries to cancel a task that is still running and releases that task's lock.
 * createNotification reads the "push_key" preference: when it is off, no notification is posted
 * and the tone plays instead. cancelNotification removes the notification by the same id.
 */
package com.selvovia.messenger.utils.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.NotificationsDAO;
import com.selvovia.messenger.model.NotificationTone;
import com.selvovia.messenger.receivers.AnsaHomeWidget;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.TutorialActivity;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.util.List;
import java.util.concurrent.Future;

public class NotificationsHelper {
    /**
     * A null tone falls back to the system's default notification sound.
     */
    public static Uri getNotificationToneUri(NotificationTone tone) {
        return tone != null ? Uri.parse(tone.getUri()) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Task of the latest update, checked by the next call so it can cancel a run that is still in
     * progress.
     */
    private static Future notificationFuture;

    /**
     * The wake lock taken for the latest scheduled update.
     */
    private static PowerManager.WakeLock notificationWakeLock;

    public static void updateNotification(final Bundle args) {
        final PowerManager pm = (PowerManager) AnsaApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // Not reference counted, so one release frees it however often it was acquired; the task
        // releases it on every exit path, or the next call releases it after cancelling the task.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationWakeLock");
        wl.setReferenceCounted(false);
        wl.acquire();

        // The new lock is acquired before the old one is released, so the device cannot sleep
        // between the two updates.
        if (notificationFuture != null && !notificationFuture.isDone()) {
            notificationFuture.cancel(true);
            if (notificationWakeLock != null && notificationWakeLock.isHeld())
                notificationWakeLock.release();
        }
        // Stored so the next call can release it if this task gets cancelled.
        notificationWakeLock = wl;

        notificationFuture = ThreadSafeHelper.runInBackground(new PriorityRunnable() {
            @Override
            public void runImpl() {
                int defaults = 0;

                if (AnsaApplication.shouldVibrate())
                    defaults |= Notification.DEFAULT_VIBRATE;

                final Uri sound = AnsaApplication.getNotificationSound();
                NotificationsDAO.Response response = new NotificationsDAO().getNotifications(AnsaApplication.getInstance(), args);
                // With no data, nothing is posted and the widget is not updated.
                if (response == null) {
                    if (wl.isHeld())
                        wl.release();
                    return;
                }

                // The finally block frees the wake lock even if the widget or notification code
                // throws.
                try {
                    AnsaHomeWidget.updateWidget(response.getCount());
                    createNotification(AnsaApplication.getInstance(), response.getContentTitle(), response.getContentText(), response.getBigContentTitle(), response.getBigContentSummary(),
                            response.getTicker(), response.getMessages(), response.getCount(), sound, response.getIntent(), defaults);
                } finally {
                    if (wl.isHeld())
                        wl.release();
                }
            }
        });
    }

    public static void updateNotification() {
        updateNotification(null);
    }

    /**
     * A non-null messages list turns on the expanded inbox layout; null leaves a single-line
     * notification.
     */
    public static void createNotification(Context context, String contentTitle, String contentText, String bigContentTitle, String bigContentSummary, String tickerText, List<String> messages,
                                          int counter, Uri sound, Intent resultIntent, int defaults) {

        // The inbox title falls back to the collapsed title when none is given.
        if (messages != null && TextUtils.isEmpty(bigContentTitle))
            bigContentTitle = contentTitle;

        int argb = context.getResources().getColor(R.color.darkGreen);

        Notification.Builder nbuilder = new Notification.Builder(context);

        // The LED flashes in the app colour, 1000 ms on and 1000 ms off; auto-cancel removes the
        // notification when it is tapped.
        nbuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contentTitle)
                .setLights(argb, 1000, 1000)
                .setAutoCancel(true);
        // From Lollipop on the app colour tints the notification; older versions show the launcher
        // bitmap as the large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nbuilder.setColor(argb);
        } else {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            nbuilder.setLargeIcon(icon);
        }

        if (counter > 0)
            nbuilder.setContentInfo(String.valueOf(counter));
        if (!TextUtils.isEmpty(contentText))
            nbuilder.setContentText(contentText);
        if (!TextUtils.isEmpty(tickerText))
            nbuilder.setTicker(Html.fromHtml(tickerText));

        if (resultIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with this intent's, so a tap opens the latest target.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nbuilder.setContentIntent(contentIntent);
        }

        nbuilder.setSound(sound);
        nbuilder.setDefaults(defaults);
        // An empty pattern turns vibration off when the user has disabled it.
        if (!AnsaApplication.shouldVibrate())
            nbuilder.setVibrate(new long[]{});

        // InboxStyle needs Jelly Bean; on older versions the message lines are not shown.
        if (messages != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            inboxStyle.setBigContentTitle(bigContentTitle);

            for (String message : messages)
                inboxStyle.addLine(Html.fromHtml(message));

            if (!TextUtils.isEmpty(bigContentSummary))
                inboxStyle.setSummaryText(bigContentSummary);

            nbuilder.setStyle(inboxStyle);
        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifications are on unless the preference is explicitly false.
        boolean showNotif = AnsaApplication.getSecurePreferences().getBoolean("push_key", true);

        if (showNotif) {
            // Posts when no top activity is recorded, or when the recorded one does not equal
            // LoginActivity.class or TutorialActivity.class.
            if (AnsaApplication.getInstance().getCurrentTopActivity() == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mNotifyMgr.notify(4660, nbuilder.build());
                else {
                    // Before Jelly Bean the builder offers only getNotification.
                    Notification notification = nbuilder.getNotification();
                    mNotifyMgr.notify(4660, notification);
                }
            } else {
                if ((!AnsaApplication.getInstance().getCurrentTopActivity().equals(LoginActivity.class)) && !AnsaApplication.getInstance().getCurrentTopActivity().equals(TutorialActivity.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        mNotifyMgr.notify(4660, nbuilder.build());
                    else {
                        Notification notification = nbuilder.getNotification();
                        mNotifyMgr.notify(4660, notification);
                    }
                }
            }
        } else {
            // With notifications off, the device still vibrates if allowed and plays the tone; a
            // null ringtone is skipped.
            if (AnsaApplication.shouldVibrate())
                Helper.vibrate(AnsaApplication.getInstance());

            Ringtone r = RingtoneManager.getRingtone(AnsaApplication.getInstance(), sound);
            if (r != null)
                r.play();
        }
    }

    /**
     * Uses the same fixed id as createNotification, so it removes the notification posted there.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4660);
    }
}
