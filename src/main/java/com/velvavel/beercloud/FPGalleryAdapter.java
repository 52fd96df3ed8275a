/*
 * Builds ImageViews for a Gallery from a list of maps, reading each item's "image_nid". A bitmap
 * in ImageLoader's cache is shown at once. Otherwise a placeholder is shown while an AsyncTask
 * resolves the image path, downloads it from the DOMAIN host and shows it only if the view still
 * belongs to the same position. The context must be an Activity, since getView casts it to read
 * display metrics.
 */
package com.velvavel.beercloud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

public class FPGalleryAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private Context mCtx;
	private List<? extends Map<String, ?>> mData;

	public FPGalleryAdapter(Context context, List<? extends Map<String, ?>> data) {
		mCtx = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Items have no ids of their own, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ImageView v;

		if (convertView != null) {
			v = (ImageView) convertView;
		} else {
			v = new ImageView(mCtx);
			v.setScaleType(ImageView.ScaleType.FIT_CENTER);
			v.setPadding(15, 10, 15, 10);

			// Set layout params depending on screen density.
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) mCtx).getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			// Densities other than low, medium and high get no layout params from this switch.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				v.setLayoutParams(new Gallery.LayoutParams(60, 60));
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				v.setLayoutParams(new Gallery.LayoutParams(80, 80));
				break;
			case DisplayMetrics.DENSITY_HIGH:
				v.setLayoutParams(new Gallery.LayoutParams(120, 120));
				break;
			}
		}

		// Set tag to view for async listener.
		v.setTag(R.string.TAG_GALLERY, Integer.valueOf(position));

		// "image_nid" must be a String; the text "null" means the item has no image.
		if (!((String) mData.get(position).get("image_nid")).equals("null")) {
			final int imagenid = Integer.valueOf((String) mData.get(position)
					.get("image_nid"));

			// Try to load image from the ImageLoader cache first
			final ImageLoader il = new ImageLoader(mCtx);
			Bitmap imagechace = il.loadCache(imagenid);
			if (imagechace!=null) {
				v.setImageBitmap(imagechace);
			} else {
				v.setImageResource(R.drawable.generic_glass_big);

				AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Void... params) {
						// Get the image url path
						String relativepath = il.findImageUrl(imagenid);
						// Uri.encode leaves "/" unescaped, so "files/my beer.png" becomes
						// "files/my%20beer.png".
						String imageurl = "http://"
								+ mCtx.getResources().getString(R.string.DOMAIN)
								+ "/"
								+ Uri.encode(relativepath, "/");

						return il.load(imageurl, String.valueOf(imagenid));
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						// A recycled view may have been given a new position by the time the
						// download ends; the tag check drops the late bitmap.
						if (Integer.valueOf(position).equals(
								v.getTag(R.string.TAG_GALLERY))
								&& result != null) {
							v.setImageBitmap(result);
						}
					}
				};

				task.execute();
			}

		} else {
			// A recycled view may still show another row's image.
			v.setImageDrawable(null);
		}
		return v;
	}

}
