package com.selvovia.messenger.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selvovia.messenger.AnsaApplication;

public class ContactUtils {
    private static final String TAG = ContactUtils.class.getSimpleName();

    /**
     * The file path behind a content or file Uri. When the provider has no data column the Uri's
     * own path is returned.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }

        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex != -1) {
                    path = cursor.getString(columnIndex);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot resolve " + contentUri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path != null ? path : contentUri.getPath();
    }

    /**
     * Brings a phone-book number into the international form used for accounts ("+12025550123").
     * A number without country code gets the one of the user's own phone, else of the SIM
     * country. A number that cannot be parsed is returned without separators.
     */
    public static String appendCountryCode(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, getDefaultRegion(util));
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return phone.replaceAll("[^+0-9]", "");
        }
    }

    private static String getDefaultRegion(PhoneNumberUtil util) {
        String ownPhone = AnsaApplication.getCurrentUser().getField("TEL");
        if (!TextUtils.isEmpty(ownPhone)) {
            try {
                String region = util.getRegionCodeForNumber(util.parse(ownPhone, null));
                if (!TextUtils.isEmpty(region) && !"ZZ".equals(region)) {
                    return region;
                }
            } catch (NumberParseException e) {
                // the own number has no country code: fall back to the SIM
            }
        }

        TelephonyManager manager = (TelephonyManager) AnsaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && !TextUtils.isEmpty(manager.getSimCountryIso())) {
            return manager.getSimCountryIso().toUpperCase();
        }
        return "US";
    }
}
