/*
 * Adds nothing to LegacyLastLocationFinder: it inherits the same best-fix search and the empty
 * listener methods.
 */
package com.bridera.loc.utils;

import android.content.Context;

/**
 * The finder picked on Gingerbread and later. The lookup is the same as the legacy one.
 */
public class GingerbreadLastLocationFinder extends LegacyLastLocationFinder {

	public GingerbreadLastLocationFinder(Context context) {
		super(context);
	}
}
