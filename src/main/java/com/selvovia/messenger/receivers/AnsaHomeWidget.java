package com.selvovia.messenger.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.NotificationsDAO;
import com.selvovia.messenger.interfaces.IAsyncTransactionListener;
import com.selvovia.messenger.utils.misc.SecurePreferences;

public class AnsaHomeWidget extends AppWidgetProvider {

    private static volatile int lastCount;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AnsaHomeWidget", "_____onReceive()_____");
        super.onReceive(context, intent);
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            int count = intent.getIntExtra("count_key", -1);
            if(count > -1) {
                lastCount = count;
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName thisWidget = new ComponentName(context.getApplicationContext(), AnsaHomeWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                for (int widgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, widgetId);
                }
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        updateWidgetCounter();
    }

    @Override
    public void onDisabled(Context context) {
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.messager_widget);
        Intent launchIntent = AnsaApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.selvovia.messenger");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent, 0);
        views.setOnClickPendingIntent(R.id.layout, pendingIntent);
        views.setOnClickPendingIntent(R.id.counter, pendingIntent);
        views.setOnClickPendingIntent(R.id.image, pendingIntent);
        if (!isLoggedIn()) {
            Log.d("AnsaHomeWidget", "Not logged in");
            views.setViewVisibility(R.id.counter, View.GONE);
        } else {
            int count = lastCount;
            views.setViewVisibility(R.id.counter, View.VISIBLE);
            if (count > 0) {
                if (count > 99) {
                    views.setTextViewText(R.id.counter, "99+");
                } else {
                    views.setTextViewText(R.id.counter, count + "");
                }
            } else {
                views.setViewVisibility(R.id.counter, View.GONE);
            }
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static boolean isLoggedIn(){
        SecurePreferences preferences = AnsaApplication.getSecurePreferences();
        String username = preferences.getString("user", null);
        String pass = preferences.getString("password", null);
        return !(TextUtils.isEmpty(username) || TextUtils.isEmpty(pass));
    }

    public static void updateWidget(int count){
        Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("count_key", count);
        AnsaApplication.getInstance().sendBroadcast(intent);
    }

    public static void updateWidgetCounter(){
        if(isLoggedIn()) {
            new NotificationsDAO().getTotalNotificationsCountAsync(new IAsyncTransactionListener<Integer>() {
                @Override
                public void onTransactionComplete(Integer result) {
                    updateWidget(result);
                }
            });
        }
    }
}
