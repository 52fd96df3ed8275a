/*
 * Checks what the device's location finds: the Nearby screen's retailer and brand tabs, and the
 * product page's Beer Finder, which opens a Search of type findbeer. Each test places the device
 * at a Mission St location, starts a screen and uses follow to open whatever screen a click
 * started. It then compares list rows against the data the HopSite server serves. Tests that stop
 * the site or give no location check that the screens fall back to empty lists or warning dialogs.
 */
package com.velvavel.beercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Nearby and the product page's Beer Finder: what the device's fix finds. */
public class NearbyTest extends SiteTestCase {

	/**
	 * All tests here share this location; both Nearby tabs and the Finder rank places by distance
	 * from it.
	 */
	private void placeDevice() {
		placeDevice(37.7599, -122.4148, "2001 Mission St", "94110");
	}

	/**
	 * Opens the product page for nid and presses its Beer Finder button. The caller then follows
	 * the Search screen this starts, or checks that none was started.
	 */
	private ProductActivity findBeer(int nid) {
		ProductActivity product = start(ProductActivity.class, new Intent().putExtra("nid", nid));
		product.findViewById(R.id.btn_finder).performClick();
		return product;
	}

	@Test
	public void nearbyListsRetailersAndBrands() {
		placeDevice();
		Shell shell = start(Shell.class, null);
		shell.findViewById(R.id.search_nearby).performClick();
		NearbyActivity nearby = follow(shell, NearbyActivity.class);

		ListView places = (ListView) nearby.findViewById(R.id.node_list_1);
		// Places come nearest first: 144.6 m before 3045.1 m, read from the places tab's list,
		// node_list_1.
		assertEquals(2, places.getCount());
		assertEquals("Mission Bottle Shop", cell(places, 0, "title"));
		assertEquals("Distance: 144.6m", cell(places, 0, "distance"));
		assertEquals("Haight Taproom", cell(places, 1, "title"));
		assertEquals("Distance: 3045.1m", cell(places, 1, "distance"));
		ShellTest.clickRow(places, 1);
		assertEquals("Haight Taproom", text(follow(nearby, RetailerActivity.class), R.id.node_title));

		// The brands tab's list, node_list, is only filled after switching to the tab and
		// settling, so settle must run before it is read.
		nearby.getTabHost().setCurrentTab(1);
		settle();
		ListView brands = (ListView) nearby.findViewById(R.id.node_list);
		assertEquals(2, brands.getCount());
		assertEquals("Golden Gate Brewing", cell(brands, 0, "title"));
		assertEquals("Mission Ales", cell(brands, 1, "title"));
		ShellTest.clickRow(brands, 1);
		assertEquals(12, follow(nearby, BrandActivity.class).getIntent().getIntExtra("nid", 0));
	}

	@Test
	public void nearbyWithoutSiteListsNothing() {
		placeDevice();
		// With the site stopped before the screen starts, every request fails, and both tabs must
		// come out empty.
		mSite.stop();
		NearbyActivity nearby = start(NearbyActivity.class, null);
		assertEquals(0, ((ListView) nearby.findViewById(R.id.node_list_1)).getCount());
		nearby.getTabHost().setCurrentTab(1);
		settle();
		assertEquals(0, ((ListView) nearby.findViewById(R.id.node_list)).getCount());
	}

	@Test
	public void finderListsPlacesSellingTheBeer() {
		placeDevice();
		Search found = follow(findBeer(101), Search.class);
		assertEquals("findbeer", found.getIntent().getStringExtra("type"));
		ListView lv = found.getListView();
		assertEquals(2, lv.getCount());
		assertEquals("Mission Bottle Shop", cell(lv, 0, "title"));
		// The Finder lists the same two places as Nearby, but its distance cell holds a bare
		// number with one decimal, without the "Distance:" prefix.
		assertEquals("0.1", cell(lv, 0, "distance"));
		assertEquals("Haight Taproom", cell(lv, 1, "title"));
		assertEquals("1.9", cell(lv, 1, "distance"));
		// The address cell joins street, city and state-zip with commas.
		assertEquals("1500 Haight St,San Francisco,CA-94117", cell(lv, 1, "address"));
		ShellTest.clickRow(lv, 1);
		assertEquals(202, follow(found, RetailerActivity.class).getIntent().getIntExtra("nid", 0));
	}

	/** No fix gets the location warning; a beer nobody near sells gets the explaining dialog. */
	@Test
	public void finderWarnsWithoutFixOrPlaces() {
		// placeDevice has not run yet, so there is no last known location: the Finder shows the
		// warning dialog and starts no screen.
		ProductActivity product = findBeer(101);
		assertEquals("No Location Provider", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(product).getNextStartedActivity());

		placeDevice();
		// Beer 107 still opens the Search screen, with no rows; the explaining dialog comes from
		// that screen.
		Search found = follow(findBeer(107), Search.class);
		assertEquals(0, found.getListView().getCount());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Sorry, BeerCloud's Beer Finder cannot locate any retailers near you selling this beer."));
	}
}
