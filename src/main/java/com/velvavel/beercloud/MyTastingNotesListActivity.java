/*
 * Shows the signed-in user's tasting notes as a list. onCreate reads the stored uid and starts a
 * background task, which fetches a server view for that uid and turns each row of its "#data"
 * array into a map of display strings. When the task finishes, the maps are bound to a three-line
 * list. Tapping a row opens the note editor with that row's node id, node title and comment id, so
 * mCtn is shared by the task, the adapter and the click handler.
 */
package com.velvavel.beercloud;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTastingNotesListActivity extends ListActivity {

	private ProgressDialog mDialog;
	/**
	 * One map per note. The task replaces it as a whole, and the adapter and onListItemClick both
	 * read it by list position.
	 */
	private ArrayList<HashMap<String, String>> mCtn;
	private int mUid;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nodes_list);

		((TextView) this.findViewById(R.id.title_text))
				.setText("Tasting Notes");
		((TextView) this.findViewById(android.R.id.empty))
				.setText(R.string.empty_tasting_notes_for_user);

		mDialog = new ProgressDialog(this);

		mCtn = new ArrayList<HashMap<String, String>>();
		String PREFS_AUTH = getString(R.string.sharedpreferences_name);
		SharedPreferences prefs = this.getSharedPreferences(PREFS_AUTH,
				MODE_PRIVATE);
		// Falls back to 0 when no "uid" is stored; that 0 is still sent to the server as "[0]".
		mUid = prefs.getInt("uid", 0);

		// Started only after mDialog and mCtn exist, because the task's progress update shows the
		// dialog and onPostExecute binds mCtn.
		new GetNoteLists().execute();

	}

	private class GetNoteLists extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			publishProgress("Receiving your tasting notes from HopHouse.example...");
			JSONServerClient mycloud = new JSONServerClient(MyTastingNotesListActivity.this,
					getString(R.string.sharedpreferences_name),
					getString(R.string.SERVER), getString(R.string.API_KEY),
					getString(R.string.DOMAIN),
					getString(R.string.ALGORITHM), Long.parseLong(
						getString(R.string.SESSION_LIFETIME)));

			DateFormat df = DateFormat.getDateTimeInstance();

			try {
				// The argument list is built as bracketed text, so uid 42 is sent as "[42]".
				String result = mycloud.viewsGet("user_favorites",
						"block_5", "[" + mUid + "]", 0, 0);

				JSONObject jso = new JSONObject(result);
				JSONArray jsa = new JSONArray(jso.getString("#data"));
				// Until this line runs, a failed request or parse leaves the empty list from
				// onCreate in place.
				mCtn = new ArrayList<HashMap<String, String>>();

				// looping through all data
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject jso1 = jsa.getJSONObject(i);

					// Storing each json item in variable
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("nid", "" + jso1.getInt("nid"));
					item.put("comments_cid", "" + jso1.getInt("comments_cid"));
					item.put("title", jso1.getString("comments_subject"));
					item.put("node_title", jso1.getString("node_title"));

					// parse the timestamp
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMddHHmm");
					// The field is twelve digits in year, month, day, hour, minute order; the
					// parsed Date is then shown in the device's default date-time style.
					Date date = formatter.parse(jso1
							.getString("comments_timestamp_minute"));

					item.put("comments_timestamp_minute",
							"updated: " + df.format(date));

					String num = jso1.getString("flag_counts_comments_count");

					// The server can send the text "null" for a note with no flags; it is shown as
					// "0 fans".
					if ("null".equals(num)) {
						num = "0";
					}

					item.put("flag_counts_comments_count", num + " fans");
					mCtn.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ServiceNotAvailableException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				// Any of these stops the loop, but rows added before the error stay in mCtn and
				// onPostExecute still binds them.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Keys and view ids pair by position: title to h1, timestamp to h3, fan count to
			// flag_num, node title to h2.
			ListAdapter adapter = new SimpleAdapter(
					MyTastingNotesListActivity.this,
					mCtn,
					R.layout.nodes_list_three_lines,
					new String[] { "title", "comments_timestamp_minute",
							"flag_counts_comments_count", "node_title" },
					new int[] {R.id.h1, R.id.h3, R.id.flag_num, R.id.h2 });

			setListAdapter(adapter);

			// Runs after every fetch, failed or not, so the dialog shown by the progress update is
			// always closed.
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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Show "Edit your tasting note" with data binding
		Intent i = new Intent(this, NoteEditActivity.class);

		// Turns back into an int the number that the task stored as a string.
		i.putExtra("nid", Integer.valueOf(mCtn.get(position).get("nid")));
		i.putExtra("title", mCtn.get(position).get("node_title"));
		i.putExtra("cid", Integer.valueOf(mCtn.get(position).get("comments_cid")));

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(i);
	}
	
	public void onHomeClick(View v) {

	UIUtils.goHome(this);
		
	}

}
