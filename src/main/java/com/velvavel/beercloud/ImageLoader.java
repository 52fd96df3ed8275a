/*
 * Fetches image data for nodes and keeps decoded images as PNG files in the app's cache directory.
 * findImageUrl asks the server for a node's images field and returns its thumbnail URL. load
 * downloads and decodes an image from a URL and writes it to the cache under a chosen name. The
 * two loadCache methods read a cached file back by URL hash or by node id. The names must agree:
 * loadCache(String) finds only files saved with a null or empty cacheName, and loadCache(int)
 * finds those saved with the node id as cacheName.
 */
package com.velvavel.beercloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bridera.drupalcloud.JSONServerClient;
import com.bridera.drupalcloud.ServiceNotAvailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageLoader {
    
    private static final String    LOG_TAG                = "ImageLoader";
    
    private Context                mCtx;
    
    public ImageLoader(Context _c) {
        mCtx    = _c;
    }
    
    /**
     * Returns the node's images.thumbnail value, or null when the site is unreachable or the
     * reply cannot be read as JSON.
     */
    public String findImageUrl(int nid) {
        
		JSONServerClient mycloud = new JSONServerClient(mCtx, mCtx.getString(R.string.sharedpreferences_name),
				mCtx.getString(R.string.SERVER), mCtx.getString(R.string.API_KEY), mCtx.getString(R.string.DOMAIN),
				mCtx.getString(R.string.ALGORITHM), Long.parseLong(mCtx.getString(R.string.SESSION_LIFETIME)));

		String result = null;
		try {
			// Requests only the images field of the node.
			result = mycloud.nodeGet(nid, "[\"images\"]");
		} catch (ServiceNotAvailableException e1) {
			e1.printStackTrace();
			return null;
		}

		try {
			JSONObject jso = new JSONObject(result);
			// Each level is a JSON object stored as a string inside its parent, so each one is
			// parsed from that text.
			JSONObject jso1 = new JSONObject(jso.getString("#data"));
			JSONObject jso2 = new JSONObject(jso1.getString("images"));
        if (jso2 != null) return jso2.getString("thumbnail");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Remote service is not avaiable", e);
            e.printStackTrace();
        }
				
        return null;
    }
    
    public Bitmap load(String _url, String cacheName) {
        
        File cacheDir = mCtx.getCacheDir();
        // Makes sure the directory exists before the cache file is opened for writing.
        cacheDir.mkdirs();
        
        // Cache file is named after cacheName, or after the URL's hash when cacheName is empty
        String localCache = cacheDir.getPath() + "/" + ((cacheName == null || cacheName.length() == 0) ? _url.hashCode() : cacheName) + ".png";
        
        InputStream is  = null;
        
        try {
            URL url = new URL(_url);
            is = url.openStream();
            // decodeStream gives null for data that is not an image. In that case compress throws,
            // the inner catch logs it, and null is returned.
            Bitmap bmImg = BitmapFactory.decodeStream(is);
            
            try {
                FileOutputStream fos = new FileOutputStream(localCache);
                try {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bmImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
                
                is.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot write cache files", e);
                e.printStackTrace();
            }
            
            // The decoded image is returned even when writing the cache file failed.
            return bmImg;
            
        } catch (IOException e) {
            Log.e(LOG_TAG, "Remote service is not avaiable", e);
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Could not close stream", e);
                }
            }
        }
    }
    
    public Bitmap loadCache(String _url) {
        File cacheDir   = mCtx.getCacheDir();
        
        // Uses the same name load picks when cacheName is null or empty, so only those saves are
        // found here.
        String localCache = cacheDir.getPath() + "/" + _url.hashCode() + ".png";
        File localFile = new File(localCache);
        
        if (localFile.exists()) {
            return BitmapFactory.decodeFile(localCache);
        } else {
            return null;
        }
    }
    
    public Bitmap loadCache(int _nid) {
        File cacheDir   = mCtx.getCacheDir();
        
        // Matches files saved with the node id as cacheName; for example, nid 12 reads 12.png.
        String localCache = cacheDir.getPath() + "/" + _nid + ".png";
        File localFile = new File(localCache);
        
        if (localFile.exists()) {
            return BitmapFactory.decodeFile(localCache);
        } else {
            return null;
        }
    }
}
