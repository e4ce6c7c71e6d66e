// Stand-in for the old Google Analytics SDK's install-referrer receiver, which no registry here
// serves: it writes the referrer it is handed to the log.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only logs the referrer, which the SDK would store.
		Log.d("AnalyticsReceiver", "referrer " + intent.getStringExtra("referrer"));
	}
}
