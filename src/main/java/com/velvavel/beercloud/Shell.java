/*
 * Serves as the app's main tabbed screen. It has a Home search tab, a Sommelier tab that drills
 * from main ingredients to dishes to beer pairings, and a "My Cloud" profile tab. onCreate builds
 * the tabs and reverse-geocodes the last known location to a postal code. It then starts BeerList,
 * which fetches that area's new products into a gallery. Options menu items are split into a
 * sommelier group and an account group, which the tab listener shows or hides. Text, barcode,
 * voice and pairing searches all open Search with "type" and "content" extras, while login and
 * logout change the SharedPreferences that the profile tab reads.
 */
package com.velvavel.beercloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;
import com.bridera.loc.utils.ILastLocationFinder;
import com.bridera.loc.utils.PlatformSpecificImplementationFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shell extends TabActivity {
	/**
	 * Menu item ids: the first two go into menu group 1 (sommelier navigation), and the sign-out
	 * and sign-in items go into group 2 (account).
	 */
	private static final int SELECT_MI_ID = Menu.FIRST;
	private static final int SELECT_DISH_ID = Menu.FIRST + 1;
	private static final int AUTH_LOGOUT = Menu.FIRST + 2;
	private static final int AUTH_LOGIN = Menu.FIRST + 3;
	private static final int AUTH_REFRESH = Menu.FIRST + 4;
	/**
	 * Request codes must stay distinct: this one is for voice search, 10001 for login,
	 * IntentIntegrator.REQUEST_CODE for the barcode scanner and 0 for Search.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 2868686;

	/**
	 * List showing the current sommelier level; it stays null until loadMI looks it up in the
	 * layout, so the click listener and the Dish menu item assume loadMI has already run.
	 */
	private ListView mSommelier;
	private TabHost mTabHost;
	private EditText mSearch_box;
	/**
	 * Cursors for the three sommelier levels, each handed to startManagingCursor when created;
	 * onResume treats all three being null as nothing loaded yet.
	 */
	private Cursor mMI_c;
	private Cursor mDishes_c;
	private Cursor mStyles_c;
	/**
	 * Supplies the queries for every level (getMainIngredient, getDishes, getPairings) and holds
	 * mLevel, the drill-down state shared by the click listener, the menu and loadMI.
	 */
	private Sommelier mSomadapter = new Sommelier(this);
	/**
	 * Saved in onCreateOptionsMenu and null until the menu is first built, which is why every use
	 * elsewhere is guarded.
	 */
	private Menu mMenu;
	/**
	 * Name of the SharedPreferences file holding login data such as "name", "picture" and
	 * "sessionid"; it is read from resources in onCreate before any tab change or menu can use it.
	 */
	private String mPREFS_AUTH;
	protected ILastLocationFinder lastLocationFinder;

	/**
	 * Builds the Sommelier tab's view on demand; only the "tab_sommelier" tag yields a view, and
	 * any other tag gets null.
	 */
	private TabContentFactory mTcf = new TabContentFactory() {

		@Override
		public View createTabContent(String tag) {
			View v = null;
			if (tag.equals("tab_sommelier")) {
				// loadMI must run before the listener is attached because it is what assigns
				// mSommelier.
				loadMI();
				mSommelier.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
						Cursor mi_c = Shell.this.mMI_c;
						Cursor dishes_c = Shell.this.mDishes_c;
						Cursor styles_c = Shell.this.mStyles_c;
						Sommelier somadapter = Shell.this.mSomadapter;
						// Each click moves one level deeper, using column 0 of the clicked row as
						// the id for the next query. For example, clicking row 3 at the ingredient
						// level moves mi_c to position 3, passes that row's id to getDishes and
						// sets mLevel to SELECT_DISH.
						switch (somadapter.mLevel) {
						case Sommelier.SELECT_MAIN_INGREDIENT:
							mi_c.moveToPosition(pos);
							dishes_c = somadapter.getDishes(mi_c.getInt(0));
							Shell.this.mDishes_c = dishes_c;
							Shell.this.startManagingCursor(dishes_c);
							String[] from = new String[] { "node_title", "teaser" };
							int[] to = new int[] { R.id.text, R.id.description };
							SimpleCursorAdapter dishes = new SimpleCursorAdapter(Shell.this, R.layout.sommelier_row, dishes_c, from, to);
							Shell.this.mSommelier.setAdapter(dishes);
							// Advancing mLevel here makes the next click read dishes_c rather than
							// mi_c.
							somadapter.mLevel = Sommelier.SELECT_DISH;
							break;
						case Sommelier.SELECT_DISH:
							dishes_c.moveToPosition(pos);
							styles_c = somadapter.getPairings(dishes_c.getInt(0));
							Shell.this.mStyles_c = styles_c;
							Shell.this.startManagingCursor(styles_c);
							from = new String[] { "image", "node_title" };
							to = new int[] { R.id.icon, R.id.text };
							SimpleCursorAdapter styles = new SimpleCursorAdapter(Shell.this, R.layout.sommelier_row_1, styles_c, from, to);
							styles.setViewBinder(new IconViewBinder(Shell.this, 2));
							Shell.this.mSommelier.setAdapter(styles);
							somadapter.mLevel = Sommelier.VIEWING_PAIRING;
							// Reaching the pairings enables the Dish menu item so the user can
							// step back to the dish list; loadMI disables it again.
							if(mMenu != null)
								mMenu.findItem(SELECT_DISH_ID).setEnabled(true);
							break;
						case Sommelier.VIEWING_PAIRING:
							// At the last level a click opens Search for the style id as a string;
							// request code 0 has no case in onActivityResult, so nothing runs when
							// Search returns.
							styles_c.moveToPosition(pos);
							int tid = styles_c.getInt(0);
							Intent intent = new Intent(Shell.this, Search.class);
							intent.putExtra("type", "style");
							intent.putExtra("content", tid + "");
							startActivityForResult(intent, 0);
						}
					}
				});
				v = Shell.this.mSommelier;
			}
			return v;
		}

	};

	/**
	 * Keeps the menu groups in step with the selected tab, and for the profile tab fills in the
	 * user name and picture from SharedPreferences.
	 */
	private OnTabChangeListener mTotcl = new OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			if (tabId.equals("tab_profile")) {
				if(mMenu != null) {
					mMenu.setGroupVisible(1, false);
					mMenu.setGroupVisible(2, true);
				}
		        TextView tv = (TextView) findViewById(R.id.user_name);
		        SharedPreferences auth = getSharedPreferences(mPREFS_AUTH, MODE_PRIVATE);
		        String username = auth.getString("name", null);
		        // A missing "name" means no one is signed in; LoginActivity's result comes back
		        // under request code 10001, where the profile is then filled in.
		        if (username == null) {
		        	if(mMenu != null)
		        		mMenu.findItem(AUTH_LOGOUT).setVisible(false);
					// no user name stored in SharedPreferences,
		        	// so start the Login Activity
		        	Intent i = new Intent(Shell.this, LoginActivity.class);
					startActivityForResult(i, 10001);
		        }
		        else {
			        if(mMenu != null) {
			        	mMenu.findItem(AUTH_LOGIN).setVisible(false);
			        	mMenu.findItem(AUTH_LOGOUT).setVisible(true);
			        }
		        	tv.setText(username);
			        String imageurl = auth.getString("picture", null);
			        if (imageurl != null) {
				        ImageView im = (ImageView) findViewById(R.id.profile_picture);
						ImageLoader il = new ImageLoader(Shell.this);
			        	Bitmap picture = il.loadCache(imageurl);
				        im.setImageBitmap(picture);
			        }
		        }
			}
			else if (tabId.equals("tab_sommelier")) {
				if(mMenu != null) {
					mMenu.setGroupVisible(2, false);
					mMenu.setGroupVisible(1, true);
				}
			}
			else if (tabId.equals("tab_search")) {
				if(mMenu != null) {
					mMenu.setGroupVisible(2, false);
					mMenu.setGroupVisible(1, false);
				}
			}
		}
		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	setContentView(R.layout.beercloud);
       	
		mPREFS_AUTH = getString(R.string.sharedpreferences_name);
                      
		mTabHost = getTabHost();
		// Tab order fixes the indexes used elsewhere: 0 is Home, 1 is Sommelier and 2 is the
		// profile, as onResume, onMenuItemSelected and onCreateOptionsMenu rely on.
		mTabHost.addTab(mTabHost.newTabSpec("tab_search").setIndicator("Home", getResources().getDrawable(R.drawable.ic_tab_search)).setContent(R.id.tab_search));
		mSearch_box = (EditText) findViewById(R.id.search_box);
		
		mTabHost.addTab(mTabHost.newTabSpec("tab_sommelier").setIndicator("Sommelier", getResources().getDrawable(R.drawable.ic_tab_sommelier)).setContent(mTcf));
		
		mTabHost.addTab(mTabHost.newTabSpec("tab_profile").setIndicator("My Cloud", getResources().getDrawable(R.drawable.ic_tab_mycloud)).setContent(R.id.tab_profile));

		mTabHost.setOnTabChangedListener(mTotcl);
		
		mTabHost.setCurrentTab(0);
		
		lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
		// Accepts only a fix within MAX_DISTANCE that is newer than now minus MAX_TIME; a null
		// result gives a warning and no featured products.
		Location lastKnownLocation = lastLocationFinder.getLastBestLocation(BeerCloudConstants.MAX_DISTANCE, System.currentTimeMillis() - BeerCloudConstants.MAX_TIME);
		if (lastKnownLocation == null) {
			UIUtils.noLocationWarning(this);
		} else {		
			TextView tv = (TextView) findViewById(R.id.cur_loc);
			Geocoder gc = new Geocoder(this);
			List<Address> loc;
			try {
				// Asks for a single address; only if one comes back are the address and postal
				// code shown and the postal code passed to BeerList. An empty list or an
				// IOException leaves the gallery unloaded.
				loc = gc.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
				if (loc.size()>0) {
					tv.setText("near "+loc.get(0).getAddressLine(0) + ", "+ loc.get(0).getPostalCode());
					new BeerList().execute(loc.get(0).getPostalCode());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Group 1 holds sommelier navigation, and group 2 holds the account actions.
		menu.add(1, SELECT_MI_ID, 0, "Main Ingredient").setIcon(R.drawable.ic_menu_main_ingredient);
		menu.add(1, SELECT_DISH_ID, 0, "Dish").setIcon(R.drawable.ic_menu_dish);
		menu.add(2, AUTH_LOGOUT, 0, "Sign out").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(2, AUTH_LOGIN, 0, "Sign in").setIcon(android.R.drawable.ic_menu_preferences);
		mMenu = menu;
		// At the top level no dish cursor exists yet, so Dish starts disabled.
		if(mSomadapter.mLevel == Sommelier.SELECT_MAIN_INGREDIENT)
			menu.findItem(SELECT_DISH_ID).setEnabled(false);
		menu.setGroupVisible(1, false);
		menu.setGroupVisible(2, false);
		// The current tab index doubles as the group id: tab 1 shows group 1 and tab 2 shows group
		// 2, while on tab 0 no group has id 0, so both stay hidden.
		menu.setGroupVisible(mTabHost.getCurrentTab(), true);
		SharedPreferences pref = getSharedPreferences(mPREFS_AUTH, MODE_PRIVATE);
		// Sign-in state is judged by whether "name" is present, which is the key that login stores
		// and logout removes.
		boolean loggedin = pref.contains("name");
		menu.findItem(AUTH_LOGIN).setVisible(!loggedin);
		menu.findItem(AUTH_LOGOUT).setVisible(loggedin);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case SELECT_MI_ID:
			mTabHost.setCurrentTab(1);
			loadMI();
			return true;
		// Rebinds mDishes_c from the last ingredient choice, so this only works once a dish list
		// has been loaded; that is why the item is disabled at ingredient level.
		case SELECT_DISH_ID:
			mTabHost.setCurrentTab(1);
			String[] from = new String[] { "node_title", "teaser" };
			int[] to = new int[] { R.id.text, R.id.description };
			SimpleCursorAdapter dishes = new SimpleCursorAdapter(Shell.this, R.layout.sommelier_row, Shell.this.mDishes_c, from, to);
			dishes.setViewBinder(new IconViewBinder(this, 3));
			Shell.this.mSommelier.setAdapter(dishes);
			Shell.this.mSomadapter.mLevel = Sommelier.SELECT_DISH;
			return true;
		case AUTH_LOGIN:
			Intent i = new Intent(this, LoginActivity.class);
			startActivityForResult(i, 10001);
			return true;
		case AUTH_LOGOUT:
			new logout().execute();
			return true;
		case AUTH_REFRESH:
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Each request code gets its own handling; results from Search (code 0) match no case and
		// are dropped.
		switch (requestCode) {
			case VOICE_RECOGNITION_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					// The first recognition match becomes the product search text.
					ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					Intent i = new Intent(this, Search.class);
					i.putExtra("type", "product");
					i.putExtra("content", matches.get(0));
					startActivityForResult(i, 0);
				}
				break;
			case 10001:
				// After a successful login the profile view is refreshed from what LoginActivity
				// stored.
				if (resultCode == RESULT_OK) {
					if(mMenu != null) {
			        	mMenu.findItem(AUTH_LOGIN).setVisible(false);
			        	mMenu.findItem(AUTH_LOGOUT).setVisible(true);
			        }
			        TextView tv = (TextView) findViewById(R.id.user_name);
			        SharedPreferences auth = getSharedPreferences(mPREFS_AUTH, MODE_PRIVATE);
			        String username = auth.getString("name", null);
			        String imageurl = auth.getString("picture", null);
			        if (imageurl != null) {
				        ImageView im = (ImageView) findViewById(R.id.profile_picture);
						ImageLoader il = new ImageLoader(this);
			        	Bitmap picture = il.loadCache(imageurl);
				        im.setImageBitmap(picture);
			        }
		        	tv.setText(username);				
				}
				break;
			// barcode scanner request code
			case IntentIntegrator.REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					if (scanResult != null){
						// The scanned contents pass through UPCHelper.convert_UPCE_to_UPCA before
						// the barcode search.
						String upc = UPCHelper.convert_UPCE_to_UPCA(scanResult.getContents());
						Intent i = new Intent(this, Search.class);
						i.putExtra("type", "barcode");
						i.putExtra("content", upc);
						startActivityForResult(i, 0);
					}
				}
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the ingredient list only when the Sommelier tab is showing and no level has been
		// loaded, so an existing drill-down position is kept on resume.
		if(mTabHost.getCurrentTab() == 1 && mMI_c == null && mDishes_c == null && mStyles_c == null)
			loadMI();
	}

	/**
	 * Resets the Sommelier tab to the top level. It opens the data source, binds the
	 * main-ingredient cursor to the list, disables Dish and sets mLevel, so it can also serve as
	 * the "Main Ingredient" menu action.
	 */
	private void loadMI() {
		mSomadapter.open();
		mMI_c = mSomadapter.getMainIngredient();
		startManagingCursor(mMI_c);
		String[] from = new String[] { "image", "node_title" };
		int[] to = new int[] { R.id.icon, R.id.text };
		SimpleCursorAdapter mi = new SimpleCursorAdapter(this, R.layout.sommelier_row_1, mMI_c, from, to);
		mi.setViewBinder(new IconViewBinder(this, 2));
		mSommelier = (ListView) findViewById(R.id.tab_sommelier);
		mSommelier.setAdapter(mi);
		mSommelier.setTextFilterEnabled(true);
		if(mMenu != null)
			mMenu.findItem(SELECT_DISH_ID).setEnabled(false);
		mSomadapter.mLevel = Sommelier.SELECT_MAIN_INGREDIENT;
	}
	
    /**
     * Shows msg with a single OK button whose handler does nothing, so pressing it just closes the
     * dialog.
     */
    public void showDialog(String msg) {
    	AlertDialog.Builder adbuilder = new AlertDialog.Builder(this);
    	adbuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
        AlertDialog ad = adbuilder.create();
        ad.setMessage(msg);
    	ad.show();
    }

	public void onScanClick(View target) {
	    // The scanner's result returns to onActivityResult under IntentIntegrator.REQUEST_CODE.
	    IntentIntegrator.initiateScan(this);
	}

	public void onVoiceClick(View v) {
		PackageManager pm = getPackageManager();
		// Voice search starts only when some activity handles speech recognition, since starting
		// an intent with no handler would throw; otherwise the click does nothing.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if(activities.size() != 0) {
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			startActivityForResult(i, VOICE_RECOGNITION_REQUEST_CODE);
		}
	}

	public void onBrandClick(View v) {
		// An empty search box shows a hint dialog instead of searching; brand and product searches
		// are started without expecting a result.
		if (mSearch_box.getText().length() != 0){
			Intent intent = new Intent(this,Search.class);
			intent.putExtra("type", "brand");
			intent.putExtra("content", mSearch_box.getText().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			showDialog("Please put complete or part of the brand name in the search box.");
		}
	}

	public void onProductClick(View v) {
		if (mSearch_box.getText().length() != 0){
			Intent intent = new Intent(this,Search.class);
			intent.putExtra("type", "product");
			intent.putExtra("content", mSearch_box.getText().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			showDialog("Please put complete or part of the brand or product name in the search box.");
		}		
	}

	/**
	 * Each profile button opens its list with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is
	 * already in the task it is brought forward and the ones above it are finished.
	 */
	public void onClickFavBrewers(View target){
		Intent intent = new Intent(this,FavBrewersListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	public void onClickFavBeers(View target){
		Intent intent = new Intent(this,FavBeersListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	public void onClickBeerLists(View target){
		Intent intent = new Intent(this,BeerListsListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	public void onClickFavPlaces(View target){
		Intent intent = new Intent(this,FavPlacesListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	public void onClickTastingNotes(View target){
		Intent intent = new Intent(this,MyTastingNotesListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	public void onClickGroupEvents(View target){
		Intent intent = new Intent(this,GroupEventsListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	public void onClickNearby(View target){
		Intent intent = new Intent(this,NearbyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	/**
	 * Loads featured products for a postal code in two network steps off the UI thread, then
	 * builds the gallery in onPostExecute on the UI thread.
	 */
	private class BeerList extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			/**
			 * 1. Look up the territory tid for the zip code.
			 */
			String tid = null;
			try {
				// Only the first line of the response is parsed as a JSON array, and the first
				// element's tid is saved under "tid"; any failure is logged and leaves tid null,
				// and step 2 still runs.
				InputStream mystream = new URL("http://" + getString(R.string.DOMAIN)+ "/beercloud.territory.json?zip="+params[0]).openStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(mystream)); 
				JSONArray jsa = new JSONArray(br.readLine());
				JSONObject jso = jsa.getJSONObject(0);
				tid = jso.getString("tid");
				String PREFS_AUTH = getString(R.string.sharedpreferences_name);
				Editor editor = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE).edit();
				editor.putString("tid", tid);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			/**
			 * 2. Get the new products of that territory.
			 */
			JSONServerClient mycloud = new JSONServerClient(Shell.this,	getString(R.string.sharedpreferences_name), getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));
			String result = null;
			try {
				// The tid is sent wrapped in brackets, so tid 42 becomes "[42]"; if step 1 failed,
				// the string is "[null]".
				result = mycloud.viewsGet("new_product", null, "["+tid+"]", 0, 12);
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
				// A null return tells onPostExecute there is nothing to show.
				return null;
			}
			ArrayList<HashMap<String, String>> ctn = null;
			try {
				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				// The list is created before the loop, so a JSONException partway through returns
				// the items parsed so far. It stays null only if parsing fails before this line,
				// and the gallery is then left empty.
				ctn = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jso1 = jsa.getJSONObject(i);
					HashMap<String, String> item = new HashMap<String, String>();
					// A missing key throws JSONException, which ends the loop and keeps the items
					// added so far.
					item.put("nid", jso1.getString("nid"));
					item.put("title", jso1.getString("node_title"));
					item.put("image_nid", jso1.getString("node_image_attach_nid"));
					ctn.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return ctn;
		}

		@Override
		protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
			// Null means the service was unavailable or the reply could not be parsed at all, so
			// the gallery is left untouched.
			if (result == null) {
				return;
			}
			
			// The listeners capture result, so a gallery position maps directly to the same index
			// in the list.
			FPGalleryAdapter fpga = new FPGalleryAdapter(Shell.this, result);
			Gallery g = (Gallery)findViewById(R.id.featured_products);
			g.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos,
						long id) {
					Intent i = new Intent(Shell.this, ProductActivity.class);
					// The nid string is parsed to an Integer for ProductActivity; a non-numeric
					// nid would throw NumberFormatException here.
					i.putExtra("nid", Integer.valueOf(result.get(pos).get("nid")));
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					
				}
				
			});
			
			g.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int pos, long id) {
					TextView textView = (TextView) findViewById(R.id.featured_products_text);
					// The caption follows the selected item and falls back to "Featured Products"
					// when nothing is selected.
					textView.setText(result.get(pos).get("title"));
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					TextView textView = (TextView) findViewById(R.id.featured_products_text);
					textView.setText("Featured Products");
				}
				
			});

			g.setAdapter(fpga);
		}
	}
	
	
	/**
	 * Signs out by sending the stored session id to the server, clears the stored login keys when
	 * the reply parses, then returns to the Home tab.
	 */
	private class logout extends AsyncTask<Object, String, Boolean> {
		
		/**
		 * Shown only from onProgressUpdate, which runs only when there is a session to end.
		 */
		private ProgressDialog proDialog = new ProgressDialog(Shell.this);

		@Override
		protected Boolean doInBackground(Object... dialogs) {
			
            String PREFS_AUTH = getString(R.string.sharedpreferences_name);
			
			/** Fetching data from SharedPreferences */
			SharedPreferences auth = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
			Editor editor = auth.edit();
			
			
			/**
			* Posting data to server and server response handling ...
			*/
			String sessionid = auth.getString("sessionid", null);
			String result = null;
			// Without a stored session nothing is sent and the result is false.
			if (sessionid != null) {
				publishProgress("Signing out from hopsite.example ...");
				JSONServerClient velvavel = new JSONServerClient(Shell.this, PREFS_AUTH, getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));
				try {
					result = velvavel.userLogout(sessionid);
				} catch (ServiceNotAvailableException e) {
					e.printStackTrace();
					// Unreachable, the site still holds the session, so it stays stored.
					return false;
				}
				
				/** Reading server response and clearing the stored session */
				try {
					JSONObject jso = new JSONObject(result);
					// The keys are removed only after the reply parses as JSON; "picture" and
					// "tid" are kept, and removing "name" is what makes later screens treat the
					// user as signed out.
					editor.remove("name");
					editor.remove("uid");
					editor.remove("mail");
					editor.remove("sessionid");
					editor.remove("sessionid_timestamp");
					editor.commit();
					// The returned value comes from the reply's "#data" field, but onPostExecute
					// does not read it.
					return jso.getBoolean("#data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return false;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
				// Whatever the outcome, the activity switches to Home and closes the progress
				// dialog.
				mTabHost.setCurrentTab(0);
                proDialog.dismiss();
        }
		
        @Override
        protected void onProgressUpdate(String... msg){
                proDialog.setMessage(msg[0]);
                proDialog.show();
        }

	}

	

}
