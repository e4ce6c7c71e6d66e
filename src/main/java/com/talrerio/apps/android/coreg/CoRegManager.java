/*
 * Decides once, at construction, which co-registration offer the app can show, and shows it when
 * asked. The constructor picks the analytics id, REST endpoint, cid and token from the app mode.
 * It then fetches landing pages through CoRegHelper, first with the install-referrer credentials
 * and, if that gives no usable continue URL, again with the mode's own credentials.
 * isOfferAvailable is the test shared by that fallback and by displayOffer, which opens a
 * CoRegDialog and reports either the launch or why it could not happen. The setters only replace
 * fields and never start a new fetch.
 */
package com.talrerio.apps.android.coreg;

import android.content.Context;
import android.util.Log;
import android.view.Window;
import android.webkit.URLUtil;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.util.SendMeAppMode;
import com.talrerio.apps.android.util.SendMeUtil;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * 
 * Sender Class to manage the co-registration offer
 */
public class CoRegManager implements Constants {
	private static final String TAG = "CoRegManager";
	private Context context = null;
	private SendMeAppMode mode;
	private GoogleAnalyticsTracker tracker;
	private String analyticsId;
	
	/**
	 * phoneNumber, cid, token and apiUri are all set in the constructor before either landing-page
	 * fetch reads them.
	 */
	private String phoneNumber;
	private String cid;
	private String token;
	private URI apiUri; 
	
	/**
	 * Holds the last CoRegHelper result; the offer counts as available only while this is non-null
	 * and has a valid continue URI.
	 */
	private CoRegLandingPages coRegLandingPages;
	
	public CoRegManager(Context context, String cid, String token, String devCID, String devToken, 
			String analyticsId, String devAnalyticsId, SendMeAppMode mode, GoogleAnalyticsTracker tracker) throws URISyntaxException {
		// These are stored before the switch and the fetches, because the fetches read the
		// phoneNumber field.
		setMode(mode);
		setTracker(tracker);
		setContext(context);
		setPhoneNumber(SendMeUtil.getDevicePhoneNumber(context));
		
		//set mode based parameters
		switch (mode) {
			// DEV and QA share the dev analytics id, cid and token and differ only in base URI;
			// any other mode falls to default and gets production values, and a null mode throws
			// NullPointerException at the switch.
			case DEV:
				setAnalyticsId(devAnalyticsId);
				// Each base constant ends in '/', so API_URL_PATH is appended without a separator;
				// a malformed result throws URISyntaxException out of the constructor.
				setApiUri(new URI(Constants.API_URI_DEV + API_URL_PATH));
				setCid(devCID);
				setToken(devToken);
				break;
				
			case QA:
				setAnalyticsId(devAnalyticsId);
				setApiUri(new URI(Constants.API_URI_QA + API_URL_PATH));
				setCid(devCID);
				setToken(devToken);
				break;
				
			default:
				setAnalyticsId(analyticsId);
				setApiUri(new URI(Constants.API_URI_PROD + API_URL_PATH));
				setCid(cid);
				setToken(token);
		}
		
		String referrerCID = SendMeUtil.getCIDFromReferrer(context);
		String referrerToken = SendMeUtil.getTokenFromReferrer(context); 
		// Referrer credentials are tried only when both values are present; if either is missing,
		// only the mode credentials are used.
		if(referrerCID != null && referrerToken != null){
			coRegLandingPages = CoRegHelper.getCoRegLandingPages(context, referrerCID, referrerToken, phoneNumber, apiUri, tracker);
		}
		
		// This runs when the referrer fetch was skipped or gave null or an invalid continue URI,
		// and its result replaces the first one.
		if(!isOfferAvailable()){
			coRegLandingPages = CoRegHelper.getCoRegLandingPages(context, this.cid, this.token, phoneNumber, apiUri, tracker);
		}
	}
	
	public boolean isOfferAvailable() {
		// URLUtil.isValidUrl returns false for null or empty input, so a missing continue URI also
		// makes the offer unavailable.
		return (coRegLandingPages != null) && (URLUtil.isValidUrl(coRegLandingPages.getContinueURI()));
	}
	
	public boolean displayOffer() {		
		boolean offerDisplayed = false;

		//re-check before launching
		try{
			// The check is repeated because setCoRegLandingPages can replace the pages after
			// construction.
			if (isOfferAvailable()) {
			    CoRegDialog dialog = new CoRegDialog(context, coRegLandingPages, tracker, analyticsId);
			    // requestWindowFeature must be called before the dialog builds its content, so it
			    // has to come before show.
			    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
				//dialog behaviour
				dialog.show();
			
				//in case the offer gets displayed, report it
				String LPSet = SendMeUtil.getLPSetFromUrl(coRegLandingPages.getContinueURI());
				// offerDisplayed becomes true only after this report returns; if the report
				// throws, the method returns false even though the dialog is already showing.
				SendMeUtil.trackCoregLaunch( context, tracker, CATEGORY, LPSet );
				offerDisplayed = true;
			}
			else if(coRegLandingPages == null){
				// This branch and the next send an analytics event naming which half of the
				// availability check failed.
				SendMeUtil.trackEvent(tracker, "Exception", "Cause", "coRegLandingPages was null");
			}
			else if(!URLUtil.isValidUrl(coRegLandingPages.getContinueURI())){
				SendMeUtil.trackEvent(tracker, "Exception", "Cause", "URI invalid");
			}
		}catch(Exception e){
			// Exceptions are logged to BugSense and logcat and not rethrown, so callers only ever
			// see the boolean.
			BugSenseHandler.log("DisplayOver", e);
			Log.d(TAG, e.toString());
		}
		
		return offerDisplayed;
	}

	/**
	 * @return the analyticsId
	 */
	public String getAnalyticsId() {
		return analyticsId;
	}

	/**
	 * @return the apiUri
	 */
	public URI getApiUri() {
		return apiUri;
	}

	/**
	 * @return the cid
	 */
	public String getCid() {
		return cid;
	}

	/**
	 * @return the coRegLandingPages
	 */
	public CoRegLandingPages getCoRegLandingPages() {
		return coRegLandingPages;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return the mode
	 */
	public SendMeAppMode getMode() {
		return mode;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @return the tracker
	 */
	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}

	/**
	 * @param analyticsId the analyticsId to set
	 */
	public void setAnalyticsId(String analyticsId) {
		this.analyticsId = analyticsId;
	}

	/**
	 * @param apiUri the apiUri to set
	 */
	public void setApiUri(URI apiUri) {
		this.apiUri = apiUri;
	}

	/**
	 * @param cid the cid to set
	 */
	public void setCid(String cid) {
		this.cid = cid;
	}

	/**
	 * @param coRegLandingPages the coRegLandingPages to set
	 */
	public void setCoRegLandingPages(CoRegLandingPages coRegLandingPages) {
		this.coRegLandingPages = coRegLandingPages;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(SendMeAppMode mode) {
		this.mode = mode;
	}

	/**
	 * @param phoneNumber the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @param tracker the tracker to set
	 */
	public void setTracker(GoogleAnalyticsTracker tracker) {
		this.tracker = tracker;
	}	
}
