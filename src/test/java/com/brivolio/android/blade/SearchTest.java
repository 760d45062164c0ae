/*
 * Drives the search screen end to end: opening it from the video tab, submitting keys, reading
 * result and history rows, and acting on a result's dialog. The static helpers started,
 * openSearch, search, shown and clickResult are shared with SettingsTest. search waits until the
 * loading view is gone, so callers can read the results as soon as it returns. Expected rows come
 * from BackendStub's data, and each test stops the download manager afterward so that downloads it
 * queued do not run on into the next test.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivolio.stub.BackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@After
	public void stopDownloads() {
		// FileDownManage is reached through a shared instance; stopping it here ends the downloads
		// a test queued.
		FileDownManage.getInstance(RuntimeEnvironment.getApplication()).stop();
	}

	/** The activity the action starts (those started before it are dropped). */
	static Intent started(Runnable action) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Drains activities that earlier steps started, so a null return means the action itself
		// started none.
		while (app.getNextStartedActivity() != null) {
		}
		action.run();
		TestApp.idle();
		return app.getNextStartedActivity();
	}

	static SearchActivity_new openSearch(MainActivity main) {
		final VideoActivity video = TestApp.tab(main, 0);
		// The search screen is built from the intent that the video tab's search button fires, so
		// any extras it carries reach the activity.
		Intent it = started(() -> video.findViewById(R.id.search_open).performClick());
		return Robolectric.buildActivity(SearchActivity_new.class, it).setup().get();
	}

	static void search(final SearchActivity_new s, String key) {
		((EditText) s.findViewById(R.id.search_edit1)).setText(key);
		s.findViewById(R.id.search_submit).performClick();
		// Submission is complete once search_util is hidden.
		TestApp.until("search " + key, () -> s.findViewById(R.id.search_util).getVisibility() == View.GONE);
	}

	static List<Object> shown(ListView list) {
		List<Object> out = new ArrayList<Object>();
		ListAdapter a = list.getAdapter();
		// A missing adapter yields an empty list; map rows are reduced to their name, and other
		// rows, such as plain history strings, are kept as they are.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			out.add(o instanceof Map ? ((Map<?, ?>) o).get("name") : o);
		}
		return out;
	}

	/** Names of the stand-in's videos that contain the key, in its data order. */
	static List<Object> matching(String key) throws Exception {
		List<Object> out = new ArrayList<Object>();
		JSONObject videos = BackendStub.data().getJSONObject("videos");
		for (java.util.Iterator<String> it = videos.keys(); it.hasNext();) {
			JSONArray a = videos.getJSONArray(it.next());
			for (int i = 0; i < a.length(); i++) {
				if (a.getJSONObject(i).getString("name").contains(key)) {
					out.add(a.getJSONObject(i).getString("name"));
				}
			}
		}
		return out;
	}

	/** Opens result row 0's dialog and clicks one of its buttons. */
	static Map<?, ?> clickResult(SearchActivity_new s, int which) {
		ListView content = (ListView) s.findViewById(R.id.content);
		// Clicking row 0 opens its action dialog; the row's map is returned so the caller can
		// compare its addresses and id.
		content.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		TestApp.idle();
		return (Map<?, ?>) content.getAdapter().getItem(0);
	}

	@Test
	public void searchListsResultsAndKeepsHistory() throws Exception {
		MainActivity main = TestApp.start();
		SearchActivity_new s = openSearch(main);
		search(s, "精彩集锦");
		assertEquals(matching("精彩集锦"), shown((ListView) s.findViewById(R.id.content)));
		// Searching the same key twice keeps a single history entry.
		search(s, "集锦");
		search(s, "集锦");

		SearchActivity_new again = openSearch(main);
		ListView history = (ListView) again.findViewById(R.id.list);
		// History lists keys in the order they were first searched, without the repeat.
		assertEquals(Arrays.asList("精彩集锦", "集锦"), shown(history));
		search(again, "没有这个视频");
		// A search with no matches shows the no-result view and hides both the result list and the
		// history list.
		assertEquals(View.VISIBLE, again.findViewById(R.id.search_no_result).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, history.getVisibility());
		final SearchActivity_new third = openSearch(main);
		history = (ListView) third.findViewById(R.id.list);
		assertEquals(Arrays.asList("精彩集锦", "集锦", "没有这个视频"), shown(history));
		// Clicking history row 1 reruns that key, so the results match those for the second key.
		history.performItemClick(null, 1, 1);
		TestApp.until("history search", () -> third.findViewById(R.id.search_util).getVisibility() == View.GONE);
		assertEquals(matching("集锦"), shown((ListView) third.findViewById(R.id.content)));
		search(third, " "); // the stand-in answers a blank key with success and no rows
		assertEquals(View.VISIBLE, third.findViewById(R.id.search_no_result).getVisibility());
	}

	@Test
	public void resultDialogQueuesAndPlays() throws Exception {
		MainActivity main = TestApp.start();
		final SearchActivity_new s = openSearch(main);
		search(s, "第二周精彩集锦");
		// A one-element array lets the lambda hand the clicked row back, since a lambda may only
		// capture effectively final locals.
		final Map<?, ?>[] row = new Map<?, ?>[1];
		// The negative button plays in the app: PlayActivity receives the row's video_addr as
		// intent_string.
		Intent play = started(() -> row[0] = clickResult(s, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(row[0].get("video_addr"), play.getStringExtra("intent_string"));
		Intent third = started(() -> clickResult(s, DialogInterface.BUTTON_NEUTRAL));
		assertEquals(Intent.ACTION_VIEW, third.getAction());
		assertEquals(row[0].get("video_addr"), third.getDataString());
		assertEquals("video/*", third.getType());

		final int vid = (Integer) row[0].get("id");
		// Drains earlier service starts so the next one read comes from the positive click.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		clickResult(s, DialogInterface.BUTTON_POSITIVE);
		final DBOpenHelper db = DBOpenHelper.getInstance(s);
		// The positive button queues a download: the cache row gets status 3 and the
		// video_addr_super address, which follows the default download quality, and
		// DownloadService is started.
		TestApp.until("queued", () -> db.getVideoCacheStatus(vid) != 0);
		Map<String, Object> saved = db.getCacheItem(" where vid=" + vid).get(0);
		assertEquals(3, saved.get("status"));
		assertEquals(row[0].get("video_addr_super"), saved.get("addr"));
		assertEquals(DownloadService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Clicking positive on a row that is already queued switches MainActivity to tab 1
		// instead.
		clickResult(s, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, main.getTabHost().getCurrentTab());
	}

	@Test
	public void refusalsWithoutNetworkOrOnMobile() throws Exception {
		MainActivity main = TestApp.start();
		final SearchActivity_new s = openSearch(main);
		search(s, "集锦");
		// On a mobile network online play is refused with a toast and no activity starts; with no
		// network (-1) the outside player is refused as well.
		TestApp.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(null, started(() -> clickResult(s, DialogInterface.BUTTON_NEGATIVE)));
		assertEquals(s.getString(R.string.set_mobile_no_play_online), ShadowToast.getTextOfLatestToast());
		TestApp.network(-1);
		assertEquals(null, started(() -> clickResult(s, DialogInterface.BUTTON_NEUTRAL)));
		assertEquals(s.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		final int toasts = ShadowToast.shownToastCount();
		// Without network a search shows exactly one new toast, and it is no_network.
		search(s, "五杀"); // the loading view goes with the toast
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(s.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}
}
