/*
 * Collects a name and password, signs in with JSONServerClient.userLogin off the main thread, and
 * on success writes the user and session into the shared preferences before finishing. The session
 * id and stamp go under the keys JSONServerClient reads, so later calls reuse the signed-in
 * session. A refused sign-in keeps the screen open and shows the site's message.
 */
package com.velvavel.beercloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. A good sign-in stores the user and session in the preferences and finishes with
 * RESULT_OK; Back leaves it with RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
	private EditText mUsername;
	private EditText mPassword;
	private TextView mMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mUsername = (EditText) findViewById(R.id.login_username);
		mPassword = (EditText) findViewById(R.id.login_password);
		mMsg = (TextView) findViewById(R.id.login_msg);
	}

	public void onLoginClick(View v) {
		// params[0] is the name and params[1] the password, the order doInBackground reads them
		// in.
		new Login().execute(mUsername.getText().toString(), mPassword.getText().toString());
	}

	/**
	 * Stores the user of a good user.login reply and returns true. The picture, when the user has
	 * one, is kept as its full URL and fetched into ImageLoader's cache, where Shell's loadCache
	 * finds it. An error reply, or one that can't be read, stores nothing and returns false.
	 */
	public static boolean storeUserInfo(SharedPreferences settings, String result, Context ctx, String pass) {
		try {
			JSONObject jso = new JSONObject(result);
			if (jso.getBoolean("#error"))
				return false;
			// #data is read as text and parsed again. Every field is read before the editor opens,
			// so a reply missing any of them throws before anything is written and the old values
			// stay.
			JSONObject data = new JSONObject(jso.getString("#data"));
			JSONObject user = data.getJSONObject("user");
			String sessid = data.getString("sessid");
			String name = user.getString("name");
			int uid = user.getInt("uid");
			String mail = user.getString("mail");
			String picture = user.getString("picture");

			Editor editor = settings.edit();
			editor.putString("name", name);
			editor.putInt("uid", uid);
			editor.putString("mail", mail);
			editor.putString("sessionid", sessid);
			// Stamped now, so JSONServerClient.sessionId() sends this session until
			// SESSION_LIFETIME ms have passed.
			editor.putLong("sessionid_timestamp", System.currentTimeMillis());
			editor.putString("pass", pass);
			// A user without a picture must not show the one a previous user left behind.
			if (picture.length() > 0) {
				String url = "http://" + ctx.getString(R.string.DOMAIN) + "/" + picture;
				new ImageLoader(ctx).load(url, null);
				editor.putString("picture", url);
			} else {
				editor.remove("picture");
			}
			editor.commit();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Signs in off the main thread. The result is null on success, otherwise the message to show.
	 */
	private class Login extends AsyncTask<String, String, String> {
		/**
		 * Created with the task, on the UI thread in onLoginClick, and shown from
		 * onProgressUpdate.
		 */
		private ProgressDialog proDialog = new ProgressDialog(LoginActivity.this);

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Signing in to hopsite.example ...");

			// The client is given the same preferences name, so a session it fetches through
			// system.connect and the one stored below share one file.
			String PREFS_AUTH = getString(R.string.sharedpreferences_name);
			SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
			JSONServerClient velvavel = new JSONServerClient(LoginActivity.this, PREFS_AUTH,
					getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN),
					getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));

			String result;
			try {
				// userLogin first runs sessionId(), so without a fresh stored session a
				// system.connect goes out before the sign-in; either one failing lands in the
				// catch.
				result = velvavel.userLogin(params[0], params[1]);
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
				return "There is a connection problem with hopsite.example, please try it again.";
			}

			// The password is stored only with a good reply; a failed one writes nothing.
			if (storeUserInfo(settings, result, LoginActivity.this, params[1]))
				return null;
			// The site's own reason, when the reply carries one.
			try {
				return new JSONObject(result).getString("#message");
			} catch (JSONException e) {
				return "Sign in failed, please try it again.";
			}
		}

		@Override
		protected void onPostExecute(String msg) {
			proDialog.dismiss();
			// null means the user is stored; finishing with RESULT_OK hands that to the activity
			// that started the sign-in.
			if (msg == null) {
				setResult(RESULT_OK);
				finish();
			} else {
				mMsg.setText(msg);
			}
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			proDialog.setMessage(msg[0]);
			proDialog.show();
		}
	}
}
