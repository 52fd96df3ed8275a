/*
 * Lets a signed-in user write a new tasting note (a comment) on a beer node or edit an existing
 * one, and posts it to the server. The node id, comment id and node title arrive as intent extras,
 * and a zero comment id means a new note. A signed-out user is sent to LoginActivity first. An
 * existing note is fetched in onCreate when a user id is already stored, or in onActivityResult
 * after login returns OK. Unsaved text is kept in shared preferences as a draft keyed by node id:
 * onPause writes it and onResume restores it. NoteLoad and NoteSave run the network calls off the
 * UI thread and apply their results in onPostExecute.
 */
package com.velvavel.beercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteEditActivity extends Activity {
    /**
     * Request code that ProductActivity passes to startActivityForResult when it opens this
     * screen.
     */
    public static final int WRITE_TASTING_NOTES_CODE = 1231231;
    private EditText mTitleText;
    private EditText mBodyText;
    /**
     * Comment id of the note being edited. Zero means a new note, which decides whether NoteLoad
     * runs and whether NoteSave sends cid and timestamp.
     */
    private int mCid;
    private int mNid;
    /**
     * User id read from preferences. Zero means not signed in, and NoteLoad compares it with the
     * loaded note's uid.
     */
    private int mUid;
    private String mName;
    private String mNode_title;
    private String mTimestamp;
    private String mHostname;
    private String mMail;
    private String mHomepage;
    /**
     * mPid, mHostname, mThread, mMail and mHomepage are copied from the loaded comment and sent
     * back by NoteSave so an edit keeps them. On a new note they stay 0 or null and are left out
     * of the request.
     */
    private int mPid;
    private String mThread;
    /**
     * Sent with every save: 0 for a new note, or the loaded note's status.
     */
    private int mStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_edit);

        Bundle extrasBundle = getIntent().getExtras();
        // getInt returns 0 for a missing extra, so a caller that passes no cid, as ProductActivity
        // does, starts a new note.
        mNid = extrasBundle.getInt("nid");
        mCid = extrasBundle.getInt("cid");
        mNode_title = extrasBundle.getString("title");

        // The same preferences file holds both the login data and the note draft.
        SharedPreferences settings = getSharedPreferences(getString(R.string.sharedpreferences_name),
                Context.MODE_PRIVATE);
        mUid = settings.getInt("uid", 0);
        mName = settings.getString("name", null);
        if (mUid == 0) {
            // Not signed in yet, ask the user to log in
            Intent intent = new Intent(this, LoginActivity.class);
            // 10001 is the request code that onActivityResult matches to learn the login outcome.
            startActivityForResult(intent, 10001);
        }
        // The fields are filled later in onPostExecute, so the loaded note replaces any draft that
        // populateFields put into the fields. Signed out, the note loads once the user is known.
        if (mCid != 0 && mUid != 0) {
            // If we are editing the existing tasting note
            new NoteLoad().execute(mCid);
        }

        // The fields are looked up after NoteLoad is started. Its onPostExecute is delivered on
        // the UI thread after onCreate returns, so the fields exist by then.
        mTitleText = (EditText) findViewById(R.id.tasting_note_title);
        mBodyText = (EditText) findViewById(R.id.tasting_note_body);

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("Notes for " + mNode_title);
    }

    /**
     * Restores the draft only when it was stored for this same node. For example, a draft saved
     * for nid 42 is ignored when nid 7 is opened, and the following onPause replaces it with nid
     * 7's text.
     */
    private void populateFields() {
        String PREFS_AUTH = getString(R.string.sharedpreferences_name);
        SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);

        int saved_nid = settings.getInt("note_nid", 0);
        if (saved_nid == mNid) {
            // Retrieve from settings
            mTitleText.setText(settings.getString("note_title", null));
            // After a discard the stored values are empty, so the fields come back empty.
            mBodyText.setText(settings.getString("note_body", null));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // In case the activity be interrupted, save the title and body in Preference
        String title = mTitleText.getText().toString();
        String body = mBodyText.getText().toString();

        String PREFS_AUTH = getString(R.string.sharedpreferences_name);
        SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Every pause overwrites the single draft slot, including with empty strings, and ties it
        // to the current node.
        editor.putInt("note_nid", mNid);
        editor.putString("note_title", title);
        editor.putString("note_body", body);
        // commit writes synchronously, so the draft is on disk before the activity can be stopped
        // or killed.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateFields();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request is handled; other request codes are ignored.
        switch (requestCode) {
            case 10001:
                if (resultCode == Activity.RESULT_OK) {
                    SharedPreferences settings = getSharedPreferences(getString(R.string.sharedpreferences_name),
                            Context.MODE_PRIVATE);
                    // Re-read because LoginActivity has just stored the signed-in user.
                    mUid = settings.getInt("uid", 0);
                    mName = settings.getString("name", null);
                    // The existing note could not be loaded in onCreate without a user, so it is
                    // loaded now.
                    if (mCid != 0)
                        new NoteLoad().execute(mCid);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Cancelling login also cancels the edit, and the caller receives
                    // RESULT_CANCELED.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    public void onSaveClick(View target) {
        new NoteSave().execute();
    }

    public void onDiscardClick(View target) {
        String title = mTitleText.getText().toString();
        String body = mBodyText.getText().toString();

        // With both fields empty there is nothing to lose, so no confirmation is asked for.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            finish(); // Nothing to discard, just finish the note edit activity.
        } else {
            // The framework builds this dialog once through onCreateDialog and reuses it on later
            // calls.
            showDialog(R.id.dialog_discard_confirm);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id not handled below yields null.
        AlertDialog dialog = null;

        switch (id) {
            case R.id.dialog_discard_confirm:
                // Cancel only closes the dialog. setCancelable(false) stops the back key from
                // dismissing it, so the user must pick one of the two buttons.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.note_discard_title)
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.note_discard_confirm)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DiscardConfirmClickListener()).setCancelable(false)
                        .create();
                break;

            default:
                break;
        }

        return dialog;
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    /**
     * Runs only when the user confirms the discard. It wipes the stored draft for this node and
     * closes the screen.
     */
    private class DiscardConfirmClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            String PREFS_AUTH = getString(R.string.sharedpreferences_name);
            SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("note_nid", mNid);
            // Putting null removes the keys, so populateFields later reads its null default.
            editor.putString("note_title", null);
            editor.putString("note_body", null);
            editor.commit();
            // Emptied too, since the onPause that follows finish() stores the fields again.
            mTitleText.setText("");
            mBodyText.setText("");
            finish();
        }
    }

    /**
     * Fetches an existing comment by id, checks that it belongs to the signed-in user, fills the
     * fields and keeps the server metadata for NoteSave.
     */
    private class NoteLoad extends AsyncTask<Integer, String, String> {
        /**
         * Created on the UI thread together with the task. It is shown from onProgressUpdate and
         * dismissed in onPostExecute.
         */
        private ProgressDialog proDialog = new ProgressDialog(NoteEditActivity.this);

        @Override
        protected String doInBackground(Integer... cids) {
            // Show the message for the long running job
            publishProgress("Loading the tasting note from hopsite.example ...");

            int cid = cids[0];

            JSONServerClient velvavel = new JSONServerClient(NoteEditActivity.this,
                    getString(R.string.sharedpreferences_name), getString(R.string.SERVER),
                    getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), Long
                            .parseLong(getString(R.string.SESSION_LIFETIME)));

            // Stays empty when the service is unavailable. Parsing "" then throws JSONException,
            // and the catch shows a toast.
            String result = "";
            try {
                result = velvavel.commentLoad(cid);
            } catch (ServiceNotAvailableException e1) {
                e1.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jso = new JSONObject(result);
                // "#data" carries the comment as a JSON string, which is parsed a second time.
                JSONObject jso1 = new JSONObject(jso.getString("#data"));

                mPid = jso1.getInt("pid");
                mHostname = jso1.getString("hostname");
                mStatus = jso1.getInt("status");
                mThread = jso1.getString("thread");
                mName = jso1.getString("name");
                mMail = jso1.getString("mail");
                mHomepage = jso1.getString("homepage");

                // Ownership check: the comment's uid must match the signed-in user.
                if (mUid != jso1.getInt("uid")) {
                    // Not allowed to edit other's tasting note.
                    Toast.makeText(NoteEditActivity.this, "You don't have the write access to this tasting note..",
                            Toast.LENGTH_LONG).show();
                    finish();
                }

                mTitleText.setText(jso1.getString("subject"));
                mBodyText.setText(jso1.getString("comment"));

            } catch (JSONException e1) {
                e1.printStackTrace();
                // Shows the raw server response, or the empty string, as the error text.
                Toast.makeText(NoteEditActivity.this, result, Toast.LENGTH_LONG).show();
            }

            // Dismiss message dialog
            proDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            // Update the message
            proDialog.setMessage(msg[0]);
            // Show the progressBar
            proDialog.show();
        }
    }

    /**
     * Builds the comment JSON from the fields and saved metadata and posts it. If the first save
     * returns -1, it signs in again and retries once.
     */
    private class NoteSave extends AsyncTask<Void, String, Integer> {
        private ProgressDialog proDialog = new ProgressDialog(NoteEditActivity.this);

        @Override
        protected Integer doInBackground(Void... dialogs) {
            // Show the message for the long running job
            publishProgress("Saving the tasting note to hopsite.example ...");

            // Cache the existing node changes
            String title = mTitleText.getText().toString();
            String body = mBodyText.getText().toString();

            JSONServerClient velvavel = new JSONServerClient(NoteEditActivity.this,
                    getString(R.string.sharedpreferences_name), getString(R.string.SERVER),
                    getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), Long
                            .parseLong(getString(R.string.SESSION_LIFETIME)));

            JSONObject cmtObject = new JSONObject();
            try {
                // nid, comment and status are always sent. The remaining keys are added only when
                // they have a value.
                cmtObject.put("nid", mNid);
                cmtObject.put("comment", body);
                cmtObject.put("status", mStatus);
                if (mCid != 0) {
                    // Seconds since the epoch. For example, 12,345,678 ms becomes 12345.
                    Long timestamp = (new Date().getTime()) / 1000;
                    mTimestamp = timestamp.toString();
                    cmtObject.put("cid", mCid);
                    cmtObject.put("timestamp", mTimestamp);
                }
                if (mUid != 0)
                    cmtObject.put("uid", mUid);
                if (mPid != 0)
                    cmtObject.put("pid", mPid);
                // An empty title is left out instead of being sent as an empty subject.
                if (!title.equals(""))
                    cmtObject.put("subject", title);
                // This is the name from preferences, or the one taken from the loaded comment.
                if (mName != null && !mName.equals(""))
                    cmtObject.put("name", mName);
                if (mHostname != null)
                    cmtObject.put("hostname", mHostname);
                if (mThread != null)
                    cmtObject.put("thread", mThread);
                if (mHomepage != null)
                    cmtObject.put("homepage", mHomepage);
                if (mMail != null)
                    cmtObject.put("mail", mMail);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Serialized once, so any retry sends exactly the same payload.
            String temp = cmtObject.toString();

            // -1 marks failure here, both for a thrown exception and for a commentSave result.
            int result = -1; // failed

            try {
                result = velvavel.commentSave(temp);
                if (result == -1) {
                    // Error occurred, try to sign-in and save again
                    String PREFS_AUTH = getString(R.string.sharedpreferences_name);
                    SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);

                    try {
                        // Re-authenticates with the name and password kept in preferences.
                        String secondAttemp = velvavel.userLogin(settings.getString("name", null),
                                settings.getString("pass", null));
                        // storeUserInfo interprets the login response and stores the user data,
                        // reporting whether login succeeded.
                        boolean success = LoginActivity.storeUserInfo(settings, secondAttemp, NoteEditActivity.this, settings.getString("pass", null));
                        if (success) {
                            // Login and save again
                            result = velvavel.commentSave(temp);
                        } else {
                            // Login failed
                            Intent i = new Intent(NoteEditActivity.this, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The save result stays -1, so onPostExecute shows the connection
                            // toast while the login screen opens.
                            startActivityForResult(i, 10001);
                        }
                    } catch (ServiceNotAvailableException e) {
                        e.printStackTrace();
                    }

                }
            } catch (ServiceNotAvailableException e1) {
                e1.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any value other than -1 counts as success.
            if (result != -1) {
                // Node saved success full, finish the activity. The fields are emptied, since the
                // onPause that follows finish() would keep the saved text as a draft.
                NoteEditActivity.this.setResult(Activity.RESULT_OK);
                mTitleText.setText("");
                mBodyText.setText("");
                finish();
            } else {
                Toast.makeText(NoteEditActivity.this,
                        "There is a connection problem with hopsite.example, please try it again.", Toast.LENGTH_LONG)
                        .show();
            }

            // Dismiss message dialog
            proDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            // Update the message
            proDialog.setMessage(msg[0]);
            // Show the progressBar
            proDialog.show();

        }
    }
}
