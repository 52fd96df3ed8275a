/*
 * Lists the user's group events, each with its title, its start and end date-time, and a place
 * line, and opens an event screen when a row is tapped. onCreate reads the stored user id and
 * starts a background task. The task fetches the calendar view's block_3 for that id and parses
 * each row's UTC date strings into dates. It then formats those dates in the device's locale and
 * time zone and collects one map of strings per row in mCtn. onPostExecute binds the maps to
 * three-line rows, and the tap handler looks up the row's nid in the same list by position.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupEventsListActivity extends ListActivity {

	/**
	 * Time zone in which the server writes its date strings. It is used only for parsing; display
	 * uses the device's default zone.
	 */
	String TIMEZONE_DB = "UTC";

    /**
     * One map per row with keys nid, title, datetime and address. Each list position equals its
     * index here.
     */
    private ArrayList<HashMap<String, String>> mCtn;

    private ProgressDialog mDialog;
	
    /**
     * 0 when no uid is stored in the app's private preferences.
     */
    private int mUid;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodes_list);
        ((TextView)findViewById(R.id.title_text)).setText("Group Events");
        ((TextView)findViewById(android.R.id.empty)).setText(R.string.empty_group_events);
        mDialog = new ProgressDialog(this);
        mCtn = new ArrayList<HashMap<String,String>>();

		String PREFS_AUTH = getString(R.string.sharedpreferences_name);
		SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
		mUid = settings.getInt("uid", 0);

        new GetGroupEvents().execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) { 
      super.onListItemClick(l, v, position, id);
      Intent i = new Intent(this, EventActivity.class);
      // The nid is kept as a string in the row map and is parsed back to an Integer here.
      i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
      // If an EventActivity is already in the back stack, the activities above it are finished
      // rather than a new copy being stacked.
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }
    
    private class GetGroupEvents extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
	        publishProgress("Receiving your group events from hopsite.example...");
	        JSONServerClient mycloud = new JSONServerClient(GroupEventsListActivity.this, getString(R.string.sharedpreferences_name),
	        		getString(R.string.SERVER), getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), 
	        		Long.parseLong(getString(R.string.SESSION_LIFETIME)));
	        
	        DateFormat df = DateFormat.getDateTimeInstance();
        	
        	try {
	            // The argument is the user id inside brackets, for example "[7]" for uid 7.
	            String result = mycloud.viewsGet("calendar", "block_3", '[' + Integer.toString(mUid) + ']', 0, 0);
	            
	            //Convert the result to json string array
            	JSONObject jso = new JSONObject(result);
            	// #data is a string that contains the JSON array of rows, so it is parsed again.
            	JSONArray jsa = new JSONArray(jso.getString("#data"));
            	mCtn = new ArrayList<HashMap<String, String>>();
            	
                for(int i=0; i<jsa.length(); i++) {
                    JSONObject jso1 = jsa.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("nid", Integer.toString(jso1.getInt("nid")));
                    item.put("title", jso1.getString("node_title"));
                    
                    // Pattern and zone must match the server's text. A value with time 18:00:00 is
                    // read as 18:00 UTC and would show as 20:00 on a device two hours ahead of
                    // UTC.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone(TIMEZONE_DB));

                    // value2 holds the end and value holds the start. A string that does not fit
                    // the pattern throws ParseException, which ends the loop.
                    Date toDate = formatter.parse(jso1.getString("node_data_field_datetime_field_datetime_value2"));
                    Date fromDate = formatter.parse(jso1.getString("node_data_field_datetime_field_datetime_value"));
                    
                    // Start comes first and end second, each formatted with the device's default
                    // date-time style.
                    item.put("datetime", "Date and Time: " + df.format(fromDate) + " -- " + df.format(toDate));

                    // The location title is compared with the text null. Matching rows show a
                    // prompt instead of the title, city and province.
                    if (jso1.getString("node_node_data_field_location_title").equals("null")) {
                    	item.put("address", "Click to see the address");
                    } else {
                    	item.put("address", jso1.getString("node_node_data_field_location_title") + ", " 
                        		+ jso1.getString("node_node_data_field_location__location_city") + ", " + jso1.getString("node_node_data_field_location__location_province"));
                    }
                    
                    mCtn.add(item);
                	
                	
                }

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				// Any of the three failures keeps the rows added before it and drops the rest; the
				// list shows what remains.
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Keys and view ids pair by index: title goes to h1, datetime to h2, and address to
			// h3.
			SimpleAdapter sa = new SimpleAdapter(
	        		GroupEventsListActivity.this, 
	        		mCtn,
	        		R.layout.nodes_list_three_lines, 
	                new String[] {"title", "datetime", "address"} , 
	                new int[] {R.id.h1, R.id.h2, R.id.h3});
	        setListAdapter(sa);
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
