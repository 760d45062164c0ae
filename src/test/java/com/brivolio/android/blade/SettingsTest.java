/*
 * Checks the settings tab and the pages it opens: the network and push toggles, the play and
 * download quality dialogs, the cache folder picker, clearing history, and the update, feedback
 * and about pages. settings() must run first in each test because it fills main and set, which
 * open, prefs and icon read. A toggle or choice is verified by its icon or label on the tab, by
 * the "setting" shared preferences, and by how another screen behaves, reached through
 * SearchTest's helpers or NoticeService. Pages are built from the intent their settings row fires,
 * and picker results are handed back by hand.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.stub.BackendStub;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The running MainActivity and its settings tab, both assigned by settings().
	 */
	private MainActivity main;
	private SettingActivity_new set;

	private SettingActivity_new settings() {
		main = TestApp.start();
		// Tab 3 hosts the settings activity.
		return set = TestApp.tab(main, 3);
	}

	@After
	public void stopDownloads() {
		FileDownManage.getInstance(RuntimeEnvironment.getApplication()).stop();
	}

	private <T extends Activity> T open(final int row, Class<T> cls) {
		// Every settings row must start its page with the extra fromwhere equal to the settings
		// title, which the about page then shows as its back label.
		Intent it = SearchTest.started(() -> set.findViewById(row).performClick());
		assertEquals(cls.getName(), it.getComponent().getClassName());
		assertEquals("设置", it.getStringExtra("fromwhere"));
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	private SharedPreferences prefs() {
		return set.getSharedPreferences("setting", 0);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// The resource id the ImageView's drawable was created from, which tells the on icon from
		// the off icon.
		return shadowOf(((ImageView) set.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void togglesFlipAndAreFollowed() throws Exception {
		settings();
		final SearchActivity_new s = SearchTest.openSearch(main);
		SearchTest.search(s, "集锦");
		TestApp.network(ConnectivityManager.TYPE_MOBILE);
		// Before the network toggle is turned on, play on a mobile network is refused.
		assertEquals(null, SearchTest.started(() -> SearchTest.clickResult(s, DialogInterface.BUTTON_NEGATIVE)));
		// One click turns the network setting on and stores network_setting true, after which the
		// same play starts PlayActivity.
		set.findViewById(R.id.setting_network).performClick();
		assertEquals(R.drawable.ic_checkbox3_on, icon(R.id.setting_network));
		assertTrue(prefs().getBoolean("network_setting", false));
		Intent play = SearchTest.started(() -> SearchTest.clickResult(s, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());

		// The push toggle starts on, so one click turns it off and stores push_setting false.
		set.findViewById(R.id.setting_push).performClick();
		assertEquals(R.drawable.ic_checkbox3_off, icon(R.id.setting_push));
		assertFalse(prefs().getBoolean("push_setting", true));
		// With push off, a full ten-minute poll posts nothing even though BackendStub's data holds
		// a push.
		Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		TestApp.idleFor(10 * 60 * 1000);
		Thread.sleep(1000);
		TestApp.idle();
		assertEquals(0, NoticeTest.notifications().size());
		// Turning push back on lets the next poll of the service already running post the
		// notification.
		set.findViewById(R.id.setting_push).performClick();
		assertEquals(R.drawable.ic_checkbox3_on, icon(R.id.setting_push));
		TestApp.idleFor(10 * 60 * 1000);
		TestApp.until("push shown", () -> NoticeTest.notifications().size() == 1);
	}

	@Test
	public void qualityDialogsPickTheAddress() throws Exception {
		settings();
		String[] names = { set.getString(R.string.biaoqing), set.getString(R.string.gaoqing), set.getString(R.string.chaoqing) };
		// Each row is {clickable row, label showing the choice, default choice index}; play
		// defaults to index 0 and download to index 2, both indexes into names.
		int[][] rows = { { R.id.setting_normal_play_quality, R.id.setting_play_quality, 0 },
				{ R.id.setting_normal_down_quality, R.id.setting_down_quality, 2 } };
		for (int[] r : rows) {
			assertEquals(names[r[2]], text(set, r[1]));
			set.findViewById(r[0]).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog marks the current choice; picking item 1 updates the label, and reopening
			// the dialog marks item 1.
			assertEquals(r[2], d.getListView().getCheckedItemPosition());
			shadowOf(d).clickOnItem(1);
			assertEquals(names[1], text(set, r[1]));
			set.findViewById(r[0]).performClick();
			assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		}
		// Both choices are saved as index 1, under play_qualit and down_qualit.
		assertEquals(1, prefs().getInt("play_qualit", 0));
		assertEquals(1, prefs().getInt("down_qualit", 2));

		final SearchActivity_new s = SearchTest.openSearch(main);
		SearchTest.search(s, "第二周精彩集锦");
		final Map<?, ?>[] row = new Map<?, ?>[1];
		Intent play = SearchTest.started(() -> row[0] = SearchTest.clickResult(s, DialogInterface.BUTTON_NEGATIVE));
		// Quality index 1 selects video_addr_high for playing, sent with videoQualit 1, and the
		// same address for a queued download.
		assertEquals(row[0].get("video_addr_high"), play.getStringExtra("intent_string"));
		assertEquals(1, play.getIntExtra("videoQualit", -1));
		SearchTest.clickResult(s, DialogInterface.BUTTON_POSITIVE);
		final DBOpenHelper db = DBOpenHelper.getInstance(s);
		final String where = " where vid=" + row[0].get("id");
		TestApp.until("queued", () -> db.getCacheItem(where).size() > 0);
		assertEquals(row[0].get("video_addr_high"), db.getCacheItem(where).get(0).get("addr"));
	}

	@Test
	public void cachePathBrowsesMakesAndSaves() throws Exception {
		settings();
		String app = UtilTools.getAppFilePath(set);
		assertEquals(app, text(set, R.id.setting_normal_location));
		// A new folder makes sure the picker lists at least one subfolder.
		new File(app, "clips").mkdir();
		SetCachePathActivity p = open(R.id.setting_normal_down_path, SetCachePathActivity.class);
		assertEquals("当前: " + app, text(p, R.id.current_path));
		ListView list = (ListView) p.findViewById(R.id.list_view);
		// Row 0 is the fixed entry for going up one level; every other row is a subfolder of the
		// current path.
		assertEquals("上一级", list.getAdapter().getItem(0));
		assertTrue(SearchTest.shown(list).contains("clips"));
		for (Object name : SearchTest.shown(list).subList(1, list.getCount())) {
			assertTrue(name + " is a folder", new File(app, (String) name).isDirectory());
		}
		// Going up from the app folder lands on its parent, which must contain the app folder.
		list.performItemClick(null, 0, 0);
		String sd = new File(app).getParent();
		assertEquals("当前: " + sd, text(p, R.id.current_path));
		assertTrue(Arrays.asList(new File(sd).list()).contains(new File(app).getName()));

		p.findViewById(R.id.save).performClick();
		// p was built on its own rather than launched by set, so its result is delivered to set by
		// hand against set's pending request.
		shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivityForResult().intent,
				shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals(sd, text(set, R.id.setting_normal_location));
		// After saving, the location label shows the chosen folder, and app subfolders such as the
		// cache directory resolve under it with a trailing slash.
		assertEquals(sd + "/cache/", UtilTools.getAppFilePath(set, set.getString(R.string.cache_path_dir)));

		p = open(R.id.setting_normal_down_path, SetCachePathActivity.class);
		// The new-folder dialog creates the named folder inside the current path, then finishes
		// the picker with that folder as its result.
		p.findViewById(R.id.new_field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("movies");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertTrue(new File(sd, "movies").isDirectory());
		assertTrue(p.isFinishing());
		shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivityForResult().intent,
				shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals(sd + "/movies", text(set, R.id.setting_normal_location));
		// The saved path is shown without a trailing slash, while getAppFilePath returns it with
		// one.
		assertEquals(sd + "/movies/", UtilTools.getAppFilePath(set));
	}

	@Test
	public void cachePathRefusesAnUnwritableFolder() throws Exception {
		settings();
		String app = UtilTools.getAppFilePath(set);
		File gone = new File(app, "gone");
		gone.mkdir();
		SetCachePathActivity p = open(R.id.setting_normal_down_path, SetCachePathActivity.class);
		ListView list = (ListView) p.findViewById(R.id.list_view);
		// Enters the folder named gone by clicking its row.
		for (int i = 0; i < list.getCount(); i++) {
			if ("gone".equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		// Deleting the folder after entering it leaves the picker on a path that can no longer be
		// written.
		gone.delete();
		p.findViewById(R.id.new_field).performClick();
		// Creating a folder and saving are both refused with a toast naming the path; the picker
		// result stays cancelled, and the stored downPath and the label keep the starting folder.
		assertEquals(gone.getPath() + "不可写,无法创建文件夹", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.save).performClick();
		assertEquals(gone.getPath() + "不可写", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals(app, prefs().getString("downPath", ""));
		assertEquals(app, text(set, R.id.setting_normal_location));
	}

	@Test
	public void clearsSearchAndPlayHistory() throws Exception {
		settings();
		final SearchActivity_new s = SearchTest.openSearch(main);
		SearchTest.search(s, "集锦");
		SearchTest.started(() -> SearchTest.clickResult(s, DialogInterface.BUTTON_NEGATIVE));
		final VideoActivity video = TestApp.tab(main, 0);
		final ListView seasons = (ListView) video.findViewById(R.id.seasonListView);
		final ListView videos = (ListView) video.findViewById(R.id.videoListView);
		// Playing a search result writes play_list into the history preferences; the video tab's
		// seasons must also have loaded before row 0 is clicked.
		TestApp.until("history written", () -> !set.getSharedPreferences("history", 0).getString("play_list", "").isEmpty());
		TestApp.until("seasons", () -> seasons.getAdapter() != null && seasons.getCount() > 1);
		// Season row 0 lists the one video just played, and the search history holds the one key.
		seasons.performItemClick(null, 0, 0);
		assertEquals(1, videos.getCount());
		assertEquals(1, ((ListView) SearchTest.openSearch(main).findViewById(R.id.list)).getCount());

		TestApp.tab(main, 3);
		// Each clear row confirms with its own toast.
		set.findViewById(R.id.setting_history_search).performClick();
		assertEquals(set.getString(R.string.clear_search_history_success), ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.setting_history_play).performClick();
		assertEquals(set.getString(R.string.clear_play_history_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) SearchTest.openSearch(main).findViewById(R.id.list)).getCount());
		// After a 3000 ms wait, season row 0 lists no videos.
		TestApp.idleFor(3000);
		seasons.performItemClick(null, 0, 0);
		assertEquals(0, videos.getCount());
	}

	@Test
	public void updatePageShowsVersions() throws Exception {
		settings();
		final UpdateInfoActivity u = open(R.id.setting_other_update_version, UpdateInfoActivity.class);
		// The current version comes from the installed package, while the offered version arrives
		// later from the backend's data, so it is awaited.
		String installed = set.getPackageManager().getPackageInfo(set.getPackageName(), 0).versionName;
		assertEquals("当前版本:" + installed, text(u, R.id.update_current_version));
		final String offered = "发现新版本:" + BackendStub.data().getString("version");
		TestApp.until("version", () -> offered.equals(text(u, R.id.update_new_version)));
	}

	private static int feedbackCount() throws Exception {
		// Counts the feedback entries the backend keeps by reading question_url and taking the
		// length of its result array.
		return new JSONObject(new String(UtilTools.read(new URL(RuntimeEnvironment.getApplication()
				.getString(R.string.question_url)).openStream()), "UTF-8")).getJSONArray("result").length();
	}

	@Test
	public void feedbackIsPostedAndRefused() throws Exception {
		settings();
		final FeedbackActivity f = open(R.id.setting_other_feedback, FeedbackActivity.class);
		final EditText con = (EditText) f.findViewById(R.id.feed_con);
		EditText contact = (EditText) f.findViewById(R.id.feed_concat);
		int before = feedbackCount();
		// Content made only of spaces is refused with no_feed_content.
		con.setText("  ");
		f.findViewById(R.id.feedback_submit).performClick();
		assertEquals(f.getString(R.string.no_feed_content), ShadowToast.getTextOfLatestToast());
		// With no network the submit is refused and the kept count does not change.
		TestApp.network(-1);
		con.setText("画面卡顿:请修复");
		f.findViewById(R.id.feedback_submit).performClick();
		assertEquals(f.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(before, feedbackCount());

		TestApp.network(ConnectivityManager.TYPE_WIFI);
		contact.setText("qq 12345");
		f.findViewById(R.id.feedback_submit).performClick();
		// The thanks toast marks a finished post, after which both fields are cleared.
		TestApp.until("thanks", () -> f.getString(R.string.thanks_feedback).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", con.getText().toString());
		assertEquals("", contact.getText().toString());
		JSONArray kept = new JSONObject(new String(UtilTools.read(new URL(f.getString(R.string.question_url)).openStream()),
				"UTF-8")).getJSONArray("result");
		assertEquals(before + 1, kept.length());
		JSONObject last = kept.getJSONObject(kept.length() - 1);
		assertEquals("qq 12345", last.getString("contact"));
		// The kept entry has the contact as typed, while the content has its colon removed and "
		// --info(" appended.
		assertTrue(last.getString("content"), last.getString("content").startsWith("画面卡顿请修复 --info("));
	}

	@Test
	public void aboutPageShowsTitleAndGoesBack() throws Exception {
		settings();
		AboutActivity a = open(R.id.setting_other_about, AboutActivity.class);
		assertEquals("关于我们", text(a, R.id.top_title_text));
		assertEquals("设置", text(a, R.id.top_title_back_text));
		// The back label finishes the page.
		a.findViewById(R.id.top_title_back_text).performClick();
		assertTrue(a.isFinishing());
	}
}
