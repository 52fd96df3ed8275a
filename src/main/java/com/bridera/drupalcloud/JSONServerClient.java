/*
 * Sends Drupal services calls as signed form POSTs and returns each raw JSON reply as text. Every
 * public method except userLogout first gets a session from sessionId(), which reuses the one in
 * SharedPreferences or fetches one with system.connect. It then hands the method name and
 * name/value pairs to call(), which adds a fresh time stamp and nonce, signs them with hash(),
 * posts the body and reads the whole reply. The keys sessionid and sessionid_timestamp are the
 * same ones LoginActivity writes at sign-in, so a signed-in session is reused here.
 */
package com.bridera.drupalcloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the site's Drupal services JSON server with key authentication. Every call is a form
 * POST to the server, signed with an HMAC of the time stamp, domain, nonce and method name, and
 * carries the session id kept in the preferences.
 */
public class JSONServerClient {
	/**
	 * Nonces use only these 62 letters and digits, so they go into the body without URL encoding.
	 */
	private static final String NONCE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context mCtx;
	private String mPrefsName;
	private String mServer;
	private String mApiKey;
	private String mDomain;
	private String mAlgorithm;
	private long mSessionLifetime;

	/**
	 * sessionLifetime is in milliseconds: a stored session younger than that is sent again,
	 * an older one is replaced by a new one from system.connect.
	 */
	public JSONServerClient(Context ctx, String prefsName, String server, String apiKey, String domain,
			String algorithm, long sessionLifetime) {
		mCtx = ctx;
		mPrefsName = prefsName;
		mServer = server;
		mApiKey = apiKey;
		mDomain = domain;
		mAlgorithm = algorithm;
		mSessionLifetime = sessionLifetime;
	}

	/**
	 * args is a JSON array as text, e.g. "[42]". A display of null or "null" is left out, so the
	 * view's default display answers.
	 */
	public String viewsGet(String view, String display, String args, int offset, int limit)
			throws ServiceNotAvailableException {
		if (display == null || display.equals("null")) {
			return call("views.get", sessionId(), "view_name", view, "args", args,
					"offset", "" + offset, "limit", "" + limit);
		}
		return call("views.get", sessionId(), "view_name", view, "display_id", display, "args", args,
				"offset", "" + offset, "limit", "" + limit);
	}

	/** fields is a JSON array of field names as text; the node comes back with just those. */
	public String nodeGet(int nid, String fields) throws ServiceNotAvailableException {
		// sessionId() runs before call(), so when the stored session is stale a system.connect
		// request goes out first and its session is sent with this one; either request failing
		// throws ServiceNotAvailableException.
		return call("node.get", sessionId(), "nid", "" + nid, "fields", fields);
	}

	/** The reply's #data holds the new session id and the user. Storing them is the caller's job. */
	public String userLogin(String name, String pass) throws ServiceNotAvailableException {
		// A bad password gives an error reply, not an exception; only an unreachable site throws.
		return call("user.login", sessionId(), "username", name, "password", pass);
	}

	/** Ends the given session, which is sent in place of the stored one. */
	public String userLogout(String sessid) throws ServiceNotAvailableException {
		// No sessionId() lookup happens, so a logout never triggers system.connect or touches the
		// stored session.
		return call("user.logout", sessid);
	}

	public String commentLoad(int cid) throws ServiceNotAvailableException {
		return call("comment.load", sessionId(), "cid", "" + cid);
	}

	/** count comments of the node, from the start-th on. */
	public String commentLoadNodeComments(int nid, int count, int start) throws ServiceNotAvailableException {
		return call("comment.loadNodeComments", sessionId(), "nid", "" + nid, "count", "" + count,
				"start", "" + start);
	}

	/**
	 * comment is a JSON object as text. Gives the saved comment's cid, or -1 when the site refuses,
	 * e.g. because the session has no signed-in user.
	 */
	public int commentSave(String comment) throws ServiceNotAvailableException {
		String reply = call("comment.save", sessionId(), "comment", comment);
		try {
			JSONObject jso = new JSONObject(reply);
			// A reply that is not JSON, or lacks #error or an integer #data, also gives -1 through
			// the JSONException; only an unreachable site throws.
			return jso.getBoolean("#error") ? -1 : jso.getInt("#data");
		} catch (JSONException e) {
			return -1;
		}
	}

	/** flagIt true flags the node, false unflags it. False when the site answers with an error. */
	public boolean flagFlag(String flag, int nid, int uid, boolean flagIt, boolean skipPermissionCheck)
			throws ServiceNotAvailableException {
		return isTrue(call("flag.flag", sessionId(), "flag_name", flag, "nid", "" + nid, "uid", "" + uid,
				"action", flagIt ? "flag" : "unflag", "skip_permission_check", skipPermissionCheck ? "1" : "0"));
	}

	public boolean flagIsFlagged(String flag, int nid, int uid) throws ServiceNotAvailableException {
		return isTrue(call("flag.is_flagged", sessionId(), "flag_name", flag, "nid", "" + nid, "uid", "" + uid));
	}

	private static boolean isTrue(String reply) {
		try {
			JSONObject jso = new JSONObject(reply);
			// True needs both #error false and #data true; a missing key or a value org.json can't
			// read as a boolean throws JSONException and gives false, so an error and a "no" look
			// the same.
			return !jso.getBoolean("#error") && jso.getBoolean("#data");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * The stored session while it is younger than mSessionLifetime, else a new one from
	 * system.connect, which is stored with the current time. Null when the site gives none; the
	 * call then goes without a session.
	 */
	private String sessionId() throws ServiceNotAvailableException {
		SharedPreferences prefs = mCtx.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
		String sessid = prefs.getString("sessionid", null);
		long now = System.currentTimeMillis();
		// A missing stamp defaults to 0, so such a session counts as stale. With a lifetime of
		// 86,400,000 ms, a stamp 86,399,999 ms old is reused and one 86,400,000 ms old is
		// replaced.
		if (sessid != null && now - prefs.getLong("sessionid_timestamp", 0) < mSessionLifetime) {
			return sessid;
		}
		try {
			// system.connect is sent without a session. An error reply has no #data.sessid, so the
			// JSONException returns null and nothing is stored; the next call tries connect again.
			sessid = new JSONObject(call("system.connect", null)).getJSONObject("#data").getString("sessid");
		} catch (JSONException e) {
			return null;
		}
		prefs.edit().putString("sessionid", sessid).putLong("sessionid_timestamp", now).commit();
		return sessid;
	}

	/**
	 * Posts one signed call and gives the reply as text. args are name, value pairs; a null
	 * sessid is left out.
	 */
	private String call(String method, String sessid, String... args) throws ServiceNotAvailableException {
		// The time stamp is in seconds.
		String timestamp = "" + System.currentTimeMillis() / 1000;
		StringBuilder nonce = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			nonce.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
		}
		StringBuilder body = new StringBuilder();
		try {
			body.append("method=").append(encode(method));
			// E.g. 12,345,678 ms gives the time stamp "12345" and the signed text
			// "12345;<domain>;<nonce>;node.get". The other parameters are not signed, and the
			// domain is signed raw but sent URL-encoded.
			body.append("&hash=").append(hash(timestamp + ";" + mDomain + ";" + nonce + ";" + method));
			body.append("&domain_name=").append(encode(mDomain));
			body.append("&domain_time_stamp=").append(timestamp);
			body.append("&nonce=").append(nonce);
			if (sessid != null) {
				body.append("&sessid=").append(encode(sessid));
			}
			// args must come in pairs: an odd count reads args[length] and throws
			// ArrayIndexOutOfBoundsException. Names are appended as they are; only values are
			// encoded.
			for (int i = 0; i < args.length; i += 2) {
				body.append('&').append(args[i]).append('=').append(encode(args[i + 1]));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mServer).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

			// getInputStream throws IOException for an HTTP error status as well as for a refused
			// connection, so both end as ServiceNotAvailableException.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read gives -1 at end of stream, which ends the loop. The reply is decoded only once
			// it is whole, so a UTF-8 character split across two reads stays intact.
			for (int n; (n = is.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			is.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			throw new ServiceNotAvailableException("The service at " + mServer + " is not available: " + e, e);
		}
	}

	/** A null value goes as the text "null", as string concatenation would give it. */
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/** Lowercase hex of the HMAC keyed with the API key. */
	private String hash(String message) {
		try {
			Mac mac = Mac.getInstance(mAlgorithm);
			// mAlgorithm names both the Mac and the key spec, e.g. HmacSHA256; an unknown name
			// throws NoSuchAlgorithmException, which is rethrown below as IllegalStateException.
			mac.init(new SecretKeySpec(mApiKey.getBytes("UTF-8"), mAlgorithm));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
				// b & 0xff maps a negative byte into 0..255, so byte -1 prints as "ff";
				// HmacSHA256's 32 bytes give 64 hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
