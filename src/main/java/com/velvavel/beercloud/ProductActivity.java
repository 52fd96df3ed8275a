/*
 * Shows one beer product: it fetches the node named by the nid extra, fills in its title, stats
 * and description, and then loads its preview image. Sync sets mNode_title, mPath, mBrand and
 * mPreview_nid, which the menu, share text and buttons read later, so until Sync finishes those
 * are null or 0. A favourite check starts alongside the fetch. The menu and buttons lead to home,
 * the tasting-note editor, sharing, a retailer search near the last known location, the notes list
 * and the brewer page.
 */
package com.velvavel.beercloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bridera.drupalcloud.CCKHelper;
import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;
import com.bridera.loc.utils.ILastLocationFinder;
import com.bridera.loc.utils.PlatformSpecificImplementationFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends Activity {
    private int mNid;
    /**
     * Id of the first product image, or 0 when there is none or parsing failed.
     */
    private int mPreview_nid;
    /**
     * Node id of the brewer. It is 0 when the beer has no brand or the load failed.
     */
    private int mBrand;
    /**
     * Stays null until Sync parses the node. onRestart treats null as a sign that the load never
     * completed.
     */
    private String mNode_title;
    private ProgressDialog mDialog;
    private int mUid;
    private String mPreview_link;
    private String mPath;
    protected ILastLocationFinder lastLocationFinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Bundle extrasBundle = getIntent().getExtras();
        mNid = extrasBundle.getInt("nid");
        mPreview_link = extrasBundle.getString("image");

        // A single dialog is reused for Sync's progress through showDialog(String).
        mDialog = new ProgressDialog(this);
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("Beer");

        String PREFS_AUTH = getString(R.string.sharedpreferences_name);
        SharedPreferences settings = getSharedPreferences(PREFS_AUTH, MODE_PRIVATE);
        // Zero when no user is signed in. It is passed to the favourite check.
        mUid = settings.getInt("uid", 0);

        // The product fetch and the favourite check run as separate tasks.
        new Sync().execute();
        new UIUtils.CheckFav(this, mUid, mNid).execute();
    }

    /**
     * An overload of the framework's showDialog(int): it shows the shared progress dialog with the
     * given text.
     */
    public void showDialog(String msg) {
        mDialog.setMessage(msg);
        mDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item ids 1 to 3 are the cases switched on in onMenuItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "Home").setIcon(R.drawable.ic_menu_search);
        menu.add(1, 2, Menu.NONE, "Write Tasting Notes").setIcon(
                android.R.drawable.ic_menu_edit);
        menu.add(Menu.NONE, 3, Menu.NONE, "Share").setIcon(android.R.drawable.ic_menu_send);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                UIUtils.goHome(this);
                break;

            case 2:
                Intent i = new Intent(this, NoteEditActivity.class);
                // No cid is passed, so the editor starts a new note for this beer.
                i.putExtra("title", mNode_title);
                i.putExtra("nid", mNid);
                startActivityForResult(i, NoteEditActivity.WRITE_TASTING_NOTES_CODE);
                break;

            case 3:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Great beer - " + mNode_title);
                // The shared text is the beer title followed by the site address joined with the
                // node's path.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I enjoyed " + mNode_title + " http://hopsite.example/" + mPath);
                startActivity(sendIntent);
                break;

            default:
                break;
        }
        // Every selection, handled or not, is also passed to the superclass.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A null title means the product never loaded, so the user is sent to Shell instead.
        if (mNode_title == null) {
            Intent i = new Intent(this, Shell.class);
            startActivity(i);
        }
    }

    public void onClickUpdateFav(View target) {
        UIUtils.onClickUpdateFav(target, this, mNid, mNode_title);
    }

    public void onHomeClick(View v) {
        UIUtils.goHome(this);
    }

    public void onFinderClick(View target) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Waiting for location data...");
        dialog.show();

        lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
        // Takes the best fix within MAX_DISTANCE whose time is no earlier than now minus MAX_TIME.
        Location lastKnownLocation = lastLocationFinder.getLastBestLocation(BeerCloudConstants.MAX_DISTANCE,
                System.currentTimeMillis() - BeerCloudConstants.MAX_TIME);

        // Without a recent fix the search cannot be centred, so a warning is shown instead.
        if (lastKnownLocation == null) {
            // alert dialog
            dialog.dismiss();
            UIUtils.noLocationWarning(this);
        } else {
            // Launch the retailer finder activity
            Intent i = new Intent(this, Search.class);
            i.putExtra("nid", mNid);
            i.putExtra("type", "findbeer");
            i.putExtra("latitude", lastKnownLocation.getLatitude());
            i.putExtra("longitude", lastKnownLocation.getLongitude());
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dialog.dismiss();
            startActivity(i);
        }
    }

    public void onViewNotesClick(View target) {
        Intent i = new Intent(this, TastingNotesActivity.class);
        i.putExtra("nid", mNid);
        i.putExtra("title", mNode_title);
        startActivity(i);
    }

    public void onBrewerClick(View target) {
        Intent i = new Intent(this, BrandActivity.class);
        // Uses 0 when Sync has not set a brand.
        i.putExtra("nid", mBrand);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Fetches the product node in the background and fills the screen from it on the UI thread.
     */
    private class Sync extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            publishProgress("Receiving the product information from hopsite.example...");

            JSONServerClient mycloud = new JSONServerClient(ProductActivity.this,
                    getString(R.string.sharedpreferences_name), getString(R.string.SERVER),
                    getString(R.string.API_KEY), getString(R.string.DOMAIN), getString(R.string.ALGORITHM), Long
                            .parseLong(getString(R.string.SESSION_LIFETIME)));
            String s = "";
            try {
                s = mycloud.nodeGet(mNid, getString(R.string.PRODUCT_FIELDS));
            } catch (ServiceNotAvailableException e) {
                e.printStackTrace();
                // The exception message takes the place of the response, so onPostExecute parses
                // it and shows it in the toast when parsing fails.
                s = e.getMessage();
            }
            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jso = new JSONObject(result);
                // "#data" carries the node as a JSON string, which is parsed again.
                JSONObject jso1 = new JSONObject(jso.getString("#data"));

                mNode_title = jso1.getString("title");
                mPath = jso1.getString("path");

                TextView tv = (TextView) findViewById(R.id.node_title);
                tv.setText(mNode_title);

                JSONArray jsa = new JSONArray(jso1.getString("iids"));
                // The first image id is used for the preview. An empty "iids" array leaves it 0.
                mPreview_nid = jsa.optInt(0);

                String output = "";

                CCKHelper cck = new CCKHelper(jso1);

                // unWrap results are compared below with the text "null", which is treated as an
                // empty field.
                String abv = cck.unWrap("field_abv");
                String srm = cck.unWrap("field_srm");
                String ibu = cck.unWrap("field_ibu");
                // A beer without a brand keeps mBrand at 0.
                String brand = cck.unWrap("field_brand", "nid");
                // For example, the brand "123" gives mBrand 123.
                mBrand = brand.equals("null") ? 0 : Integer.valueOf(brand);

                // Each stat is followed by five spaces, and a missing value reads N/A. For
                // example, ABV "5.2" with SRM "null" gives "ABV: 5.2     SRM: N/A     ".
                output += "ABV: " + (abv.equals("null") ? "N/A     " : abv + "     ");
                output += "SRM: " + (srm.equals("null") ? "N/A     " : srm + "     ");
                output += "IBU: " + (ibu.equals("null") ? "N/A     " : ibu + "     ");
                output += "\n\n";
                String self_style = cck.unWrap("field_self_style");
                output += "Style: " + (self_style.equals("null") ? "N/A     " : self_style);
                output += "\n\n";
                // fromHtml turns the HTML body into styled text, and appending it to a String
                // keeps only its plain characters.
                output += Html.fromHtml(jso1.getString("body"), null, null);
                output += "\n\n";
                String best_with = cck.unWrap("field_best_with");
                output += (best_with.equals("null") ? "" : "Best With: " + best_with + "\n\n");
                TextView tvd = (TextView) findViewById(R.id.description);
                Button notes_count = (Button) findViewById(R.id.btn_view_notes);
                // Appends the count to the button's existing label. For example, a count of 3 adds
                // " (3)".
                notes_count.setText(notes_count.getText() + " (" + jso1.getString("comment_count") + ")");
                tvd.setText(output);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ProductActivity.this, result, Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed whether or not parsing succeeded.
            mDialog.dismiss();
            // The image load starts only after parsing; after a failure it runs with a preview id
            // of 0.
            new UIUtils.LogoLoader(ProductActivity.this, mPreview_nid, mPreview_link, R.id.node_icon).execute();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            // Receives the message from publishProgress on the UI thread.
            showDialog(msg[0]);
        }
    }

}
