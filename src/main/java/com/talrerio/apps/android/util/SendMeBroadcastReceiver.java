/*
 * Handles the install-referrer broadcast: it URL-decodes the referrer extra, stores it in shared
 * preferences through SendMeUtil, then forwards the same intent to Google Analytics'
 * AnalyticsReceiver.
 */
package com.talrerio.apps.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.AnalyticsReceiver;

import java.net.URLDecoder;

public class SendMeBroadcastReceiver extends BroadcastReceiver implements Constants {
	public static final String TAG = "SendMeBroadcastReceiver";
	
	@Override
	public void onReceive(Context con, Intent intent) {
		try{
			// A missing extra makes decode throw, so nothing is stored; the forwarding below still
			// runs because it has its own try block.
			String referrerString = URLDecoder.decode(intent.getStringExtra(INSTALL_REFERRER));
		
			Log.d(TAG, "Referrer is: " + referrerString + " -- Intent received: " + intent.getAction());
		
			SendMeUtil.writeReferrerToSharedPreferences(con, referrerString);
		}catch(Exception e){
			BugSenseHandler.log(TAG, e);
			Log.e(TAG, e.toString());
		}
		
		//Call GoogleAnalytics's receiver
		try{
			// Failures in the analytics receiver are logged separately under a suffixed tag, so
			// they never affect the stored referrer.
			AnalyticsReceiver googleReceiver = new AnalyticsReceiver();
			googleReceiver.onReceive(con, intent);
		}catch(Exception e){
			BugSenseHandler.log(TAG + "-GoogleAnalytics", e);
			Log.e(TAG, e.toString());
		}
	};
}
