package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "ContentUrl" extra (e.g. the about page) with the "Title" extra as title
 * (action html_activity_action).
 */
public class HtmlActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing Title extra leaves the title null.
		setTitle(getIntent().getStringExtra("Title"));

		WebView webView = new WebView(this);
		// A plain WebViewClient keeps link navigation inside this view instead of handing it to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("ContentUrl"));
	}
}
