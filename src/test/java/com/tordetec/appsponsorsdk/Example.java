/*
 * Shows one popup ad end to end. Host.start gives an activity with RoboSpice's service bound, and
 * a PopupAd set up from system properties is presented. Once that ad starts a popup Intent, the
 * Intent launches PopupAdActivity, and its extras, decoded WebView content, size and close result
 * are printed.
 */
package com.tordetec.appsponsorsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: an app showing a popup ad, with Robolectric as Android, against the ad server stand-in
 * (stubs/AdServer.java). Run as the README says:
 * mvn -q test -Dtest=Example -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Dzone=ZONE -Dkeywords=WORDS
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Activity activity = Host.start();
		PopupAd ad = new PopupAd(activity, System.getProperty("zone", "sample"));
		ad.setKeywords(System.getProperty("keywords", ""));
		// Boolean.getBoolean is true only when the property equals "true" ignoring case, so both
		// modes stay off unless set.
		ad.testMode(Boolean.getBoolean("testMode"));
		ad.devMode(Boolean.getBoolean("devMode"));
		ad.setPopupAdListener(Host.listener);
		ad.presentAd();

		Intent started = Host.awaitPopup(activity);
		System.out.println();
		// Null means the listener reported a failure or 30 s passed; Host.failed tells the two
		// apart.
		if (started == null) {
			System.out.println(Host.failed() ? "No ad shown." : "Timed out waiting for the ad.");
			return;
		}
		for (String key : started.getExtras().keySet()) {
			System.out.println("extra " + key + " = " + started.getExtras().get(key));
		}

		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, started).setup().get();
		WebView webview = popup.findViewById(R.id.manage_webview);
		// The WebView holds the ad Base64-encoded; flag 0 is Base64.DEFAULT.
		System.out.println("WebView loaded: " + new String(Base64.decode(shadowOf(webview).getLastLoadData().data, 0), "UTF-8"));
		System.out.println("WebView size: " + webview.getLayoutParams().width + "x" + webview.getLayoutParams().height + " px");
		popup.findViewById(R.id.manage_close_button).performClick();
		System.out.println("Result code: " + shadowOf(popup).getResultCode() + " (RESULT_AD_FINISHED = " + PopupAdActivity.RESULT_AD_FINISHED + ")");
	}
}
