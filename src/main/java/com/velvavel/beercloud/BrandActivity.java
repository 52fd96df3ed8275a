/*
 * Shows one brand node in two tabs, a summary and its product list, for the nid passed in the
 * intent extras. Both tabs get their content from mTcf, which starts a Sync or ProductList
 * background task when a tab's content is built. Sync fills the title, info and description views
 * and then starts LogoLoader. ProductList fills mCtn, binds it to mLv and hides the dialog. The
 * click listener later reads the nid back from mCtn by row position.
 */
package com.velvavel.beercloud;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandActivity extends TabActivity {

	public static final String TAG_SUMMARY = "Summary";
	public static final String TAG_BEER_LIST = "Products";
	private int mNid;
	private int mUid;
	private String mPath;
	private String mNode_title;
	private ProgressDialog mDialog;
	private String mPreview_link;
	private int mPreview_nid;
	private ArrayList<HashMap<String,String>> mCtn;
	private ListView mLv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand);
		Bundle extras = getIntent().getExtras();
		mNid = extras.getInt("nid");
		mPreview_link = extras.getString("image");

		// Initialize dialog
		mDialog = new ProgressDialog(this);
		String PREFS_AUTH = getString(R.string.sharedpreferences_name);
		SharedPreferences prefs = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
		// Falls back to 0 when no uid has been stored under this preferences name.
		mUid = prefs.getInt("uid", 0);
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText("Brewer");

		// initialize the empty list for list of SKU
		mCtn = new ArrayList<HashMap<String,String>>();    		

		// set up the tabs
		setupSummaryTab();
		// Adding the summary tab starts Sync through mTcf, so mDialog and mCtn must already exist.
		setupProductsTab();

		// open the product when a list item is clicked
		mLv = (ListView) findViewById(R.id.node_list);
		// mTcf returns mLv for the products tab, so mLv must be assigned before that tab's content
		// is requested.
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	Intent i = new Intent(BrandActivity.this, ProductActivity.class);
		    	// The position indexes mCtn, the same list the adapter shows, and the stored nid
		    	// string is parsed back into an int.
		    	i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
		    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
		    }
		  });
		new UIUtils.CheckFav(this, mUid, mNid).execute();
	}

	/**
	 * Shared by both tabs; it returns the tab's view and starts that tab's loader, choosing by the
	 * tag given in newTabSpec.
	 */
	private final TabHost.TabContentFactory mTcf = new TabHost.TabContentFactory() {

		public View createTabContent(String tag) {
			View v = null;

			if (tag.equals(TAG_SUMMARY)) {
				v = findViewById(R.id.tab_brand_summary);
				new Sync().execute();
			} else if (tag.equals(TAG_BEER_LIST)) {
				// run up Product View
				v = mLv;
				new ProductList().execute();
			}

			return v;
		}
	};

	/**
	 * Loads the brand node in the background and fills the summary views on the UI thread.
	 */
	private class Sync extends AsyncTask<Object, String, String> {

		@Override
		protected String doInBackground(Object... params) {
			publishProgress("Receiving the brand information from brewhub.example...");
			JSONServerClient mycloud = new JSONServerClient(BrandActivity.this, getString(R.string.sharedpreferences_name), getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN),getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));     
			String result = null;
			try {
				// Stays null when the service is unavailable; onPostExecute then only dismisses
				// the dialog.
				result = mycloud.nodeGet(mNid, getString(R.string.BRAND_FIELDS));
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onProgressUpdate(String... msg) {
			showDialog(msg[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				mDialog.dismiss();
				// Returning here also skips LogoLoader, so no logo is loaded when the fetch fails.
				return;
			}
			try {
				JSONObject jso = new JSONObject(result);
				// The "#data" member is itself a JSON string, so it is parsed a second time.
				JSONObject jso1 = new JSONObject(jso.getString("#data"));
				TextView tv = (TextView) findViewById(R.id.node_title);
				JSONArray jsa = new JSONArray(jso1.getString("iids"));
				// The first image id becomes the preview nid for LogoLoader. It stays 0 if parsing
				// stops before this line, or if the brand has no image.
				mPreview_nid = jsa.optInt(0);
				mNode_title = jso1.getString("title");
				tv.setText(mNode_title);

				mPath = jso1.getString("path");

				CCKHelper cck = new CCKHelper(jso1);

				// obtaining info from the received data
				String info = "";
				String motto = cck.unWrap("field_motto");
				String est = cck.unWrap("field_established");
				String brewery = cck.unWrap("field_brewery");

				// Each label is always written, and its value only when unWrap does not return
				// "null". For example, motto "null" and established "1842" give "Motto:
				// Established: 1842\n\nBrewery: ".
				info = info+"Motto: ";
				info = (motto.equals("null")?info:info+motto+"\n\n");
				info = info+"Established: ";
				info = (est.equals("null")?info:info+est+"\n\n");
				info = info+"Brewery: ";
				info = (brewery.equals("null")?info:info+brewery+"");

				// Now displaying the info
				TextView tvi = (TextView) findViewById(R.id.brandifo);
				tvi.setText(info);

				String des = jso1.getString("body");
				// Line breaks become <br /> so Html.fromHtml keeps them, and the text x3c and x3e
				// become angle brackets so the body's tags are parsed as markup.
				des = des.replaceAll("(\\r\\n|\\r)", "<br />");
				des = des.replaceAll("x3c", "<");
				des = des.replaceAll("x3e", ">");

				TextView tvd = (TextView) findViewById(R.id.branddes);
				tvd.setText(Html.fromHtml(des));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after a parse error as well, so the dialog never stays up once a result
			// arrives.
			mDialog.dismiss();

			new UIUtils.LogoLoader(BrandActivity.this, mPreview_nid, mPreview_link, R.id.node_icon).execute();

		}	
	}
	
	/**
	 * Fetches the brand's products into mCtn; the result string is always null, and onPostExecute
	 * reads mCtn instead.
	 */
	private class ProductList extends AsyncTask<Void, String, String>{

		@Override
		protected String doInBackground(Void... params) {
			publishProgress("Receiving the product list of this brand from brewhub.example...");
			JSONServerClient mycloud = new JSONServerClient(BrandActivity.this, getString(R.string.sharedpreferences_name), getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN),getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));
			String result = null;
			try {
				// The brand nid is passed as a one-element array string, for example "[42]".
				result = mycloud.viewsGet("product_list_by_a_brand", "null", "["+mNid+"]", 0, 0);
			} catch (ServiceNotAvailableException e1) {
				e1.printStackTrace();
				// mCtn keeps the list it had, which onPostExecute shows.
				return null;
			}

			try {
				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				// mCtn is replaced only after "#data" parses; if a later row fails, it keeps the
				// rows read before that row.
				mCtn = new ArrayList<HashMap<String,String>>();
				for(int i = 0; i < jsa.length(); i++){
					JSONObject jso1 = jsa.getJSONObject(i);
					// creating new HashMap
					HashMap<String, String> map = new HashMap<String, String>();
					// adding each child node to HashMap key => value
					map.put("nid", jso1.getString("nid"));
					map.put("title", jso1.getString("node_title"));
					String num = jso1.getString("flag_counts_node_count");
					// A "null" favourite count is shown as 0.
					num = ("null".equals(num)?"0":num);
					map.put("count", num);
					mCtn.add(map);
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
		protected void onPostExecute(String result) {

			// The "title" key maps to R.id.h1 and "count" to R.id.fav_num, in that order.
			SimpleAdapter sa = new SimpleAdapter(BrandActivity.this, mCtn, R.layout.nodes_list_one_line, 
					new String[] {"title", "count"}, 
					new int[] {R.id.h1, R.id.fav_num});	   	

			mLv.setAdapter(sa);
			mDialog.dismiss();
		}
	}

	/**
	 * Both background tasks report progress through this one dialog.
	 */
	public void showDialog(String text){
		mDialog.setMessage(text);
		mDialog.show();
	}

	private void setupSummaryTab() {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TAG_SUMMARY)
				.setIndicator(UIUtils.buildIndicator(this, R.string.brand_summary))
				.setContent(mTcf));
	}

	private void setupProductsTab() {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TAG_BEER_LIST)
				.setIndicator(UIUtils.buildIndicator(this, R.string.brand_products_list))
				.setContent(mTcf));
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.simple_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_home:
			UIUtils.goHome(this);
			break;
		case R.id.menu_share:
			Intent i=new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			// mNode_title and mPath are set by Sync's onPostExecute.
			i.putExtra(Intent.EXTRA_SUBJECT, "Great Brand - "+mNode_title);
			i.putExtra(Intent.EXTRA_TEXT, "I like " + mNode_title +" http://brewhub.example/list/"+mPath);
			startActivity(i);
			break;
		}		
		// Still passes every item, handled or not, to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// A null title means Sync never filled the summary, so Shell is started instead.
		if (mNode_title == null){
			Intent i = new Intent(this,Shell.class);
			startActivity(i);
		}
	}

	public void onClickUpdateFav(View target){
		// Passes this brand's nid and title to the shared favourite handler.
		UIUtils.onClickUpdateFav(target, this, mNid, mNode_title);
	}

	public void onHomeClick(View v){
		UIUtils.goHome(this);
	}
}
