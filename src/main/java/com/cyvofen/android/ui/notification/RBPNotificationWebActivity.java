/*
 * Opens a URL from the launching intent in an in-app web view, under a title that also comes from
 * the intent. JavaScript and DOM storage are turned on, and link navigation stays inside the view.
 */
package com.cyvofen.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPBaseActivity;

/**
 * Shows the page of a web push: its URL (params already in the query) under the push's title.
 */
public class RBPNotificationWebActivity extends RBPBaseActivity {
	private static String EXTRA_URL = "url";
	private static String EXTRA_TITLE = "title";

	//----------------------------------------------------------------------------------------------

	public static Intent createStartActivityIntent(Context context, String url, String title) {
		Intent intent = new Intent(context.getApplicationContext(), RBPNotificationWebActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	//----------------------------------------------------------------------------------------------
    // Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notificationweb);

		((TextView)findViewById(R.id.titleText)).setText(getIntent().getStringExtra(EXTRA_TITLE));

		WebView webView = (WebView)findViewById(R.id.webView);
		// JavaScript and DOM storage are off by default in a WebView, so pages that need scripts
		// or localStorage would not work without these two settings.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Links open in this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// The URL is loaded in onCreate only, so a recreated activity loads the page again from
		// the start.
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
