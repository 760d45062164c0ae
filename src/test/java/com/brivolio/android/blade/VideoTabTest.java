/*
 * Exercises the video tab from a full app start: the season and video lists from the server and
 * then from saved data with no network, the category drawer and refresh, the video dialog's info
 * and its play, third-party and browser buttons, search from a hot word, and the play history
 * rule. Most tests begin with started(), which waits until the first video list is filled;
 * assertShown then compares both list adapters with BackendStub's seasons and videos. openVideo
 * and press form the usual chain: click a video, wait for its dialog to fill, press a button and
 * take the intent that click started.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.brivolio.stub.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The video tab: seasons, categories, refresh, history, the video dialog and its plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoTabTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Seasons and videos from the server, then on a start without network from the DB and prefs. */
	@Test
	public void seasonsAndVideosFromServerThenCache() throws Exception {
		VideoActivity video = started();
		JSONArray seasons = BackendStub.data().getJSONObject("seasons").getJSONArray("16");
		// Seasons under "16" are the default category; index 1 is the first season because row 0
		// is the history entry.
		assertShown(video, seasons, 1);

		// Preferences and the database are not reset by prepare, so the second start without
		// network must show what the first one saved.
		TestApp.prepare();
		TestApp.network(-1);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertShown(TestApp.tab(again, 0), seasons, 1);
	}

	/** Each category button moves the marker, closes the drawer and loads its seasons; refresh reloads. */
	@Test
	public void categoriesAndRefresh() throws Exception {
		VideoActivity video = started();
		MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) video.findViewById(R.id.drawer);
		// Each row is a category button, its check marker and the seasons key it loads; recommend
		// comes last so the refresh below reloads "16".
		int[][] cates = { { R.id.cate_hot, R.id.hot_checked, 17 }, { R.id.cate_match, R.id.match_checked, 18 },
				{ R.id.cate_hero, R.id.hero_checked, 19 }, { R.id.cate_explain, R.id.explain_checked, 20 },
				{ R.id.cate_recommend, R.id.recommend_checked, 16 } };
		for (int[] cate : cates) {
			drawer.open();
			video.findViewById(cate[0]).performClick();
			TestApp.idleFor(300);
			assertShown(video, BackendStub.data().getJSONObject("seasons").getJSONArray(String.valueOf(cate[2])), 1);
			for (int[] other : cates) {
				// Only the clicked category's marker is visible; every other marker must be
				// hidden.
				assertEquals(other == cate, video.findViewById(other[1]).getVisibility() == View.VISIBLE);
			}
			assertFalse(drawer.isOpened());
		}

		ListView seasons = (ListView) video.findViewById(R.id.seasonListView);
		ListAdapter before = seasons.getAdapter();
		View fresh = video.findViewById(R.id.fresh);
		fresh.performClick();
		// Refresh starts an animation on its button, and the animation is cleared again once 1 s
		// of looper time has passed.
		assertTrue(fresh.getAnimation() != null);
		// A reload installs a new adapter, so adapter identity shows the data came back.
		TestApp.until("reloaded", () -> seasons.getAdapter() != before);
		assertShown(video, BackendStub.data().getJSONObject("seasons").getJSONArray("16"), 1);
		TestApp.idleFor(1000);
		assertNull(fresh.getAnimation());
	}

	/** Dialog info, play count, in-app play by quality, history newest first, network refusals. */
	@Test
	public void playFromDialog() throws Exception {
		VideoActivity video = started();
		JSONArray list = BackendStub.data().getJSONObject("videos").getJSONArray("101");
		JSONObject first = list.getJSONObject(0);
		AlertDialog dialog = openVideo(video, 0);
		assertEquals("评论次数：" + first.getString("comment_count"), text(dialog, R.id.dialog_pingcount));
		assertEquals("更新日期：" + first.getString("update_time"), text(dialog, R.id.dialog_riqi));
		assertEquals("评分：" + first.getString("score"), text(dialog, R.id.dialog_fenshu));
		// The current count is read from the dialog, so the check later works whatever the server
		// started from.
		int plays = Integer.parseInt(text(dialog, R.id.dialog_playcount).replace("播放次数：", ""));

		// play quality 2 (super); the third video has no super address and falls back to high
		app.getSharedPreferences("setting", 0).edit().putInt("play_qualit", 2).commit();
		Intent play = press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertPlays(play, served(0).getString("video_addr_super"), 2);
		// Video 2 lacks a super address, so the play falls back to high, and the intent carries
		// quality 1 instead of the requested 2.
		Intent play3 = press(openVideo(video, 2), DialogInterface.BUTTON_NEGATIVE);
		assertPlays(play3, served(2).getString("video_addr_high"), 1);

		// The dialog is reopened and dismissed on each poll because the count only changes in a
		// fresh info call; it must reach the old count plus one.
		TestApp.until("play count", () -> {
			AlertDialog d = openVideo(video, 0);
			d.dismiss();
			return text(d, R.id.dialog_playcount).equals("播放次数：" + (plays + 1));
		});

		ListView seasons = (ListView) video.findViewById(R.id.seasonListView);
		TestApp.idleFor(3000);
		// Row 0 of the season list is the history entry.
		seasons.performItemClick(null, 0, 0);
		ListAdapter history = ((ListView) video.findViewById(R.id.videoListView)).getAdapter();
		// Two videos were played, and the later one, video 2, comes first.
		assertEquals(2, history.getCount());
		assertEquals(list.getJSONObject(2).getInt("id"), ((Object[]) history.getItem(0))[0]);
		assertEquals(first.getInt("id"), ((Object[]) history.getItem(1))[0]);

		// refusals: mobile with the 3G setting off, and no network; mobile with 3G on plays
		TestApp.idleFor(3000);
		// Row 1 returns to the first season so its videos are clickable again.
		seasons.performItemClick(null, 1, 1);
		TestApp.network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(null, press(openVideo(video, 0), DialogInterface.BUTTON_NEGATIVE));
		assertEquals(app.getString(R.string.set_mobile_no_play_online), ShadowToast.getTextOfLatestToast());
		TestApp.network(-1);
		// With no network openVideo does not wait for the info call, and the press starts nothing.
		assertEquals(null, press(openVideo(video, 0), DialogInterface.BUTTON_NEGATIVE));
		assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		TestApp.network(ConnectivityManager.TYPE_MOBILE);
		app.getSharedPreferences("setting", 0).edit().putBoolean("network_setting", true).commit();
		// Mobile plays once network_setting is true.
		assertEquals(PlayActivity.class.getName(),
				press(openVideo(video, 0), DialogInterface.BUTTON_NEGATIVE).getComponent().getClassName());
	}

	/** Third-party play, the 5094 page in BrowerActivity, search from a hot word. */
	@Test
	public void thirdPartyPlayPageAndSearch() throws Exception {
		VideoActivity video = started();
		Intent third = press(openVideo(video, 1), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_VIEW, third.getAction());
		assertEquals("video/*", third.getType());
		assertEquals(served(1).getString("video_addr"), third.getDataString());

		((ListView) video.findViewById(R.id.seasonListView)).performItemClick(null, 2, 2);
		TestApp.until("5094 videos", () -> ((ListView) video.findViewById(R.id.videoListView)).getAdapter()
				.getCount() > 0);
		Intent page = press(openVideo(video, 0), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(BrowerActivity.class.getName(), page.getComponent().getClassName());
		// The expected address is read from the list the app saved under sid_5094.
		String url = new JSONArray(app.getSharedPreferences("video_list", 0).getString("sid_5094", ""))
				.getJSONObject(0).getString("video_addr");
		assertEquals(url, page.getStringExtra("url"));
		BrowerActivity brower = Robolectric.buildActivity(BrowerActivity.class, page).setup().get();
		assertEquals(url, shadowOf((WebView) brower.findViewById(R.id.web_view)).getLastLoadedUrl());

		StartTest.drainStarted();
		TextView empty = new TextView(video);
		// Searching with empty text starts no activity.
		video.searchClick(empty);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		TextView hot = new TextView(video);
		hot.setText(BackendStub.data().getJSONArray("recomm").getString(0));
		video.searchClick(hot);
		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SearchActivity_new.class.getName(), search.getComponent().getClassName());
		assertEquals(hot.getText().toString(), search.getStringExtra("key"));
	}

	/** The play history's rule: newest first, a played video is not added twice, at most 10 entries. */
	@Test
	public void historyKeepsTenNewestWithoutRepeats() throws Exception {
		// Eleven plays of ids 1 to 11 with a limit of 10 leave 11 down to 2, newest first.
		for (int vid = 1; vid <= 11; vid++) {
			new AddPlayHistory(app, vid, 7, "v" + vid, "s", "a" + vid, "", "").run();
		}
		// Replaying id 5 leaves the list unchanged: the loop below still expects 11 down to 2 in
		// order.
		new AddPlayHistory(app, 5, 7, "v5", "s", "a5", "", "").run();
		JSONArray h = new JSONArray(app.getSharedPreferences("history", 0).getString("play_list", ""));
		assertEquals(10, h.length());
		for (int i = 0; i < 10; i++) {
			assertEquals(11 - i, h.getJSONObject(i).getInt("id"));
		}
		// 1 was dropped; 10 and 11 stored do not count as 1
		new AddPlayHistory(app, 1, 7, "v1", "s", "a1", "", "").run();
		h = new JSONArray(app.getSharedPreferences("history", 0).getString("play_list", ""));
		// Id 1 had been dropped, so it is added again at the front while the length stays 10.
		assertEquals(1, h.getJSONObject(0).getInt("id"));
		assertEquals(10, h.length());
	}

	/**
	 * Starts the app, opens tab 0 and waits until the video list has at least one row.
	 */
	private static VideoActivity started() {
		VideoActivity video = TestApp.tab(TestApp.start(), 0);
		ListView videos = (ListView) video.findViewById(R.id.videoListView);
		TestApp.until("videos", () -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
		return video;
	}

	/** The season list shows the history entry then the seasons, the given one selected with its videos. */
	private static void assertShown(VideoActivity video, JSONArray seasons, int selected) throws Exception {
		ListView seasonList = (ListView) video.findViewById(R.id.seasonListView);
		ListView videoList = (ListView) video.findViewById(R.id.videoListView);
		JSONArray videos = BackendStub.data().getJSONObject("videos")
				.getJSONArray(seasons.getJSONObject(selected - 1).getString("id"));
		// Row items are Object[] with the name at index 1; the wait holds until the season count,
		// first season name and video count all match, so a half-filled list is not checked.
		TestApp.until("seasons", () -> seasonList.getAdapter() != null
				&& seasonList.getAdapter().getCount() == seasons.length() + 1
				&& ((Object[]) seasonList.getAdapter().getItem(1))[1].equals(seasons.getJSONObject(0).getString("name"))
				&& videoList.getAdapter() != null && videoList.getAdapter().getCount() == videos.length());
		assertEquals("最近播放历史", ((Object[]) seasonList.getAdapter().getItem(0))[1]);
		for (int i = 0; i < seasons.length(); i++) {
			assertEquals(seasons.getJSONObject(i).getString("name"), ((Object[]) seasonList.getAdapter().getItem(i + 1))[1]);
		}
		for (int i = 0; i < videos.length(); i++) {
			assertEquals(videos.getJSONObject(i).getString("name"), ((Object[]) videoList.getAdapter().getItem(i))[1]);
		}
		View selectedRow = seasonList.getAdapter().getView(selected, null, seasonList);
		// Any row other than the selected one serves as the comparison; the selected row's
		// background colour must differ.
		View otherRow = seasonList.getAdapter().getView(selected == 1 ? 2 : 1, null, seasonList);
		assertNotEquals(((ColorDrawable) selectedRow.getBackground()).getColor(),
				((ColorDrawable) otherRow.getBackground()).getColor());
	}

	/** Clicks a video of the shown list and returns its dialog once the info call has filled it. */
	private static AlertDialog openVideo(VideoActivity video, int position) {
		((ListView) video.findViewById(R.id.videoListView)).performItemClick(null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// checkNetworkInfo returning 0 means no network; then no info call is made and the
		// playcount text keeps only its label.
		if (UtilTools.checkNetworkInfo(video) != 0) {
			TestApp.until("video info", () -> !text(dialog, R.id.dialog_playcount).equals("播放次数："));
		}
		return dialog;
	}

	/** Presses a dialog button; returns the activity it started, or null. */
	private static Intent press(AlertDialog dialog, int which) {
		// Clearing the queue first means a null return shows that the click started nothing.
		StartTest.drainStarted();
		dialog.getButton(which).performClick();
		TestApp.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Video i of season 101 as the server sent it (kept in the "video_list" prefs). */
	private JSONObject served(int i) throws Exception {
		// The saved list keeps the server's full objects, including the play addresses per
		// quality.
		return new JSONArray(app.getSharedPreferences("video_list", 0).getString("sid_101", "")).getJSONObject(i);
	}

	/**
	 * Checks the intent's address and quality extras, then builds PlayActivity from the same
	 * intent to show that its VideoView receives that address.
	 */
	private static void assertPlays(Intent play, String address, int quality) {
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(address, play.getStringExtra("intent_string"));
		assertEquals(quality, play.getIntExtra("videoQualit", -1));
		PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
		assertEquals(address, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
	}
}
