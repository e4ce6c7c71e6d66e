/*
 * Exercises SendMeUtil's static helpers against Robolectric's shadow telephony, connectivity,
 * Build and secure settings. It covers device and network facts, the online check, the apostrophe
 * escape and the way referrer strings in SharedPreferences are turned into request parameters.
 * setDeviceIds seeds the device ID and the Android ID; the referrer cases only include device IDs
 * in the returned map once it has been called.
 */
package com.talrerio.apps.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SendMeUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void setDeviceIds() {
		// Fixed IDs that the device and referrer assertions below expect to see returned
		// unchanged.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@Test
	public void deviceAndNetworkFacts() throws Exception {
		setDeviceIds();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("5551234567");
		shadowOf(telephony).setNetworkOperatorName("Carrier One");
		ShadowBuild.setManufacturer("Maker");
		ShadowBuild.setModel("Phone 1");
		assertEquals("356938035643809", SendMeUtil.getTelephonyDeviceId(context));
		assertEquals("5551234567", SendMeUtil.getDevicePhoneNumber(context));
		assertEquals("9774d56d682e549c", SendMeUtil.getAndroidDeviceId(context));
		assertEquals("Maker Phone 1", SendMeUtil.getDeviceModel());
		assertEquals("Carrier One", SendMeUtil.getCarrierName(context));
		String ip = SendMeUtil.getLocalIpAddress();
		// The address may be missing, but if there is one it must not be a loopback address.
		assertTrue(ip == null || !InetAddress.getByName(ip).isLoopbackAddress());
		assertFalse(SendMeUtil.getUserAgentString(context).isEmpty());
		// The landing page set is the path segment after mobileapp; without one the result is
		// null.
		assertEquals("12", SendMeUtil.getLPSetFromUrl("http://m.vendor.example/mobileapp/12/continue.do?cid=1"));
		assertNull(SendMeUtil.getLPSetFromUrl("http://m.vendor.example/mobileapp/continue.do"));
	}

	@Test
	public void onlineOnlyWhenTheActiveNetworkIsConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The device is online only when there is an active network and it is connected; a
		// disconnected network or none at all gives false.
		assertTrue(SendMeUtil.isDeviceOnline(context));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(SendMeUtil.isDeviceOnline(context));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(SendMeUtil.isDeviceOnline(context));
	}

	@Test
	public void apostrophesAreEscapedForTheDatabaseAndBack() {
		// Each apostrophe becomes &apos with no trailing semicolon, and unescaping turns it back.
		assertEquals("it&aposs Bob&aposs", SendMeUtil.escapeApostropheInDatabase("it's Bob's"));
		assertEquals("it's Bob's", SendMeUtil.unescapeApostropheInDatabase("it&aposs Bob&aposs"));
	}

	@Test
	public void referrerParameterRules() {
		// With no stored referrer, the parameters fall back to utm_campaign=Organic, and no token
		// is found.
		assertEquals(Map.of("utm_campaign", "Organic"), SendMeUtil.getParamsFromReferrer(context, true, true));
		assertEquals("Organic", SendMeUtil.getCIDFromReferrer(context));
		assertNull(SendMeUtil.getTokenFromReferrer(context));

		SendMeUtil.writeReferrerToSharedPreferences(context, "utm_campaign=first&utm_content=&utm_campaign=new one&a=b=c");
		// A repeated key keeps its last value, an empty value is kept, and a=b=c yields b; the
		// campaign appears as new+one here while getCIDFromReferrer returns new one.
		assertEquals(Map.of("utm_campaign", "new+one", "utm_content", "", "a", "b"),
				SendMeUtil.getParamsFromReferrer(context, true, false));
		assertEquals("new one", SendMeUtil.getCIDFromReferrer(context));

		setDeviceIds();
		// With device IDs set, the phone and Android IDs are added under phoneid and androidid.
		Map<String, String> params = SendMeUtil.getParamsFromReferrer(context, false, true);
		assertEquals("356938035643809", params.get("phoneid"));
		assertEquals("9774d56d682e549c", params.get("androidid"));
	}
}
