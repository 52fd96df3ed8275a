/*
 * Shows the signed-in user's favorite places as a list and opens a place's detail screen when a
 * row is tapped. onCreate reads the stored user id and starts a background task. The task asks the
 * server for the user_favorites view's block_3, turns each returned row into a map of display
 * strings, and stores the maps in mCtn. When the task finishes, a SimpleAdapter binds those maps
 * to the list rows, and a tap reads the same list by position to get the node id. The task's first
 * progress update shows the progress dialog, and posting its result dismisses it.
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

public class FavPlacesListActivity extends ListActivity {

    /**
     * One map per list row, with keys nid, title, flag_content_node_timestamp,
     * flag_counts_node_count and location_city, and every value a string. Each row's position in
     * the list equals its index here.
     */
    private ArrayList<HashMap<String, String>> mCtn;

    private ProgressDialog mDialog;

    /**
     * User id read from the app's private preferences, or 0 when no uid has been stored.
     */
    private int mUid;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodes_list);
        ((TextView)findViewById(R.id.title_text)).setText("Favorite Places");
        ((TextView)findViewById(android.R.id.empty)).setText(R.string.empty_favorites);
        mDialog = new ProgressDialog(this);
        // Starts empty; the background task later replaces it with a newly built list of rows.
        mCtn = new ArrayList<HashMap<String,String>>();

		String PREFS_AUTH = getString(R.string.sharedpreferences_name);
		SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
		mUid = settings.getInt("uid", 0);

        // The network call runs off the main thread, and its rows reach the screen only in
        // onPostExecute.
        new GetPlaceList().execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) { 
      super.onListItemClick(l, v, position, id);
      Intent i = new Intent(this, RetailerActivity.class);
      // The row map keeps nid as a string, so it is parsed back to an Integer for the extra.
      i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
      // CLEAR_TOP: if a RetailerActivity is already in the back stack, the activities above it are
      // finished instead of stacking another copy.
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    private class GetPlaceList extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
	        // Delivered to onProgressUpdate on the main thread, which shows the dialog with this
	        // text.
	        publishProgress("Receiving your favorite beer list from hopsite.example...");
	        JSONServerClient mycloud = new JSONServerClient(FavPlacesListActivity.this, getString(R.string.sharedpreferences_name),
	        		getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), 
	        		Long.parseLong(getString(R.string.SESSION_LIFETIME)));	        
	        DateFormat df = DateFormat.getDateTimeInstance();

        	try {
		        // The argument list is a bracketed array holding only the user id, so uid 42 gives
		        // "[42]".
		        String result = mycloud.viewsGet("user_favorites", "block_3", '[' + Integer.toString(mUid) + ']', 0, 0);

	            //Convert the result to json string array
            	JSONObject jso = new JSONObject(result);
            	// The #data member holds the rows as a JSON array encoded in a string, so that
            	// string is parsed a second time.
            	JSONArray jsa = new JSONArray(jso.getString("#data"));

            	mCtn = new ArrayList<HashMap<String, String>>();
                for(int i=0; i<jsa.length(); i++) {
                    JSONObject jso1 = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("nid", Integer.toString(jso1.getInt("nid")));
                    item.put("title", jso1.getString("node_title"));
                    // The timestamp is in seconds and is multiplied by 1000 to get milliseconds,
                    // so "1300000000" becomes 1300000000000 ms before it is formatted in the
                    // device's locale.
                    Date date = new Date(Long.valueOf(jso1.getString("flag_content_node_timestamp")) * 1000);
                    item.put("flag_content_node_timestamp", "added: " + df.format(date));
                    item.put("flag_counts_node_count", jso1.getString("flag_counts_node_count") + " fans");
                    item.put("location_city", jso1.getString("location_city"));
                    mCtn.add(item);
                }

			} catch (JSONException e) {
				// A failure keeps any rows added before it. onPostExecute still runs and shows
				// those rows, or the empty-list text if there are none.
				e.printStackTrace();
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
			}


			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The key and view-id arrays pair by index: title goes to h1, timestamp text to h2,
			// fan count to flag_num, and city to unit.
			SimpleAdapter retailers = new SimpleAdapter(FavPlacesListActivity.this, 
	        		mCtn,
	        		R.layout.nodes_list, 
                    new String[] {"title", "flag_content_node_timestamp", "flag_counts_node_count", "location_city"} , 
                    new int[] {R.id.h1, R.id.h2, R.id.flag_num, R.id.unit});
	        setListAdapter(retailers);
			mDialog.dismiss();

		}
		@Override
		protected void onProgressUpdate(String... msg) {
			showDialog(msg[0]);
		}

		public void showDialog(String msg) {
			mDialog.setMessage(msg);
			mDialog.show();
		}
    	
    }
  
}
