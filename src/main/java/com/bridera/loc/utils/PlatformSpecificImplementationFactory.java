package com.bridera.loc.utils;

import android.content.Context;

import com.velvavel.beercloud.BeerCloudConstants;

/**
 * A factory that abstracts the choosing of a specific implementation
 * from a client.  It chooses an implementation that matches the current Android
 * OS.
 */
public class PlatformSpecificImplementationFactory {
  /**
   * Returns a new instance of {@code ILastLocationFinder} chosen by the
   * version of the Android OS the code is currently running on.
   */
  public static ILastLocationFinder getLastLocationFinder(Context context) {
    // Each call creates a new finder. The Gingerbread finder is used only when this constant is
    // true; otherwise the legacy finder is the fallback.
    if (BeerCloudConstants.SUPPORTS_GINGERBREAD) {
      return new GingerbreadLastLocationFinder(context);
    }
    return new LegacyLastLocationFinder(context);
  }
}
