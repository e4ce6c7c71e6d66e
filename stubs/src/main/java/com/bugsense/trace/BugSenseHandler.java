// Stand-in for the BugSense crash-report SDK, which no registry here serves: it sends nothing and
// writes each call to the log.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	/**
	 * Unlike the BugSense SDK, installs no uncaught-exception handler.
	 */
	public static void setup(Context context, String apiKey) {
		Log.d(TAG, "setup " + apiKey);
	}

	public static void log(String name, Exception exception) {
		Log.d(TAG, "log " + name + ": " + exception);
	}
}
