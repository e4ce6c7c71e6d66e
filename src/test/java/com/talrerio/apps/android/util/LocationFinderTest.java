/*
 * Checks LocationFinder's choice between two location fixes: first from a live update racing the
 * last known fix, then through isBetterLocation case by case against one fixed current fix. Fixes
 * are built with a chosen time and accuracy, and times are whole minutes apart so that the
 * two-minute boundary can be tested from either side.
 */
package com.talrerio.apps.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationFinderTest {
	private static final long MINUTE = 60 * 1000;
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Longitude is set to minus the latitude, so one number checks that both were taken from the
	 * same fix.
	 */
	private static Location fix(String provider, double latitude, long time, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(-latitude);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void updateTakesTheBetterOfItAndTheLastKnownThenStops() {
		ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		LocationFinder finder = new LocationFinder(context, 0L, 0f);
		// The constructor should register exactly one request for network updates.
		assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

		locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5, 10 * MINUTE, 5));
		// The network fix is a second older and ten times less accurate than the GPS last-known
		// fix, so the GPS fix's coordinates, 5 and -5, should be kept.
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1, 10 * MINUTE - 1000, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, finder.getLatitude(), 0);
		assertEquals(-5, finder.getLongitude(), 0);
		// After the first update has been handled, the finder stops listening.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void betterLocationRules() {
		LocationFinder finder = new LocationFinder(context, 0L, 0f);
		// The current fix is at 10 minutes with an accuracy of 50, the baseline for every case
		// below.
		Location current = fix("gps", 0, 10 * MINUTE, 50);
		assertTrue(finder.isBetterLocation(fix("network", 1, 0, 1000), null));
		// 12 min + 1 ms is just over two minutes newer, which wins whatever its accuracy; 8 min -
		// 1 ms is just over two minutes older, which loses whatever its accuracy.
		assertTrue("much newer, far less accurate", finder.isBetterLocation(fix("network", 1, 12 * MINUTE + 1, 1000), current));
		assertFalse("much older, more accurate", finder.isBetterLocation(fix("gps", 1, 8 * MINUTE - 1, 1), current));
		assertTrue("older, more accurate", finder.isBetterLocation(fix("network", 1, 10 * MINUTE - 1000, 10), current));
		assertTrue("newer, as accurate", finder.isBetterLocation(fix("network", 1, 10 * MINUTE + 1000, 50), current));
		// 150 is 100 worse than 50, a small loss that a newer fix is allowed only when it comes
		// from the same provider.
		assertTrue("newer, less accurate, same provider", finder.isBetterLocation(fix("gps", 1, 10 * MINUTE + 1000, 150), current));
		assertFalse("newer, less accurate, other provider", finder.isBetterLocation(fix("network", 1, 10 * MINUTE + 1000, 150), current));
		// 300 is 250 worse than 50, too much even for a newer fix from the same provider.
		assertFalse("newer, far less accurate", finder.isBetterLocation(fix("gps", 1, 10 * MINUTE + 1000, 300), current));
		assertFalse("older, less accurate", finder.isBetterLocation(fix("gps", 1, 10 * MINUTE - 1000, 60), current));
	}
}
