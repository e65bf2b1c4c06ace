package com.selvovia.messenger.ui.misc.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.selvovia.messenger.R;

/**
 * Asks the user to rate the app once it has been used long enough. The thresholds are set through
 * the fluent setters on the instance from with(); monitor() counts the launch, and
 * showRateDialogIfMeetsConditions shows the dialog when every threshold is met. The counters live
 * in their own preferences file, so they survive logout.
 */
public class AppRate {

    private static final String TAG = AppRate.class.getSimpleName();

    private static final String PREF_FILE_NAME = "app_rate";
    private static final String PREF_KEY_INSTALL_DATE = "install_date";
    private static final String PREF_KEY_LAUNCH_TIMES = "launch_times";
    private static final String PREF_KEY_IS_AGREE_SHOW_DIALOG = "is_agree_show_dialog";
    private static final String PREF_KEY_REMIND_DATE = "remind_date";

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private static AppRate singleton;

    private final Context context;
    private int launchTimes = 10;
    private int installDays = 10;
    private int remindInterval = 1;
    private boolean showNeutralButton = true;

    private AppRate(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One instance per process, so the thresholds set here are the ones
     * showRateDialogIfMeetsConditions checks.
     */
    public static AppRate with(Activity activity) {
        synchronized (AppRate.class) {
            if (singleton == null) {
                singleton = new AppRate(activity);
            }
        }
        return singleton;
    }

    /**
     * Number of launches counted by monitor() before the dialog may appear.
     */
    public AppRate setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
        return this;
    }

    /**
     * Days since the first monitored launch before the dialog may appear.
     */
    public AppRate setInstallDays(int installDays) {
        this.installDays = installDays;
        return this;
    }

    /**
     * Days to wait after "later" before the dialog may appear again.
     */
    public AppRate setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
        return this;
    }

    /**
     * Whether the dialog offers the "later" button.
     */
    public AppRate setShowNeutralButton(boolean showNeutralButton) {
        this.showNeutralButton = showNeutralButton;
        return this;
    }

    /**
     * Call once per launch. The first call stores the install date, every call adds one launch.
     */
    public void monitor() {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(PREF_KEY_INSTALL_DATE)) {
            long now = System.currentTimeMillis();
            editor.putLong(PREF_KEY_INSTALL_DATE, now);
            // The remind interval also counts from the first launch.
            editor.putLong(PREF_KEY_REMIND_DATE, now);
        }
        editor.putInt(PREF_KEY_LAUNCH_TIMES, preferences.getInt(PREF_KEY_LAUNCH_TIMES, 0) + 1);
        editor.commit();
    }

    /**
     * Returns true when the dialog was shown.
     */
    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        boolean meetsConditions = appRate.shouldShowRateDialog();
        if (meetsConditions && !activity.isFinishing()) {
            appRate.showRateDialog(activity);
            return true;
        }
        return false;
    }

    private boolean shouldShowRateDialog() {
        SharedPreferences preferences = getPreferences(context);
        long now = System.currentTimeMillis();
        long installDate = preferences.getLong(PREF_KEY_INSTALL_DATE, now);
        long remindDate = preferences.getLong(PREF_KEY_REMIND_DATE, installDate);
        boolean isAgreeShowDialog = preferences.getBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, true);
        int launches = preferences.getInt(PREF_KEY_LAUNCH_TIMES, 0);

        Log.d(TAG, "launches: " + launches + ", installed: " + installDate + ", remind: " + remindDate);

        return isAgreeShowDialog
                && launches >= launchTimes
                && now - installDate >= installDays * DAY_MILLIS
                && now - remindDate >= remindInterval * DAY_MILLIS;
    }

    private void showRateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore(activity);
                        setAgreeShowDialog(false);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAgreeShowDialog(false);
                    }
                })
                // Dismissing with back counts as "later".
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setRemindDate();
                    }
                });
        if (showNeutralButton) {
            builder.setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setRemindDate();
                }
            });
        }
        builder.show();
    }

    /**
     * Opens the app's store page, falling back to the web page when no store app is installed.
     */
    private void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                Log.e(TAG, "no activity to rate the app", ex);
            }
        }
    }

    private void setAgreeShowDialog(boolean agree) {
        getPreferences(context).edit().putBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, agree).commit();
    }

    private void setRemindDate() {
        getPreferences(context).edit().putLong(PREF_KEY_REMIND_DATE, System.currentTimeMillis()).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }
}
