/*
 * Launches SpeakerCleanerActivity against a local offers API and reads, from the latest
 * CoRegDialog and the tracker's log lines, which landing page was loaded and with which query
 * parameters. Several cases are covered: a first launch and a later one, an install referrer
 * broadcast whose campaign and medium replace the app's cid and token, and the fall back to the
 * app's own values when the referrer has no campaign. CoRegHelper and CoRegManager are also called
 * directly with failing answers to check that no offer appears and that the failure is tracked.
 * The server started here is shared with CoRegDialogTest through the static start and stop
 * methods.
 */
package com.talrerio.apps.android.coreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.selrerex.speakercleaner.SpeakerCleanerActivity;
import com.selrerex.speakercleaner.SpeakerCleanerHost;
import com.sun.net.httpserver.HttpServer;
import com.talrerio.apps.android.util.SendMeAppMode;
import com.talrerio.apps.android.util.SendMeUtil;

import example.vendor.api.OffersApiServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoRegTest {
	/**
	 * A single server is used for the whole class and is stopped after its last test.
	 */
	private static HttpServer offersApi;

	@BeforeClass
	public static void startOffersApi() throws Exception {
		offersApi = OffersApiServer.start();
	}

	@AfterClass
	public static void stopOffersApi() {
		offersApi.stop(0);
	}

	/**
	 * Every tracker call shows up in the log under the tag GoogleAnalyticsTracker, so the events
	 * are checked as strings.
	 */
	static List<String> tracked() {
		return ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** Launches the app and returns the page that its offer dialog loads, or null without one. */
	private static String launchAndGetOffer() throws Exception {
		Robolectric.buildActivity(SpeakerCleanerActivity.class).setup();
		// The landing pages are fetched in an AsyncTask, so the dialog exists only after queued
		// tasks and their posts have run.
		SpeakerCleanerHost.finishBackgroundTasks();
		CoRegDialog dialog = (CoRegDialog) ShadowDialog.getLatestDialog();
		// If there is no dialog, or it was dismissed, the launch showed no offer.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// The dialog must be created without a title bar.
		assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		return shadowOf(dialog.getWebView()).getLastLoadedUrl();
	}

	@Test
	public void launchShowsTheApisOfferAndTracksItsDisplay() throws Exception {
		String page = launchAndGetOffer();
		// Landing page set 1 appears as a path segment, and the cid and token come from PROD mode.
		assertTrue(page, page.startsWith("https://m.vendor.example/mobileapp/1/continue.do?"));
		for (String param : new String[] { "cid=YOUR_PROD_CID", "at=YOUR_PROD_TOKEN", "mdn", "ipaddress=",
				"carrierName=", "packageName=com.selrerex.speakercleaner", "utm_campaign=Organic" }) {
			assertTrue(param, page.contains(param));
		}
		// The first display is tracked under 1stCoregDisplay and later ones under CoRegDisplayed.
		assertTrue(tracked().contains("trackEvent Coreg/1stCoregDisplay/CoRegDisplayed/1"));

		ShadowLog.clear();
		launchAndGetOffer();
		assertTrue(tracked().contains("trackEvent Coreg/CoRegDisplayed/CoRegDisplayed/1"));
	}

	@Test
	public void installReferrerIsStoredAndTriedFirstAtTheNextLaunch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
		String referrer = "utm_campaign=refcid&utm_medium=reftoken&utm_source=store";
		// The referrer extra arrives URL-encoded; the receiver is expected to store it decoded.
		String encoded = URLEncoder.encode(referrer, "UTF-8");
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", encoded));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(referrer, SendMeUtil.getReferrerFromSharedPreferences(context));
		// The receiver logs the raw extra, so only the encoded form matches here.
		assertTrue(ShadowLog.getLogsForTag("AnalyticsReceiver").get(0).msg.endsWith(encoded));

		String page = launchAndGetOffer();
		// The stored referrer's campaign and medium become cid and at in the next launch's
		// request, and the Android ID is added as androidid.
		for (String param : new String[] { "cid=refcid", "at=reftoken", "utm_source=store", "androidid=android-7" }) {
			assertTrue(param, page.contains(param));
		}

		// No offer for the referrer's campaign: the app's own cid and token.
		SendMeUtil.writeReferrerToSharedPreferences(context, "utm_campaign=&utm_medium=reftoken");
		page = launchAndGetOffer();
		assertTrue(page, page.contains("cid=YOUR_PROD_CID") && page.contains("at=YOUR_PROD_TOKEN"));
	}

	@Test
	public void noOfferOnANon200AnswerABadBodyOrAnInvalidUri() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "not the JSON".getBytes();
			// /bad answers 200 with a body that is not JSON; every other path answers 503.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/bad") ? 200 : 503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// A non-200 answer gives null and tracks nothing.
			assertNull(CoRegHelper.getCoRegLandingPages(context, "cid", "at", null, new URI(base + "/down"), tracker));
			assertTrue(tracked().isEmpty());
			// A 200 with an unreadable body also gives null but tracks a json exception event.
			assertNull(CoRegHelper.getCoRegLandingPages(context, "cid", "at", null, new URI(base + "/bad"), tracker));
			assertTrue(tracked().contains("trackEvent Exception/json/json response was null/1"));
		} finally {
			server.stop(0);
		}

		// The activity is only built, not set up, because the manager needs it only as a context.
		CoRegManager manager = new CoRegManager(Robolectric.buildActivity(SpeakerCleanerActivity.class).get(),
				"cid", "at", "devcid", "devat", "UA-1", "UA-2", SendMeAppMode.PROD, tracker);
		// With no landing pages, displayOffer returns false and tracks why.
		manager.setCoRegLandingPages(null);
		assertFalse(manager.displayOffer());
		assertTrue(tracked().contains("trackEvent Exception/Cause/coRegLandingPages was null/1"));
		// A landing page that is not a URI is rejected in the same way, and no dialog is ever
		// created.
		manager.setCoRegLandingPages(new CoRegLandingPages("not a url"));
		assertFalse(manager.displayOffer());
		assertTrue(tracked().contains("trackEvent Exception/Cause/URI invalid/1"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
