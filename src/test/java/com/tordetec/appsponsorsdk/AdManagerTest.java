/*
 * Checks AdManager's session depth: a separate count per zone key, the asked-for zone's count sent
 * as the string field sd in serverRequest's JSON body, and a stored preferences entry of the form
 * seconds,count that either continues or restarts depending on its age.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.LinkedList;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	@Test
	public void sessionDepthCountsPerZoneRestartsAfter1200sAndGoesInTheRequest() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdManager manager = new AdManager(activity);
		manager.setAppInfoPairs(new LinkedList<BasicNameValuePair>());

		assertEquals(1, manager.increaseSessionDepthCount("a"));
		assertEquals(2, manager.increaseSessionDepthCount("a"));
		assertEquals(1, manager.increaseSessionDepthCount("b"));
		// Two counts for a and one for b give sd "2", so other zones' counts stay out of a's
		// request.
		JSONObject body = new JSONObject(EntityUtils.toString(manager.serverRequest("a").getEntity()));
		assertEquals("2", body.getString("sd"));

		long now = System.currentTimeMillis() / 1000L;
		activity.getSharedPreferences("PrefTordeTecSDKData", 0).edit().putString("a", (now - 1190) + ",5").commit();
		assertEquals(6, manager.increaseSessionDepthCount("a"));
		// The entries hold epoch seconds, like now: one 1190 s old continues from 5 to 6, while
		// one 1201 s old is past 1200 s and restarts at 1.
		activity.getSharedPreferences("PrefTordeTecSDKData", 0).edit().putString("a", (now - 1201) + ",5").commit();
		assertEquals(1, manager.increaseSessionDepthCount("a"));
	}
}
