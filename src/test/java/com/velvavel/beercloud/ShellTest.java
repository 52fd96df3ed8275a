/*
 * Checks Shell, the app's start screen with Home, Sommelier and My Cloud tabs. It covers the
 * location line and featured beers on Home, and the barcode, voice and sommelier routes into
 * Search. It also covers the title bar's Home button. openShell places the device before starting
 * Shell, so the location line and featured list have a position to work from. One test holds
 * background tasks to control the order in which the featured beers and their images load; another
 * drives DatabaseHelper directly.
 */
package com.velvavel.beercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start and what Shell's Home and Sommelier tabs lead to. */
public class ShellTest extends SiteTestCase {

	private Shell openShell() {
		placeDevice(37.7599, -122.4148, "2001 Mission St", "94110");
		return start(Shell.class, null);
	}

	/**
	 * Reads the label a tab indicator shows in its android.R.id.title view.
	 */
	private static String tabLabel(TabHost tabs, int i) {
		return ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString();
	}

	/** Clicks the list row at pos and lets the screens' tasks run. */
	static void clickRow(ListView lv, int pos) {
		// populateItems creates the row views so performItemClick has a row to click. settle then
		// runs the tasks the click started, such as the next screen's loads.
		shadowOf(lv).populateItems();
		// Asserting the click's result makes a missing row or listener fail here rather than at a
		// later follow.
		assertTrue(shadowOf(lv).performItemClick(pos));
		settle();
	}

	/** The app's start: what the Home tab shows once the site has answered. */
	@Test
	public void startShowsHomeTab() {
		Shell shell = openShell();
		TabHost tabs = shell.getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals(Arrays.asList("Home", "Sommelier", "My Cloud"),
				Arrays.asList(tabLabel(tabs, 0), tabLabel(tabs, 1), tabLabel(tabs, 2)));

		String where = text(shell, R.id.cur_loc);
		Gallery featured = (Gallery) shell.findViewById(R.id.featured_products);
		// These lines only print what Home shows; no assertion depends on them.
		System.out.println("Home tab: " + where);
		for (int i = 0; i < featured.getCount(); i++)
			System.out.println("  featured: " + ((java.util.Map<?, ?>) featured.getItemAtPosition(i)).get("title"));
		assertEquals("near 2001 Mission St, 94110", where);
		// Starting at this location stores tid "501" in the app's shared preferences.
		assertEquals("501", shell.getSharedPreferences(shell.getString(R.string.sharedpreferences_name), Context.MODE_PRIVATE).getString("tid", null));
		assertEquals(6, featured.getCount());

		// Selecting position 1 updates the caption under the gallery to that beer's title.
		featured.setSelection(1);
		settle();
		assertEquals("Twin Peaks Stout", text(shell, R.id.featured_products_text));
		// The view passed is the first child, but the position is 1, and product 105 for position
		// 1 is what opens.
		featured.performItemClick(featured.getChildAt(0), 1, 1);
		ProductActivity product = follow(shell, ProductActivity.class);
		assertEquals(105, product.getIntent().getIntExtra("nid", 0));
		assertEquals("Twin Peaks Stout", text(product, R.id.node_title));
	}

	/** Unreachable, the site gives no featured beers, and Home still shows where the device is. */
	@Test
	public void startWithoutSite() {
		mSite.stop();
		Shell shell = openShell();
		assertEquals("near 2001 Mission St, 94110", text(shell, R.id.cur_loc));
		assertEquals(0, ((Gallery) shell.findViewById(R.id.featured_products)).getCount());
	}

	/** Brooklyn's newest beer has no image, and the site goes away before the others' images come. */
	@Test
	public void featuredWithoutImages() {
		// At this Brooklyn location the site offers three featured beers.
		placeDevice(40.6782, -73.9442, "500 Nostrand Ave", "11213");
		holdTasks();
		Shell shell = start(Shell.class, null);
		// Only the first held task runs while the site is up; stopping the site before runHeld
		// makes every later image request fail.
		mHeld.remove(0).run(); // the featured beers
		mSite.stop();
		runHeld();
		Gallery featured = (Gallery) shell.findViewById(R.id.featured_products);
		assertEquals(3, featured.getCount());
		// A view recycled for the imageless beer keeps nothing of the beer it showed.
		ImageView v = (ImageView) featured.getAdapter().getView(1, null, featured);
		assertNotNull(v.getDrawable());
		assertNull(((ImageView) featured.getAdapter().getView(0, v, featured)).getDrawable());
	}

	/** An upgrade builds the sommelier's four tables afresh. */
	@Test
	public void sommelierTablesSurviveUpgrade() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// After onUpgrade from version 1 to 2 the ingredients table holds four rows, so the
		// upgrade refills its data and does not just create empty tables.
		helper.onUpgrade(db, 1, 2);
		assertEquals(4, DatabaseUtils.queryNumEntries(db, "ingredients"));
		helper.close();
	}

	@Test
	public void startWithoutFixWarns() {
		// There is no placeDevice here, so Shell warns and leaves the location line empty.
		Shell shell = start(Shell.class, null);
		assertEquals("No Location Provider", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("", text(shell, R.id.cur_loc));
	}

	@Test
	public void barcodeIsExpandedAndSearched() {
		Shell shell = openShell();
		shell.findViewById(R.id.search_barcode).performClick();
		Intent scan = shadowOf((Activity) shell).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// UPC-E "01234565" reads as number system 0, data 123456 and check digit 5. A last data
		// digit of 6 gives manufacturer 12345 and product 00006, so the expansion is 0 12345 00006
		// 5, that is "012345000065".
		Intent scanned = new Intent().putExtra("SCAN_RESULT", "01234565").putExtra("SCAN_RESULT_FORMAT", "UPC_E");
		shadowOf((Activity) shell).receiveResult(scan, Activity.RESULT_OK, scanned);

		Search search = follow(shell, Search.class);
		assertEquals("012345000065", search.getIntent().getStringExtra("content"));
		assertEquals(1, search.getListView().getCount());
		clickRow(search.getListView(), 0);
		assertEquals("Hudson Wheat", text(follow(search, ProductActivity.class), R.id.node_title));

		// Number system 1 stays 1.
		scanned.putExtra("SCAN_RESULT", "11234562");
		// Traced the same way, "11234562" expands to 1 12345 00006 2.
		shadowOf((Activity) shell).receiveResult(scan, Activity.RESULT_OK, scanned);
		search = follow(shell, Search.class);
		assertEquals("112345000062", search.getIntent().getStringExtra("content"));
		assertEquals("Gowanus Gose", cell(search.getListView(), 0, "title"));
	}

	@Test
	public void voiceSearchUsesFirstResult() {
		Shell shell = openShell();
		View voice = shell.findViewById(R.id.voice_search);
		voice.performClick();
		// With no activity resolving ACTION_RECOGNIZE_SPEECH, the voice button starts nothing.
		assertEquals(null, shadowOf((Activity) shell).getNextStartedActivityForResult());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "speech.recognizer";
		recognizer.activityInfo.name = "Recognizer";
		// Once a recognizer resolves the intent, the second click starts it for a result.
		shadowOf(shell.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		voice.performClick();
		Intent ask = shadowOf((Activity) shell).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		// Of the heard results only the first, "stout", is searched, as a product search.
		ArrayList<String> heard = new ArrayList<String>(Arrays.asList("stout", "sprout"));
		shadowOf((Activity) shell).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

		Search search = follow(shell, Search.class);
		assertEquals("product", search.getIntent().getStringExtra("type"));
		assertEquals("Search for 'stout'", text(search, R.id.title_text));
		assertEquals(2, search.getListView().getCount());
	}

	@Test
	public void sommelierLeadsFromIngredientToStyleSearch() {
		Shell shell = openShell();
		shell.getTabHost().setCurrentTab(1);
		ListView list = (ListView) shell.findViewById(R.id.tab_sommelier);
		// Clicking row 1 at each level walks 4 ingredients, then 2 dishes, then 6 styles. The
		// style row opens a Search of type style whose content is the style id, 1003.
		assertEquals(4, list.getCount());
		clickRow(list, 1); // Fish
		assertEquals(2, list.getCount());
		clickRow(list, 1); // Seafood Platter
		assertEquals(6, list.getCount());
		clickRow(list, 1); // Stout
		Search search = follow(shell, Search.class);
		assertEquals("style", search.getIntent().getStringExtra("type"));
		assertEquals("1003", search.getIntent().getStringExtra("content"));
		assertEquals(2, search.getListView().getCount());
		clickRow(search.getListView(), 0);
		follow(search, ProductActivity.class);

		// The menu's Main Ingredient goes back to the first level.
		shadowOf((Activity) shell).clickMenuItem(Menu.FIRST);
		assertEquals(4, list.getCount());
	}

	@Test
	public void homeReturnsToShell() {
		ProductActivity product = start(ProductActivity.class, new Intent().putExtra("nid", 101));
		// The title bar's Home button sits beside the title.
		((ViewGroup) product.findViewById(R.id.title_text).getParent()).getChildAt(0).performClick();
		Intent home = shadowOf(product).getNextStartedActivity();
		assertEquals(Shell.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP makes Shell come back by removing the screens stacked above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
