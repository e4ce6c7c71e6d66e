/*
 * Opens a CoRegDialog through CoRegManager.displayOffer against the shared offers server. It then
 * calls the dialog WebView's client directly to check how each kind of URL is handled: which are
 * kept in the WebView, which open a browser, which close the dialog, and what each one tracks in
 * the log. A boolean flag in SharedPreferences, ContinueStepPassed, links the continue step to
 * later events, and the tests read it between navigations. Other checks cover HTTP auth replies,
 * the back key and the dialog's size in pixels for given screen qualifiers.
 */
package com.talrerio.apps.android.coreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talrerio.apps.android.util.SendMeAppMode;
import com.talrerio.apps.android.util.SendMeUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoRegDialogTest {
	/**
	 * Set on every openOffer call, so getNextStartedActivity reads from the activity behind the
	 * latest dialog.
	 */
	private Activity activity;

	@BeforeClass
	public static void startOffersApi() throws Exception {
		// Uses CoRegTest's server, so both classes see the same offers answers.
		CoRegTest.startOffersApi();
	}

	@AfterClass
	public static void stopOffersApi() {
		CoRegTest.stopOffersApi();
	}

	private CoRegDialog openOffer() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		new CoRegManager(activity, "cid", "at", "devcid", "devat", "UA-1", "UA-2", SendMeAppMode.PROD,
				GoogleAnalyticsTracker.getInstance()).displayOffer();
		// The dialog is shown through a post to the main looper, so idling is needed before it can
		// be fetched.
		shadowOf(Looper.getMainLooper()).idle();
		// Clears the log so that tracked() holds only the events caused by the navigations that
		// follow.
		ShadowLog.clear();
		return (CoRegDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns what the client's shouldOverrideUrlLoading returns: true when the app handled the
	 * URL itself, false when the WebView should load it.
	 */
	private static boolean navigate(CoRegDialog dialog, String url) {
		WebViewClient client = shadowOf(dialog.getWebView()).getWebViewClient();
		return client.shouldOverrideUrlLoading(dialog.getWebView(), url);
	}

	private static boolean continuePassed() {
		return SendMeUtil.readBooleanFromSharedPreferences(RuntimeEnvironment.getApplication(), "ContinueStepPassed", false);
	}

	@Test
	public void cancelUrlSkipsTheOfferAndClosesTheDialog() throws Exception {
		CoRegDialog dialog = openOffer();
		assertTrue(dialog.isShowing());
		assertTrue(navigate(dialog, "http://www.cancel.com"));
		assertFalse(dialog.isShowing());
		assertTrue(CoRegTest.tracked().contains("trackEvent Coreg/skipContinueEvent/skip/1"));
	}

	@Test
	public void submitsAreTrackedAndTheContinueFlagNamesLaterEvents() throws Exception {
		CoRegDialog dialog = openOffer();
		String page = "http://m.vendor.example/";
		// The continue and confirm pages load in the WebView and track nothing; only their Submit
		// URLs fire events.
		assertFalse(navigate(dialog, page + "mobileapp/continue.do"));
		assertFalse(navigate(dialog, page + "mobileapp/confirm.do"));
		assertTrue(CoRegTest.tracked().isEmpty());
		// Passing the continue submit sets the flag that turns a later cancel into a Confirm skip.
		assertFalse(navigate(dialog, page + "mobileapp/continueSubmit.do?error=none"));
		assertTrue(continuePassed());
		assertFalse(navigate(dialog, page + "mobileapp/confirmSubmit.do"));
		assertTrue(CoRegTest.tracked().contains("trackEvent Coreg/ContinueClicked/Continued/1"));
		assertTrue(CoRegTest.tracked().contains("trackEvent Coreg/ConfirmClicked/Confirmed/1"));
		assertTrue(dialog.isShowing());

		// The cancel URL comes before "error"; with the continue step passed it is a Confirm skip.
		assertTrue(navigate(dialog, "http://www.cancel.com/error"));
		assertTrue(CoRegTest.tracked().contains("trackEvent Coreg/skipConfirmEvent/skip/1"));
		assertFalse(continuePassed());
		assertNull(ShadowToast.getLatestToast());
		assertFalse(dialog.isShowing());

		dialog = openOffer();
		// With the flag cleared again, an error URL is tracked as a continue error, shows the
		// carrier toast and closes the dialog.
		assertTrue(navigate(dialog, page + "error"));
		assertTrue(CoRegTest.tracked().contains("trackEvent Coreg/errorContinueEvent/error/1"));
		assertEquals("We're sorry, this offer is currently not available on your carrier.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void successOtherLinksAndLoadErrors() throws Exception {
		CoRegDialog dialog = openOffer();
		// Both the xcoreg URL, which the app handles, and a URL with so=1, which still loads,
		// count as successful signups, so two events are expected.
		assertTrue(navigate(dialog, "http://m.vendor.example/xcoreg"));
		assertFalse(navigate(dialog, "http://m.vendor.example/done?so=1"));
		assertEquals(2, CoRegTest.tracked().stream().filter(m -> m.startsWith("trackEvent Coreg/Success/SuccessfulSignup")).count());
		// Another page on the landing host stays in the WebView and starts no activity.
		assertFalse(navigate(dialog, "http://m.vendor.example/touch"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A link to any other host is handed to a browser with ACTION_VIEW, and the dialog stays
		// open.
		assertTrue(navigate(dialog, "http://www.example.com/terms"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/terms", browser.getDataString());
		assertTrue(dialog.isShowing());
		// A URL on this host closes the dialog.
		assertTrue(navigate(dialog, "http://m.offers.example/"));
		assertFalse(dialog.isShowing());

		dialog = openOffer();
		// A load error with any code, here -2, closes the dialog.
		shadowOf(dialog.getWebView()).getWebViewClient().onReceivedError(dialog.getWebView(), -2, "offline", "http://m.vendor.example/");
		assertFalse(dialog.isShowing());
		dialog = openOffer();
		// onPageStarted closes the dialog on the cancel and xcoreg URLs, as
		// shouldOverrideUrlLoading does.
		shadowOf(dialog.getWebView()).getWebViewClient().onPageStarted(dialog.getWebView(), "http://www.cancel.com/", null);
		assertFalse(dialog.isShowing());
		dialog = openOffer();
		shadowOf(dialog.getWebView()).getWebViewClient().onPageStarted(dialog.getWebView(), "http://m.vendor.example/xcoreg", null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void httpAuthCredentialsGoOnlyToTheLandingPagesHost() throws Exception {
		CoRegDialog dialog = openOffer();
		StringBuilder answers = new StringBuilder();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answers.append("proceed ").append(username).append(';');
			}

			@Override
			public void cancel() {
				answers.append("cancel;");
			}
		};
		WebViewClient client = shadowOf(dialog.getWebView()).getWebViewClient();
		client.onReceivedHttpAuthRequest(dialog.getWebView(), handler, "m.vendor.example", "offers");
		client.onReceivedHttpAuthRequest(dialog.getWebView(), handler, "other.example", "offers");
		// The first request, from the landing page's host, proceeds with the username
		// YOUR_USERNAME; the request from another host is cancelled.
		assertEquals("proceed YOUR_USERNAME;cancel;", answers.toString());
	}

	@Test
	public void backKeySkipsAndCloses() throws Exception {
		CoRegDialog dialog = openOffer();
		// Both the down and the up events are sent, because a Dialog acts on back only when the
		// key comes up after a tracked press.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(CoRegTest.tracked().contains("trackEvent Coreg/skipContinueEvent/skip/1"));
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-xhdpi")
	public void sizeIsTheDisplayLessTheMarginsInPixels() throws Exception {
		// w320dp and h470dp at xhdpi, which is 2 px per dp, give a 640 by 940 px display; in
		// portrait the layout is 80 px narrower and 120 px shorter.
		ViewGroup.LayoutParams size = openOffer().getLinearLayout().getLayoutParams();
		assertEquals(640 - 80, size.width);
		assertEquals(940 - 120, size.height);

		// In landscape the sides swap to 940 by 640, and the width margin becomes 40 px while the
		// height margin stays 120 px.
		RuntimeEnvironment.setQualifiers("+land");
		size = openOffer().getLinearLayout().getLayoutParams();
		assertEquals(940 - 40, size.width);
		assertEquals(640 - 120, size.height);
	}
}
