/*
 * Drives the whole app through Robolectric from a cold start and checks what the start-up code
 * produces: the four tabs and their colours, the two-press back exit, the ad banner and ad list,
 * the update and notice dialogs, and the files the background downloads write. Every test begins
 * with TestApp.start(), which resets shared state and brings up MainActivity against BackendStub,
 * whose data() JSON is the expected value for each check. Background work is awaited by polling
 * with TestApp.until, and each click that should open a page first empties the started-activity
 * queue with drainStarted, so the next queued intent belongs to that click. dialog and
 * drainStarted are package-private because VideoTabTest calls them too.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.brivolio.stub.BackendStub;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: tabs, back key, and what the start-up calls show and save. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Application context used to read the preferences and resources the app writes during these
	 * tests.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Four tabs, tab activities inside, recolouring, .nomedia, notice cancelled, back twice. */
	@Test
	public void tabsBackKeyAndNomedia() {
		// A notification is posted under the launcher icon id before the start, so the later
		// assertNull shows that start-up cancelled it.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(R.drawable.ic_launcher, new Notification());
		MainActivity main = TestApp.start();
		assertNull(shadowOf(nm).getNotification(R.drawable.ic_launcher));
		// The empty .nomedia marker must exist in the app's file directory as soon as the start
		// returns.
		assertTrue(new File(UtilTools.getAppFilePath(main), ".nomedia").exists());

		TabWidget tabs = main.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		VideoActivity video = TestApp.tab(main, 0);
		CacheActivity_new cache = TestApp.tab(main, 1);
		// Each tab activity's decor view must hang directly under the TabHost content view, which
		// is where ShadowLocalActivityManager's returned window ends up.
		for (Activity a : new Activity[] { video, cache }) {
			assertEquals(main.getTabHost().getTabContentView(), a.getWindow().getDecorView().getParent());
		}
		assertNotNull(video.findViewById(R.id.seasonListView));
		assertNotNull(cache.findViewById(R.id.down_expandable_list));
		// The last tab shown is 1 after 0, so tab 1 carries the selected colours and tab 0 the
		// unselected ones; after switching to 3, tab 1 becomes the old one.
		assertTabColours(main, tabs, 1, 0);
		TestApp.tab(main, 3);
		assertTabColours(main, tabs, 3, 1);

		// The key reaches the focused tab activity, whose finish() finishes its parent on a device;
		// Robolectric's finish() only marks the tab activity itself.
		Activity current = main.getLocalActivityManager().getCurrentActivity();
		// The first press only shows the exit toast and finishes nothing.
		pressBack(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing() || current.isFinishing());
		pressBack(main);
		// Either activity may be the one marked finishing, so the check accepts both; the toast
		// count of 1 shows the second press finished instead of toasting again.
		assertTrue(main.isFinishing() || current.isFinishing());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/**
	 * Each row of expect holds a tab index, its background colour resource and its title text
	 * colour resource; the cast shows that a tab background must be a plain ColorDrawable.
	 */
	private void assertTabColours(MainActivity main, TabWidget tabs, int selected, int old) {
		int[][] expect = { { selected, R.color.bottom_bg_selected_color, R.color.bottom_bg_selected_text_color },
				{ old, R.color.bottom_bg_unselected_color, R.color.bottom_bg_unselected_text_color } };
		for (int[] e : expect) {
			View tab = tabs.getChildTabViewAt(e[0]);
			assertEquals(main.getResources().getColor(e[1]), ((ColorDrawable) tab.getBackground()).getColor());
			assertEquals(main.getResources().getColor(e[2]),
					((TextView) tab.findViewById(R.id.title)).getCurrentTextColor());
		}
	}

	/**
	 * Sends a full down-then-up pair, as a real key press does, then runs whatever the handler
	 * posted to the main looper.
	 */
	private static void pressBack(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
	}

	/** The start-up ad config gives the banner (click opens jump_url) and MainActivity.list. */
	@Test
	public void adConfigBannerAndAdList() throws Exception {
		MainActivity main = TestApp.start();
		VideoActivity video = TestApp.tab(main, 0);
		SmartImageView banner = (SmartImageView) video.findViewById(R.id.right_top_recom);
		// The banner only becomes visible after the ad config call returns and its image loads, so
		// the test polls rather than checking right away.
		TestApp.until("banner", () -> banner.getVisibility() == View.VISIBLE);
		assertNotNull(banner.getDrawable());
		// Clears intents queued by start-up so the next started activity is the one the banner
		// click opens.
		drainStarted();
		banner.performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(BackendStub.data().getJSONArray("ad_front").getJSONObject(0).getString("jump_url"),
				open.getDataString());

		// MainActivity.list holds one Recommend per ad_video entry, in the same order.
		JSONArray ads = BackendStub.data().getJSONArray("ad_video");
		assertEquals(ads.length(), MainActivity.list.size());
		Calendar c = Calendar.getInstance();
		// The key matches the one the app uses for its per-day counter, built from Calendar.YEAR,
		// Calendar.MONTH and Calendar.DAY_OF_MONTH with the Chinese year, month and day marks
		// between them.
		String today = c.get(Calendar.YEAR) + "年" + c.get(Calendar.MONTH) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			Recommend r = MainActivity.list.get(i);
			assertEquals(ad.getInt("id"), r.getId());
			// end arrives in seconds and is stored as a millisecond string by appending three
			// zeros, so an end of "1700" is kept as "1700000".
			assertEquals(ad.getString("end") + "000", r.getEnd());
			assertEquals(ad.getString("jump_url"), r.getJumpUrl());
			// Each ad's preferences file is named after its id and must hold 2 under today's key;
			// -1 would mean nothing was written.
			assertEquals(2, app.getSharedPreferences(ad.getString("id"), 0).getInt(today, -1));
		}
	}

	/** Update dialog for a newer version (none for the same one), notice dialog. */
	@Test
	public void updateAndNoticeDialogs() throws Exception {
		JSONObject data = BackendStub.data();
		JSONObject notice = data.getJSONObject("notice");
		TestApp.start();
		// Both dialogs come from background calls, so the test waits until one with the update
		// title and one with the notice title are both shown.
		TestApp.until("dialogs", () -> dialog("更新提示") != null && dialog(notice.getString("title")) != null);
		AlertDialog update = dialog("更新提示");
		// The update dialog's content view is a single TextView whose text includes the version
		// the server offered.
		assertTrue(((TextView) shadowOf(update).getView()).getText().toString().contains(data.getString("version")));
		drainStarted();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The positive button opens the download detail page for the app name taken from
		// resources.
		assertEquals("http://download.example/detail/" + app.getString(R.string.app_name_val), page.getDataString());

		AlertDialog noti = dialog(notice.getString("title"));
		assertEquals(notice.getString("content"), shadowOf(noti).getMessage().toString());
		// Showing the notice records its id under lastNotiId, so the same notice can be recognised
		// later.
		assertEquals(notice.getInt("id"), app.getSharedPreferences("lastNoti", 0).getInt("lastNotiId", -1));
		noti.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(notice.getString("url"), browser.getDataString());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		// without that browser the notice opens in the one the device has
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName web = new ComponentName("web", "web.Browser");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(web);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(web, http);
		noti.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(notice.getString("url"), browser.getDataString());
		// Here the intent carries no component, so it is resolved to whichever activity handles
		// http views.
		assertNull(browser.getComponent());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// the installed version equals the offered one: no update dialog on the next start
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = data
				.getString("version");
		// Dialogs shown so far, counted before the second start so only new ones are compared.
		int shown = ShadowDialog.getShownDialogs().size();
		TestApp.start();
		TestApp.until("notice again", () -> ShadowDialog.getShownDialogs().size() > shown);
		// Gives any late update dialog time to appear; exactly one new dialog, the notice, shows
		// that an equal version raises no update prompt.
		Thread.sleep(500);
		TestApp.idle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	/** Search recommendations in data/search_recomm, front-ad images under img_ad, ad loop ends at destroy. */
	@Test
	public void recommendationsAndFrontAdImagesSaved() throws Exception {
		MainActivity main = TestApp.start();
		JSONObject data = BackendStub.data();
		// search_recomm is written in the data folder after the recommendation call; its result
		// array must equal the served recomm array.
		File recomm = new File(UtilTools.getAppFilePath(main, "data"), "search_recomm");
		TestApp.until("search_recomm", () -> recomm.exists() && recomm.length() > 0);
		assertEquals(data.getJSONArray("recomm").toString(),
				new JSONObject(new String(Files.readAllBytes(recomm.toPath()), "UTF-8")).getJSONArray("result").toString());

		String dir = UtilTools.getAppFilePath(main, "img_ad");
		JSONArray front = data.getJSONArray("ad_front");
		for (int i = 0; i < front.length(); i++) {
			for (String key : new String[] { "ban_img", "pop_img" }) {
				// a bare image name is served as http://download.example/media/img/<name>.png
				String url = "http://download.example/media/img/" + front.getJSONObject(i).getString(key) + ".png";
				// The file name is the full image address with every '/' and ':' turned into '%',
				// appended directly to the img_ad path string.
				assertSaved(new File(dir + url.replace('/', '%').replace(':', '%')), BackendStub.mediaBytes(url));
			}
		}
		// an image cut off midway leaves no file, so a later run fetches it again
		try (ServerSocket cut = new ServerSocket(0)) {
			// The server reads one request, then answers a chunked body whose first chunk
			// announces 9 bytes but sends only 3 before closing, so the download ends early.
			new Thread(() -> {
				try (Socket c = cut.accept()) {
					c.getInputStream().read(new byte[4096]);
					c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\nPNG".getBytes());
				} catch (IOException e) {
				}
			}).start();
			File img = new File(dir, "cut");
			// run() is called on this thread, so the download has finished or failed by the time
			// the assertion runs.
			new DownImageUtil("http://127.0.0.1:" + cut.getLocalPort() + "/", img.getPath()).run();
			assertFalse(img.exists());
		}

		// the ad loop ends with the video tab
		VideoActivity video = TestApp.tab(main, 0);
		// Waits until the tab has its ad runnable and at least one thread is executing it.
		TestApp.until("ad loop", () -> video.adRunnable != null && adLoops() > 0);
		long loops = adLoops();
		// Destroying the video tab must stop the loop; success is fewer threads running an
		// AdRunnable than before.
		video.onDestroy();
		TestApp.until("ad loop ended", () -> adLoops() < loops);
	}

	/**
	 * Counts live threads whose stack contains any frame from a class whose name ends in
	 * $AdRunnable.
	 */
	private static long adLoops() {
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().endsWith("$AdRunnable"))).count();
	}

	/** The start on wifi lists the ad videos and saves their files under AdVideo. */
	@Test
	public void adVideosSaved() throws Exception {
		MainActivity main = TestApp.start();
		JSONArray ads = BackendStub.data().getJSONArray("ad_video");
		// VideoActivity.ads is static, so TestApp.prepare empties it and its size here reflects
		// only this start.
		TestApp.until("ads", () -> VideoActivity.ads.size() == ads.length());
		String dir = UtilTools.getAppFilePath(main, "AdVideo");
		int images = 0;
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			assertEquals(ad.getString("id"), VideoActivity.ads.get(i).getId());
			// An ad with video_bytes above zero is saved as its video in an .mp4 file; with zero,
			// its banner image is saved as .jpg and counted as an image ad.
			String url = ad.getInt("video_bytes") > 0 ? VideoActivity.ads.get(i).getVideo() : VideoActivity.ads.get(i).getBan_img();
			if (ad.getInt("video_bytes") == 0) {
				images++;
			}
			assertSaved(new File(dir, ad.getString("id") + (ad.getInt("video_bytes") > 0 ? ".mp4" : ".jpg")),
					BackendStub.mediaBytes(url));
		}
		// adImgs holds one entry per image-only ad.
		assertEquals(images, VideoActivity.adImgs.size());
	}

	/**
	 * A null from mediaBytes means the server has no such media and fails at once; otherwise the
	 * test waits until the file reaches the expected length and then compares every byte.
	 */
	private static void assertSaved(File file, byte[] expected) {
		assertNotNull(expected);
		TestApp.until(file.getName(), () -> file.length() == expected.length);
		try {
			assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the first shown AlertDialog whose title text equals title, or null; String.valueOf
	 * turns a missing title into "null" rather than throwing.
	 */
	static AlertDialog dialog(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog d : shown) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Pops started intents until the queue is empty, so the next getNextStartedActivity returns
	 * only what a later action starts.
	 */
	static void drainStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}
}
