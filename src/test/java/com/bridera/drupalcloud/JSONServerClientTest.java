/*
 * Runs JSONServerClient against HopSite on a local port, reached through the HTTP proxy properties
 * so the client keeps its real server URL. Each test starts a new HopSite and reads the
 * preferences file the clients write, so it can check the stored session and its stamp. The last
 * test checks CCKHelper on a fixed node.
 */
package com.bridera.drupalcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubsite.HopSite;

/**
 * The client against the site stand-in, with the app's fixed settings: signing, the stored
 * session, the error paths; and CCKHelper's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONServerClientTest {
	private static final String PREFS = "beercloud_prefs";
	private static final String KEY = "5b1f0c2e9a7d4e36b8c4f1a2d3e4f5a6";
	/**
	 * One day in ms: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long LIFETIME = 86400000L;

	private HopSite mSite;
	private SharedPreferences mPrefs;

	@Before
	public void startSite() throws Exception {
		mSite = HopSite.start(0, new File("stubs/data/site.json"));
		// HttpURLConnection sends every http request to this host and port, so the server URL's
		// host name needs no lookup and all calls land on HopSite.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + mSite.port());
		// Same name as PREFS given to the clients, so the test sees what sessionId() stores.
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@After
	public void stopSite() {
		mSite.stop();
	}

	private static JSONServerClient client(String key) {
		return new JSONServerClient(RuntimeEnvironment.getApplication(), PREFS, "http://hopsite.example/services/json",
				key, "hopsite.example", "HmacSHA256", LIFETIME);
	}

	/**
	 * Fails the test on an error reply; #data is read as text and parsed, as storeUserInfo does.
	 */
	private static JSONObject data(String reply) throws Exception {
		JSONObject jso = new JSONObject(reply);
		assertFalse(reply, jso.getBoolean("#error"));
		return new JSONObject(jso.getString("#data"));
	}

	@Test
	public void signedCallsAreAnsweredAndAWrongKeyGetsErrors() throws Exception {
		JSONServerClient client = client(KEY);
		JSONObject node = data(client.nodeGet(101, "[\"title\",\"comment_count\"]"));
		assertEquals("Fog City Stout", node.getString("title"));
		assertEquals(13, node.getInt("comment_count"));
		// Only the two requested fields come back.
		assertEquals(2, node.length());
		assertTrue(client.flagIsFlagged("favorites", 101, 3));

		// Cleared so the second client can't reuse the session the first one stored and must
		// connect with its own key.
		mPrefs.edit().clear().commit();
		JSONServerClient wrong = client("00000000000000000000000000000000");
		assertTrue(new JSONObject(wrong.viewsGet("new_product", null, "[501]", 0, 12)).getBoolean("#error"));
		assertFalse(wrong.flagIsFlagged("favorites", 101, 3));
		assertFalse(wrong.flagFlag("favorites", 102, 3, true, true));
		// Each method turns the error reply into its own value: the error flag, false, false and
		// -1.
		assertEquals(-1, wrong.commentSave("{\"nid\":101,\"comment\":\"Dark.\"}"));
		// The site gave it no session, so none was stored.
		assertNull(mPrefs.getString("sessionid", null));
	}

	@Test
	public void storedSessionIsReusedWhileYoungAndRenewedWhenOld() throws Exception {
		JSONServerClient client = client(KEY);
		client.viewsGet("nearby", "null", "[501]", 0, 0);
		String first = mPrefs.getString("sessionid", null);
		long stamp = mPrefs.getLong("sessionid_timestamp", 0);
		assertNotNull(first);
		// Stamped within the last minute by the first call's system.connect.
		assertTrue(System.currentTimeMillis() - stamp < 60000);

		client.nodeGet(11, "[\"title\"]");
		assertEquals(first, mPrefs.getString("sessionid", null));
		assertEquals(stamp, mPrefs.getLong("sessionid_timestamp", 0));

		// One ms past the lifetime: an age of LIFETIME + 1 is not below LIFETIME, so the next call
		// connects anew and restamps.
		mPrefs.edit().putLong("sessionid_timestamp", System.currentTimeMillis() - LIFETIME - 1).commit();
		client.nodeGet(11, "[\"title\"]");
		assertNotEquals(first, mPrefs.getString("sessionid", null));
		assertTrue(System.currentTimeMillis() - mPrefs.getLong("sessionid_timestamp", 0) < 60000);
	}

	@Test
	public void signedInSessionSavesNotesUntilItEnds() throws Exception {
		JSONServerClient client = client(KEY);
		String note = "{\"nid\":102,\"subject\":\"Crisp\",\"comment\":\"Citrus and bread.\"}";
		// Without a signed-in session the site refuses the note.
		assertEquals(-1, client.commentSave(note));

		// Kept as sign-in keeps it.
		String sessid = data(client.userLogin("hopfan", "secret")).getString("sessid");
		mPrefs.edit().putString("sessionid", sessid).putLong("sessionid_timestamp", System.currentTimeMillis()).commit();
		int cid = client.commentSave(note);
		assertTrue(cid > 0);
		assertEquals("hopfan", data(client.commentLoad(cid)).getString("name"));

		assertTrue(new JSONObject(client.userLogout(sessid)).getBoolean("#data"));
		// The logged-out id is still stored and still young, so it is sent again and the save is
		// refused.
		assertEquals(-1, client.commentSave(note));

		// A refused password is an error reply, not an exception.
		assertTrue(new JSONObject(client.userLogin("hopfan", "wrong")).getBoolean("#error"));
	}

	@Test
	public void unreachableSiteThrows() throws Exception {
		// Binds a free port and closes it, so the proxy port refuses connections.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		closed.close();
		JSONServerClient client = client(KEY);
		assertThrows(ServiceNotAvailableException.class, () -> client.nodeGet(101, "[\"title\"]"));
		// commentSave throws as well rather than returning -1, because the failure is in the
		// connection, not the reply.
		assertThrows(ServiceNotAvailableException.class, () -> client.commentSave("{\"nid\":101}"));
	}

	@Test
	public void cckUnWrapsTheFirstItemOrGivesNull() throws Exception {
		CCKHelper cck = new CCKHelper(new JSONObject("{\"field_abv\": [{\"value\": \"5.2\"}, {\"value\": \"6\"}],"
				+ " \"field_brand\": [{\"nid\": 11}], \"field_email\": [{\"email\": null}], \"field_srm\": []}"));
		// Only the first of the two items is read.
		assertEquals("5.2", cck.unWrap("field_abv"));
		// The number 11 comes back as text.
		assertEquals("11", cck.unWrap("field_brand", "nid"));
		assertEquals("null", cck.unWrap("field_email", "email"));
		assertEquals("null", cck.unWrap("field_srm"));
		assertEquals("null", cck.unWrap("field_ibu"));
		// An item without the key gives "null".
		assertEquals("null", cck.unWrap("field_brand", "value"));
	}
}
