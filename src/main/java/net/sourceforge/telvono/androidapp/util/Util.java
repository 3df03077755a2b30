/*
 * Static helpers for the activities: a network check, a lookup of the active server's number and
 * address in the default shared preferences, and starting an activity with its transition
 * animation switched off. The address key is the URL prefix with the server number appended, so
 * getActiveServerUrl depends on the value that getActiveServer returns.
 */
package net.sourceforge.telvono.androidapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Helpers shared by the activities.
 */
public class Util {
	/**
	 * Preference key of the number of the active server.
	 */
	public static final String PREFERENCES_KEY_SERVER_INSTANCE = "serverInstance";

	/**
	 * Preference key prefix of a server's address; the server's number
	 * follows it.
	 */
	public static final String PREFERENCES_KEY_SERVER_URL = "serverUrl";

	/**
	 * @return Whether the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as not
		// connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * @return The number of the active server; 1, the store's own cloud
	 *         service, when none is set.
	 */
	public static int getActiveServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				PREFERENCES_KEY_SERVER_INSTANCE, 1);
	}

	/**
	 * @return The address of the active server, or null when none is set.
	 */
	public static String getActiveServerUrl(Context context) {
		// With no instance stored, the number defaults to 1, so the key read is "serverUrl1".
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				PREFERENCES_KEY_SERVER_URL + getActiveServer(context), null);
	}

	/**
	 * Starts an activity with no window animation for the change.
	 */
	public static void startActivityWithoutTransition(Activity currentActivity, Intent intent) {
		currentActivity.startActivity(intent);
		disablePendingTransition(currentActivity);
	}

	/**
	 * Turns off the window animation of the pending activity change.
	 */
	public static void disablePendingTransition(Activity activity) {
		// Zero for both the enter and exit animation ids means no animation. The call must come
		// right after startActivity or finish to affect that change.
		activity.overridePendingTransition(0, 0);
	}
}
