/*
 * Picks the XMPP server, port, verification phone number and JID key once, in a static block, from
 * the build type.
 */
package com.selvovia.messenger.utils.misc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.BuildConfig;

public class Constants {
	public static String XMPP_SERVER;
	public static String VERIFY_PHONE;
	public static String GET_JID_KEY;
	public static int XMPP_PORT;
	public static final int DEVICE_NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

	static {
		// Build types containing "prod" or "release" use fixed values, with the staging server
		// when the name also contains "dev"; every other build type can override the server.
		if (BuildConfig.BUILD_TYPE.contains("prod") || BuildConfig.BUILD_TYPE.contains("release")){
			if (BuildConfig.BUILD_TYPE.contains("dev")) {
				XMPP_SERVER = "chat-staging.example";
				VERIFY_PHONE = "+15555550100";
				GET_JID_KEY = "DEV_GET_JID_KEY_PLACEHOLDER";
			} else {
				XMPP_SERVER = "chat-live.example";
				VERIFY_PHONE = "+15555550101";
				GET_JID_KEY = "GET_JID_KEY_PLACEHOLDER";
			}
		} else {
			
			// Reading preferences here needs the application instance to exist when this class is
			// first loaded; an empty or missing "dev_server" falls back to the staging host.
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AnsaApplication.getInstance());
			String devServer = defaultSharedPreferences.getString("dev_server", null);
			if (TextUtils.isEmpty(devServer)) {
				XMPP_SERVER = "chat-staging.example";
			} else {
				XMPP_SERVER = devServer;
			}
			VERIFY_PHONE = "+15555550100";
			GET_JID_KEY = "DEV_GET_JID_KEY_PLACEHOLDER";
		}
		XMPP_PORT = 5222;
	}
}
