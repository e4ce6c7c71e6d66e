/*
 * Fetches the co-registration landing pages with one GET request and turns the JSON reply into a
 * CoRegLandingPages object. The request parameters combine the caller's ids, token and phone
 * number with device details and referrer values. The response must be HTTP 200; it is then
 * URL-decoded and parsed with Gson. Any failure, from the network to parsing, is caught, logged to
 * BugSense and turned into a null return.
 */
package com.talrerio.apps.android.coreg;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrerio.apps.android.util.RestClient;
import com.talrerio.apps.android.util.SendMeUtil;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class CoRegHelper implements Constants {

	/**
	 * Static, so it holds the code from the most recent call and is shared by every caller.
	 */
	private static int responseCode;
	private static final Gson gson = new GsonBuilder().create();
	private static final String TAG = "SendMe-CoRegHelper";
	private static String cname;

	public static CoRegLandingPages getCoRegLandingPages(Context context, String cid,
			String authToken, String mdn, URI coregLandingPageApiServiceURI,
			GoogleAnalyticsTracker tracker) {
		boolean jsonParsed = false;
		CoRegLandingPages coRegLandingPages = null;

		try {
			// add parameters
			Bundle params = new Bundle();
			params.putString(CID, cid);
			params.putString(PHONE_NUMBER, mdn);
			params.putString(TOKEN, authToken);
			params.putString(PACKAGE_NAME, context.getPackageName());
			params.putString(IPADDRESS, SendMeUtil.getLocalIpAddress());
			params.putString(CARRIERNAME, SendMeUtil.getCarrierName(context));

			// These are added after the fixed parameters, so a referrer key equal to one of them
			// replaces that value in the Bundle.
			Map<String, String> referrerMap = SendMeUtil
					.getParamsFromReferrer(context, true, true);
			for (Map.Entry<String, String> entry : referrerMap.entrySet()) {
				params.putString(entry.getKey(), entry.getValue());
			}

			// create the request for the landing pages
			RestClient client = new RestClient(
					coregLandingPageApiServiceURI.toString());
			client.addParams(params);

			String userAgent = SendMeUtil.getDeviceModel();
			// When no device model is available, the user agent is left unset.
			if (userAgent != null) {
				client.setUserAgent(userAgent);
			}

			client.execute(RestClient.RequestMethod.GET);
			Log.d(TAG, "restClient.getResponse():" + client.getResponse());

			responseCode = client.getResponseCode();

			// A non-200 status is thrown as an exception so that it reaches the outer catch and
			// the method returns null.
			if (responseCode != HttpStatus.SC_OK) {
				throw new HttpResponseException(client.getResponseCode(),
						"Bad Response");
			}

			// parse the json
			String jsonResponse = URLDecoder.decode(client.getResponse(),
					"UTF-8");

			// The inner finally reports parse trouble without catching it. If Gson throws,
			// jsonParsed stays false, an event is tracked and the exception still reaches the
			// outer catch. If Gson returns null, the event is tracked and null is returned.
			jsonParsed = false;
			try {
				coRegLandingPages = gson.fromJson(jsonResponse,
						CoRegLandingPages.class);
				jsonParsed = true;
			} finally {

				if (!jsonParsed) {
					SendMeUtil.trackEvent(tracker, "Exception", "json",
							"json response was null");

				} else {

					if (coRegLandingPages == null) {
						SendMeUtil.trackEvent(tracker, "Exception", "json",
								"json response was null");
					}
				}
			}

		}

		catch (Throwable t) {
			// wrap error into an exception for proper display
			Exception exception = new Exception(t);
			// Throwable is caught, so errors as well as exceptions end in a logged report and a
			// null result.
			BugSenseHandler.log("GetCoRegLandingPages", exception);
			coRegLandingPages = null;
		}

		return coRegLandingPages;
	}

}
