/*
 * Shows a co-registration offer in a dialog whose content is a WebView loading the landing page's
 * continue URI. The constructor stores the context and landing pages, builds the WebView and wraps
 * it in a vertical LinearLayout; onCreate then sizes that layout to the screen minus a
 * density-scaled margin. CoRegWebViewClient inspects each URL the page navigates to: it records
 * analytics events, keeps a shared-preference flag for whether the continue step was passed, and
 * dismisses the dialog on cancel, error and some success URLs. logEvent and the back key use that
 * flag to tell whether the user left at the continue or the confirm step.
 */
package com.talrerio.apps.android.coreg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.util.SendMeUtil;

public class CoRegDialog extends Dialog implements Constants {

	/**
	 * Margins in density-independent pixels, width first and height second, which onCreate
	 * subtracts from the screen size; landscape uses the smaller horizontal margin.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };

	private static final String TAG = "CoRegDialog";
	/**
	 * Shared-preference key recording whether the user submitted the continue step; logEvent reads
	 * it to name skip and error events.
	 */
	private static final String CONTINUE_STEP_PASSED = "ContinueStepPassed";
	/**
	 * URLs that contain this text and match none of the earlier checks are left for the WebView to
	 * load.
	 */
	private static final String TOUCH_EVENT_STRING = "touch";
	private static final String SKIP = "skip";
	private static final String ERROR = "error";

	private CoRegLandingPages coRegLandingPages;
	private WebView webView;
	private Context appContext;
	private LinearLayout linearLayout;
	private GoogleAnalyticsTracker tracker;
	private String analyticsId;

	public CoRegDialog(Context context, CoRegLandingPages coRegLandingPages,
			GoogleAnalyticsTracker tracker, String analyticsId) {
		super(context);

		// initialize member variables
		this.setAppContext(context);
		this.setCoRegLandingPages(coRegLandingPages);
		createWebView();
		createLinearLayout();
		this.setTracker(tracker);
		this.setAnalyticsId(analyticsId);
	}

	// create a simple bare-bones WebView object
	private void createWebView() {
		// create the WebView object
		this.setWebView(new WebView(appContext));

		// set WebViewClient
		webView.setWebViewClient(new CoRegWebViewClient());

		// enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);

		// load the URL
		webView.loadUrl(coRegLandingPages.getContinueURI());
	}

	// create a simple bare-bones LinearLayout object
	private void createLinearLayout() {
		// create the linear layout object
		this.setLinearLayout(new LinearLayout(appContext));

		// set the orientation
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// set layout, fill all available area
		linearLayout
				.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));

		// set colors

		linearLayout.setBackgroundColor(Color.TRANSPARENT);

		// set gravity
		linearLayout.setGravity(Gravity.CENTER);

		// add webview
		linearLayout.addView(webView);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content is sized to the screen minus a margin converted from dp to pixels, and
		// adding 0.5 before the int cast rounds the result. Example: in portrait at density 1.5,
		// posx is 40*1.5+0.5 = 60.5, cast to 60, and posy is 90, so a 480x800 display gives a
		// 420x710 layout.
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		int orientation = getContext().getResources().getConfiguration().orientation;
		float[] dimensionsDiff;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dimensionsDiff = DIMENSIONS_DIFF_LANDSCAPE;
		} else {

			dimensionsDiff = DIMENSIONS_DIFF_PORTRAIT;
		}

		int posx = (int) (dimensionsDiff[0] * scale + 0.5f);
		int posy = (int) (dimensionsDiff[1] * scale + 0.5f);

		addContentView(linearLayout, new LayoutParams(display.getWidth()
				- posx, display.getHeight() - posy));
	}

	private class CoRegWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the URL was dealt with here and must not be loaded,
			// while false lets it load. The branches are tested in order and the first match wins,
			// so a URL containing both CANCEL_URL and "error" is treated as a cancel.
			boolean urlOverrideCompletelyHandled = false;
			Log.d(TAG, "shouldOverrideUrlLoading() url: " + url);
			if (url.contains(CONTINUE_SUBMIT)) {
				// track click for continue
				SendMeUtil.trackEvent(tracker, CATEGORY, "ContinueClicked",
						"Continued");
				// Once set, any later skip or error is counted by logEvent as a confirm-step
				// event.
				SendMeUtil.writeBooleanToSharedPreferences(appContext,
						CONTINUE_STEP_PASSED, true);
				Log.d(TAG, "GATRACK: Continue Clicked");
			} else if (url.contains(CONFIRM_SUBMIT)) {
				// track click for confirm
				SendMeUtil.trackEvent(tracker, CATEGORY, "ConfirmClicked",
						"Confirmed");
				Log.d(TAG, "GATRACK: Confirm Clicked");
			} else if (url.contains(CONTINUE_DO)) {
				// track display of continue
				Log.d(TAG, "CoReg Continue Page Displayed");
			} else if (url.contains(CONFIRM_DO)) {
				// track display of confirm
				Log.d(TAG, "CoReg Confirm Page Displayed");
			} else if (url.contains(CANCEL_URL)) {
				// track exiting
				logEvent(SKIP);
				// logEvent runs first, so it still sees whether this skip came after the continue
				// step; the flag is cleared only afterwards.
				SendMeUtil.writeBooleanToSharedPreferences(appContext,
						CONTINUE_STEP_PASSED, false);
				Log.d(TAG, "GATRACK: Skip Clicked");
				CoRegDialog.this.dismiss();
				urlOverrideCompletelyHandled = true;
			} else if (url.contains(ERROR)){
				// track exiting
				logEvent(ERROR);
				SendMeUtil.writeBooleanToSharedPreferences(appContext,
						CONTINUE_STEP_PASSED, false);
			    Toast toast = Toast.makeText(appContext, "We're sorry, this offer is currently not available on your carrier.", Toast.LENGTH_LONG);
			    toast.show();
				CoRegDialog.this.dismiss();
				urlOverrideCompletelyHandled = true;
			} else if (url.contains(XCOREG_URL_SM) || url.contains(REDIRECT_URL_TP)) {
				// track success
				SendMeUtil.trackEvent(tracker, CATEGORY, "Success",
						"SuccessfulSignup");

				// let the WebView load so=1 urls itself
				if (url.contains(REDIRECT_URL_TP)) {
					// A URL carrying both markers is loaded, because the REDIRECT_URL_TP test
					// decides; a URL carrying only XCOREG_URL_SM is kept from loading.
					urlOverrideCompletelyHandled = false;
				} else {
					urlOverrideCompletelyHandled = true;
				}
			} else if (!url.contains(TOUCH_EVENT_STRING)) {
				// Any other non-touch link either closes the dialog (for the one host tested here)
				// or opens in another activity through an ACTION_VIEW intent. Both count as
				// handled, so the dialog's WebView does not load them.
				if (url.contains("m.offers.example")) {
					// just close the dialog
					CoRegDialog.this.dismiss();
					urlOverrideCompletelyHandled = true;
				} else {
					getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					urlOverrideCompletelyHandled = true;
				}
			}

			// The value stays false for the continue, confirm, redirect and touch URLs, which the
			// WebView then loads normally.
			return urlOverrideCompletelyHandled;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			Log.d(TAG, "onReceivedError() errorCode: " + errorCode
					+ " description: " + description + " failingUrl: "
					+ failingUrl);

			// Any load failure closes the dialog without recording an analytics event.
			CoRegDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted() url:" + url);

			// Cancel URLs are matched by prefix here but by substring in shouldOverrideUrlLoading;
			// in either case the dialog closes as soon as such a page starts loading.
			if (url.startsWith(CANCEL_URL)) {
				CoRegDialog.this.dismiss();
			} else if (url.contains(XCOREG_URL_SM)) {
				CoRegDialog.this.dismiss();
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				final HttpAuthHandler handler, final String host,
				final String realm) {
			// supply the creds only to the landing page's own host
			if (host.equals(Uri.parse(coRegLandingPages.getContinueURI()).getHost())) {
				handler.proceed("YOUR_USERNAME", "YOUR_PASSWORD");
			} else {
				handler.cancel();
			}
		}

	}

	private void logEvent(String event) {
		// The event is named by how far the user got. A skip before the continue step was passed
		// gives the action skipContinueEvent, and one after it gives skipConfirmEvent; the flag
		// counts as false when it was never written.
		if (SendMeUtil.readBooleanFromSharedPreferences(appContext,
				CONTINUE_STEP_PASSED, false)) {
			SendMeUtil.trackEvent(tracker, CATEGORY, event + "ConfirmEvent",
					event);
		} else {
			SendMeUtil.trackEvent(tracker, CATEGORY, event + "ContinueEvent",
					event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is counted as a skip, but the flag is not cleared, and the key is still passed to
		// Dialog's default handling, which closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			logEvent(SKIP);
		}
		return super.onKeyDown(keyCode, event);
	}

	public String getAnalyticsId() {
		return analyticsId;
	}

	public Context getAppContext() {
		return appContext;
	}

	public CoRegLandingPages getCoRegLandingPages() {
		return coRegLandingPages;
	}

	public LinearLayout getLinearLayout() {
		return linearLayout;
	}

	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setAnalyticsId(String analyticsId) {
		this.analyticsId = analyticsId;
	}

	public void setAppContext(Context context) {
		this.appContext = context;
	}

	public void setCoRegLandingPages(CoRegLandingPages coRegLandingPages) {
		this.coRegLandingPages = coRegLandingPages;
	}

	public void setLinearLayout(LinearLayout linearLayout) {
		this.linearLayout = linearLayout;
	}

	public void setTracker(GoogleAnalyticsTracker tracker) {
		this.tracker = tracker;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}
}
