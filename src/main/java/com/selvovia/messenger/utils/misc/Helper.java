/*
 * Static helpers shared across the messenger: input validation, JID string conversion, date and
 * time labels for chat lists, screen and unit sizing, media path lookup, invite intents, camera
 * size choice, a device identifier and debug file logging. Every method is static and most are
 * independent. The JID helpers build on each other: getCurrentUserJid and getCurrentUserShortJid
 * read the signed-in user and feed getLongJid or getShortJid, which isMyObject and the invite
 * intents then use. The only mutable shared state is the cached identifier, set on the first
 * successful call to getUniqueIdentifier.
 */
package com.selvovia.messenger.utils.misc;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.BuildConfig;
import com.selvovia.messenger.R;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smackx.packet.VCard;
import org.spongycastle.util.encoders.Hex;

public class Helper {

    private static final DateFormat CURRENT_DATE_FORMAT = new DateFormat();
    /**
     * Matches an optional leading plus followed by 10 to 16 digits with a possessive quantifier,
     * and must cover the whole string, so a number with spaces or dashes fails. getLongJid relies
     * on this match to send phone-number ids to the out server.
     */
    private final static Pattern ANSA_GLOBAL_PHONE_NUMBER = Pattern.compile("[\\+]?[0-9]{10,16}+");
    /**
     * Finds an optional http, https or mailto prefix, then a host of 2 to 256 letters, digits,
     * dots, dashes or at-signs ending in a 2 to 4 letter lowercase suffix, then an optional path;
     * group(0) is the whole link text that convertLinks wraps.
     */
    private final static Pattern URL_PATTERN = Pattern.compile("(?:(?:http|https|mailto):\\/\\/)?([-a-zA-Z0-9.@]{2,256}\\.[a-z]{2,4})\\b(?:\\/[-a-zA-Z0-9@:%_\\+.~#?&//=]*)?");
    /**
     * Group 1 lazily captures everything between leading and trailing whitespace; DOTALL lets the
     * body span lines, so only the outer blank space is dropped.
     */
    private final static Pattern MESSAGE_TEXT_FILTER = Pattern.compile("\\A[\\s\\n]*(.*?)[\\s\\n]*\\z", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


    /**
     * Filled on the first call to getUniqueIdentifier and returned as-is afterwards, so it already
     * holds the hex-encoded form.
     */
    private static String uniqueIdentifier;

    public static boolean isValidPhoneNumber(String phoneNumber) {
        // Null or empty input is rejected before the regex runs; matches() demands the whole
        // string fit the pattern, not just a part of it.
        return !TextUtils.isEmpty(phoneNumber) && ANSA_GLOBAL_PHONE_NUMBER.matcher(phoneNumber).matches();
    }


    public static boolean isValidEmail(String email, int min, int max) {
        boolean isValid = false;
        // Both length bounds are inclusive and are checked before the regex is compiled, so
        // out-of-range input skips the regex.
        if (!TextUtils.isEmpty(email) && (email.length() >= min && email.length() <= max)) {
            // Requires a local part, one at-sign, a domain made of dot-separated labels, and a
            // final label of at least two letters.
            Pattern eMailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher eMailMatcher = eMailPattern.matcher(email);

            isValid = eMailMatcher.matches();
        }
        return isValid;
    }


    public static boolean isValidText(String text, int min, int max) {
        // Inclusive length check; an empty string fails whenever min is above zero.
        return (TextUtils.isEmpty(text) && min > 0) ? false : (text.length() >= min && text.length() <= max);
    }

    @SuppressLint("NewApi")
    public static Point getDisplaySize(Context context) {
        // A null context falls back to the application instance so callers without an activity can
        // still ask for the screen size.
        if (context == null) {
            context = AnsaApplication.getInstance();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Before HONEYCOMB_MR2, getSize is not available, so width and height are read one at a
        // time from the display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } else {
            display.getSize(size);
        }
        return size;
    }

    public static String getShortJid(String fullJid, boolean validCheck) {
        // A null input becomes an empty string rather than null, so callers can compare results
        // without a null check.
        if (fullJid == null) {
            fullJid = "";
        } else {
            // Uses the last at-sign and keeps only what precedes it, dropping both domain and
            // resource; for a JID like 12345@host/res the result is 12345.
            int atIndex = fullJid.lastIndexOf('@');
            if (atIndex == -1) {
                // Without an at-sign, validCheck true returns the input unchanged (treated as
                // already short), while false returns an empty string.
                if (!validCheck) {
                    fullJid = "";
                }
            } else {
                fullJid = fullJid.substring(0, atIndex);
            }
        }
        return fullJid;
    }

    public static String getShortJid(String fullJid) {
        // The one-argument form keeps JIDs that lack an at-sign as they are.
        return getShortJid(fullJid, true);
    }

    public static String getLongJidWithoutHash(String jid) {
        String longJid = "";
        if (!TextUtils.isEmpty(jid)) {
            // Splitting on the slash and keeping the first piece drops the resource part, so
            // user@host/res becomes user@host; input with no slash comes back whole.
            String[] splitHash = jid.split("\\/");

            if (splitHash.length > 0) {
                longJid = splitHash[0];
            }
        }
        return longJid;

    }


    public static String getLongJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            jid = "";
        } else {
            final String server = XmppConnector.getServer();
            final String outServer = XmppConnector.getOutServer();
            // A domain is appended only when the id contains neither server name; if the server is
            // not yet known, the id is returned untouched.
            if (server != null && !jid.contains(server) && !jid.contains(outServer)) {
                // Phone-number ids go to the out server, all others to the main server, and an
                // at-sign is added only when missing, so 12345678901 becomes 12345678901@ plus the
                // out server.
                jid = jid + (!jid.contains("@") ? "@" : "") + (isValidPhoneNumber(jid) ? outServer : server);
            }
        }
        return jid;
    }

    public static String getOutJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            jid = "";
        } else {
            final String outServer = XmppConnector.getOutServer();
            // Unlike getLongJid, the out server is always chosen, whatever the id looks like.
            if (!jid.contains(outServer)) {
                jid = jid + (!jid.contains("@") ? "@" : "") + outServer;
            }
        }
        return jid;
    }

    public static String getDividerForChat(Context context, long chatTime) {
        String dateTime;
        Calendar c = Calendar.getInstance();
        // Today's year, month, week and day are read first; the same Calendar is then moved to the
        // message time so both sets of fields come from one time zone and locale.
        c.setTimeInMillis(System.currentTimeMillis());

        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH);
        int currentWeekNum = c.get(Calendar.WEEK_OF_YEAR);
        int currentDay = c.get(Calendar.DAY_OF_MONTH);

        c.setTimeInMillis(chatTime);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int weekNum = c.get(Calendar.WEEK_OF_YEAR);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        String time = getTimeFormat(context);

        // Day name or Today/Yesterday only within the same year, month and week of year; otherwise
        // a month-day or full date label is used. Each label carries the time of day.
        if (currentYear == year) {
            if (currentMonth == month && currentWeekNum == weekNum) {
                if (currentDay == day) {
                    dateTime = String.format("%s, %s", context.getString(R.string.today), DateFormat.format(time, c).toString());
                } else if (currentDay == day + 1) {
                    dateTime = String.format("%s, %s", context.getString(R.string.yesterday), DateFormat.format(time, c).toString());
                } else {
                    String format = "EEEE";
                    // getBestDateTimePattern reorders the requested fields for the current locale,
                    // so the skeleton only says which fields appear, not their order or
                    // separators.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        format = DateFormat.getBestDateTimePattern(Locale.getDefault(), format + ", " + time);
                    }
                    dateTime = DateFormat.format(format, c).toString();
                }
            } else {
                // Older platforms get a fixed numeric month/day/year pattern; newer ones get a
                // locale-ordered short month and day.
                String format = "MM/dd/yy, " + time;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d, " + time);
                }
                dateTime = DateFormat.format(format, c).toString();
            }
        } else {
            // A message from another year always shows the numeric date, on newer platforms
            // reordered for the locale.
            String format = "MM/dd/yy, " + time;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yy, " + time);
            }
            dateTime = DateFormat.format(format, c).toString();
        }

        return dateTime;
    }

    public static String prettyTime(Context context, long time) {
        String prettyTime;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        String timeFormat = getTimeFormat(context);
        // Formats only the time of day in the device's 12 or 24 hour style; the date part of the
        // timestamp is not shown.
        prettyTime = DateFormat.format(timeFormat, time).toString();
        return prettyTime;
    }

    private static String getTimeFormat(Context context) {
        // Follows the user's system 12 or 24 hour setting, so the same timestamp can render
        // differently on two devices.
        return DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm a";
    }

    public static String getTime(Context context, long time) {
        // Zero stands for no time and gives an empty string instead of a label for the epoch.
        return time == 0 ? "" : DateFormat.format(getTimeFormat(context), time).toString();
    }

    public static String getDividerForConversations(Context context, long lastUpdated) {
        String dateTime;
        // Zero is treated as a conversation with no messages and returns that label without any
        // date work.
        if (lastUpdated == 0) {
            dateTime = context.getString(R.string.no_messages);
            return dateTime;
        }

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());

        int currentDay = currentTime.get(Calendar.DAY_OF_MONTH);
        int currentWeekNum = currentTime.get(Calendar.WEEK_OF_YEAR);
        int currentMonth = currentTime.get(Calendar.MONTH);
        int currentYear = currentTime.get(Calendar.YEAR);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(lastUpdated);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int weekNum = c.get(Calendar.WEEK_OF_YEAR);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        // Same branch rules as getDividerForChat, but the labels have no time of day.
        if (currentYear == year) {
            if (currentMonth == month && currentWeekNum == weekNum) {
                if (currentDay == day) {
                    dateTime = context.getString(R.string.today);
                } else if (currentDay == day + 1) {
                    dateTime = context.getString(R.string.yesterday);
                } else {
                    String format = "EEEE";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        format = DateFormat.getBestDateTimePattern(Locale.getDefault(), format);
                    }
                    dateTime = DateFormat.format(format, c).toString();
                }
            } else {
                String format = "MM/dd/yy";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM d");
                }
                dateTime = DateFormat.format(format, c).toString();
            }
        } else {
            String format = "MM/dd/yy";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MM/dd/yy");
            }
            dateTime = DateFormat.format(format, c).toString();
        }

        return dateTime;
    }

    public static void copyStream(InputStream inputStream,
                                  OutputStream outputStream) throws IOException {
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        // Reads up to 1024 bytes at a time and writes exactly the count read, until read returns
        // -1; neither stream is closed here, so the caller owns both.
        while ((len = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }

    public static boolean saveBytes(File file, byte[] array) {
        boolean result = false;
        OutputStream fos = null;

        try {
            // Opening the file creates or truncates it, so any old content is replaced.
            fos = new FileOutputStream(file);
            Helper.copyStream(new ByteArrayInputStream(array), fos);
            // Set only after the copy finishes, so a failure to open or write returns false; a
            // failure while closing is logged but still returns true.
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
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

    public static void printBundle(String tag, Bundle bndl) {
        if (bndl == null) {
            Log.d(tag, "bundle is null");
        } else {
            // Logs each key with its value's string form at debug level; the order is whatever
            // keySet gives.
            for (String key : bndl.keySet()) {
                Log.d(tag, key + " = " + bndl.get(key));
            }
        }
    }

    public static String getAvatarApi(String userName) {
        // Builds a plain http address on port 8080 of the configured XMPP server, with the user
        // name appended unescaped as the last path segment.
        return String.format("http://%s:%d/api/getAvatar/%s", Constants.XMPP_SERVER,
                8080, userName);
    }

    public static Point getDisplaySizeNoActionBar(Context context) {
        Point size = getDisplaySize(context);

        TypedValue typedValue = new TypedValue();
        // The app's own action_bar_height dimension is subtracted only when the theme defines the
        // platform actionBarSize attribute; otherwise the full display height is returned.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            size.y -= context.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        }
        return size;
    }

    public static float spToPixels(Context context, int sp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font-size setting, so the same sp gives more pixels
        // when system text is enlarged.
        return sp * metrics.scaledDensity;
    }

    public static float dpToPixels(Context context, float dp) {
        // Uses the platform conversion, so dp times the density factor; at density 2.0, 16 dp
        // gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isMyObject(String userJid) {
        // Compares only the local parts, so the same user on a different domain or resource still
        // counts as the current user; empty input is never ours.
        return TextUtils.isEmpty(userJid) ? false : getShortJid(getCurrentUserJid()).equals(getShortJid(userJid));
    }

    public static String getCurrentUserJid() {
        // Prefers the in-memory user's Jabber id and falls back to the value stored under user in
        // secure preferences, for example before the profile has loaded.
        String userJid = AnsaApplication.getCurrentUser().getJabberId();
        if (TextUtils.isEmpty(userJid)) {
            userJid = AnsaApplication.getSecurePreferences().getString("user", "");
        }
        // The stored id may be bare, so getLongJid adds the server domain.
        return getLongJid(userJid);
    }

    public static String getCurrentUserShortJid() {
        String userJid = AnsaApplication.getCurrentUser().getJabberId();
        if (TextUtils.isEmpty(userJid)) {
            userJid = AnsaApplication.getSecurePreferences().getString("user", "");
        }
        return getShortJid(userJid);
    }

    public static String getCurrentUserAvatarUri() {
        // Avatars are stored as the short JID plus .png inside the avatars directory, so this path
        // only exists once that file has been written.
        return (StorageHelper.getAvatarsDir()) + File.separator + getCurrentUserShortJid() + ".png";
    }

    public static Uri getContactPhoto(String contactId) {
        // Builds the contacts provider URI for the photo sub-path of a raw contact id; the id is
        // not checked.
        return Uri.parse("content://com.android.contacts/contacts/" + contactId
                + "/photo");
    }

    public static String convertLinks(String message) {
        String result = null;
        if (message != null) {
            Matcher matcher = URL_PATTERN.matcher(message);
            // Null input returns null; otherwise text with no links comes back unchanged.
            result = message;
            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                String url = matcher.group();
                String linkURL = url;

                // Text with an at-sign is treated as an email address and gets a mailto prefix;
                // other matches get http only when they carry no scheme.
                if (!url.contains("@")) {//not mail address
                    if (!url.contains("://")) {//not mailto or http
                        linkURL = "http://" + url;
                    }
                } else {
                    linkURL = "mailto:" + url;
                }

                String linkTag = String.format("<a href=\"%s\">%s</a>", linkURL, url);
                // quoteReplacement stops dollar signs or backslashes in the link from being read
                // as group references by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(linkTag));
            }
            // Copies the text after the last match, which appendReplacement alone would drop.
            matcher.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static void vibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibr = getVibrationPattern();

        // hasVibrator does not exist before HONEYCOMB, so the call is guarded with a catch instead
        // of a capability check.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                // A repeat index of -1 plays the pattern once.
                v.vibrate(vibr, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (v.hasVibrator()) {
                v.vibrate(vibr, -1);
            }
        }
    }

    public static long[] getVibrationPattern() {
        // The pattern is delay, on, off in milliseconds; index 0 is no delay.
        long vibr[] = new long[3];

        vibr[0] = 0;
        for (int i = 1; i < vibr.length; i++) {
            vibr[i] = 500;
            // This second assignment is the one kept, so the result is 0, 250, 250.
            vibr[i] = 250;
        }

        return vibr;
    }

    public static Intent getInviteEmailIntent(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        String emailSubject = context.getString(R.string.invite_by_email_theme);
        // The invite text embeds the current user's short JID so the recipient learns who to add.
        String emailText = context.getString(R.string.invite_message, Helper.getShortJid(Helper.getCurrentUserJid()));
        // The message/rfc822 type narrows the choice of handler to mail apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        return emailIntent;
    }

    public static Intent getInviteSmsIntent(Context context, String smsNumber) {
        Intent intentSms = null;
        String smsBody = context.getString(R.string.invite_message, Helper.getShortJid(Helper.getCurrentUserJid()));

        // From KITKAT on, a plain send intent is aimed at the default SMS app, with the number and
        // body passed as extras; older versions use an smsto URI, which carries the number itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            intentSms = new Intent(Intent.ACTION_SEND);
            intentSms.setType("text/plain");
            intentSms.putExtra("address", smsNumber);
            intentSms.putExtra("sms_body", smsBody);
            // The body is put under both sms_body and EXTRA_TEXT so apps that read either key get
            // the text.
            intentSms.putExtra(Intent.EXTRA_TEXT, smsBody);

            // With no default SMS app the intent is left open and any text handler can take it.
            if (defaultSmsPackageName != null) {
                intentSms.setPackage(defaultSmsPackageName);
            }
        } else {
            intentSms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsNumber));
            intentSms.putExtra("sms_body", smsBody);
        }
        return intentSms;
    }

    public static String getResource(String jid, String defaultResource) {
        String resourceId = defaultResource;
        if (!TextUtils.isEmpty(jid)) {
            // The resource is everything after the first slash; with no slash or an empty JID, the
            // given default is returned.
            int indexOfSlash = jid.indexOf("/");
            if (indexOfSlash != -1) {
                resourceId = jid.substring(indexOfSlash + 1);
            }
        }
        return resourceId;
    }

    public static String getImagePathFromUri(Context context, Uri filepath) {
        String file_path = null;
        if (filepath != null) {
            File file = new File(filepath.getPath());
            String rez = file.getAbsolutePath();
            Log.d("qq", rez);

            // A file URI already holds the path, so the scheme prefix is stripped and no query is
            // made.
            if ("file".equals(filepath.getScheme())) {
                file_path = filepath.toString().replace("file://", "");
            } else if ("file://".equals(filepath.getScheme())) {
                file_path = filepath.toString().replace("file:/", "");
            } else {
                String[] file_path_coloumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                // Before KITKAT, or for a non-document URI, the provider is asked directly for its
                // DATA column; a missing row leaves the result null.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, filepath)) {
                    try {
                        cursor = context.getContentResolver().query(filepath, file_path_coloumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(file_path_coloumn[0]);
                            file_path = cursor.getString(column_index);
                        }
                    } finally {
                        // Closing in finally releases the cursor even when the query or column
                        // read throws.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } else {
                    // From KitKat on, a document URI has its id mapped to
                    // a MediaStore row.
                    String wholeID = DocumentsContract.getDocumentId(filepath);
                    // Document ids look like a type, a colon and an id; the part after the first
                    // colon is used, or the whole id when there is no colon.
                    String id = wholeID.split(":").length > 1 ? wholeID.split(":")[1] : wholeID.split(":")[0];
                    try {
                        // A non-numeric id is taken to be a path relative to primary storage, but
                        // the MediaStore query below still runs and replaces it if a row matches.
                        Integer.parseInt(id);
                    } catch (NumberFormatException ex) {
                        file_path = "/storage/emulated/0/" + id;
                    }

                    String sel = MediaStore.Images.Media._ID + "=?";
                    try {
                        // Queries external media when storage is available, otherwise internal
                        // media, for the row whose _ID equals the document id.
                        Uri uri = StorageHelper.isExternalStorageAvailable() ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                        cursor = context.getContentResolver().
                                query(uri, file_path_coloumn,
                                        sel, new String[]{id}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(file_path_coloumn[0]);
                            file_path = cursor.getString(column_index);
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        return file_path;
    }

    public static String getVideoPathFromUri(Context context, Uri filepath) {
        String file_path = null;
        if (filepath != null) {

            // Same branch structure as getImagePathFromUri, but against the video tables.
            if ("file".equals(filepath.getScheme())) {
                file_path = filepath.toString().replace("file://", "");
            } else if ("file://".equals(filepath.getScheme())) {
                file_path = filepath.toString().replace("file:/", "");
            } else {

                String[] file_path_coloumn = {MediaStore.Video.Media.DATA};
                Cursor cursor = null;
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, filepath)) {
                    try {
                        cursor = context.getContentResolver().query(filepath, file_path_coloumn, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int column_index = cursor.getColumnIndex(file_path_coloumn[0]);
                                file_path = cursor.getString(column_index);
                            }
                            // The cursor is closed here on success; the finally block checks
                            // isClosed so it is not closed twice.
                            cursor.close();
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } else {
                    String wholeID = DocumentsContract.getDocumentId(filepath);

                    // Split at colon, use second item in the array
                    String id = wholeID;
                    if (wholeID.indexOf(':') > -1) {
                        // Takes the part after the first colon; with no colon the whole document
                        // id is used.
                        id = wholeID.split(":")[1];
                    }

                    try {
                        Integer.parseInt(id);
                    } catch (NumberFormatException ex) {
                        file_path = "/storage/emulated/0/" + id;
                    }

                    String sel = MediaStore.Video.Media._ID + "=?";
                    try {
                        // Only external video storage is searched, unlike the image version, which
                        // can fall back to internal storage.
                        cursor = context.getContentResolver().
                                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file_path_coloumn,
                                        sel, new String[]{id}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(file_path_coloumn[0]);
                            file_path = cursor.getString(column_index);
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

            }
        }
        return file_path;
    }

    public static void startIntent(Context context, Intent intent) {
        // Starts the intent directly when an activity can handle it; otherwise a chooser titled
        // with the invite string is shown.
        if (context.getPackageManager() != null && intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.invite_by_message)));
        }
    }

    public static VCard checkIfVCardCorrect(VCard card) {
        // A card without a formatted-name field is replaced by the profile saved as JSON under
        // user_profile, if one exists; otherwise the given card is returned.
        if (card.getField("FN") == null) {
            String response = AnsaApplication.getUserPreferences().getString("user_profile", null);
            if (response != null) {
                return new Gson().fromJson(response, VCard.class);
            }
        }
        return card;
    }

    public static void copyFiles(File in, File out) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            // Exceptions are only logged, so a failed copy gives no signal and may leave a partial
            // output file.
            Helper.copyStream(fis, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    //region GlobalFunctions
    public static Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h, boolean max) {
        // Sizes whose aspect ratio is within 0.1 of the target are tried first; for 1280 by 720
        // the target is about 1.778, so 1920x1080 passes and 640x480 (1.333) is skipped.
        final double ASPECT_TOLERANCE = 0.1;
        // Integer division is avoided by the cast; a zero h gives an infinite or NaN ratio, so no
        // size passes the tolerance and only the second pass can choose.
        double targetRatio = (double) w / h;

        boolean isHorizontal = w > h;
        Camera.Size optimalSize = null;
        // max false picks the size closest to h; max true picks the one farthest from it, so the
        // starting distance is the smallest or largest double to match.
        double minDiff = max ? Double.MIN_VALUE : Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        if (sizes == null) return optimalSize;

        for (Camera.Size size : sizes) {
            double ratio;
            int currentSize;
            // Each size is turned to the target's orientation: for a wide target the ratio is long
            // side over short and the short side is compared with h; for a tall target the ratio
            // is short over long and the long side is compared with h.
            if (isHorizontal) {
                if (size.width > size.height) {
                    ratio = (double) size.width / size.height;
                    currentSize = size.height;
                } else {
                    ratio = (double) size.height / size.width;
                    currentSize = size.width;
                }
            } else {
                if (size.width < size.height) {
                    ratio = (double) size.width / size.height;
                    currentSize = size.height;
                } else {
                    ratio = (double) size.height / size.width;
                    currentSize = size.width;
                }
            }
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (max) {
                if (Math.abs(currentSize - targetHeight) > minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(currentSize - targetHeight);
                }
            } else {
                // With max false and target 1280 by 720, 1280x720 gives distance 0 and beats
                // 1920x1080 at 360.
                if (Math.abs(currentSize - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(currentSize - targetHeight);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // The starting distance is reset because the first pass may have changed it without
            // keeping a size.
            minDiff = max ? Double.MIN_VALUE : Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int result;
                if (isHorizontal) {
                    if (size.width > size.height) {
                        result = size.height;
                    } else {
                        result = size.width;
                    }
                } else {
                    if (size.width < size.height) {
                        result = size.height;
                    } else {
                        result = size.width;
                    }
                }

                if (max) {
                    if (Math.abs(result - targetHeight) > minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(result - targetHeight);
                    }
                } else {
                    if (Math.abs(result - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(result - targetHeight);
                    }
                }

            }
        }
        return optimalSize;
    }

    /**
     * Method to distinguish null and not null string
     *
     * @param value1 first string
     * @param value2 second string
     * @return if value1 not null returns value1.equals(value2) in other way value1 == value2
     */
    public static boolean areEqual(String value1, String value2) {
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    public static String filterMessage(String message) {
        // Empty or null input gives null; otherwise leading and trailing whitespace is trimmed and
        // inner line breaks stay, so two spaces, hi, a newline, there and a trailing newline
        // become hi, a newline and there.
        return TextUtils.isEmpty(message) ? null : MESSAGE_TEXT_FILTER.matcher(message).replaceAll("$1");
    }
    //endregion

    //region Security functions
    public static String getUniqueIdentifier(Context context) {
        // After the first successful call, the cached hex string is returned and none of the
        // sources below are read again.
        if (!TextUtils.isEmpty(uniqueIdentifier)) {
            return uniqueIdentifier;
        }

        // Above FROYO the hardware serial is tried first; on older versions the secure Android id
        // is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            uniqueIdentifier = Build.SERIAL;
        } else {
            uniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // An empty or unknown serial falls back to the Wi-Fi MAC address, when the Wi-Fi service
        // exists.
        if (TextUtils.isEmpty(uniqueIdentifier) || TextUtils.equals(Build.UNKNOWN, uniqueIdentifier)) {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                uniqueIdentifier = wifiInf.getMacAddress();
            }
        }
        // Anything null or shorter than two characters is replaced by a random UUID, which then
        // differs on each run of the app.
        if (uniqueIdentifier == null || (uniqueIdentifier != null && uniqueIdentifier.length() < 2)) {
            uniqueIdentifier = UUID.randomUUID().toString();
        }
        // The value is hex-encoded from its bytes in the default charset, so each character
        // becomes two hex digits before caching.
        uniqueIdentifier = new String(Hex.encode(uniqueIdentifier.getBytes()));
        return uniqueIdentifier;
    }
    //endregion

    public static void alarmManagerSetExact(Context context, int type, long triggerAtTime, PendingIntent operation) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // Picks set below KITKAT and setExact from KITKAT on, where set may be delayed by the
            // system; calling through reflection avoids linking setExact on older platforms.
            String alarmMgrMethodName = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "set" : "setExact";
            AlarmManager.class.getMethod(alarmMgrMethodName, int.class, long.class, PendingIntent.class).invoke(am, type, triggerAtTime, operation);
        } catch (Exception ex) {
            // Any reflection or invocation failure is rethrown unchecked, so callers see a crash
            // rather than a silently missing alarm.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Hour, minute and second only; log lines carry no date, so entries from different days cannot
     * be told apart by timestamp.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public static void writeLog(final String text) {
        // File logging is on for every build type except release; a release build returns here
        // without touching storage.
        final boolean WITH_FILE_LOG = !BuildConfig.BUILD_TYPE.equals("release");
        if (!WITH_FILE_LOG) return;
        File extDir = Environment.getExternalStorageDirectory();
        if (extDir == null) return;

        File logDir = new File(extDir, "AnsaLogs");
        // mkdirs result is ignored; if the folder cannot be made, opening the writer fails and the
        // exception is only printed.
        logDir.mkdirs();
        File logFile = new File(logDir, "debug.log");
        BufferedWriter bufferedWriter = null;
        try {

            // The true flag appends, so debug.log grows across runs; each entry ends with a blank
            // line.
            bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter.write(sdf.format(new Date(System.currentTimeMillis())) + ": " + text + "\r\n\r\n");
            bufferedWriter.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void writeLog(Throwable t) {
        final boolean WITH_FILE_LOG = !BuildConfig.BUILD_TYPE.equals("release");
        if (!WITH_FILE_LOG) return;
        File extDir = Environment.getExternalStorageDirectory();
        if (extDir == null) return;

        File logDir = new File(extDir, "AnsaLogs");
        logDir.mkdirs();
        File logFile = new File(logDir, "errors.log");
        BufferedWriter bufferedWriter = null;

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The full stack trace, including causes, is rendered into a string first so it is written
        // as one entry.
        t.printStackTrace(printWriter);
        final String stacktrace = result.toString();

        try {

            // Appends to errors.log, kept apart from the text entries in debug.log.
            bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter.write(sdf.format(new Date(System.currentTimeMillis())) + ": " + stacktrace + "\r\n\r\n");
            bufferedWriter.flush();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
