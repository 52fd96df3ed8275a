/*
 * Shows one retail place, chosen by the "nid" extra, in two tabs: a summary of the place and a
 * list of the beers it sells. Each tab's content is built on demand by the shared content factory,
 * which also starts the background task that fills that tab. Sync fetches the place node and
 * writes its fields into the summary views, while BeerSoldList fetches rows into mCtn and binds
 * them to the list. Both tasks share one progress dialog. mNode_title and mPath are set only by
 * Sync, and the share menu item and the favourite button read them.
 */
package com.velvavel.beercloud;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class RetailerActivity extends TabActivity {
    
    /**
     * Tab tags, which also serve as indicator lookups; the content factory and the change listener
     * compare against these exact strings to tell the tabs apart.
     */
    public static final String TAG_SUMMARY = "Summary";
    public static final String TAG_BEER_LIST = "Beer Sold";
    
    
    
    /**
     * Single progress dialog shared by both tasks; showDialog replaces its message and each task
     * dismisses it when it finishes.
     */
    private ProgressDialog mDialog;
    /**
     * Beer-sold rows, each a map with "nid", "title" and "count". BeerSoldList replaces the list
     * in the background, and the click handler and tab listener read it on the UI thread.
     */
    private ArrayList<HashMap<String,String>> mCtn;
    private ListView mLv;
    
    /**
     * User id from shared preferences; it is 0 when none is stored.
     */
    private int mUid;
    /**
     * Place node id; it drives both fetches and the favourite calls.
     */
    private int mNid;
    /**
     * Set from the node's "path" by Sync and used in the shared link.
     */
    private String mPath;
    /**
     * Set from the node's "title" by Sync and used for sharing and favourites.
     */
    private String mNode_title;
    
    /**
     * TabHost calls this when a tab's content is first needed, so each tab's fetch starts at that
     * moment rather than directly in onCreate. A tag matching neither constant gets null.
     */
    private final TabHost.TabContentFactory mTcf = new TabHost.TabContentFactory() {
        
        @Override
        public View createTabContent(String tag) {
            View tabarea = null;
            if (tag.equals(TAG_SUMMARY)) {
                // The summary is a view already inflated by the activity layout.
                tabarea = findViewById(R.id.tab_retailer_summary);
                new Sync().execute();
            } 
            else if (tag.equals(TAG_BEER_LIST)){
                ((TextView)findViewById(android.R.id.empty)).setText(R.string.empty_beer_sold);
                new BeerSoldList().execute();
                // mLv is assigned in onCreate after the tabs are added.
                tabarea =  mLv;
            }
            
            return tabarea;
        }
    };
    
    /**
     * Keeps the shared empty view in step with the selected tab. It is hidden on the summary, and
     * on the beer tab it is shown only while mCtn has no rows.
     */
    private TabHost.OnTabChangeListener mTotcl = new TabHost.OnTabChangeListener() {

        @Override
        public void onTabChanged(String tabId) {
            if(tabId.equals(TAG_SUMMARY)) {
                findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
            if(tabId.equals(TAG_BEER_LIST)) {
                
                // The fetch may not have finished yet, so BeerSoldList.onPostExecute sets this
                // visibility again once rows arrive.
                if (mCtn.size() > 0) {
                    findViewById(android.R.id.empty).setVisibility(View.GONE);
                }
                else {
                    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                }
            }

        }
    };
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retailer);
        
        TextView tv = (TextView) findViewById(R.id.title_text);
        tv.setText("Place");
        
        String PREFS_AUTH = getString(R.string.sharedpreferences_name);
        // Private preferences file whose name comes from a string resource.
        SharedPreferences prefs = getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE);
        mUid = prefs.getInt("uid", 0);
        
        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when the bundle has no "nid".
        mNid = extras.getInt("nid");    
         
        
        mDialog = new ProgressDialog(this);
        // Created before the tabs are set up so the listener's size check always has a list to
        // read.
        mCtn = new ArrayList<HashMap<String,String>>();
        // The summary is added first, which makes it the tab shown initially.
        setupSummaryTab();
        setupBeerSoldTab();
        
        mLv = (ListView)findViewById(R.id.node_list);
        
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                
                Intent i=new Intent(RetailerActivity.this, ProductActivity.class);
                // The row's "nid" string is parsed back into an int. Position indexes mCtn, which
                // is the same list handed to the adapter in onPostExecute.
                i.putExtra("nid",Integer.valueOf(mCtn.get(position).get("nid")));
                // If the product screen is already in the back stack, it and the screens above it
                // are cleared instead of stacking a second copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
           }
       });     

        // Checks in the background whether this user has marked this place as a favourite.
        new UIUtils.CheckFav(this, mUid, mNid).execute();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simple_menu, menu);
        return true;
    }
    
    /**
     * Home and share are handled here, and every item, handled or not, is then passed to the
     * superclass.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

        case R.id.menu_home:
            UIUtils.goHome(this);
            break;
        case R.id.menu_share:    
            Intent i=new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Beer Retailer - "+ mNode_title);
            // The share text combines the title and path that Sync stored.
            i.putExtra(Intent.EXTRA_TEXT, "I like this place: " + mNode_title + " http://brewhub.example/" + mPath);            
            startActivity(i);
           
            break;
        default:
            break;
        }
        return super.onMenuItemSelected(featureId, item);
        
    }

    /**
     * Public so both tasks can report progress. Calling it again only changes the message of the
     * dialog already showing.
     */
    public void showDialog(String msg) {
        mDialog.setMessage(msg);
        mDialog.show();
    }

    /**
     * Both setup methods register the same listener object, so the second registration just
     * replaces it with itself.
     */
    private void setupSummaryTab() {
        // setContentView() must already have been called

        TabHost tabHost = getTabHost();

        tabHost.addTab(tabHost.newTabSpec(TAG_SUMMARY)
                .setIndicator(UIUtils.buildIndicator(this, R.string.retailer_summary))
                .setContent(mTcf));
        tabHost.setOnTabChangedListener(mTotcl);

    }
    

    private void setupBeerSoldTab() {
        // setContentView() must already have been called
        TabHost tabHost = getTabHost();

        tabHost.addTab(tabHost.newTabSpec(TAG_BEER_LIST)
                .setIndicator(UIUtils.buildIndicator(this, R.string.retailer_beer_sold))
                .setContent(mTcf));
        tabHost.setOnTabChangedListener(mTotcl);
    }
    
    public void onClickUpdateFav(View target) {
        UIUtils.onClickUpdateFav(target, this, mNid, mNode_title);
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    /**
     * Fetches the beers sold at this place from a named view, passing the nid as argument. It
     * fills mCtn in the background and binds it to the list in onPostExecute.
     */
    private class BeerSoldList extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {

            publishProgress("Receiving the beer sold list of this place from brewhub.example...");
            String result = null;
            
            // Connection settings come from string resources. The session lifetime is parsed as a
            // long, so a non-numeric resource throws NumberFormatException here.
            JSONServerClient mycloud = new JSONServerClient(
                    RetailerActivity.this,
                    getString(R.string.sharedpreferences_name), 
                    getString(R.string.SERVER), 
                    getString(R.string.API_KEY), 
                    getString(R.string.DOMAIN),
                    getString(R.string.ALGORITHM),   
                    Long.parseLong(getString(R.string.SESSION_LIFETIME)));  
   
            try {
                // The view argument is a JSON array string holding the nid, for example nid 42
                // gives "[42]".
                result = mycloud.viewsGet("beer_dev", "block_2", "["+ mNid +"]", 0, 0);
            } catch (ServiceNotAvailableException e1) {
                e1.printStackTrace();
            }
            // If the service was unavailable, mCtn keeps whatever it held before and onPostExecute
            // binds that.
            if (result == null) {
                return null;
            }
            try {
                
                JSONObject jso = new JSONObject(result);
                // "#data" carries the rows as a JSON string, which is parsed a second time.
                JSONArray jsa = new JSONArray(jso.getString("#data"));
                
                mCtn = new ArrayList<HashMap<String, String>>(); 
                // blank one item to print out Empty message from list, when no beer sold information
                if(jsa.length() == 1) {
                    jso = jsa.getJSONObject(0);
                    // A single row whose title is the string "null" means the place has no beers.
                    // Returning here leaves the fresh, empty mCtn, so the empty message shows.
                    if(jso.getString("node_vipdata_title").equals("null")){
                        return null;
                    }
                }
                
                for (int i = 0; i < jsa.length(); i++) {
                    jso = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("nid", jso.getString("node_vipdata_nid"));
                    item.put("title", jso.getString("node_vipdata_title"));
                    String num = jso.getString("flag_counts_node_count");
                    // A missing count arrives as the text "null" and is shown as 0.
                    if("null".equals(num))
                        num = "0";
                    item.put("count", num);
                    mCtn.add(item);
                }
                
            } 
            catch (JSONException e) {                
                // A malformed row ends parsing, but the rows already added stay in mCtn and are
                // displayed.
                e.printStackTrace();
            }           

            // The result is not used; onPostExecute reads mCtn instead.
            return null;
        }
 
        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }
        
        protected void onPostExecute(String result) {
            
            // This runs even after a failed fetch, so the empty view, adapter and dialog are
            // always settled.
            if (mCtn.size() > 0) {
                findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
            else {
                findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
            
             
            // Only "title" and "count" are bound, to h1 and fav_num. "nid" stays in the row for
            // the click handler.
            SimpleAdapter sa = new SimpleAdapter(
                    RetailerActivity.this,
                    mCtn,
                    R.layout.nodes_list_one_line, 
                    new String[]{ "title", "count" },
                    new int[] { R.id.h1, R.id.fav_num });
            mLv.setAdapter(sa);

            mDialog.dismiss();   
           
        }
    }

    /**
     * Fetches the place node with the fields named in a resource, then fills the summary views and
     * records mNode_title and mPath.
     */
    private class Sync extends AsyncTask<Object, String, String> {
 
        @Override
        protected String doInBackground(Object... params) {
            publishProgress("Receiving the retailer information from brewhub.example...");

            String result = null;
            JSONServerClient mycloud = new JSONServerClient(
                    RetailerActivity.this,
                    getString(R.string.sharedpreferences_name), 
                    getString(R.string.SERVER), 
                    getString(R.string.API_KEY), 
                    getString(R.string.DOMAIN),
                    getString(R.string.ALGORITHM),   
                    Long.parseLong(getString(R.string.SESSION_LIFETIME)));  
   
            try {
                result = mycloud.nodeGet(mNid, getString(R.string.RETAILER_FIELDS));
            } catch (ServiceNotAvailableException e) {
                e.printStackTrace();
            }
            // Returns null when the service is unavailable.
            return result; 

        }
 
        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }
        
        protected void onPostExecute(String result) {
            if (result == null) {
                // Without a result, only the dialog is dismissed and the summary keeps its layout
                // defaults.
                mDialog.dismiss();
                return;
            }
            
            try {
                JSONObject jso = new JSONObject(result);
                // The node itself is wrapped as a JSON string under "#data".
                JSONObject jso_data = new JSONObject(jso.getString("#data"));
                mNode_title = jso_data.getString("title");
                TextView tv = (TextView) findViewById(R.id.node_title);
                tv.setText(jso_data.getString("title"));
                
                mPath = jso_data.getString("path");
                
                CCKHelper ch = new CCKHelper(jso_data);
                String email = ch.unWrap("field_email", "email");
                String website = ch.unWrap("field_website", "url");
                

                JSONArray jsa = jso_data.getJSONArray("locations");
                // Only the first location is used. An empty "locations" array throws JSONException
                // here, which leaves all the later views unset.
                JSONObject location = jsa.getJSONObject(0);
                String phone = location.getString("phone");
                String address = location.getString("street");
                // Parts are joined with bare commas. For example, "1 Main St", "Springfield", "IL"
                // and "62701" give "1 Main St,Springfield,IL,62701".
                address += "," + location.getString("city");
                address += "," + location.getString("province");
                address += "," + location.getString("postal_code");
                
                JSONObject taxonomy = jso_data.getJSONObject("taxonomy");
                // The type is the name of the first term, in the order names() returns the keys.
                // A place without terms has none.
                JSONArray tid = taxonomy.names();
                if (tid != null) {
                    // The term values come back in the same order as the keys in tid.
                    JSONArray terms = taxonomy.toJSONArray(tid);
                    // Each term is re-parsed from its string form before its name is read.
                    JSONObject term = new JSONObject(terms.get(0).toString());
                    String type = term.getString("name");
                    TextView tv_type = (TextView) findViewById(R.id.retailer_type);
                    tv_type.setText("Type: " + type);
                }
                                
                // missing values arrive as the string "null"
                if(phone != null && !phone.equals("null")) {
                    TextView tv_phone = (TextView) findViewById(R.id.retailer_phone);
                    tv_phone.setText("Phone: " + phone);
                }
                if(email != null && !email.equals("null")) {
                    TextView tv_email = (TextView) findViewById(R.id.retailer_email);
                    tv_email.setText("Email: " + email);
                }
                if(website != null && !website.equals("null")) {
                    TextView tv_website = (TextView) findViewById(R.id.retailer_website);
                    tv_website.setText("Website: " + website);
                }
                if(address != null && !address.equals("null")) {
                    TextView tv_address = (TextView) findViewById(R.id.retailer_address);
                    tv_address.setText("Address: " + address);
                }
                
            } 
            catch (JSONException e) {                
                // A JSONException at any step leaves every later view unset, but the dialog below
                // is still dismissed.
                e.printStackTrace();
            }           
           
            mDialog.dismiss();
        }
    }

}
