/*
 * Stand-in for the analytics service's tracker, which no registry serves. It
 * keeps the page views and events that it is given; dispatch() writes them to
 * the log and drops them. It sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static final String TAG = GoogleAnalyticsTracker.class.getSimpleName();

	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mHits = new ArrayList<String>();
	private String mAccountId;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public synchronized void start(String accountId, Context context) {
		mAccountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		mHits.add("page view " + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		mHits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void dispatch() {
		for (String hit : mHits) {
			Log.i(TAG, mAccountId + ": " + hit);
		}
		mHits.clear();
	}

	public synchronized void stop() {
		mAccountId = null;
	}
}
