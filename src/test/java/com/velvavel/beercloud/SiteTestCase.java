/*
 * Base class for the app's Robolectric tests. Before each test it starts a HopSite server on
 * stubs/data/site.json, points the JVM's http proxy at it, and stops it afterwards. Shadows
 * replace the Geocoder's lookup with a list the test fills, and let the framework's own
 * TabActivity, TabHost and TabSpec run. AsyncTasks run at once on the calling thread unless
 * holdTasks switches them to a queue that runHeld drains. start, follow, cell and text are what
 * the tests use to open screens, move between them and read views and list rows.
 */
package com.velvavel.beercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import stubsite.HopSite;

/**
 * Runs the app against the site stand-in of stubs/: every http:// request of the app goes
 * through the JVM's proxy setting to the stand-in, AsyncTasks run in turn on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SiteTestCase.DeviceGeocoder.class, SiteTestCase.RealTabActivity.class,
		SiteTestCase.RealTabHost.class, SiteTestCase.RealTabSpec.class })
public abstract class SiteTestCase {
	// A new server is started for every test; a test may stop it early, and stopSite stops it
	// again at the end.
	protected HopSite mSite;
	/** The screens' background work, after holdTasks, in the order it was asked for. */
	protected List<Runnable> mHeld;

	/** The device's address lookup: answers the addresses a test gave. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so startSite replaces it before each test; otherwise addresses placed by an
		 * earlier test would be answered first.
		 */
		static List<Address> sAddresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Gives at most maxResults addresses, in the order placeDevice added them, and none if
			// the device was never placed. For example, with two placed and maxResults 1 only the
			// first is returned.
			return sAddresses.subList(0, Math.min(maxResults, sAddresses.size()));
		}
	}

	/** The device's own tabs: the framework's TabActivity and TabHost run in place of Robolectric's. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	// These shadows declare no @Implementation methods, so Robolectric runs the real framework
	// code for these classes.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Before
	public void startSite() throws Exception {
		// start is given port 0, and the port the server actually uses is read back through port()
		// for the proxy setting.
		mSite = HopSite.start(0, new File("stubs/data/site.json"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + mSite.port());
		// Runnable::run makes every AsyncTask run inside execute, so a screen's loads finish
		// before start returns; holdTasks replaces this executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DeviceGeocoder.sAddresses = new ArrayList<Address>();
	}

	@After
	public void stopSite() {
		mSite.stop();
	}

	/** Gives the device a fresh fix at that point and the address lookup an answer for it. */
	protected void placeDevice(double latitude, double longitude, String street, String zip) {
		// The location is stored as the last known one of the network provider only, with a 20 m
		// accuracy and the current time.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address a = new Address(Locale.US);
		a.setAddressLine(0, street);
		a.setPostalCode(zip);
		// Each call adds an address, so after two calls the first address is still the one
		// answered first.
		DeviceGeocoder.sAddresses.add(a);
	}

	/** From now on the screens' background work waits for runHeld. */
	protected void holdTasks() {
		mHeld = new ArrayList<Runnable>();
		// mHeld::add queues each task instead of running it, until a test runs it itself.
		ShadowPausedAsyncTask.overrideExecutor(mHeld::add);
	}

	/**
	 * Runs all held work before the main thread gets its turn, as a busy device may, then what
	 * that leads to, until none is left.
	 */
	protected void runHeld() {
		// Each pass drains the whole queue before settling the main looper. What settle delivers
		// can queue more tasks, so the loop repeats until a settle leaves the queue empty.
		do {
			while (!mHeld.isEmpty())
				mHeld.remove(0).run();
			settle();
		} while (!mHeld.isEmpty());
	}

	/** Lets the main thread run what the screens' tasks posted. */
	protected static void settle() {
		// Idling five times also runs work that was posted during an earlier idle, up to a fixed
		// depth, rather than looping without end.
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives the screen through create, start and resume; settle then runs what its
		// tasks posted.
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** Opens the screen that from has just started, which must be cls. */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// followed once. That same intent then starts cls, so its extras reach the new screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** The value under key in the list's row at pos. */
	protected static Object cell(ListView lv, int pos, String key) {
		// Rows are maps, so a key the row lacks gives null.
		return ((Map<?, ?>) lv.getItemAtPosition(pos)).get(key);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
