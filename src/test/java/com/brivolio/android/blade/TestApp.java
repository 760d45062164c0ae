/*
 * Brings the app into a known starting state before each MainActivity is built and lets tests wait
 * on work running on other threads. prepare clears the app's static singletons and ad lists, sets
 * the network to wifi and mounts storage with free space; start calls it and then builds
 * MainActivity through create, start and resume. tab switches tabs and returns the hosted
 * activity, and until polls a condition while running the main looper, so callbacks that
 * background threads post get to run.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.brivolio.ad.AdDBOpenHelper;
import com.brivolio.stub.BackendStub;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a user would: backend stand-in up, wifi on, a few GB free. */
final class TestApp {
	private TestApp() {
	}

	static void prepare() {
		// The server must be up before the activity's start-up calls reach it.
		BackendStub.ensureStarted();
		// the app's singletons outlive a test together with the context they were given
		ReflectionHelpers.setStaticField(DBOpenHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(AdDBOpenHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(FileDownManage.class, "instance", null);
		ReflectionHelpers.setStaticField(FileDownLoader.class, "downloader", null);
		// These lists are static and would otherwise carry ads from an earlier test into the size
		// checks.
		VideoActivity.ads.clear();
		VideoActivity.adImgs.clear();
		network(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block counts for the sdcard path so free-space checks see room to download.
		ShadowStatFs.registerStats(UtilTools.getSdcardPath(), 1000000, 800000, 800000);
	}

	/** type is ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Negative type clears the active network, so the app sees no connection at all.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static MainActivity start() {
		prepare();
		// setup() runs create, start, postCreate, resume and visible, so the tabs exist when this
		// returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MainActivity main, int index) {
		// Tab activities are looked up by the index as a string, so this relies on the tabs having
		// ids "0" to "3"; any other id gives null.
		main.getTabHost().setCurrentTab(index);
		idle();
		return (T) main.getLocalActivityManager().getActivity(String.valueOf(index));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	static void until(String what, Callable<Boolean> condition) {
		// The wait is measured in real time because the conditions depend on background threads,
		// not on the looper clock.
		long end = System.currentTimeMillis() + 20000;
		try {
			// Each round runs posted main-looper work and sleeps 20 ms so other threads can
			// progress; fail throws an Error, which the catch below does not wrap.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		// Runs whatever was posted while the condition became true, so callers see its effects.
		idle();
	}
}
