/*
 * Starts PopupAdActivity straight from built Intents, with no ad request, at xhdpi density. Tests
 * check that the HTML reaches the WebView Base64-encoded and that the size extras become pixels.
 * They also check that a frame drawable is picked by size and shape, that the close button and
 * market links finish with RESULT_AD_FINISHED, that blank HTML finishes at once, and that the
 * extras lock the orientation. PopupAd.popupAdListener is a static field shared by every test, so
 * one test sets it and the After method clears it.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * xhdpi has a density of 2, so the 300x250 extras become 600x500 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PopupAdActivityTest {

	/**
	 * Only HTML, width and height are set here; the orientation extras are added by the test that
	 * needs them.
	 */
	private static Intent adIntent(String html, int width, int height) {
		return new Intent(RuntimeEnvironment.getApplication(), PopupAdActivity.class)
				.putExtra(PopupAdActivity.EXTRA_HTML, html)
				.putExtra(PopupAdActivity.EXTRA_WIDTH, width)
				.putExtra(PopupAdActivity.EXTRA_HEIGHT, height);
	}

	private static int frameOf(PopupAdActivity activity) {
		ImageView frame = activity.findViewById(R.id.manage_frame);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// Returns the resource id the frame's background was created from, after requiring the
		// frame to be visible.
		return shadowOf(frame.getBackground()).getCreatedFromResId();
	}

	@After
	public void clearListener() {
		PopupAd.popupAdListener = null;
	}

	@Test
	public void showsTheAdAndClosesWithTheButton() {
		Host.calls.clear();
		PopupAd.popupAdListener = Host.listener;
		ActivityController<PopupAdActivity> controller =
				Robolectric.buildActivity(PopupAdActivity.class, adIntent("<p>Ad #1 100%</p>", 300, 250)).setup();
		PopupAdActivity activity = controller.get();

		WebView webview = activity.findViewById(R.id.manage_webview);
		String loaded = shadowOf(webview).getLastLoadData().data;
		// The '#' and '%' in the markup come back unchanged, because the data travels
		// Base64-encoded.
		assertEquals("<p>Ad #1 100%</p>", new String(Base64.decode(loaded, 0)));
		assertEquals(600, webview.getLayoutParams().width);
		assertEquals(500, webview.getLayoutParams().height);
		assertEquals(R.drawable.frame_small_land, frameOf(activity));

		activity.findViewById(R.id.manage_close_button).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(PopupAdActivity.RESULT_AD_FINISHED, shadowOf(activity).getResultCode());
		// Only willDisappear is recorded, so setting up the activity reported no willAppear.
		assertEquals("[willDisappear]", Host.calls.toString());

		// Lifecycle calls made after finishing still reach the WebView's onPause and onResume.
		controller.pause().resume();
		assertTrue(shadowOf(webview).wasOnPauseCalled());
		assertTrue(shadowOf(webview).wasOnResumeCalled());
	}

	@Test
	public void blankHtmlFinishesAtOnce() {
		// Whitespace-only HTML counts as blank, and the activity is already finishing after create
		// alone.
		assertTrue(Robolectric.buildActivity(PopupAdActivity.class, adIntent(" \n ", 300, 250)).create().get().isFinishing());
	}

	@Test
	public void framePicksSizeAndShape() {
		// 300x250 gives the small landscape frame above; a square counts as portrait
		int[][] cases = { { 480, 320, R.drawable.frame_land }, { 320, 480, R.drawable.frame_port },
				{ 250, 300, R.drawable.frame_small_port }, { 391, 391, R.drawable.frame_port }, { 390, 100, R.drawable.frame_small_land } };
		// Each row is width, height and expected frame; 390x100 lands on a small frame while
		// 391x391 lands on a large one.
		for (int[] c : cases) {
			PopupAdActivity activity = Robolectric.buildActivity(PopupAdActivity.class, adIntent("<p>ad</p>", c[0], c[1])).setup().get();
			assertEquals(c[0] + "x" + c[1], c[2], frameOf(activity));
		}
	}

	@Test
	public void storeLinkEndsThePopupAndOpensOutside() {
		PopupAdActivity activity = Robolectric.buildActivity(PopupAdActivity.class, adIntent("<p>ad</p>", 300, 250)).setup().get();
		WebView webview = activity.findViewById(R.id.manage_webview);

		// An http link neither finishes the popup nor starts an activity; a market link finishes
		// it and opens the same URI with ACTION_VIEW.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://example.com/more");
		assertFalse(activity.isFinishing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "market://details?id=com.example");
		assertTrue(activity.isFinishing());
		assertEquals(PopupAdActivity.RESULT_AD_FINISHED, shadowOf(activity).getResultCode());
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("market://details?id=com.example"), opened.getData());
	}

	@Test
	public void locksTheOrientationFromTheExtras() {
		// Each row is orientation extra, rotation extra, force flag and expected lock. Landscape
		// at ROTATION_180 and portrait at ROTATION_90 give the reverse locks, and with the force
		// flag the orientation extra holds an ActivityInfo value.
		int[][] cases = {
				{ Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_90, 0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ Configuration.ORIENTATION_LANDSCAPE, Surface.ROTATION_180, 0, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE },
				{ Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_270, 0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
				{ Configuration.ORIENTATION_PORTRAIT, Surface.ROTATION_90, 0, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT },
				{ ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Surface.ROTATION_90, 1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE } };
		for (int[] c : cases) {
			Intent intent = adIntent("<p>ad</p>", 300, 250)
					.putExtra(PopupAdActivity.EXTRA_ORIENTATION, c[0])
					.putExtra(PopupAdActivity.EXTRA_ROTATION, c[1])
					.putExtra(PopupAdActivity.EXTRA_FORCE_ROTATE, c[2] == 1);
			// create alone is enough, as the lock is already requested once onCreate has run.
			PopupAdActivity activity = Robolectric.buildActivity(PopupAdActivity.class, intent).create().get();
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], activity.getRequestedOrientation());
		}
		// Without the orientation extra the screen's own orientation is locked, not its rotation
		PopupAdActivity activity = Robolectric.buildActivity(PopupAdActivity.class, adIntent("<p>ad</p>", 300, 250)).create().get();
		// Robolectric's default screen is portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
