/*
 * Drives PopupAd against an HttpServer on loopback, which the JVM's proxy properties route the
 * SDK's HTTP requests to. The handler records each Host header and request body, then answers with
 * the status and answer fields, which a test changes before presenting. Tests check the request's
 * zone, host and targeting fields, and the PopupAdActivity Intent and listener calls after
 * presentAd. They also check that an ad loaded ahead shows at once, and that each failing answer
 * reaches didFailToLoad and starts nothing.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest {
	private static final String FRAGMENT = "<p>Play now</p>";
	private static final String AD = "{\"html\":\"" + FRAGMENT + "\",\"width\":320,\"height\":480}";

	private HttpServer server;
	/**
	 * Synchronized and volatile, because the server's thread writes the lists and reads status and
	 * answer while the test thread does the opposite.
	 */
	private final List<String> hosts = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	private volatile int status = 200;
	private volatile String answer = AD;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The ad server on loopback, reached through the JVM's proxy settings as the README's run does
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/2/bid", exchange -> {
			hosts.add(exchange.getRequestHeaders().getFirst("Host"));
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// An empty answer, as in the 404 case, is sent with length -1, which HttpServer takes
			// as no body.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// Port 0 picked a free port. The SDK's requests are proxied here, while the Host header
		// keeps the name they were aimed at.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		activity = Host.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		PopupAd.popupAdListener = null;
	}

	private PopupAd newAd(String zone) {
		PopupAd ad = new PopupAd(activity, zone);
		ad.setPopupAdListener(Host.listener);
		return ad;
	}

	private JSONObject lastRequest() throws Exception {
		assertTrue(Host.idleUntil(() -> !bodies.isEmpty()));
		return new JSONObject(bodies.get(bodies.size() - 1));
	}

	@Test
	public void presentAdRequestsAndShowsTheAd() throws Exception {
		newAd("zone1").presentAd();
		Intent started = Host.awaitPopup(activity);

		assertEquals("zone1", lastRequest().getString("zid"));
		assertEquals("ads.sdkhost.example", hosts.get(0));
		assertEquals(PopupAdActivity.class.getName(), started.getComponent().getClassName());
		String html = started.getStringExtra("html");
		// A fragment answer is wrapped in a full page with a zero body margin.
		assertTrue(html, html.startsWith("<html><head>"));
		assertTrue(html, html.endsWith("<body style=\"margin:0px;\">" + FRAGMENT + "</body></html>"));
		assertEquals(320, started.getIntExtra("width", 0));
		assertEquals(480, started.getIntExtra("height", 0));
		// The popup is started for a result with AD_WILL_DISAPPEAR_CODE, and only willAppear is
		// reported before it shows; the zone's stored session depth ends at 1.
		assertEquals(PopupAd.AD_WILL_DISAPPEAR_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals("[willAppear]", Host.calls.toString());
		assertTrue(activity.getSharedPreferences("PrefTordeTecSDKData", 0).getString("zone1", "").endsWith(",1"));
	}

	@Test
	public void adLoadedAheadShowsAtOnceAsItCame() throws Exception {
		String page = "<html><body>Full page</body></html>";
		answer = "{\"html\":\"" + page + "\",\"orientation\":\"landscape\"}";
		PopupAd ahead = newAd("zone2");
		ahead.load();
		// A second ad asked for at once: RoboSpice's one thread answers it after the first
		newAd("zone2b").presentAd();
		Intent second = Host.awaitPopup(activity);
		// A full page passes unwrapped, the width defaults to 200, and landscape both sets
		// force_rotate and locks the host activity.
		assertEquals(page, second.getStringExtra("html"));
		assertEquals(200, second.getIntExtra("width", 0));
		assertTrue(second.getBooleanExtra("force_rotate", false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		// The ad is already loaded, so presenting starts the popup with no looper idling.
		ahead.presentAd();
		assertEquals(page, shadowOf(activity).getNextStartedActivity().getStringExtra("html"));
	}

	@Test
	public void requestCarriesTargetingAndModes() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		location.setTime(1000);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// The space in the zone is sent percent-encoded, as zone%203.
		PopupAd ad = newAd("zone 3");
		ad.setCountry("FR"); ad.setRegion("IDF"); ad.setMetro("75"); ad.setCity("Paris"); ad.setZip("75001");
		ad.setGender("f"); ad.setYob("1990"); ad.setUCountry("DE"); ad.setUCity("Berlin"); ad.setUZip("10115");
		ad.setKeywords("games,puzzle");
		ad.testMode(true);
		ad.devMode(true);
		// Building another PopupAd before loading leaves this ad's settings as the asserts below
		// find them.
		newAd("other");
		ad.load();

		JSONObject body = lastRequest();
		assertEquals("ads-test.sdkhost.example", hosts.get(0));
		// Key and value pairs. orient is p on the portrait screen, and with test and dev modes on,
		// test is 1 and the request went to the test host.
		String[] expected = { "zid", "zone%203", "sdkv", "1.1.1", "country", "FR", "region", "IDF", "metro", "75", "city", "Paris",
				"zip", "75001", "gender", "f", "yob", "1990", "u_country", "DE", "u_city", "Berlin", "u_zip", "10115",
				"keywords", "games,puzzle", "orient", "p", "lat", "48.85", "lon", "2.35", "test", "1", "os", "Android", "instl", "1" };
		for (int i = 0; i < expected.length; i += 2) {
			// optString gives null for a missing key, so an absent field fails with its key as the
			// message.
			assertEquals(expected[i], expected[i + 1], body.optString(expected[i], null));
		}
	}

	@Test
	public void failuresReachDidFailToLoadAndShowNothing() throws Exception {
		// Each row is status and body: a 404 with no body, text that is not JSON, and JSON with
		// empty html.
		String[][] cases = { { "404", "" }, { "200", "no json" }, { "200", "{\"html\":\"\"}" } };
		PopupAd failedOnce = null;
		for (String[] c : cases) {
			status = Integer.parseInt(c[0]);
			answer = c[1];
			Host.calls.clear();
			PopupAd ad = newAd("zone4");
			if (failedOnce == null) failedOnce = ad;
			ad.presentAd();
			assertNull(c[1], Host.awaitPopup(activity));
			assertTrue(c[1] + Host.calls, Host.failed());
			assertFalse(Host.calls.contains("willAppear"));
		}
		// The ad whose request failed asks again when presented again
		status = 200;
		answer = AD;
		Host.calls.clear();
		// The ad whose request got a 404 requests again instead of keeping its failure.
		failedOnce.presentAd();
		assertTrue(Host.awaitPopup(activity) != null);
	}
}
