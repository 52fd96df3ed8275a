/*
 * Holds app-wide static settings: a platform flag and radius, distance and time limits.
 */
package com.velvavel.beercloud;

import android.os.Build;

public class BeerCloudConstants {

	public static boolean SUPPORTS_GINGERBREAD = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD);

	public static int DEFAULT_RADIUS = 150;
	/**
	 * Integer division gives 150/2 = 75, computed once when the class initializes.
	 */
	public static int MAX_DISTANCE = DEFAULT_RADIUS/2;
	public static long MAX_TIME = 900000L;

}
