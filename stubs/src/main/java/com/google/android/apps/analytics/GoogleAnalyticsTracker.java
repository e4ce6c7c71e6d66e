// Stand-in for the old Google Analytics SDK's tracker, which no registry here serves: it sends
// nothing and writes each call to the log.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Context is ignored and no session starts.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.d(TAG, "startNewSession " + accountId + " " + dispatchPeriod);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "trackPageView " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "trackEvent " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Nothing is queued, so dispatch only logs.
	 */
	public void dispatch() {
		Log.d(TAG, "dispatch");
	}
}
