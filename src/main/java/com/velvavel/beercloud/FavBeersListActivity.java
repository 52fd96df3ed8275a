/*
 * Lists the signed-in user's favourite beers. onCreate reads the user id stored as "uid" in the
 * app's shared preferences, 0 if absent, and starts GetBeerList. That task queries block_1 of the
 * user_favorites view with the id, turns each returned row into a map, and in onPostExecute binds
 * the rows and closes the progress dialog. Tapping a row opens ProductActivity for that row's nid.
 */
package com.velvavel.beercloud;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavBeersListActivity extends ListActivity {
	private int mUid;
	/**
	 * Rows of the list; the task replaces it, and the click handler reads it by position, so it
	 * must stay the list the adapter holds.
	 */
	private ArrayList<HashMap<String, String>> mCtn;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nodes_list);
		
		TextView title = (TextView)findViewById(R.id.title_text);
		title.setText("Favorite Beers");
		TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText(R.string.empty_favorites);

		mDialog = new ProgressDialog(this);
		// An empty start list means a failed download still binds an empty adapter, so the
		// empty_favorites text shows.
		mCtn = new ArrayList<HashMap<String, String>>();
		// get user id from shared preferences
		String PREFS_AUTH = getString(R.string.sharedpreferences_name);
		SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
		mUid = settings.getInt("uid", 0);
		new GetBeerList().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(this, ProductActivity.class);
		i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	public void onHomeClick(View v) {
		UIUtils.goHome(this);
	}

	private class GetBeerList extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			publishProgress("Receiving your favorite beer list from aleportal.example...");

			// connect to the server
			JSONServerClient mycloud = new JSONServerClient(
					FavBeersListActivity.this,
					FavBeersListActivity.this
							.getString(R.string.sharedpreferences_name),
					FavBeersListActivity.this.getString(R.string.SERVER),
					FavBeersListActivity.this.getString(R.string.API_KEY),
					FavBeersListActivity.this.getString(R.string.DOMAIN),
					FavBeersListActivity.this.getString(R.string.ALGORITHM),
					Long.parseLong(FavBeersListActivity.this
							.getString(R.string.SESSION_LIFETIME)));
			DateFormat df = DateFormat.getDateTimeInstance();
			try {
				// store nodes returned from views in this object
				String result = mycloud.viewsGet("user_favorites", "block_1",
						"[" + mUid + "]", 0, 0);
				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				// Replaced before the loop, so a bad row leaves only the rows read before it.
				mCtn = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jso1 = jsa.getJSONObject(i);
					// Map (single entry)
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("nid", String.valueOf(jso1.getInt("nid")));
					item.put("title", jso1.getString("node_title"));
					// The timestamp is in seconds, so it is multiplied by 1000 to get
					// milliseconds; "90" becomes 90000 ms. It is formatted in the device's locale
					// and zone.
					Date date = new Date(Long.valueOf(jso1.getString("flag_content_node_timestamp")) * 1000L);
					item.put("flag_content_node_timestamp", "added: " + df.format(date));
					// The fan count is shown as text, e.g. "3" becomes "3 fans".
					item.put("flag_counts_node_count", jso1
							.getString("flag_counts_node_count")
							+ " fans");
					// add map to maplist(searchables)
					mCtn.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Maps title, added time and fan count onto h1, h2 and flag_num of the nodes_list row
		 * layout.
		 */
		protected void onPostExecute(Void result) {
			// Setup simpleAdapter and refresh page with favorites data
			SimpleAdapter favorites = new SimpleAdapter(
					FavBeersListActivity.this, mCtn, R.layout.nodes_list,
					new String[] { "title", "flag_content_node_timestamp",
							"flag_counts_node_count" }, new int[] {
							R.id.h1, R.id.h2, R.id.flag_num });
			setListAdapter(favorites);
			mDialog.dismiss();
		}
		
		protected void onProgressUpdate(String... message) {
			showDialog(message[0]);
		}

		/**
		 * Reuses the activity's single dialog, so each progress message replaces the last one.
		 */
		public void showDialog(String message) {
			mDialog.setMessage(message);
			mDialog.show();
		}
	}
}
