/*
 * Shows a paged list of tasting notes for one beer, identified by the "nid" and "title" intent
 * extras, with a menu item to write a new note. A pageable adapter draws each row and also
 * receives the list's scroll events; it gets its data from CommentsDataLoaderHandler. The handler
 * starts one CommentsPageTask per page, which fetches ten comments at a given offset, parses them
 * into maps and returns them through resultAvailable to the stored callback. mNid is shared by the
 * menu action and every page request.
 */
package com.velvavel.beercloud;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.androidpageablelistview.AbstractPageableAdapter;
import com.google.androidpageablelistview.DataLoaderHandler;
import com.google.androidpageablelistview.DataResponseHandler;
import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TastingNotesActivity extends ListActivity {
	private String mTitle;
	private int mNid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nodes_list);
		
		// Get the extra bundle information passed into this activity
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; mNid is then sent with every page request and
        // with the write-note intent.
        mNid = extras.getInt("nid");
        mTitle = extras.getString("title");
        
        final TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("Notes for " + mTitle);

        final TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setText(R.string.empty_tasting_notes_for_beer);


       	ListView listView = (ListView) findViewById(android.R.id.list);

       	CommentsDataLoaderHandler handler = new CommentsDataLoaderHandler();
       	CommentsPageableAdapter adapter = new CommentsPageableAdapter(listView, this, R.layout.loading, handler);
       	// The same object is the adapter and the scroll listener, so it sees both the rows it
       	// draws and how far the user has scrolled.
       	listView.setAdapter(adapter);
       	listView.setOnScrollListener(adapter);
	}
	
   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tasting_notes, menu);
        return true;
    }
    
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.write:
            	Intent i = new Intent(this, NoteEditActivity.class);
            	i.putExtra("title", mTitle);
            	i.putExtra("nid", mNid);

                // onActivityResult ignores every result, so the list is not reloaded after a note
                // is written.
                startActivityForResult(i, NoteEditActivity.WRITE_TASTING_NOTES_CODE);
                break;
            default:
                break;
        }

        // Every item, including the write action, still goes on to the superclass.
        return super.onMenuItemSelected(featureId, item);
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
    }
    
    private class CommentsPageableAdapter extends AbstractPageableAdapter<HashMap<String, String>> {

        public CommentsPageableAdapter(ListView listView, Context context, int loadingViewResourceId, DataLoaderHandler<HashMap<String, String>> dataLoaderHandler) {
               super(listView, context, loadingViewResourceId, dataLoaderHandler);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
            	// Inflated with the parent but not attached, so the row's layout params apply and
            	// the list adds the view itself.
            	convertView = getLayoutInflater().inflate(R.layout.tasting_notes_row, parent, false);
            }
            
            // Each item is a map built in CommentsPageTask with the keys subject, comment, name
            // and timestamp; the timestamp is already a formatted date string.
            HashMap<String, String> hm = getItem(position);

            TextView v = (TextView) convertView.findViewById(R.id.tasting_subject);
            v.setText(hm.get("subject"));
            
            TextView v1 = (TextView) convertView.findViewById(R.id.tasting_comment);
            v1.setText(hm.get("comment"));
            
            TextView v2 = (TextView) convertView.findViewById(R.id.tasting_name);
            v2.setText(hm.get("name"));
            
            TextView v3 = (TextView) convertView.findViewById(R.id.tasting_timestamp);
            v3.setText(hm.get("timestamp"));
            
            return convertView;
        }
    }


    /**
     * Holds every comment loaded so far in mValues plus the callback of the request in flight.
     * getValues either replays mValues or loads the first page; getNext loads the page after what
     * mValues holds. Each load replaces mCallback, so only the latest request's callback is
     * answered.
     */
    private class CommentsDataLoaderHandler implements DataLoaderHandler<HashMap<String, String>>, DataResponseHandler<CommentsDataResult>{
        private DataLoaderHandler.DataLoadedCallback<HashMap<String, String>> mCallback;
        private boolean mLoading;
        private ArrayList<HashMap<String, String>> mValues = new ArrayList<HashMap<String, String>>();
        /**
         * Starts at 51, the limit reported to the adapter through getMaxItems.
         */
        private int mMaxItems = MAX_ITEMS;
        private final static int MAX_ITEMS = 51;
        private final static int MAX_SIZE_PER_PAGE = 10;

        @Override
        public int getMaxItems() {
               return mMaxItems;
        }

        @Override
        public void getNext(DataLoaderHandler.DataLoadedCallback<HashMap<String, String>> dataLoadedCallback) {
               mLoading = true;
               mCallback = dataLoadedCallback;
               // The offset is the number of comments already held, so after two full pages of ten
               // the next request starts at 20.
               new CommentsPageTask(this).execute(mValues.size());
        }

        @Override
        public void getValues(DataLoaderHandler.DataLoadedCallback<HashMap<String, String>> dataLoadedCallback) {
               if (mValues.isEmpty()){
                     mLoading = true;
                     mCallback = dataLoadedCallback;
                     new CommentsPageTask(this).execute(0);
               } else {
                     // Answered from the stored list with no network call, leaving mLoading
                     // unchanged.
                     dataLoadedCallback.dataLoaded(mValues);
               }
        }

        @Override
        public boolean isLoading() {
               return mLoading;
        }

        @Override
        public void resultAvailable(int taskId, CommentsDataResult dataResult) {
               // Runs on the UI thread from onPostExecute, so mLoading is cleared before the
               // callback can ask for another page.
               mLoading = false;
               // A page that failed to load ends the list.
               if (dataResult == null || dataResult.values == null) {
                     mCallback.dataLoaded(new ArrayList<HashMap<String, String>>());
                     return;
               }
               if (mMaxItems == 0){
                     mMaxItems = dataResult.maxItems;
               }
               // Appended before the callback so the next getNext computes its offset from the new
               // total; only the new page is passed on.
               mValues.addAll(dataResult.values);
               mCallback.dataLoaded(dataResult.values);
        }

        /**
         * Fetches one page on a background thread and reports to the handler from onPostExecute,
         * so every change to the handler's state happens on the UI thread.
         */
        private class CommentsPageTask extends AsyncTask<Integer, Void, CommentsDataResult> {
               private DataResponseHandler<CommentsDataResult> mResponseHandler;

               private CommentsPageTask(DataResponseHandler<CommentsDataResult> responseHandler) {
                     mResponseHandler = responseHandler;
               }

               @Override
               protected CommentsDataResult doInBackground(Integer... params) {
                     int start = params[0];
                     ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>(MAX_SIZE_PER_PAGE);
                     
         	        // Built anew for each page from string resources; SESSION_LIFETIME must parse
         	        // as a long, or Long.parseLong throws before any request.
         	        final JSONServerClient velvavel = new JSONServerClient(
           			TastingNotesActivity.this,
        					getString(R.string.sharedpreferences_name),
  							getString(R.string.SERVER),
  							getString(R.string.API_KEY),
  							getString(R.string.DOMAIN),
  							getString(R.string.ALGORITHM),
  							Long.parseLong(getString(R.string.SESSION_LIFETIME)));
         	                     
                     // Stays null if the request fails, and has no values if the JSON parsing
                     // fails. resultAvailable then ends the list.
                     CommentsDataResult result = null;
                     try {
                         // Asks for at most MAX_SIZE_PER_PAGE comments starting at offset start.
                         String resultString = velvavel.commentLoadNodeComments(mNid, MAX_SIZE_PER_PAGE, start);
                         result = new CommentsDataResult();

	          			JSONObject jso = new JSONObject(resultString);
	          			// The "#data" value is read as text and parsed a second time into the
	          			// comment array.
	          			JSONArray jsa = new JSONArray(jso.getString("#data"));
	          			
	          			// Dates are formatted in the default style of the device's default locale.
	          			DateFormat df = DateFormat.getDateInstance();
	
	   				    for (int i=0; i<jsa.length();i++) {
	   				    	JSONObject comment = jsa.getJSONObject(i);
	   				    	
	   				    	HashMap<String, String> item = new HashMap<String, String>();
	   					    
	   					    item.put("subject",comment.getString("subject"));
	   					    item.put("comment",comment.getString("comment"));
	
	   					    Date date=new Date(Long.valueOf(comment.getString("timestamp"))*1000L); // *1000 is to convert seconds to milliseconds
	   					    item.put("timestamp", df.format(date));
	   					    item.put("name",comment.getString("name"));
	
	   					    
	   				    	values.add(item);
	   				    }
	   				    // Assigned only after every comment has parsed, so a JSONException partway
	   				    // through drops the whole page.
	   				    result.values = values;
                         
                     } catch (JSONException e) {
						e.printStackTrace();
					} catch (ServiceNotAvailableException e) {
						e.printStackTrace();
					}
             	                         
                     return result;
               }

               @Override
               protected void onPostExecute(CommentsDataResult result) {
                     // The task id is always 0 and resultAvailable does not read it.
                     mResponseHandler.resultAvailable(0, result);
               }
        }
    }

    /**
     * Carries one parsed page from the background task to the handler.
     */
    private class CommentsDataResult{
        public ArrayList<HashMap<String, String>> values;
        public int maxItems;
  }

}
