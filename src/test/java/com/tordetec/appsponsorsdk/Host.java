package com.tordetec.appsponsorsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.octo.android.robospice.UncachedSpiceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The host's part for the example and the tests: the app's Activity and listener, and Android binding RoboSpice's service. */
final class Host {
	static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	static final PopupAd.PopupAdListener listener = new PopupAd.PopupAdListener() {
		public void willAppear() { record("willAppear"); }
		public void didFailToLoad(Exception e) { record("didFailToLoad: " + e.getMessage()); }
		public void willDisappear() { record("willDisappear"); }
	};

	private static void record(String call) {
		System.out.println(call);
		calls.add(call);
	}

	static boolean failed() {
		return calls.toString().contains("didFailToLoad");
	}

	static Activity start() {
		calls.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intent bind = new Intent(activity, UncachedSpiceService.class);
		UncachedSpiceService service = Robolectric.buildService(UncachedSpiceService.class, bind).create().get();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
		return activity;
	}

	/** Idles the main looper while RoboSpice's thread works, for 30 s at most. */
	static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	/** The Intent of the popup that the SDK started, or null once the listener has reported a failure. */
	static Intent awaitPopup(final Activity activity) throws InterruptedException {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null || failed());
		return shadowOf(activity).getNextStartedActivity();
	}
}
