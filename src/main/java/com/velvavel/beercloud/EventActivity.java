/*
 * Shows one event, picked by the "nid" intent extra, in two tabs: a summary and a list of featured
 * brands. Both tabs take their views from mTcf. Creating the summary content starts Sync, which
 * fetches the event node, fills the summary views and builds mNodeList, the featured brand nids
 * joined with "+". FeaturedBrand sends that list to a server view and binds the rows to mLv, so it
 * needs Sync's result. The mSynced and mBrandsShown flags let whichever of "Sync done" and "brands
 * tab shown" comes second start it. Both tasks share one progress dialog.
 */
package com.velvavel.beercloud;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.bridera.drupalcloud.CCKHelper;
import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends TabActivity {
	public static final String TAG_SUMMARY = "Summary";
	public static final String TAG_FEATURED_BRANDS = "Featured Brands";

	/**
	 * Event node id; used for nodeGet and for the shared link.
	 */
	private int mNid;
	/**
	 * Starts empty. Sync appends each featured brand nid plus "+", then trims the last "+", so
	 * nids 12 and 34 give "12+34".
	 */
	private String mNodeList = "";
	/**
	 * Event title set by Sync; it stays null until Sync has parsed it.
	 */
	private String mNode_title;
	/**
	 * Location nid as returned by CCKHelper.unWrap. The retailer button is only made visible when
	 * this does not end with "null".
	 */
	private String mLocation;
	private ProgressDialog mDialog;
	/**
	 * Rows of the brands list, each holding "nid", "title" and "count". The click listener reads a
	 * row by list position, so it must stay the same list the adapter was built from.
	 */
	private ArrayList<HashMap<String, String>> mCtn;
	private ListView mLv;
	/** Set once Sync has read the event, so mNodeList is complete. */
	private boolean mSynced;
	/** Set once the brands tab is shown. FeaturedBrand starts when both are set. */
	private boolean mBrandsShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup view and title
		setContentView(R.layout.activity_event);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("Event");

		// The starting intent must carry extras; if the "nid" key is absent, getInt gives 0.
		mNid = getIntent().getExtras().getInt("nid"); // get node's nid
		mDialog = new ProgressDialog(this);

		// Starting with an empty list means a failed brand download still leaves
		// FeaturedBrand.onPostExecute a list to bind.
		mCtn = new ArrayList<HashMap<String, String>>();
		// Both tabs take their content from mTcf, which starts the matching download when a tab's
		// content is created, the brands' one once Sync is done.
		setupSummaryTab();
		setupFeaturedBrandsTab();
		// set on clicklistener to the listview
		mLv = (ListView) findViewById(R.id.node_list);
		// Position indexes mCtn, the same list backing the adapter, so each row maps to its own
		// brand nid.
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(EventActivity.this, BrandActivity.class);
				i.putExtra("nid",
						Integer.valueOf(mCtn.get(position).get("nid")));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate menu resources
		getMenuInflater().inflate(R.menu.simple_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home goes through UIUtils; share sends plain text holding the title and the event link
		// built from mNid. Before Sync sets the title, concatenation writes "null" in its place.
		// Every case still calls super.
		switch (item.getItemId()) {
		case R.id.menu_home:
			UIUtils.goHome(this);
			break;
		case R.id.menu_share:
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "Beer Event - " + mNode_title);
			i.putExtra(Intent.EXTRA_TEXT, "I want to go to this event: "
					+ mNode_title + " http://aleportal.example/event/" + mNid);
			startActivity(i);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Both tasks route their progress messages here, so the single shared dialog just has its
	 * message replaced.
	 */
	public void showDialog(String message) {
		mDialog.setMessage(message);
		mDialog.show();
	}
	
	private void setupSummaryTab() {
		// Setup tab of Summary
		final TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec(TAG_SUMMARY)
				.setIndicator(
						UIUtils.buildIndicator(this, R.string.event_summary))
				.setContent(mTcf));
	}

	private void setupFeaturedBrandsTab() {
		// Setup tab of featured brands
		final TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec(TAG_FEATURED_BRANDS)
				.setIndicator(
						UIUtils.buildIndicator(this,
								R.string.event_featured_brands))
				.setContent(mTcf));
	}

	/**
	 * TabHost calls this with the tab's tag when it needs that tab's content, so the tag decides
	 * both the view returned and which download starts.
	 */
	private final TabHost.TabContentFactory mTcf = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {

			View contentView = null;

			// subdivide between tab tags
			if (tag.equals(TAG_SUMMARY)) {
				contentView = findViewById(R.id.tab_event_summary);
				// Load the event data
				new Sync().execute();
			} else if (tag.equals(TAG_FEATURED_BRANDS)) {
				// If Sync is still running, its onPostExecute sees this flag and starts
				// FeaturedBrand; mLv is returned now and stays empty until then.
				mBrandsShown = true;
				if (mSynced) {
					new FeaturedBrand().execute();
				}
				contentView = mLv;
			}

			// Only the two tags above are ever added, so a null return is not reached.
			return contentView;
		}
	};

	/**
	 * Runs only once the retailer button is visible, i.e. once mLocation was found not to end in
	 * "null"; it then must parse as an integer.
	 */
	public void onRetailerClick(View v) {
		Intent i = new Intent(this, RetailerActivity.class);
		i.putExtra("nid", Integer.valueOf(mLocation));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void onHomeClick(View v) {
		UIUtils.goHome(this);
	}
	
	private class FeaturedBrand extends AsyncTask<Void, String, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			publishProgress("Receiving the beer sold list of this place from aleportal.example...");

			// connect to the server
			JSONServerClient mycloud = new JSONServerClient(
					EventActivity.this,
					EventActivity.this
							.getString(R.string.sharedpreferences_name),
					EventActivity.this.getString(R.string.SERVER),
					EventActivity.this.getString(R.string.API_KEY),
					EventActivity.this.getString(R.string.DOMAIN),
					EventActivity.this.getString(R.string.ALGORITHM),
					Long.parseLong(EventActivity.this
							.getString(R.string.SESSION_LIFETIME)));
			String result = null;
			try {
				// The argument is a JSON array holding one string, the joined nids, e.g.
				// ["12+34"].
				result = mycloud.viewsGet("cal_featured_brands", "block_1",
						"[\"" + mNodeList + "\"]", 0, 0);
			} catch (ServiceNotAvailableException e1) {
				e1.printStackTrace();
				// mCtn keeps the list it had, which onPostExecute shows.
				return null;
			}
			// prepare Hashmap for simpleadapter
			try {
				// The reply is an object whose "#data" holds the rows as a JSON array string. mCtn
				// is replaced before the loop, so a bad row leaves only the rows read before it; a
				// failure on these two lines keeps the old list.
				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				mCtn = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jso1 = jsa.getJSONObject(i);
					// Map (single entry)
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("nid", jso1.getString("nid"));
					item.put("title", jso1.getString("node_title"));
					String num = jso1.getString("flag_counts_node_count");
					// org.json's getString gives the text "null" for a JSON null, which is shown
					// as a count of 0.
					if ("null".equals(num))
						num = "0";
					item.put("count", num);
					// add map to maplist(searchables)
					mCtn.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onProgressUpdate(String... message) {
			showDialog(message[0]);
		}
		
		/**
		 * Binds "title" to h1 and "count" to fav_num, then closes the dialog opened by
		 * onProgressUpdate.
		 */
		protected void onPostExecute(Void result) {
			// Setup simpleAdapter and refresh list with featured brands
			SimpleAdapter sa = new SimpleAdapter(EventActivity.this, mCtn,
					R.layout.nodes_list_one_line, new String[] { "title",
							"count" }, new int[] { R.id.h1, R.id.fav_num });
			mLv.setAdapter(sa);
			mDialog.dismiss();
		}
	}

	private class Sync extends AsyncTask<Object, String, String> {
		@Override
		protected String doInBackground(Object... args) {
			publishProgress("Receiving the event information from aleportal.example...");

			// connect to the server
			JSONServerClient mycloud = new JSONServerClient(EventActivity.this,
					EventActivity.this
							.getString(R.string.sharedpreferences_name),
					EventActivity.this.getString(R.string.SERVER),
					EventActivity.this.getString(R.string.API_KEY),
					EventActivity.this.getString(R.string.DOMAIN),
					EventActivity.this.getString(R.string.ALGORITHM),
					Long.parseLong(EventActivity.this
							.getString(R.string.SESSION_LIFETIME)));
			String nodedata = null;
			try {
				// Returns the raw node JSON, or null when the service fails, which onPostExecute
				// checks first.
				nodedata = mycloud.nodeGet(mNid,
						EventActivity.this.getString(R.string.EVENT_FIELDS));
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
			}
			
			return nodedata;
		}

		protected void onProgressUpdate(String... message) {
			showDialog(message[0]);
		}
		
		protected void onPostExecute(String result) {
			// mSynced stays false, so FeaturedBrand is never started and the brands list stays
			// empty.
			if (result == null) {
				mDialog.dismiss();
				return;
			}

			// Formats in the device's locale and time zone, unlike the parser below.
			DateFormat df = DateFormat.getDateTimeInstance();
			try {
				// Use cckHelper to unwrap json result to Map
				JSONObject jso = new JSONObject(result);
				JSONObject jso1 = new JSONObject(jso.getString("#data"));
				TextView tv = (TextView) findViewById(R.id.node_title);
				tv.setText(jso1.getString("title"));
				mNode_title = jso1.getString("title");

				TextView tv1 = (TextView) findViewById(R.id.event_body);
				tv1.setText(jso1.getString("body"));

				CCKHelper cck = new CCKHelper(jso1);

				// Get location nid and if location exists, display button to get to location page
				mLocation = cck.unWrap("field_location", "nid");
				if (!mLocation.endsWith("null")) {
					findViewById(R.id.event_retailer).setVisibility(View.VISIBLE);
				}
				
				// Get timezone dbpath
				String timezone_db = cck.unWrap("field_datetime", "timezone_db");
				// Parse date time in the event's timezone
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The stored times are wall-clock times in the event's zone; an unknown zone id
				// gives GMT. Reformatting in the device zone shifts them: 20:00 in a zone five
				// hours behind UTC shows as 01:00 on a device set to UTC.
				formatter.setTimeZone(TimeZone.getTimeZone(timezone_db));
				Date date1 = formatter.parse(cck.unWrap("field_datetime", "value"));
				Date date2 = formatter.parse(cck.unWrap("field_datetime", "value2"));
				
				TextView tv2 = (TextView) findViewById(R.id.event_start_time);
				tv2.setText("Start: " + df.format(date1));
				TextView tv3 = (TextView) findViewById(R.id.event_end_time);
				tv3.setText("End: " + df.format(date2));
				
				// Set Event type
				JSONObject taxonomy = jso1.getJSONObject("taxonomy");
				// The event type is the name of the first term in the order names() returns. An
				// event without terms has none.
				JSONArray tid = taxonomy.names();
				if (tid != null) {
					// toJSONArray lists the values in the same order as tid, so index 0 matches
					// the first name.
					JSONArray terms = taxonomy.toJSONArray(tid);
					JSONObject term = new JSONObject(terms.get(0).toString());
					String type = term.getString("name");
					TextView tv_type = (TextView) findViewById(R.id.event_type);
					tv_type.setText("Type: " + type);
				}
				
				// Get featured beer brands in the event
				JSONArray jsa = jso1.getJSONArray("field_featured_brands");
				for (int i = 0; i < jsa.length(); i++) {
					mNodeList += jsa.getJSONObject(i).getString("nid") + "+";
				}
				// With no featured brands the list stays "" and nothing is trimmed.
				if (mNodeList != null && mNodeList.length() > 0)
					mNodeList = mNodeList.substring(0, mNodeList.length() - 1);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A JSON or parse error above skips the remaining views but still lands here, so
			// FeaturedBrand runs with whatever mNodeList holds.
			mDialog.dismiss();
			// A brands tab shown while the event loaded gets its brands now.
			mSynced = true;
			if (mBrandsShown)
				new FeaturedBrand().execute();
		}
	};
}
