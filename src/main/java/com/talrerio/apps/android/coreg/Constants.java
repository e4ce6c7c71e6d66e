/*
 * Adds the co-registration values to the general request constants: the endpoint path, strings
 * grouped for responses, fixed backend URLs, mobile page paths, and the analytics category and
 * error event names.
 */
package com.talrerio.apps.android.coreg;

/**
 * Constants specific to Co-reg requests and responses
 */
public interface Constants extends com.talrerio.apps.android.util.Constants {	
	//for requests
	String API_URL_PATH = "offers/coreg";
	
	//for responses
	String COMPLETION_URL_TP = "m.vendor.example";
	String REDIRECT_URL_TP = "so=1";
	
	//intended for the backend
	String CANCEL_URL = "http://www.cancel.com";
	String COMPLETION_URL_SM = "http://www.google.com";
	String XCOREG_URL_SM = "xcoreg";
	
	//for page fetching
	String CONTINUE_DO = "mobileapp/continue.do";
	String CONTINUE_SUBMIT = "mobileapp/continueSubmit.do";
	String CONFIRM_DO = "mobileapp/confirm.do";
	String CONFIRM_SUBMIT = "mobileapp/confirmSubmit.do";
	
	//category for tracking
	String CATEGORY = "Coreg";
	String ERROR_EVENT = "error";
}
