/*
 * Shows two tabs, one listing nearby brands and one listing nearby retailers, each backed by its
 * own ListView and list of maps. Both tabs share one content factory, which starts the matching
 * fetch when a tab's content is created. Brands are fetched with the stored "tid". Retailers need
 * a last known device location first, and their task gets its latitude and longitude. Each task
 * fills its list from the server's "#data" array, then binds it on the UI thread and closes the
 * shared progress dialog. Tapping a row opens the brand or retailer screen with that row's nid.
 */
package com.velvavel.beercloud;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;
import com.bridera.loc.utils.ILastLocationFinder;
import com.bridera.loc.utils.PlatformSpecificImplementationFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyActivity extends TabActivity {
	public static final String TAG_BRANDS = "Nearby Brands";
	public static final String TAG_RETAILERS = "Nearby Retailers";

	/**
	 * Read once in onCreate with "" as default. Both tasks turn a stored "null" text into ""
	 * before the brand request uses it.
	 */
	private String mTid;

	/**
	 * mCtn holds brands and mCtn1 holds retailers. Each task replaces its own list, and the
	 * matching click listener reads it by position.
	 */
	private ArrayList<HashMap<String, String>> mCtn, mCtn1;
	private ListView mLv, mLv1;

	private ProgressDialog mDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		((TextView) findViewById(R.id.title_text))
				.setText("Nearby (BETA)");

		String PREFS_AUTH = getString(R.string.sharedpreferences_name);
		SharedPreferences prefs = getSharedPreferences(PREFS_AUTH,
				MODE_PRIVATE);

		mTid = prefs.getString("tid", "");
		
		mDialog = new ProgressDialog(this);

		// Empty until a task replaces them, so a failed request still lists nothing.
		mCtn = new ArrayList<HashMap<String, String>>();
		mCtn1 = new ArrayList<HashMap<String, String>>();

		mLv = (ListView) findViewById(R.id.node_list);
		mLv1 = (ListView) findViewById(R.id.node_list_1);
		// Positions match mCtn because the adapter on mLv is built from that same list.
		mLv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Starting new intent
				Intent i = new Intent(NearbyActivity.this, BrandActivity.class);

				// sending nid to next activity
				i.putExtra("nid",
						Integer.valueOf(mCtn.get(position).get("nid")));

				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// starting new activity
				startActivity(i);
			}
		});

		mLv1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Starting new intent
				Intent i = new Intent(NearbyActivity.this,
						RetailerActivity.class);

				// sending nid to next activity
				i.putExtra("nid",
						Integer.valueOf(mCtn1.get(position).get("nid")));

				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// starting new activity
				startActivity(i);
			}
		});

		// The retailers tab is added first, so it comes first in the tab bar.
		setupRetailersTab();
		setupBrandsTab();
	}

	// show the progress dialog with the given message
	public void showDialog(String msg) {
		mDialog.setMessage(msg);
		mDialog.show();
	}

	/**
	 * Called by the TabHost for each tab's content. It starts that tab's fetch and returns its
	 * ListView; any other tag gets null.
	 */
	private final TabContentFactory mTcf = new TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			View view = null;
			if (tag.equals(TAG_BRANDS)) {
				new NearByBrands().execute();
				view = mLv;
			} else if (tag.equals(TAG_RETAILERS)) {
				getLocnRetailers();
				view = mLv1;
			}

			return view;

		}
	};

	private class NearByBrands extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			publishProgress("Receiving the nearby brands from HopHouse.example...");

			JSONServerClient mycloud = new JSONServerClient(NearbyActivity.this,
					getString(R.string.sharedpreferences_name),
					getString(R.string.SERVER),
					getString(R.string.API_KEY),
					getString(R.string.DOMAIN),
					getString(R.string.ALGORITHM),
					Long.parseLong(getString(R.string.SESSION_LIFETIME)));

			String result = null;
			// With tid "7" the argument is "[7]"; a missing or "null" tid gives "[]".
			if (mTid == null || mTid.equals("null")) {
				mTid = "";
			}
			try {
				result = mycloud.viewsGet("nearby", null,
						"[" + mTid + "]", 0, 0);
			} catch (ServiceNotAvailableException e1) {
				e1.printStackTrace();
				// Even on this early return onPostExecute runs, binding whatever mCtn holds and
				// closing the dialog.
				return null;
			}

			try {

				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				// If parsing fails partway through, the rows parsed before the error remain and
				// are still shown.
				mCtn = new ArrayList<HashMap<String, String>>();

				// looping through all data
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jso1 = jsa.getJSONObject(i);

					// Storing each json item in variable
					HashMap<String, String> item = new HashMap<String, String>();

					item.put("nid", jso1.getString("nid"));
					item.put("title", jso1.getString("node_title"));

					String num = jso1.getString("flag_counts_node_count");
					if ("null".equals(num)) {
						num = "0";
					}

					item.put("count", num);

					mCtn.add(item);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... msg) {
			showDialog(msg[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			ListAdapter adapter = new SimpleAdapter(NearbyActivity.this, mCtn,
					R.layout.nodes_list_one_line, new String[] { "title",
							"count" }, new int[] {R.id.h1,
							R.id.fav_num });

			mLv.setAdapter(adapter);

			// The "nothing nearby" text is set only when no rows came back.
			if (mCtn.size() == 0) {
				((TextView) NearbyActivity.this
						.findViewById(android.R.id.empty))
						.setText(R.string.empty_nearby);
			}

			// Shared with the retailers task, so one task can close the dialog while the other is
			// still loading.
			mDialog.dismiss();
		}
	}

	private class NearByRetailers extends AsyncTask<Double, String, Void> {

		@Override
		protected Void doInBackground(Double... params) {

			publishProgress("Receiving the nearby retailers from HopHouse.example...");

			JSONServerClient mycloud = new JSONServerClient(NearbyActivity.this,
					getString(R.string.sharedpreferences_name),
					getString(R.string.SERVER),
					getString(R.string.API_KEY),
					getString(R.string.DOMAIN),
					getString(R.string.ALGORITHM),
					Long.parseLong(getString(R.string.SESSION_LIFETIME)));

			String result = null;
			if (mTid == null || mTid.equals("null")) {
				mTid = "";
			}
			try {
				result = mycloud.viewsGet("nearby", "block_1",
						"[\"" + params[0] + "," + params[1] + "_5\"]", 0, 100);
			} catch (ServiceNotAvailableException e1) {
				e1.printStackTrace();
				return null;
			}

			try {
				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				mCtn1 = new ArrayList<HashMap<String, String>>();

				// looping through all data
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jso1 = jsa.getJSONObject(i);

					// Storing each json item in variable
					HashMap<String, String> item = new HashMap<String, String>();

					item.put("nid", jso1.getString("nid"));
					item.put("title", jso1.getString("node_title"));
					Double distance = jso1.getDouble("location_distance");
					// "#.0" keeps one decimal place, so 1234.56 becomes "Distance: 1234.6m".
					item.put("distance",
							"Distance: "
									+ new DecimalFormat("#.0").format(distance)
									+ "m");
					String num = jso1.getString("flag_counts_node_count");
					if ("null".equals(num)) {
						num = "0";
					}

					// A "null" count is shown as "fans: 0".
					item.put("count", "fans: " + num);

					mCtn1.add(item);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(String... msg) {
			showDialog(msg[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Keys pair by position with views: title to h1, fan count to flag_num, distance to
			// h2.
			ListAdapter adapter = new SimpleAdapter(NearbyActivity.this, mCtn1,
					R.layout.nodes_list, new String[] { "title", "count",
							"distance" }, new int[] { R.id.h1, R.id.flag_num, R.id.h2 });

			mLv1.setAdapter(adapter);

			if (mCtn1.size() == 0) {
				((TextView) NearbyActivity.this
						.findViewById(android.R.id.empty))
						.setText(R.string.empty_nearby);
			}

			mDialog.dismiss();
		}
	}

	private void setupBrandsTab() {
		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost
				.newTabSpec(TAG_BRANDS)
				.setIndicator(UIUtils.buildIndicator(this, R.string.nearby_brands))
				.setContent(mTcf));
	}

	private void setupRetailersTab() {
		TabHost tabHost = getTabHost();

		tabHost.addTab(tabHost
				.newTabSpec(TAG_RETAILERS)
				.setIndicator(UIUtils.buildIndicator(this, R.string.nearby_retailers))
				.setContent(mTcf));
	}

	public void getLocnRetailers() {
		// A separate dialog from mDialog. It is shown and dismissed within this call, around the
		// synchronous location lookup.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Waiting for location data...");
		dialog.show();

		ILastLocationFinder lastLocationFinder = PlatformSpecificImplementationFactory
				.getLastLocationFinder(this);

		// Passes the current time minus MAX_TIME as the time limit, together with MAX_DISTANCE.
		Location lastKnownLocation = lastLocationFinder
				.getLastBestLocation(BeerCloudConstants.MAX_DISTANCE,
						System.currentTimeMillis() - BeerCloudConstants.MAX_TIME);

		if (lastKnownLocation == null) {
			// No task starts here, so the retailers list gets no adapter and mCtn1 stays empty.
			UIUtils.noLocationWarning(this);
		} else {
			// The argument order becomes params[0] and params[1] in NearByRetailers.
			new NearByRetailers().execute(lastKnownLocation.getLatitude(),
					lastKnownLocation.getLongitude());
		}
		dialog.dismiss();
	}
	
	public void onHomeClick(View v) {

		UIUtils.goHome(this);
		
	}

}
