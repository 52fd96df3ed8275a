/*
 * Checks the Home tab's text searches: the brand button opens a Search of type brand and the beer
 * button one of type product. Each result row opens the matching brand or product page. search
 * places the device, starts Shell and types the text before clicking, so every test starts from
 * the same located Home tab. Empty text and searches with no match get dialogs instead of results.
 */
package com.velvavel.beercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching by brand and by product from the Home tab. */
public class SearchTest extends SiteTestCase {

	/** Opens Shell, types the text and presses the button. */
	private Shell search(String text, int button) {
		// Without a location, Shell raises its own No Location Provider dialog on start, and that
		// dialog would then be the latest one these tests read.
		placeDevice(37.7599, -122.4148, "2001 Mission St", "94110");
		Shell shell = start(Shell.class, null);
		((EditText) shell.findViewById(R.id.search_box)).setText(text);
		shell.findViewById(button).performClick();
		return shell;
	}

	@Test
	public void brandSearchOpensBrand() {
		Search found = follow(search("gate", R.id.search_brewer), Search.class);
		assertEquals("brand", found.getIntent().getStringExtra("type"));
		// The title repeats the query in quotes.
		assertEquals("Search for 'gate'", text(found, R.id.title_text));
		ListView lv = found.getListView();
		assertEquals(1, lv.getCount());
		assertEquals("Golden Gate Brewing", cell(lv, 0, "title"));
		ShellTest.clickRow(lv, 0);
		BrandActivity brand = follow(found, BrandActivity.class);
		assertEquals(11, brand.getIntent().getIntExtra("nid", 0));
		assertEquals("Golden Gate Brewing", text(brand, R.id.node_title));
	}

	@Test
	public void emptyBoxGivesHint() {
		// With an empty box each button shows its own hint. The single null check at the end
		// covers both clicks, since neither may start a screen.
		Shell shell = search("", R.id.search_brewer);
		assertEquals("Please put complete or part of the brand name in the search box.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shell.findViewById(R.id.search_beer).performClick();
		assertEquals("Please put complete or part of the brand or product name in the search box.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf((Activity) shell).getNextStartedActivity());
	}

	@Test
	public void productSearchOpensProduct() {
		Search found = follow(search("stout", R.id.search_beer), Search.class);
		assertEquals("product", found.getIntent().getStringExtra("type"));
		ListView lv = found.getListView();
		// "stout" matches two products; row 1 is Twin Peaks Stout, nid 105.
		assertEquals(2, lv.getCount());
		assertEquals("Twin Peaks Stout", cell(lv, 1, "title"));
		ShellTest.clickRow(lv, 1);
		ProductActivity product = follow(found, ProductActivity.class);
		assertEquals(105, product.getIntent().getIntExtra("nid", 0));
		assertEquals("Twin Peaks Stout", text(product, R.id.node_title));
	}

	/** No result: the dialog offers the missing-product form, or a new search from Shell. */
	@Test
	public void noProductOffersFormOrNewSearch() {
		Search found = follow(search("zzz", R.id.search_beer), Search.class);
		assertEquals(0, found.getListView().getCount());
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Results For: zzz", shadowOf(ad).getTitle().toString());

		// The positive button opens the form screen, whose WebView loads the site's
		// missing-product page.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		MissingProductInfoSubmissionForm form = follow(found, MissingProductInfoSubmissionForm.class);
		WebView web = (WebView) form.findViewById(R.id.missingproductinfosubmissionform);
		assertEquals("http://hopsite.example/missing-product", shadowOf(web).getLastLoadedUrl());

		// Clicking the positive button closed the dialog, so it is shown again before its negative
		// button is pressed, which leads back to Shell.
		ad.show();
		ad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		follow(found, Shell.class);
	}
}
