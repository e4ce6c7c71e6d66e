/*
 * Shared configuration: the build mode that selects production or development credentials, the log
 * tag, and the keys and IDs for crash reports, ads, analytics and co-registration, plus the
 * analytics dispatch interval.
 */
package com.selrerex.speakercleaner;

import com.talrerio.apps.android.util.SendMeAppMode;

public interface Constants {

	/**
	 * SpeakerCleanerActivity compares this with PROD to choose between the PROD_ and DEV_
	 * analytics IDs.
	 */
	public static final SendMeAppMode APP_MODE = SendMeAppMode.PROD;
	
	public static final String TAG = "SpeakerCleaner";
	public static final String BUGSENSE_API = "YOUR_BUGSENSE_API_KEY";
	public static final String DEV_CID = "YOUR_DEV_CID";
	public static final String DEV_TOKEN = "YOUR_DEV_TOKEN";
	public static final String PROD_CID = "YOUR_PROD_CID";
	public static final String PROD_TOKEN = "YOUR_PROD_TOKEN";
	public static final String ADMOB_ID = "YOUR_ADMOB_ID";
	public static final String PROD_ANALYTICS_ID = "UA-00000000-1";
	public static final String DEV_ANALYTICS_ID = "UA-00000000-2";
	public static final int GOOGLE_DISPATCH_INTERVAL = 20;
}
