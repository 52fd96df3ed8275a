/*
 * Lists search results, or nearby retailers that sell a beer, depending on the "type" extra.
 * onCreate starts FindBeer for "findbeer" and SearchRemote for any other type. Each task reads a
 * JSON array from the first line of an HTTP response in the background, turns its rows into maps
 * in mCtn, and binds them to the list in onPostExecute. When no rows come back, an alert appears
 * instead. Clicking a row uses mType and the row's "nid" to open the matching detail screen. Both
 * tasks share one progress dialog.
 */
package com.velvavel.beercloud;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search extends ListActivity {
    /**
     * Rows from the last fetch. Each has "nid", "title" and "count", plus "address" and "distance"
     * for retailers or "image" for search results.
     */
    private ArrayList<HashMap<String, String>> mCtn;
    private ProgressDialog mDialog;

    /**
     * The branches here handle "product", "brand", "barcode", "style" and "findbeer".
     */
    private String mType;
    /**
     * Kept so the background tasks can read the query, nid and coordinates.
     */
    private Bundle mExtras;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent i = null;
        // Product, barcode and style results all open the product screen and pass along the row's
        // image.
        if (mType.equals("product") || mType.equals("barcode")
                || mType.equals("style")) {
            i = new Intent(this, ProductActivity.class);
            i.putExtra("nid",
                    Integer.valueOf(mCtn.get(position).get("nid")));
            i.putExtra("image", mCtn.get(position).get("image"));
        } else if (mType.equals("brand")) {
            i = new Intent(this, BrandActivity.class);
            i.putExtra("nid",
                    Integer.valueOf(mCtn.get(position).get("nid")));
            i.putExtra("image", mCtn.get(position).get("image"));
        } else if (mType.equals("findbeer")) {
            // Retailer rows carry no image, so only the nid is passed.
            i = new Intent(this, RetailerActivity.class);
            i.putExtra("nid",
                    Integer.valueOf(mCtn.get(position).get("nid")));
        }
        // An existing instance of the target screen is brought forward and the screens above it
        // are cleared.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodes_list);

        mExtras = getIntent().getExtras();
        mType = mExtras.getString("type");
        mDialog = new ProgressDialog(this);
        mCtn = new ArrayList<HashMap<String, String>>();

        // With a "content" query the title echoes it; without one, the screen is titled as the
        // beer finder.
        if (mExtras.getString("content") != null) {
            TextView tv = (TextView) findViewById(R.id.title_text);
            tv.setText("Search for '" + mExtras.getString("content") + "'");
        } else {
            TextView tv = (TextView) findViewById(R.id.title_text);
            tv.setText("Places near you that sell the beer.");
        }

        try {
            // Only "findbeer" uses the location extras; every other type goes through
            // SearchRemote.
            if (mType.equals("findbeer"))
                new FindBeer().execute();
            else 
                new SearchRemote().execute();

            ListView lv = getListView();
            // Typing on the list filters the rows.
            lv.setTextFilterEnabled(true);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public void showDialog(String msg) {
        mDialog.setMessage(msg);
        mDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one matched in onMenuItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "BeerCloud Home").setIcon(
                android.R.drawable.ic_menu_search);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Handle item selection
        boolean flag;

        // Id 1 opens the home shell and consumes the event; every other id goes to the superclass.
        switch (item.getItemId()) {
        case 1:
            Intent i = new Intent(this, Shell.class);
            startActivity(i);
            flag = true;
            break;

        default:
            flag = super.onMenuItemSelected(featureId, item);
        }
        return flag;

    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    /**
     * Asks the finder endpoint for retailers near the latitude and longitude extras that sell the
     * beer with the "nid" extra.
     */
    private class FindBeer extends AsyncTask<Object, String, Object> {
        protected Object doInBackground(Object... params) {
            // remember, cannot modify User Interface within this method
            publishProgress("Receiving retailer information from brewhub.example...");
            try {
                // Bundle.getDouble returns 0.0 for a missing coordinate, and that 0.0 is sent as
                // is.
                URL url = new URL("http://" + getString(R.string.DOMAIN)
                        + "/beercloud.finder.json?nid="
                        + mExtras.getInt("nid") + "&latitude=" + mExtras.getDouble("latitude") + "&longitude=" + mExtras.getDouble("longitude"));
                
                InputStream mystream = url.openStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        mystream));

                // Only the first line of the response is parsed, so the whole array must arrive on
                // one line.
                JSONArray jsa = new JSONArray(br.readLine());

                mCtn = new ArrayList<HashMap<String, String>>();
                // "####.#" keeps at most one decimal digit. For example, 1609 m times
                // 0.000621371192 is about 0.9998 miles, which is shown as "1".
                DecimalFormat df = new DecimalFormat("####.#");
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("nid", "" + jso.getInt("nid"));
                    item.put("title", jso.getString("title"));
                    // Joined as street, city, state and zip, for example "1 Main
                    // St,Springfield,IL-62701".
                    item.put("address", jso.getString("street") + ","
                            + jso.getString("city") + ","
                            + jso.getString("state") + "-"
                            + jso.getString("zip"));
                    // convert from meter to mile
                    item.put("distance",
                            df.format(jso.getDouble("distance") * 0.000621371192));
                    String num = jso.getString("count");
                    // A missing count arrives as "null" and is shown as 0.
                    if ("null".equals(num))
                        num = "0";
                    item.put("count", num);                    
                    mCtn.add(item);
                }
            } catch (Exception e) {
                // Any network or JSON failure keeps the rows parsed so far. If it fails before the
                // new list is created, the previous list is kept.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Always binds an adapter, so an empty result reaches the alert below.
         */
        protected void onPostExecute(Object result) {

            // The four keys map in order onto the four views of a retailer row.
            SimpleAdapter retailers = new SimpleAdapter(Search.this, mCtn,
                    R.layout.retailers_list, new String[] { "title",
                            "address", "distance", "count" }, new int[] {
                            R.id.text1, R.id.text2, R.id.text3, R.id.fav_num });
            setListAdapter(retailers);
	        
            mDialog.dismiss();
            // When nothing was found, the only button closes this screen.
            if (retailers.isEmpty()) {
                final AlertDialog.Builder adbuilder = new AlertDialog.Builder(
                        Search.this);
                adbuilder.setNegativeButton("Go Back",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface,
                                    int i) {
                                Search.this.finish();
                            }
                        });

                AlertDialog ad = adbuilder.create();
                String out = "Sorry, BeerCloud's Beer Finder cannot locate any retailers near you selling this beer. BeerCloud gets the sales data from local beer distributors in the states listed below:\n\n";
                out = out
                        + "* California\n\n"
                        + "* District Of Columbia\n\n"
                        + "* Florida\n\n"
                        + "* Illinois\n\n"
                        + "* Kansas\n\n"
                        + "* Massachusetts\n\n"
                        + "* Maryland\n\n"
                        + "* New Jersey\n\n"
                        + "* New York\n\n"
                        + "* Texas\n\n"
                        + "* Virginia\n\n"
                        + "* Wisconsin\n\n";
                out = out
                        + "To help improve Beer Finder coverage, please encourage your local craft and specialty beer wholesaler to become a Brew Hub member. For more information on the Beer Finder, visit http://brewhub.example/beer-finder.";

                ad.setMessage(out);

                ad.show();
            }

        }

        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }
    }

    /**
     * Picks the endpoint from mType: title search for product or brand, barcode lookup, or style
     * listing.
     */
    private class SearchRemote extends AsyncTask<Object, String, Object> {
        protected Object doInBackground(Object... params) {
            // remember, cannot modify User Interface within this method
            publishProgress("Receiving brand or product information from brewhub.example...");
            // Cleared before the request, so a failure leaves an empty list and leads to the
            // no-results alert.
            mCtn = new ArrayList<HashMap<String, String>>();

            try {
                URL url = null;
                if (mType.equals("product") || mType.equals("brand")) {
                    String content = mExtras.getString("content");
                    url = new URL("http://" + getString(R.string.DOMAIN)
                            + "/beercloud.search.json?type=" + mType
                            + "&title=" + (content == null ? null : URLEncoder.encode(content, "UTF-8")));

                } else if (mType.equals("barcode")) {
                    url = new URL("http://" + getString(R.string.DOMAIN)
                            + "/mobile.json?barcode="
                            + mExtras.getString("content"));
                } else if (mType.equals("style")) {
                    url = new URL("http://" + getString(R.string.DOMAIN)
                            + "/beercloud.style.json?tid="
                            + mExtras.getString("content"));

                }

                InputStream mystream = url.openStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        mystream));

                // As in FindBeer, the array must fit on the first line of the response.
                JSONArray jsa = new JSONArray(br.readLine());
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("nid", "" + jso.getInt("nid"));
                    item.put("title", jso.getString("title"));
                    item.put("image", jso.getString("image"));
                    // The count is copied as is, with no "null" replacement here.
                    item.put("count", jso.getString("count"));
                    mCtn.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }

        protected void onPostExecute(Object result) {

            // Binds title, image and count to the text, icon and count views of each row.
            SimpleSearchAdapter sa = new SimpleSearchAdapter(
                    Search.this,
                    mCtn,
                    R.layout.list_item_1, 
                    new String[]{ "title", "image", "count" },
                    new int[] { R.id.text, R.id.search_icon, R.id.fav_num });
            setListAdapter(sa);

            mDialog.dismiss();
            // For an empty result, the alert offers the missing-product form or a fresh search in
            // the home shell.
            if (sa.isEmpty()) {
                final AlertDialog.Builder adbuilder = new AlertDialog.Builder(
                        Search.this);

                // The title repeats the query text from the extras.
                adbuilder.setTitle("No Results For: "
                        + mExtras.getString("content"));

                adbuilder.setPositiveButton("Submit New ProductActivity",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface,
                                    int i) {

                                Intent intent = new Intent(Search.this,
                                        MissingProductInfoSubmissionForm.class);
                                startActivity(intent);
                            }
                        });

                adbuilder.setNegativeButton("New Search",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface,
                                    int i) {
                                Intent intent = new Intent(Search.this,
                                        Shell.class);
                                startActivity(intent);
                            }
                        });
                AlertDialog ad = adbuilder.create();
                ad.setMessage("Sorry, did not find the beer information you requested.");
                ad.show();
            }
            

        }
    }

}
