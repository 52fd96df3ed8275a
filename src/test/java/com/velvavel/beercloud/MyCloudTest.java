/*
 * Drives the app's screens against the test site with SiteTestCase's helpers. The shell's third
 * tab asks for sign-in through LoginActivity, and the tests follow the signed-in My Cloud buttons
 * to favourites, beer lists, tasting notes and events. Sign-in goes through the real
 * LoginActivity, with the result handed back by hand, so the preferences written by storeUserInfo
 * are checked as stored. Several tests stop the site midway to check what stays on screen and in
 * the preferences.
 */
package com.velvavel.beercloud;

import static com.velvavel.beercloud.ShellTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridera.drupalcloud.JSONServerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Signing in and out, the favourite toggle and an event's time: what My Cloud leads to. */
public class MyCloudTest extends SiteTestCase {

	/**
	 * The file that LoginActivity and JSONServerClient share, named by the sharedpreferences_name
	 * string.
	 */
	private static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences(a.getString(R.string.sharedpreferences_name), Context.MODE_PRIVATE);
	}

	/** Opens the LoginActivity that from has just started for 10001 and presses Sign in. */
	private static LoginActivity login(Activity from, String name, String pass) {
		// The sign-in must have been started for a result with request code 10001; anything else
		// fails here before the form is touched.
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no sign-in asked", asked);
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(10001, asked.requestCode);
		LoginActivity login = start(LoginActivity.class, asked.intent);
		((EditText) login.findViewById(R.id.login_username)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(pass);
		ViewGroup form = (ViewGroup) login.findViewById(R.id.login_dialog);
		// The form's last child is pressed as the button, so reordering the layout breaks this.
		form.getChildAt(form.getChildCount() - 1).performClick(); // Sign in
		settle();
		return login;
	}

	/** Signs hopfan in on the screen from started and hands the result back to it. */
	private static void signIn(Activity from) {
		LoginActivity login = login(from, "hopfan", "secret");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result is handed to from by hand, RESULT_OK with no data, as it would arrive after
		// the sign-in screen finishes.
		shadowOf(from).receiveResult(new Intent(from, LoginActivity.class), Activity.RESULT_OK, null);
		settle();
	}

	private static Shell signedInShell() {
		Shell shell = start(Shell.class, null);
		// Tab 2 is My Cloud, which asks for sign-in while no user is stored.
		shell.getTabHost().setCurrentTab(2);
		signIn(shell);
		return shell;
	}

	/**
	 * Each row is a map, and its nid is read as text, so ids compare as strings.
	 */
	private static List<String> nids(ListView lv) {
		List<String> nids = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			nids.add(((Map<?, ?>) lv.getItemAtPosition(i)).get("nid").toString());
		return nids;
	}

	/** Presses a My Cloud button and opens the screen it starts. */
	private static <T extends android.app.ListActivity> T open(Shell shell, int button, Class<T> cls) {
		shell.findViewById(button).performClick();
		return follow(shell, cls);
	}

	@Test
	public void signInAndOut() throws Exception {
		Shell shell = signedInShell();
		assertEquals("hopfan", text(shell, R.id.user_name));
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) shell.findViewById(R.id.profile_picture)).getDrawable();
		assertNotNull(picture.getBitmap());
		SharedPreferences p = prefs(shell);
		assertEquals(3, p.getInt("uid", 0));
		// The stored picture is the full URL built from DOMAIN, not the site's relative path.
		assertEquals("http://hopsite.example/sites/default/files/pictures/picture-3.png", p.getString("picture", null));
		String sessid = p.getString("sessionid", null);

		RoboMenu menu = new RoboMenu(shell);
		shell.onCreateOptionsMenu(menu);
		// FIRST + 2 is the sign-out item the next lines select; FIRST + 3 must be hidden while
		// signed in.
		assertTrue(menu.findItem(Menu.FIRST + 2).isVisible());
		assertFalse(menu.findItem(Menu.FIRST + 3).isVisible());
		shell.onMenuItemSelected(0, menu.findItem(Menu.FIRST + 2));
		settle();
		assertEquals(0, shell.getTabHost().getCurrentTab());
		// Sign-out clears the name, uid, mail and session keys; pass and picture are not checked.
		for (String key : Arrays.asList("name", "uid", "mail", "sessionid", "sessionid_timestamp"))
			assertFalse(key, p.contains(key));
		// The site no longer knows the old session as hopfan's.
		JSONServerClient site = new JSONServerClient(shell, shell.getString(R.string.sharedpreferences_name),
				shell.getString(R.string.SERVER), shell.getString(R.string.API_KEY), shell.getString(R.string.DOMAIN),
				shell.getString(R.string.ALGORITHM), Long.parseLong(shell.getString(R.string.SESSION_LIFETIME)));
		// Logging out the old id again gives an error, so the sign-out really ended it at the
		// site.
		assertTrue(new JSONObject(site.userLogout(sessid)).getBoolean("#error"));

		shell.getTabHost().setCurrentTab(2);
		// With the user gone, tab 2 asks for sign-in again.
		assertEquals(LoginActivity.class.getName(),
				shadowOf((Activity) shell).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Unreachable, the site keeps the session, and so does the app. */
	@Test
	public void signOutWithoutSiteKeepsUser() {
		Shell shell = signedInShell();
		// With the site down, the sign-out still switches to the first tab, but the stored user
		// stays.
		mSite.stop();
		RoboMenu menu = new RoboMenu(shell);
		shell.onCreateOptionsMenu(menu);
		shell.onMenuItemSelected(0, menu.findItem(Menu.FIRST + 2));
		settle();
		assertEquals(0, shell.getTabHost().getCurrentTab());
		assertEquals("hopfan", prefs(shell).getString("name", null));
	}

	@Test
	public void refusedPasswordStaysOnLogin() {
		Shell shell = start(Shell.class, null);
		shell.getTabHost().setCurrentTab(2);
		LoginActivity login = login(shell, "hopfan", "wrong");
		assertFalse(login.isFinishing());
		// The site's #message from the error reply, shown by onPostExecute.
		assertEquals("Wrong username or password.", text(login, R.id.login_msg));
		// Nothing is stored on a refused sign-in, the password included.
		for (String key : Arrays.asList("name", "uid", "mail", "pass", "picture"))
			assertFalse(key, prefs(login).contains(key));
	}

	@Test
	public void favouritesListsOpenTheirPages() {
		Shell shell = signedInShell();
		FavBrewersListActivity brewers = open(shell, R.id.btn_fav_brewers, FavBrewersListActivity.class);
		// Each favourite list has one row, and a tap on it opens that node's page.
		assertEquals(Arrays.asList("11"), nids(brewers.getListView()));
		clickRow(brewers.getListView(), 0);
		assertEquals("Golden Gate Brewing", text(follow(brewers, BrandActivity.class), R.id.node_title));

		FavBeersListActivity beers = open(shell, R.id.btn_fav_beers, FavBeersListActivity.class);
		assertEquals(Arrays.asList("101"), nids(beers.getListView()));
		clickRow(beers.getListView(), 0);
		assertEquals("Fog City Stout", text(follow(beers, ProductActivity.class), R.id.node_title));

		FavPlacesListActivity places = open(shell, R.id.btn_fav_places, FavPlacesListActivity.class);
		assertEquals(Arrays.asList("201"), nids(places.getListView()));
		clickRow(places.getListView(), 0);
		assertEquals("Mission Bottle Shop", text(follow(places, RetailerActivity.class), R.id.node_title));
	}

	@Test
	public void beerListAndTastingNotes() {
		Shell shell = signedInShell();
		BeerListsListActivity lists = open(shell, R.id.btn_my_lists, BeerListsListActivity.class);
		assertEquals(Arrays.asList("301"), nids(lists.getListView()));
		clickRow(lists.getListView(), 0);
		BeerListActivity list = follow(lists, BeerListActivity.class);
		assertEquals("Winter Warmers", text(list, R.id.node_title));
		assertEquals("Dark beers for cold foggy nights.", text(list, R.id.beer_list_body));
		// Tab 1 of a beer list lists its beers, which load after the node.
		list.getTabHost().setCurrentTab(1);
		settle();
		ListView beers = (ListView) list.findViewById(R.id.node_list);
		assertEquals(Arrays.asList("101", "104", "105"), nids(beers));
		clickRow(beers, 2);
		// The third row opens the product with nid 105.
		assertEquals(105, follow(list, ProductActivity.class).getIntent().getIntExtra("nid", 0));

		MyTastingNotesListActivity notes = open(shell, R.id.btn_my_tasting_notes, MyTastingNotesListActivity.class);
		// cell reads one column of a row. The time is matched loosely because formats differ in a
		// comma and in the space before PM.
		String noon = (String) cell(notes.getListView(), 3, "comments_timestamp_minute"); // Note 7
		assertTrue(noon, noon.matches("updated: May 10, 2011,? 12:00:00\\WPM"));
		Map<?, ?> row = (Map<?, ?>) notes.getListView().getItemAtPosition(0);
		clickRow(notes.getListView(), 0);
		NoteEditActivity edit = follow(notes, NoteEditActivity.class);
		// The edit screen gets the note's cid as an int extra, compared here with the row's text
		// value.
		assertEquals(row.get("comments_cid"), "" + edit.getIntent().getIntExtra("cid", 0));
		assertEquals(row.get("title"), text(edit, R.id.tasting_note_title));

		// A list tab opened while the node still loads gets its beers once the node is in.
		holdTasks();
		list = Robolectric.buildActivity(BeerListActivity.class, new Intent().putExtra("nid", 301)).setup().get();
		list.getTabHost().setCurrentTab(1);
		runHeld();
		assertEquals(Arrays.asList("101", "104", "105"), nids((ListView) list.findViewById(R.id.node_list)));
	}

	@Test
	public void groupEventShowsItsNoonStart() {
		TimeZone zone = TimeZone.getDefault();
		// UTC fixes how the event's stored times format; the old zone is restored in finally so
		// later tests are not shifted.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Shell shell = signedInShell();
			GroupEventsListActivity events = open(shell, R.id.btn_group_events, GroupEventsListActivity.class);
			assertEquals(Arrays.asList("401"), nids(events.getListView()));
			clickRow(events.getListView(), 0);
			EventActivity event = follow(events, EventActivity.class);
			assertEquals("Spring Stout Tasting", text(event, R.id.node_title));
			assertEquals("Taste the stouts of the city with the brewers.", text(event, R.id.event_body));
			String start = text(event, R.id.event_start_time);
			assertTrue(start, start.matches("Start: May 14, 2011,? 12:30:00\\WPM"));
			assertTrue(text(event, R.id.event_end_time).matches("End: May 14, 2011,? 6:00:00\\WPM"));
			assertEquals("Type: Tasting", text(event, R.id.event_type));
			View retailer = event.findViewById(R.id.event_retailer);
			// The event has a retailer, so its row shows and opens retailer 201.
			assertEquals(View.VISIBLE, retailer.getVisibility());
			retailer.performClick();
			assertEquals(201, follow(event, RetailerActivity.class).getIntent().getIntExtra("nid", 0));

			event.getTabHost().setCurrentTab(1);
			settle();
			ListView brands = (ListView) event.findViewById(R.id.node_list);
			// Tab 1 of an event lists its brands in order.
			assertEquals(Arrays.asList("11", "12"), nids(brands));
			clickRow(brands, 1);
			assertEquals("Mission Ales", text(follow(event, BrandActivity.class), R.id.node_title));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** An event filed under no type shows the rest of its page. */
	@Test
	public void eventWithoutType() {
		EventActivity event = start(EventActivity.class, new Intent().putExtra("nid", 402));
		assertEquals("Brooklyn Brew Walk", text(event, R.id.node_title));
		// Without a type, the type text is empty rather than a label or "null".
		assertEquals("", text(event, R.id.event_type));
		event.getTabHost().setCurrentTab(1);
		settle();
		assertEquals(Arrays.asList("13"), nids((ListView) event.findViewById(R.id.node_list)));
	}

	/** The site goes away after a beer list and an event have loaded: their second tabs stay empty, and a second visit shows nothing. */
	@Test
	public void listAndEventWithoutSite() {
		BeerListActivity list = start(BeerListActivity.class, new Intent().putExtra("nid", 301));
		EventActivity event = start(EventActivity.class, new Intent().putExtra("nid", 401));
		mSite.stop();
		list.getTabHost().setCurrentTab(1);
		event.getTabHost().setCurrentTab(1);
		settle();
		assertEquals(0, ((ListView) list.findViewById(R.id.node_list)).getCount());
		assertEquals(0, ((ListView) event.findViewById(R.id.node_list)).getCount());

		// A second visit can't fetch the node, so the body text stays empty.
		assertEquals("", text(start(BeerListActivity.class, new Intent().putExtra("nid", 301)), R.id.beer_list_body));
		assertEquals("", text(start(EventActivity.class, new Intent().putExtra("nid", 401)), R.id.event_body));
	}

	/** Without a user the heart asks for sign-in; a signed-in user's heart lands in Favorite Beers. */
	@Test
	public void productFavouriteNeedsUserAndLandsInFavBeers() {
		placeDevice(37.7599, -122.4148, "2001 Mission St", "94110");
		Shell shell = start(Shell.class, null);
		Gallery featured = (Gallery) shell.findViewById(R.id.featured_products);
		// Position 1 of the featured gallery is product 105 with the device placed here.
		featured.performItemClick(featured.getChildAt(0), 1, 1);
		ProductActivity product = follow(shell, ProductActivity.class);
		assertEquals(105, product.getIntent().getIntExtra("nid", 0));
		// With no user, the heart starts sign-in for result 10001, which signIn checks and
		// completes.
		product.findViewById(R.id.btn_fav).performClick();
		signIn(product);

		featured.performItemClick(featured.getChildAt(0), 1, 1);
		product = follow(shell, ProductActivity.class);
		View fav = product.findViewById(R.id.btn_fav);
		// A fresh product page starts unselected, and the click flags the product for the
		// signed-in user.
		assertFalse(fav.isSelected());
		fav.performClick();
		settle();
		assertTrue(fav.isSelected());

		shell.getTabHost().setCurrentTab(2);
		assertEquals("hopfan", text(shell, R.id.user_name));
		FavBeersListActivity beers = open(shell, R.id.btn_fav_beers, FavBeersListActivity.class);
		// The new favourite comes first, ahead of the existing 101.
		assertEquals(Arrays.asList("105", "101"), nids(beers.getListView()));
	}
}
