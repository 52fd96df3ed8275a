/*
 * Shows the beer lists belonging to the user id stored in shared preferences, and opens the tapped
 * one in BeerListActivity. onCreate reads the uid and starts GetBeerLists. The task requests a
 * REST view, parses each row into a map of nid, title and formatted change time, and fills mCtn.
 * onPostExecute binds mCtn to the list and dismisses the progress dialog that onProgressUpdate
 * showed. The click handler reads the row at the clicked position from the same mCtn.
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

public class BeerListsListActivity extends ListActivity {

    /**
     * Rows backing the list, each with keys nid, title and node_changed. The task replaces the
     * whole list, and clicks index it by position.
     */
    private ArrayList<HashMap<String, String>> mCtn;
    private ProgressDialog mDialog;
    /**
     * User id sent as the view argument.
     */
    private int mUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nodes_list);

        final TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("My Beer Lists");
        final TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setText(R.string.empty_beer_lists);

        mDialog = new ProgressDialog(BeerListsListActivity.this);
        // Starts empty, so a failed request leaves onPostExecute binding an empty list.
        mCtn = new ArrayList<HashMap<String, String>>();
        String PREFS_AUTH = getString(R.string.sharedpreferences_name);
        SharedPreferences prefs = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
        // Falls back to 0 when no uid was stored, and that 0 is still sent to the view.
        mUid = prefs.getInt("uid", 0);
        // Started last, so mDialog and mCtn already exist when the task's callbacks run.
        new GetBeerLists().execute();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(BeerListsListActivity.this, BeerListActivity.class);
        // The position matches mCtn because the adapter is built from this list. The stored nid
        // string is parsed back to an Integer for the extra.
        i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
        // If BeerListActivity is already in the task, the activities above it are cleared instead
        // of stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Asynchronously load the user's beer lists from the REST service.
     */
    private class GetBeerLists extends AsyncTask<Void, String, Void> {

        /**
         * Request the user's beer lists from the REST service and parse the
         * JSON from the response.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // onProgressUpdate runs on the UI thread, so the dialog appears before the network
            // call.
            publishProgress("Receiving your beer lists from beerhub.example...");

            JSONServerClient mycloud = new JSONServerClient(BeerListsListActivity.this, getString(R.string.sharedpreferences_name), getString(R.string.SERVER),
                    getString(R.string.API_KEY),getString(R.string.DOMAIN),getString(R.string.ALGORITHM), Long.parseLong(getString(R.string.SESSION_LIFETIME)));
            // Timestamp formatter
            DateFormat df = DateFormat.getDateTimeInstance();

            try {
                // The view argument is a JSON array built by hand; for example, uid 42 gives [42].
                String result = mycloud.viewsGet("user_favorites", "block_4", "[" + mUid + "]", 0, 0);

                JSONObject jso = new JSONObject(result);
                // #data holds the rows as a JSON-encoded string, so it is parsed a second time
                // into an array.
                JSONArray jsa = new JSONArray(jso.getString("#data"));
                // A fresh list holds only this response's rows. A JSONException partway through
                // keeps the rows parsed so far.
                mCtn = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jso1 = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    // nid is read as an int, then turned back into a string for the map.
                    item.put("nid", "" + jso1.getInt("nid"));
                    item.put("title", jso1.getString("node_title"));
                    // node_changed is taken as seconds and scaled to milliseconds; for example,
                    // 1000 becomes 1000000.
                    Date date = new Date(Long.valueOf(jso1.getString("node_changed")) * 1000L);
                    item.put("node_changed", "updated: " + df.format(date));
                    mCtn.add(item);
                }
            } catch (JSONException e) {
                // Errors are only logged, so onPostExecute still runs and binds whatever mCtn
                // holds.
                e.printStackTrace();
            } catch (ServiceNotAvailableException e) {
                e.printStackTrace();
            }
            // Results travel through the mCtn field, not the return value.
            return null;
        }

        /**
         * Once the REST service has returned the data display it to the user
         */
        @Override
        protected void onPostExecute(Void result) {

            // Initiate the adapter
            SimpleAdapter beerlists = new SimpleAdapter(BeerListsListActivity.this, mCtn, R.layout.nodes_list, new String[] {
                    "title",
                    "node_changed"
            }, new int[] {
                    R.id.h1,
                    R.id.h2
            });
            // Each row's title goes to h1 and its node_changed to h2. An empty mCtn makes the list
            // show the empty text set in onCreate.
            setListAdapter(beerlists);

            mDialog.dismiss();
        }

        /**
         * Display the progress from the REST service while downloading.
         */
        @Override
        protected void onProgressUpdate(String... msg) {
            showDialog(msg[0]);
        }

        /**
         * Show the progress dialog window while requesting data from REST
         * service.
         */
        public void showDialog(String msg) {
            // One dialog is reused, and its message is replaced on each update.
            mDialog.setMessage(msg);
            mDialog.show();
        }
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }
}
