/*
 * Shared helpers for the app's screens. Three AsyncTasks do network or disk work off the UI thread
 * and update views in onPostExecute: LogoLoader fetches a node image, UpdateFav sends a favourite
 * change, and CheckFav reads whether a node is a favourite. onClickUpdateFav flips the favourite
 * button at once and then starts UpdateFav. The rest are navigation, tab-indicator and
 * location-warning helpers, and a stored uid of 0 counts as not logged in throughout.
 */
package com.velvavel.beercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

public class UIUtils {

	/**
	 * Takes the activity, the node id, an optional image path and the id of the ImageView to fill;
	 * that view is looked up only after loading finishes.
	 */
	public static class LogoLoader extends AsyncTask<Void, Void, Bitmap> {
		Activity mCtx;
		int mNid;
		String mInternal_link;
		int mImage_v;
		
		public LogoLoader(Activity _ctx, int _nid, String _link, int _image_v){
	    	mCtx = _ctx;
	    	mNid = _nid;
	    	mInternal_link = _link;
	    	mImage_v = _image_v;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmImg = null;
			try{
				final ImageLoader il = new ImageLoader(mCtx);
		
			 	// get the image
			 	bmImg = il.loadCache(mNid);
			 	if(bmImg != null){
			 		return bmImg;
			 	}
			 	
			 	if(mInternal_link == null){
			 		mInternal_link = il.findImageUrl(mNid);
			 	}
			 	
			 	if(mInternal_link != null){
					// A slash is inserted between the domain and the encoded path, which keeps its
					// own slashes unescaped.
					String imageurl = "http://" + mCtx.getResources().getString(R.string.DOMAIN) + "/" + Uri.encode(mInternal_link,"/");
					bmImg = il.loadCache(imageurl); // try to load from cache
					
					if (bmImg == null) bmImg = il.load(imageurl,""+mNid);
					return bmImg;
			 	}
			 	
			}catch(Exception e){
			    // Any failure in the chain ends with a null result.
			    e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(Bitmap logo) {
		 	ImageView node_image = (ImageView) mCtx.findViewById(mImage_v);
		      	// A null bitmap is passed through unchanged, which clears the ImageView.
		      	node_image.setImageBitmap(logo);
		}
	}
	
	public static class UpdateFav extends AsyncTask<Boolean, Void, Boolean> {
		private int mUid;
		private int mNid;
		private Boolean mFlag;
	    private Activity mCnx;
	    private String mTitle;
	    
	    public UpdateFav(Activity _activity,int _uid, int _nid, Boolean _flag, String _title){
	    	mCnx = _activity;
	    	mUid = _uid;
	    	mNid = _nid;
	    	mFlag = _flag;
	    	mTitle = _title;
	    }
	    
		@Override
	    protected Boolean doInBackground(Boolean... params) {
			Boolean b;
			// With no logged-in user nothing is sent and the result is false, which onPostExecute
			// reports as a sync failure.
			if(mUid == 0) 
				b = false;
			else{
	 	   		final JSONServerClient mycloud = new JSONServerClient(
	 	    				mCnx,
	     	   	    	 	mCnx.getString(R.string.sharedpreferences_name),
	     	   	    	 	mCnx.getString(R.string.SERVER),
	     	           		mCnx.getString(R.string.API_KEY),
	     	           		mCnx.getString(R.string.DOMAIN),
	     	           		mCnx.getString(R.string.ALGORITHM),
	     	           		Long.parseLong(mCnx.getString(R.string.SESSION_LIFETIME)));
	 	   		b = false;
	 	   		try {
	 	   			 // b stays false if the service is unavailable.
	 	   			 b = mycloud.flagFlag("favorites",mNid, mUid, mFlag,true);			    	
	 	          	
	 			} catch (ServiceNotAvailableException e1) {
	 				e1.printStackTrace();
	 			}
			}
			return b;
		}
	
	    @Override
	    protected void onPostExecute(Boolean success) {
	    	// Only failures are shown; the button was already flipped in onClickUpdateFav and is
	    	// not changed back here.
	    	if(!success){
	    		Toast.makeText(mCnx, "Syncing failed for your favorite " + mTitle+".", Toast.LENGTH_LONG).show();
	    	}
	    }
	}
	
	public static class CheckFav extends AsyncTask<Void, Void, Boolean> {
		private int mUid;
		private int mNid;
	    private Activity mCnx;
	    
	    public CheckFav(Activity _activity,int _uid, int _nid){
	    	mCnx = _activity;
	    	mUid = _uid;
	    	mNid = _nid;
	    }
	    
		@Override
	    protected Boolean doInBackground(Void... params) {
			Boolean b;
			// Being logged out and an unreachable service both read as not a favourite, so the
			// button ends up unselected.
			if(mUid == 0) 
				b = false;
			else{
	 	   		final JSONServerClient mycloud = new JSONServerClient(
	 	    				mCnx,
	     	   	    	 	mCnx.getString(R.string.sharedpreferences_name),
	     	   	    	 	mCnx.getString(R.string.SERVER),
	     	           		mCnx.getString(R.string.API_KEY),
	     	           		mCnx.getString(R.string.DOMAIN),
	     	           		mCnx.getString(R.string.ALGORITHM),
	     	           		Long.parseLong(mCnx.getString(R.string.SESSION_LIFETIME)));

	 				b = false;
	 				try {
	 					b = mycloud.flagIsFlagged("favorites",mNid, mUid);
	 				} catch (ServiceNotAvailableException e1) {
	 					e1.printStackTrace();
	 				}
			}
			return b;
		}
	
	    @Override
	    protected void onPostExecute(Boolean fav) {
			final ImageButton btn_fav = (ImageButton) mCnx.findViewById(R.id.btn_fav);
			
			if(fav){
				btn_fav.setSelected(true);
			}else{
				btn_fav.setSelected(false);
			}
	    }
	}
	
	public static void goHome(Context context) {
	    final Intent intent = new Intent(context, Shell.class);
	    // CLEAR_TOP finishes the activities above an existing Shell, so Back does not return to
	    // them.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    context.startActivity(intent);
	}

	public static void onClickUpdateFav(View target,final Activity ctx,final int nid,final String title){
		SharedPreferences settings = ctx.getSharedPreferences(ctx.getString(R.string.sharedpreferences_name), Context.MODE_PRIVATE);
		// 0 is the default when no uid has been stored.
		final int uid = settings.getInt("uid", 0);
		
		if (uid == 0){
			Intent i = new Intent(ctx, LoginActivity.class);
	     	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	// Request code 10001 identifies the login result in the calling activity's
	     	// onActivityResult.
	     	ctx.startActivityForResult(i,10001);
		}else{
	     	ImageButton fav = (ImageButton) target;
	     	// The button's selected state drives the toggle: it is flipped first and the server is
	     	// then told the new value, so the UI never waits on the network.
	     	if(fav.isSelected()){
	     		fav.setSelected(false);
	     		Toast.makeText(ctx,"You no longer like " + title, Toast.LENGTH_LONG).show();
	     		
	     		new UpdateFav(ctx,uid,nid,false, title).execute();
	     	}else{
	     		fav.setSelected(true);
	     		Toast.makeText(ctx,"You like " + title, Toast.LENGTH_LONG).show();
	     		
	     		new UpdateFav(ctx,uid,nid,true, title).execute();
	     	}
		}
	}
	
	public static View buildIndicator(TabActivity cxt, int textRes) {
		TextView indicator = (TextView) cxt.getLayoutInflater().inflate(R.layout.tab_indicator,
				cxt.getTabWidget(), false);
		indicator.setText(textRes);
		return indicator;
	}
	
	public static void noLocationWarning(final Context ctx){
		AlertDialog.Builder adbuilder = new AlertDialog.Builder(ctx);
		adbuilder.setTitle("No Location Provider");
		adbuilder.setPositiveButton("Change the Settings",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// start the system settings menu
				ComponentName c = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
				Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(c);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}
		});
		adbuilder.setNegativeButton("Stop Beer Finder", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				 // Works like goHome: returns to Shell and clears the activities above it.
				 final Intent intent = new Intent(ctx, Shell.class);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    ctx.startActivity(intent);
			}
		});
		
		final AlertDialog ad = adbuilder.create();
		ad.setMessage("Beer Finder requires the location information determined by Wi-Fi and/or mobile networks.");
		ad.show();
	}
}
