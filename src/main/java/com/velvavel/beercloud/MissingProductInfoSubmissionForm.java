/*
 * Shows a web form in a WebView and keeps link navigation, the back key and a home menu entry
 * inside this screen. onCreate enables JavaScript, installs a client that loads followed links in
 * the same view, and loads the form address from resources. The back key steps through the view's
 * history before leaving the activity, and the single menu item starts the Shell activity.
 */
package com.velvavel.beercloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MissingProductInfoSubmissionForm extends Activity {
	WebView webview;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missingproductinfosubmissionform);
		
		this.webview = (WebView) findViewById(R.id.missingproductinfosubmissionform);

        WebSettings wdsetting = webview.getSettings();
        wdsetting.setJavaScriptEnabled(true);
        // Set web view client to open followed links inside this web view
    	webview.setWebViewClient(new SimpleWebViewClient());
        // Load the submission form
    	webview.loadUrl(getString(R.string.MISSING_PRODUCT_SUBMISSION_FORM_URL));

	}
	
	private class SimpleWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    view.loadUrl(url);
			    // Returning true tells the WebView the load was handled here, so the link is not
			    // passed to another app.
			    return true;
			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Steps back only while the view has history; otherwise the key goes to the default
		// handler, which finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
		    webview.goBack();
		    handled = true;
		} else {
		    handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Item id 1 is the id that onMenuItemSelected matches to start Shell.
	    menu.add(Menu.NONE, 1, Menu.NONE, "BeerCloud Home");
	    return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	    case 1:
	        Intent i = new Intent(this, Shell.class);
	        startActivity(i);
	        handled = true;
	        break;
	    default:
	        handled = super.onMenuItemSelected(featureId, item);
	    }
	    return handled;
	}

}
