/*
 * Shows an HTML popup ad full screen. onCreate reads the HTML, a size in dp, an orientation and a
 * rotation from the starting intent, then fixes the screen orientation, loads the HTML into a
 * WebView of that size and picks a frame drawable by its size and shape. The close button and any
 * Play store link both go through finishPopup, which sets RESULT_AD_FINISHED, notifies PopupAd's
 * static listener and finishes. onPause and onResume pass the lifecycle on to the WebView by
 * reflection. If the HTML is missing or blank, the activity finishes without setting any layout.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

public class PopupAdActivity extends Activity {
	public static final String EXTRA_HTML = "html";
	public static final String EXTRA_WIDTH = "width";
	public static final String EXTRA_HEIGHT = "height";
	public static final String EXTRA_ORIENTATION = "orientation";
	public static final String EXTRA_ROTATION = "rotation";
	public static final String EXTRA_FORCE_ROTATE = "force_rotate";

	/**
	 * Result code that finishPopup sets each time the popup closes itself.
	 */
	public static final int RESULT_AD_FINISHED = 3;

	private static final int DEFAULT_WIDTH = 300;
	private static final int DEFAULT_HEIGHT = 300;
	/**
	 * Threshold in dp, converted to pixels in onCreate; an ad whose larger side goes past it gets
	 * the large frame drawables.
	 */
	private static final int MAX_SMALL_SIZE = 390;
	/**
	 * These are fallbacks for when there is no intent; with an intent, the orientation defaults to
	 * the current configuration's orientation instead.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private int rotation = Surface.ROTATION_0;
	private boolean forceRotate = false;

	private WebView webview;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		String html = null;

		float width = DEFAULT_WIDTH;
		float height = DEFAULT_HEIGHT;

		Intent data = getIntent();
		if (data != null) {
			html = data.getStringExtra(EXTRA_HTML);
			// The size arrives as int dp and is converted to pixels further down.
			width = data.getIntExtra(EXTRA_WIDTH, DEFAULT_WIDTH);
			height = data.getIntExtra(EXTRA_HEIGHT, DEFAULT_HEIGHT);
			orientation = data.getIntExtra(EXTRA_ORIENTATION,
					getResources().getConfiguration().orientation);
			rotation = data.getIntExtra(EXTRA_ROTATION, Surface.ROTATION_0);
			forceRotate = data.getBooleanExtra(EXTRA_FORCE_ROTATE, false);
		}

		// HTML that is only whitespace counts as empty and closes the activity.
		if (html != null && !html.trim().isEmpty()) {
			// Without forceRotate, lockOrientation pins the exact side that the caller reported;
			// with it, the orientation extra is requested as is.
			if (!forceRotate) {
				lockOrientation();
			} else {
				setRequestedOrientation(orientation);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Enable hardware acceleration for this window
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			setContentView(R.layout.activity_ad);

			webview = (WebView) findViewById(R.id.manage_webview);
			// Consuming ACTION_MOVE stops drag scrolling, while down and up events still reach the
			// WebView, so taps on links keep working.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						return true;
					return false;
				}
			});
			webview.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				webview.getSettings().setPluginsEnabled(true);
			} else {
				webview.getSettings()
						.setPluginState(WebSettings.PluginState.ON);
			}
			webview.setHorizontalScrollBarEnabled(false);
			webview.setVerticalScrollBarEnabled(false);

			try {
				// Base64 lets loadData take the markup without escaping characters such as '#' or
				// '%'.
				html = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
				webview.loadData(html, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 should not be unsupported, but just in case
				webview.loadData(html, "text/html", "utf-8");
			}

			// For example, at a density of 2.0 the default 300 dp becomes 600 px.
			width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
			height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
			webview.getLayoutParams().width = (int) width;
			webview.getLayoutParams().height = (int) height;

			int max_small_size_px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_SMALL_SIZE, getResources().getDisplayMetrics());
			// At a density of 2.0 the threshold is 780 px, so a 400x300 dp ad (800x600 px) is
			// large and landscape and uses frame_land. A square ad counts as portrait.
			boolean large = (int) Math.max(width, height) > max_small_size_px;
			boolean landscape = width > height;
			int resId = 0;
			if (large)
				resId = landscape ? R.drawable.frame_land
						: R.drawable.frame_port;
			else
				resId = landscape ? R.drawable.frame_small_land
						: R.drawable.frame_small_port;
			final ImageView frame = (ImageView) findViewById(R.id.manage_frame);
			frame.setBackgroundResource(resId);
			frame.setVisibility(View.VISIBLE);

			final ImageButton close = (ImageButton) findViewById(R.id.manage_close_button);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finishPopup();
				}
			});

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.indexOf("play.google.com") > -1 || url.indexOf("market://") > -1) {
						finishPopup();
						Intent p = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(p);
					}
					return super.shouldOverrideUrlLoading(view, url);
				}
			});
		} else {
			finish();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * The result is set before finish so that it is delivered to the caller.
	 * overridePendingTransition comes right after finish so the fade applies to this exit.
	 */
	private void finishPopup() {
		setResult(RESULT_AD_FINISHED, new Intent());
		if (PopupAd.popupAdListener != null) {
			PopupAd.popupAdListener.willDisappear();
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Turns the configuration orientation plus the display rotation into a fixed ActivityInfo
	 * orientation. For example, landscape with ROTATION_270 gives REVERSE_LANDSCAPE, and portrait
	 * with ROTATION_180 gives REVERSE_PORTRAIT.
	 */
	private void lockOrientation() {
		int new_orientation = 0;

		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			break;
		default:
			// Any other orientation value is requested unchanged.
			new_orientation = orientation;
			break;
		}

		setRequestedOrientation(new_orientation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// WebView.onPause is looked up by name and invoked on webview. Any reflection failure
			// is printed, and pausing carries on.
			Class
					.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(webview, (Object[]) null);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// WebView.onResume is called by reflection too, to restart what onPause paused.
		try {
			Class
					.forName("android.webkit.WebView")
					.getMethod("onResume", (Class[]) null)
					.invoke(webview, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
