/*
 * Lazily creates one shared Analytics Tracker and sends screen-view hits through it.
 */
package com.selvovia.messenger.utils.misc;

import android.util.Log;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.BuildConfig;
import com.selvovia.messenger.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class GoogleAnalyticsHelper {

	private static Tracker tracker;

	public static synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(AnsaApplication.getInstance());
			String resourceType = BuildConfig.BUILD_TYPE;
			// Only a build type exactly equal to "release" gets the production tracker config;
			// every other type uses the test config.
			if ("release".equals(resourceType)) {
				Log.d("GoogleAnalytics", "release analytics attached");
				tracker = analytics.newTracker(R.xml.global_tracker);
			} else {
				Log.d("GoogleAnalytics", "test analytics");
				tracker = analytics.newTracker(R.xml.global_tracker_test);
			}
		}
		return tracker;
	}

	public static void trackOnScreenOpen(String screenName) {
		Log.d("GoogleAnalytics", "track screen = " + screenName);
		Tracker tracker = getTracker();
		// The screen name stays set on the shared tracker, so later hits also carry it until
		// another screen is tracked.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
