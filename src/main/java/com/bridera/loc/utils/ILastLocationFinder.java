/*
 * Contract for getting a best last known location, notifying a listener of changes, and
 * cancelling.
 */
package com.bridera.loc.utils;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder {
	public void setChangedLocationListener(LocationListener l);
	public Location getLastBestLocation(int minDistance, long minTime);
	public void cancel();
}
