package it.gear.mobilereplica.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

	@Test
	public void loadsContentUrlWithTitle() {
		String url = "file:///android_asset/about/about_en.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class)
				.putExtra("ContentUrl", url).putExtra("Title", "About");
		HtmlActivity activity = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();

		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertEquals("About", activity.getTitle().toString());
	}
}
