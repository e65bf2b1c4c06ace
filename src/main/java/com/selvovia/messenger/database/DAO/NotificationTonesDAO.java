package com.selvovia.messenger.database.DAO;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.model.NotificationTone;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification sounds: the ones the device offers (RingtoneManager, TYPE_NOTIFICATION) and the one
 * the user picked, kept as JSON in the user preferences under "new_message_tone" (the key
 * SettingsFragment writes).
 */
public class NotificationTonesDAO {

    private static final String TAG = NotificationTonesDAO.class.getSimpleName();

    /**
     * The stored tone, else the default one. Null when nothing is stored and the device has no
     * notification sound.
     */
    public static NotificationTone getUserNotificationTone() {
        String json = AnsaApplication.getUserPreferences().getString("new_message_tone", null);
        NotificationTone tone = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                tone = new Gson().fromJson(json, NotificationTone.class);
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "stored tone cannot be read", e);
            }
        }
        if (tone == null || TextUtils.isEmpty(tone.getUri())) {
            tone = defaultNotificationTone();
        }
        return tone;
    }

    /**
     * At most limit notification sounds of the device, in RingtoneManager's order. Null when the
     * sounds cannot be listed.
     */
    public static List<NotificationTone> getNotificationTones(int limit) {
        Context context = AnsaApplication.getInstance();
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = null;
        try {
            cursor = manager.getCursor();
            if (cursor == null) {
                return null;
            }
            List<NotificationTone> tones = new ArrayList<>();
            while (tones.size() < limit && cursor.moveToNext()) {
                Uri uri = manager.getRingtoneUri(cursor.getPosition());
                if (uri != null) {
                    tones.add(new NotificationTone(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), uri.toString()));
                }
            }
            return tones;
        } catch (RuntimeException e) {
            Log.e(TAG, "notification tones cannot be listed", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * The system default notification sound. Its uri follows the system setting, so it stays the
     * default when the user changes it there. Null when the device has no notification sound set.
     */
    public static NotificationTone defaultNotificationTone() {
        Context context = AnsaApplication.getInstance();
        Uri actual = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        if (actual == null) {
            return null;
        }
        return new NotificationTone(getTitle(context, actual),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    /**
     * A tone for a sound the user picked (e.g. from ACTION_GET_CONTENT). Null when the uri is null
     * or names nothing that can be read.
     */
    public static NotificationTone getNotificationTone(Uri uri) {
        if (uri == null) {
            return null;
        }
        String title;
        if ("file".equals(uri.getScheme())) {
            title = uri.getLastPathSegment();
        } else {
            title = getTitle(AnsaApplication.getInstance(), uri);
        }
        return TextUtils.isEmpty(title) ? null : new NotificationTone(title, uri.toString());
    }

    /**
     * The media title of the sound, else its display name. Null when the uri cannot be queried.
     */
    private static String getTitle(Context context, Uri uri) {
        String title = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                if (index == -1) {
                    index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                }
                if (index != -1) {
                    title = cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot read " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return title;
    }
}
