/*
 * Checks the product, brand and retailer pages built from the site's data for a given nid: titles,
 * composed summary texts, images, tab lists, and where buttons and menu items lead. open starts a
 * page with the nid extra. Tabs past the first fill only after setCurrentTab and settle. Several
 * tests pick a record that lacks a field (SRM and IBU, brand, image, motto, logo, email, type) to
 * pin down how the page composes its text without it. One test stops the site to check the empty
 * state.
 */
package com.velvavel.beercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;


import org.junit.Test;

/** The product, brand and retailer pages. */
public class PagesTest extends SiteTestCase {

	/**
	 * Starts cls with the nid extra the pages read, settling its background loads so the page is
	 * filled on return.
	 */
	private static <T extends Activity> T open(Class<T> cls, int nid) {
		return start(cls, new Intent().putExtra("nid", nid));
	}

	private static void assertShowsImage(Activity a) {
		// setImageBitmap(null) still sets a drawable: its bitmap tells.
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.node_icon)).getDrawable()).getBitmap());
	}

	@Test
	public void productPage() {
		ProductActivity product = open(ProductActivity.class, 101);
		assertEquals("Fog City Stout", text(product, R.id.node_title));
		// The description is a stats line followed by style, text and Best With blocks, each block
		// ending in two newlines; every stat is its label, value and five spaces.
		assertEquals("ABV: 6.8     SRM: 40     IBU: 35     \n\nStyle: Stout\n\n"
				+ "A roasty dry stout with notes of coffee and cocoa.\n\nBest With: Oysters\n\n",
				text(product, R.id.description));
		// The button shows the note count from the site data for beer 101.
		assertEquals("View notes (13)", text(product, R.id.btn_view_notes));
		assertShowsImage(product);

		product.findViewById(R.id.btn_brewed_by).performClick();
		assertEquals("Golden Gate Brewing", text(follow(product, BrandActivity.class), R.id.node_title));
		product.findViewById(R.id.btn_view_notes).performClick();
		assertEquals(101, follow(product, TastingNotesActivity.class).getIntent().getIntExtra("nid", 0));

		shadowOf(product).clickMenuItem(3);
		Intent share = shadowOf(product).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I enjoyed Fog City Stout http://hopsite.example/beer/fog-city-stout",
				share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(product).clickMenuItem(1);
		follow(product, Shell.class);
	}

	@Test
	public void productWithoutSrmAndIbu() {
		ProductActivity product = open(ProductActivity.class, 107);
		// Each missing value is printed as N/A, and the five-space layout stays the same.
		assertTrue(text(product, R.id.description).startsWith("ABV: 5.5     SRM: N/A     IBU: N/A     \n\nStyle: Amber Ale"));
	}

	/** A beer with no brand and no image still shows all it has. */
	@Test
	public void productWithoutBrandOrImage() {
		ProductActivity product = open(ProductActivity.class, 109);
		assertEquals("Gowanus Gose", text(product, R.id.node_title));
		// With no pairing the description ends after the text block; no empty Best With label is
		// printed.
		assertEquals("ABV: 4.2     SRM: 3     IBU: 8     \n\nStyle: Gose\n\n"
				+ "A salty sour wheat beer from a Brooklyn cellar.\n\n", text(product, R.id.description));
		// A beer with no notes still shows the button, with a count of 0.
		assertEquals("View notes (0)", text(product, R.id.btn_view_notes));
	}

	@Test
	public void brandPage() {
		BrandActivity brand = open(BrandActivity.class, 11);
		assertEquals("Golden Gate Brewing", text(brand, R.id.node_title));
		// brandifo joins Motto, Established and Brewery with blank lines, while branddes holds the
		// free text on its own.
		assertEquals("Motto: Brewed by the bay\n\nEstablished: 1998\n\nBrewery: Golden Gate Brewing Co.",
				text(brand, R.id.brandifo));
		assertEquals("A small brewery in the Mission, brewing since 1998.", text(brand, R.id.branddes));
		assertShowsImage(brand);

		// Tab 1 lists the brand's three beers; clicking row 1 opens that beer's product page.
		brand.getTabHost().setCurrentTab(1);
		settle();
		ListView lv = (ListView) brand.findViewById(R.id.node_list);
		assertEquals(3, lv.getCount());
		assertEquals("Bay Pale Ale", cell(lv, 1, "title"));
		ShellTest.clickRow(lv, 1);
		assertEquals("Bay Pale Ale", text(follow(brand, ProductActivity.class), R.id.node_title));

		shadowOf((Activity) brand).clickMenuItem(R.id.menu_share);
		Intent share = shadowOf((Activity) brand).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The brand share subject is "Great Brand - " followed by the title.
		assertEquals("Great Brand - Golden Gate Brewing", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** A null motto keeps its label and nothing after it; a brand without a logo still shows its summary. */
	@Test
	public void brandWithoutMottoOrLogo() {
		BrandActivity brand = open(BrandActivity.class, 13);
		assertEquals("Hudson Valley Brewery", text(brand, R.id.node_title));
		// The missing motto leaves "Motto: " directly followed by the next label, without the
		// blank line the other fields get.
		assertEquals("Motto: Established: 2009\n\nBrewery: Hudson Valley Brewery", text(brand, R.id.brandifo));
		assertEquals("Farmhouse beers from upstate New York.", text(brand, R.id.branddes));
	}

	/** With the site unreachable both tabs stay empty. */
	@Test
	public void brandWithoutSite() {
		mSite.stop();
		BrandActivity brand = open(BrandActivity.class, 11);
		// When nothing loads, the summary view is left as an empty string rather than showing bare
		// labels.
		assertEquals("", text(brand, R.id.brandifo));
		brand.getTabHost().setCurrentTab(1);
		settle();
		assertEquals(0, ((ListView) brand.findViewById(R.id.node_list)).getCount());
	}

	@Test
	public void retailerPage() {
		RetailerActivity place = open(RetailerActivity.class, 201);
		assertEquals("Mission Bottle Shop", text(place, R.id.node_title));
		assertEquals("Type: Bottle Shop", text(place, R.id.retailer_type));
		assertEquals("Phone: 415-555-0101", text(place, R.id.retailer_phone));
		assertEquals("Email: shop@missionbottle.example", text(place, R.id.retailer_email));
		assertEquals("Website: http://missionbottle.example", text(place, R.id.retailer_website));
		// Each retailer field sits in its own view with a label prefix; the address joins street,
		// city, state and zip with commas.
		assertEquals("Address: 3100 Mission St,San Francisco,CA,94110", text(place, R.id.retailer_address));

		place.getTabHost().setCurrentTab(1);
		settle();
		ListView lv = (ListView) place.findViewById(R.id.node_list);
		assertEquals(6, lv.getCount());
		// With six rows present, android.R.id.empty is hidden.
		assertEquals(View.GONE, place.findViewById(android.R.id.empty).getVisibility());
		ShellTest.clickRow(lv, 2);
		assertEquals("Mission IPA", text(follow(place, ProductActivity.class), R.id.node_title));

		shadowOf((Activity) place).clickMenuItem(R.id.menu_home);
		follow(place, Shell.class);
	}

	/** A place selling one beer lists it without the empty label; a null email shows nothing. */
	@Test
	public void retailerSellingOneBeer() {
		RetailerActivity place = open(RetailerActivity.class, 202);
		// A null email empties the whole field, label included.
		assertEquals("", text(place, R.id.retailer_email));
		place.getTabHost().setCurrentTab(1);
		settle();
		ListView lv = (ListView) place.findViewById(R.id.node_list);
		assertEquals(1, lv.getCount());
		assertEquals("Fog City Stout", cell(lv, 0, "title"));
		assertEquals(View.GONE, place.findViewById(android.R.id.empty).getVisibility());
	}

	/** A place filed under no type shows the rest of its summary. */
	@Test
	public void retailerWithoutType() {
		RetailerActivity place = open(RetailerActivity.class, 203);
		assertEquals("Brooklyn Beer Market", text(place, R.id.node_title));
		// The type view is left empty, while the other fields keep their labels.
		assertEquals("", text(place, R.id.retailer_type));
		assertEquals("Phone: 718-555-0103", text(place, R.id.retailer_phone));
		assertEquals("Address: 500 Nostrand Ave,Brooklyn,NY,11213", text(place, R.id.retailer_address));
	}
}
