/*
 * Binds each row of a search result list, where the row's map supplies a title, a favourite count
 * and an image path. getView reuses or inflates a row, tags it with its position, fills the text
 * fields, then shows a cached image or a placeholder while an AsyncTask downloads the image. The
 * position tag is the shared state that lets a late download tell whether its row still shows the
 * same item.
 */
package com.velvavel.beercloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SimpleSearchAdapter extends SimpleAdapter {
	private Context mCtx;
	/**
	 * Kept so getView can read the "title", "count" and "image" keys of each row directly; each
	 * value is cast to String.
	 */
	private List<? extends Map<String, ?>> mData;
	
	public SimpleSearchAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mCtx = context;
		mData = data;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view;
		if (convertView != null){
			view= convertView;
		}else{
			LayoutInflater li = (LayoutInflater) mCtx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(R.layout.list_item_1, null);
		}
		
		// Set before any async work starts, so a download that finishes later compares against
		// whatever position this view holds by then.
		view.setTag(R.string.TAG_SIMPLESEARCH, position);
		
		ImageView iv = (ImageView) view.findViewById(R.id.search_icon);
		TextView tv = (TextView) view.findViewById(R.id.text);
		TextView fav_num = (TextView) view.findViewById(R.id.fav_num);
		
		tv.setText((String) mData.get(position).get("title"));
		String num = (String) mData.get(position).get("count");
		
		// The literal string "null" in the count is shown as 0.
		if("null".equals(num)) num = "0";
		
		fav_num.setText(num);
		
		
		
			// check our cache. If cached then use it, otherwise asynchronous loading
			final String imageurl = "http://" + mCtx.getResources().getString(R.string.DOMAIN) + Uri.encode((String) mData.get(position).get("image"),"/");
			// The image path in imageurl is appended right after the domain with no separator, so
			// it must start with its own slash; Uri.encode keeps "/" and escapes the rest, e.g.
			// "/img/a b.png" becomes "/img/a%20b.png".
			final ImageLoader il = new ImageLoader(mCtx);
			Bitmap imagechace = il.loadCache(imageurl); // try to load from cache
			if (imagechace != null) {
				iv.setImageBitmap(imagechace);
			} else {
				// The placeholder is shown at once, so a reused view never keeps the previous
				// row's picture while the download runs.
				iv.setImageResource(R.drawable.generic_glass_small);
				final View view1 = view;
				new AsyncTask<Void,Void,Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return il.load(imageurl,null);
					}
					protected void onPostExecute(Bitmap result) {
    		 
						// only set the image if the view has not been recycled for another row
						if (Integer.valueOf(position).equals(view1.getTag(R.string.TAG_SIMPLESEARCH)) && result != null){
							iv.setImageBitmap(result);
						}
					}
				}.execute();
			}

		return view;
	}

}
