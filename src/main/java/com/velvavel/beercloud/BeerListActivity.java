package com.velvavel.beercloud;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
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

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one beer list node in two tabs. Sync fills the summary and builds mNodeList, and BeerList
 * uses mNodeList to load the products.
 */
public class BeerListActivity extends TabActivity {

    public static final String TAG_SUMMARY = "Summary";
    public static final String TAG_BEER_LIST = "Beer List";

    private ListView mLv;
    private ProgressDialog mDialog;
    /**
     * Product nids joined with "+", such as "12+34". It starts empty and Sync appends to it, so it
     * is only complete after Sync's onPostExecute.
     */
    private String mNodeList = "";
    private ArrayList<HashMap<String, String>> mCtn;
    private int mNid;
    private String mNode_title;
    /** Set once Sync has read the node, so mNodeList is complete. */
    private boolean mSynced;
    /** Set once the Beer List tab is shown. BeerList starts when both are set. */
    private boolean mListShown;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beerlist);

        final TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(TAG_BEER_LIST);

        // get the nid of the beer list
        Bundle b = getIntent().getExtras();
        // Callers must pass an int "nid" extra. Bundle.getInt returns 0 when the key is absent.
        mNid = b.getInt("nid");

        mDialog = new ProgressDialog(this);

        // Starts empty so the adapter and click handler have a list before BeerList replaces it.
        mCtn = new ArrayList<HashMap<String, String>>();

        // The first tab added becomes current, so its content is created here and Sync starts at
        // once. The second tab's content is created only when it is first selected.
        setupSummaryTab();
        setupBeerListTab();

        // Must be assigned before the Beer List tab is first shown, because mTcf returns mLv as
        // that tab's content.
        mLv = (ListView) findViewById(R.id.node_list);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(BeerListActivity.this, ProductActivity.class);
                // Position indexes mCtn, which must be the same list the current adapter shows.
                // The stored "nid" string is parsed back to an int.
                i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
                // If ProductActivity is already in the task, the activities above it are closed
                // instead of another copy being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simple_menu, menu);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home: {
                UIUtils.goHome(this);
                break;
            }
            case R.id.menu_share: {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // mNode_title stays null until Sync has parsed the node, and string concatenation
                // then shows "null".
                intent.putExtra(Intent.EXTRA_SUBJECT, "Beer List - " + mNode_title);
                intent.putExtra(Intent.EXTRA_TEXT, "I created a beer list: " + mNode_title + " http://beerhub.example/list/" + mNid);
                startActivity(intent);
                break;
            }

        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Show a {@link ProgressDialog} with the given message.
     */
    public void showDialog(String msg) {
        // A single dialog is shared by both tasks, so whichever task finishes first dismisses it.
        mDialog.setMessage(msg);
        mDialog.show();
    }

    /**
     * Set up the {@link TabHost}.
     */
    private void setupSummaryTab() {
        // Setup summary tab
        final TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(TAG_SUMMARY).setIndicator(buildIndicator(R.string.beer_list_summary))
                .setContent(mTcf));
    }

    /**
     * Set up the {@link TabHost}.
     */
    private void setupBeerListTab() {
        // Setup beer list tab
        final TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec(TAG_BEER_LIST).setIndicator(buildIndicator(R.string.beer_list_products))
                .setContent(mTcf));
    }

    /**
     * Build a {@link View} to be used as a tab indicator, setting the requested
     * string resource as its label.
     */
    private View buildIndicator(int textRes) {
        // Inflated against the tab widget for its layout params, but not attached, because addTab
        // attaches the indicator.
        final TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator,
                getTabWidget(), false);
        indicator.setText(textRes);
        return indicator;
    }

    /**
     * {@link TabHost.TabContentFactory} that returns the content view of a tab
     * and starts loading its data.
     */
    private final TabHost.TabContentFactory mTcf = new TabHost.TabContentFactory() {
        // Both tabs use this factory. The tag picks the view and which loader starts, and TabHost
        // calls it once per tab, the first time that tab is shown.
        public View createTabContent(String tag) {
            // An unknown tag returns null.
            View v = null;
            if (tag.equals(TAG_SUMMARY)) {
                v = findViewById(R.id.tab_beer_list_summary);
                new Sync().execute();
            } else if (tag.equals(TAG_BEER_LIST)) {
                v = mLv;
                mListShown = true;
                if (mSynced)
                    new BeerList().execute();
            }

            return v;
        }
    };

    /**
     * Asynchronously load the beer list data.
     */
    private class Sync extends AsyncTask<Object, String, String> {
        /**
         * Request updated beer list data from the REST service.
         */
        @Override
        protected String doInBackground(Object... params) {
            // publishProgress hands the message to onProgressUpdate on the UI thread.
            publishProgress("Receiving the retailer information from beerhub.example...");
            String result = null;
            // SESSION_LIFETIME must parse as a long, or Long.parseLong throws
            // NumberFormatException.
            JSONServerClient mycloud = new JSONServerClient(BeerListActivity.this, getString(R.string.sharedpreferences_name), getString(R.string.SERVER),
                    getString(R.string.API_KEY),getString(R.string.DOMAIN),getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));
            try {
                // If the service is unavailable, result stays null.
                result = mycloud.nodeGet(mNid, getString(R.string.BEER_LIST_FIELDS));
            } catch (ServiceNotAvailableException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Display the progress from the REST service while downloading.
         */
        @Override
        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }

        /**
         * Once the REST service has returned the data display it to the user
         */
        @Override
        protected void onPostExecute(String result) {
            // With no reply the summary keeps its layout defaults and only the dialog goes away.
            if (result == null) {
                mDialog.dismiss();
                return;
            }
            // Parse the JSON returned
            JSONObject jso;
            try {
                jso = new JSONObject(result);
                // "#data" holds the node as an encoded JSON string, so it is parsed a second time.
                jso = new JSONObject(jso.getString("#data"));
                mNode_title = jso.getString("title");
                // Populate the node title display
                TextView tv = (TextView) findViewById(R.id.node_title);
                tv.setText(jso.getString("title"));
                tv = (TextView) findViewById(R.id.beer_list_body);
                tv.setText(jso.getString("body"));
                JSONArray jsa = jso.getJSONArray("field_product");
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso1 = jsa.getJSONObject(i);
                    // For example, nids 12 and 34 give "12+34+". The check below trims this to
                    // "12+34".
                    mNodeList += jso1.getString("nid") + "+";
                }
                // Drop the trailing "+" separator
                if (mNodeList != null && mNodeList.length() > 0) {
                    mNodeList = mNodeList.substring(0, mNodeList.length() - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dismissed whether or not parsing succeeded.
            mDialog.dismiss();
            // A Beer List tab shown while the node loaded gets its products now.
            mSynced = true;
            if (mListShown)
                new BeerList().execute();
        }
    }

    /**
     * Asynchronously load the beer list data.
     */
    private class BeerList extends AsyncTask<Void, String, String> {
        /**
         * Request updated beer list data from the REST service.
         */
        @Override
        protected String doInBackground(Void... params) {
            publishProgress("Receiving the beer sold list of this place from beerhub.example...");
            JSONServerClient mycloud = new JSONServerClient(BeerListActivity.this, getString(R.string.sharedpreferences_name), getString(R.string.SERVER),
                    getString(R.string.API_KEY),getString(R.string.DOMAIN),getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));
            String result = null;
            try {
                // The whole "+"-joined list is sent as one quoted string inside a JSON array, such
                // as ["12+34"].
                result = mycloud.viewsGet("cal_featured_brands", "block_2", "[\"" + mNodeList + "\"]", 0, 0);
            } catch (ServiceNotAvailableException e1) {
                e1.printStackTrace();
                // mCtn keeps the list it had, which onPostExecute shows.
                return null;
            }
            try {
                JSONObject jso = new JSONObject(result);
                // "#data" is a JSON array encoded as a string.
                JSONArray jsa = new JSONArray(jso.getString("#data"));
                // A fresh list is built on the background thread and assigned to mCtn, rather than
                // clearing the list an existing adapter may hold.
                mCtn = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso1 = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("nid", jso1.getString("nid"));
                    item.put("title", jso1.getString("node_title"));
                    String num = jso1.getString("flag_counts_node_count");
                    // org.json's getString returns the text "null" for a JSON null, and that is
                    // shown as a count of 0.
                    if("null".equals(num)) {
                        num = "0";
                    }
                    item.put("count", num);
                    mCtn.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // onPostExecute ignores this value and reads mCtn instead.
            return null;
        }

        /**
         * Display the progress from the REST service while downloading.
         */
        @Override
        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }

        /**
         * Once the REST service has returned the data display it to the user
         */
        @Override
        protected void onPostExecute(String result) {

            // Initiate the adapter
            SimpleAdapter sa = new SimpleAdapter(BeerListActivity.this, mCtn, R.layout.nodes_list_one_line, new String[] {
                    "title",
                    "count"
            }, new int[] {
                    R.id.h1,
                    R.id.fav_num
            });
            mLv.setAdapter(sa);

            mDialog.dismiss();
        }
    }

    /**
     * Has the public void (View) form that android:onClick layout handlers require.
     */
    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }
}
