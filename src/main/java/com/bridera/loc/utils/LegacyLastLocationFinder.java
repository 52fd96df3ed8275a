/*
 * Scans every provider's last known fix once and keeps the most accurate one that passes both
 * limits. It never requests updates, so the listener and cancel methods have nothing to do.
 */
package com.bridera.loc.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Finds the best last known fix among the LocationManager's providers. Holds the lookup that the
 * Gingerbread finder reuses.
 */
public class LegacyLastLocationFinder implements ILastLocationFinder {
	protected LocationManager mLocationManager;

	public LegacyLastLocationFinder(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns the most accurate last known fix that is no older than minTime (ms) and whose
	 * accuracy is within minDistance metres, or null when no provider has one.
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;

		for (String provider : mLocationManager.getAllProviders()) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			// minTime is compared with Location.getTime(), so it is a point in epoch milliseconds;
			// callers pass now minus the allowed age. On equal accuracy the provider listed first
			// wins, because the last comparison is strict.
			if (location != null && location.getTime() >= minTime
					&& location.getAccuracy() <= minDistance && location.getAccuracy() < bestAccuracy) {
				bestResult = location;
				bestAccuracy = location.getAccuracy();
			}
		}
		return bestResult;
	}

	// No caller waits for location updates, so there is nothing to listen for or cancel.
	public void setChangedLocationListener(LocationListener l) {
	}

	public void cancel() {
	}
}
