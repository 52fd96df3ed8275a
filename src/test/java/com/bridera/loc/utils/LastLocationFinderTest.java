/*
 * Sets last known fixes on Robolectric's shadow LocationManager and asks the finder the factory
 * picks. The limits come from BeerCloudConstants: accuracy within MAX_DISTANCE metres and a fix no
 * older than MAX_TIME ms.
 */
package com.bridera.loc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velvavel.beercloud.BeerCloudConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule the screens find the device's fix by: fresh enough, precise enough, the most precise. */
@RunWith(RobolectricTestRunner.class)
public class LastLocationFinderTest {

	/**
	 * Replaces the provider's last fix; age is subtracted from now, so a larger age is an older
	 * fix.
	 */
	private static Location fix(String provider, float accuracy, long age) {
		Location l = new Location(provider);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - age);
		shadowOf(manager()).setLastKnownLocation(provider, l);
		return l;
	}

	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * minTime is passed as now minus MAX_TIME, the point in time a fix must not predate.
	 */
	private static Location best() {
		return PlatformSpecificImplementationFactory.getLastLocationFinder(RuntimeEnvironment.getApplication())
				.getLastBestLocation(BeerCloudConstants.MAX_DISTANCE, System.currentTimeMillis() - BeerCloudConstants.MAX_TIME);
	}

	@Test
	public void takesOnlyFreshPreciseFixes() {
		assertNull(best());
		// A precise fix too old, and a fresh one too coarse.
		fix(LocationManager.GPS_PROVIDER, 5, BeerCloudConstants.MAX_TIME + 60000);
		fix(LocationManager.NETWORK_PROVIDER, BeerCloudConstants.MAX_DISTANCE + 1, 1000);
		assertNull(best());

		// Accuracy of exactly MAX_DISTANCE passes because the limit is inclusive, and this fix
		// replaces the coarse network one.
		Location network = fix(LocationManager.NETWORK_PROVIDER, BeerCloudConstants.MAX_DISTANCE, 1000);
		assertEquals(network, best());
	}

	@Test
	public void takesTheMorePreciseOfTwoProviders() {
		fix(LocationManager.NETWORK_PROVIDER, 50, 1000);
		Location gps = fix(LocationManager.GPS_PROVIDER, 10, 2000);
		assertEquals(gps, best());
		// A newer network fix of 5 m now beats gps at 10 m; age matters only against the limit.
		Location network = fix(LocationManager.NETWORK_PROVIDER, 5, 1000);
		assertEquals(network, best());
	}
}
