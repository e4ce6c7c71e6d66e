/*
 * Shared strings: the request parameter names, one base REST URI per app mode, and Google
 * Analytics campaign and referrer keys. Interface fields are implicitly public static final, so
 * implementing classes use them unqualified.
 */
package com.talrerio.apps.android.util;

/**
 * Constants class for general purposes
 */
public interface Constants {
	//Request parameters
	String CID = "cid";
	String TOKEN = "at";
	String PHONE_NUMBER = "mdn";
	String IPADDRESS = "ipaddress";
	String ANDROID_DEVICE_ID = "androidid";
	String TELEPHONY_DEVICE_ID = "phoneid";
	String DEVICEID = "deviceID";
	String CARRIERNAME = "carrierName";
	String PACKAGE_NAME = "packageName";

	//URL specific
	static final String API_URI_DEV = "http://10.0.2.2:8080/open/rest/";
	static final String API_URI_QA = "https://qa-app.vendor.example/rest/";
	static final String API_URI_PROD = "https://api.vendor.example/rest/";
	
	//for Google Analytics
	static final String ORGANIC_REFERRER = "utm_campaign=Organic"; 
	static final String CAMPAIGN_PARAM = "utm_campaign";
	static final String TOKEN_PARAM = "utm_medium";
	static final String INSTALL_REFERRER = "referrer";
}
