/*
 * Robolectric test of the cache tab, built on DownloadTest's helpers: one video is fully
 * downloaded and two more left queued, then group headers, storage figures, item buttons, the
 * all-start toggle, edit-mode deletes and playback are checked against database statuses and files
 * on disk. The helpers build fresh group or child views from the tab's expandable list adapter, so
 * each check sees current state. After each test stopAll ends any download still running.
 */
package com.brivolio.android.blade;

import static com.brivolio.android.blade.DownloadTest.app;
import static com.brivolio.android.blade.DownloadTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The cache tab's groups, storage figures, pause/resume, edit and delete, and play. */
@RunWith(RobolectricTestRunner.class)
public class CacheTabTest {

	@After
	public void stopDownloads() throws InterruptedException {
		DownloadTest.stopAll();
	}

	private static String group(CacheActivity_new ca, int group) {
		ExpandableListView list = ca.findViewById(R.id.down_expandable_list);
		return ((TextView) list.getExpandableListAdapter().getGroupView(group, true, null, list)
				.findViewById(R.id.group_text)).getText().toString();
	}

	private static View button(CacheActivity_new ca, int group, int child) {
		return DownloadTest.child(ca, group, child).findViewById(R.id.down_item_status_text);
	}

	private static int icon(CacheActivity_new ca, int group, int child) {
		// The button's state shows only in its background, so this returns the drawable resource
		// it was created from.
		return shadowOf(button(ca, group, child).getBackground()).getCreatedFromResId();
	}

	private static String text(CacheActivity_new ca, int id) {
		return ((TextView) ca.findViewById(id)).getText().toString();
	}

	@Test
	public void cacheTabListsPausesResumesDeletesAndPlays() throws Exception {
		MainActivity main = TestApp.start();
		VideoActivity va = DownloadTest.videos(main);
		DownloadTest.cache(va, 1, 10102);
		DownloadTest.until("downloaded", () -> status(10102) == 1 && !FileDownLoader.getInstance(app()).isRunning());
		DownloadTest.services();
		FileDownManage.getInstance(app()).thread.join();
		DownloadTest.cache(va, 0, 10101);
		DownloadTest.cache(va, 2, 10103);
		// Dropping the recorded service starts means nothing runs 10101 and 10103, so both stay in
		// the downloading group as queued.
		shadowOf(app()).clearStartedServices();

		CacheActivity_new ca = TestApp.tab(main, 1);
		assertEquals("正在下载  (2)", group(ca, 0));
		assertEquals("下载完成  (1)", group(ca, 1));
		// TestApp registers 1000000 blocks of 4096 bytes, 800000 of them free
		assertEquals("已用:0.76G", text(ca, R.id.cache_sd_used));
		// The free figure is 800000 × 4096 = 3276800000 bytes over 1024³ ≈ 3.05; used is the other
		// 200000 blocks, 819200000 bytes ≈ 0.76G, and 20 percent of the bar.
		assertEquals("剩余:3.05G", text(ca, R.id.cache_sd_unused));
		assertEquals(20, ((ProgressBar) ca.findViewById(R.id.cache_sd_progress)).getProgress());

		assertEquals(R.drawable.cache_wait, icon(ca, 0, 0));
		// A click on the queued item moves it from status 3 to 2 with the pause icon; a second
		// click returns it to 3.
		button(ca, 0, 0).performClick();
		assertEquals(2, status(10101));
		assertEquals(R.drawable.cache_pause, icon(ca, 0, 0));
		button(ca, 0, 0).performClick();
		assertEquals(3, status(10101));

		ca.findViewById(R.id.cache_all_start).performClick();
		assertTrue(status(10101) == 2 && status(10103) == 2);
		assertEquals("全部开始", text(ca, R.id.cache_all_start));
		// Cleared so the service check below sees the start made by this second click.
		shadowOf(app()).clearStartedServices();
		ca.findViewById(R.id.cache_all_start).performClick();
		assertTrue(status(10101) == 3 && status(10103) == 3);
		assertEquals("全部暂停", text(ca, R.id.cache_all_start));
		assertEquals(DownloadService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());

		String dir = DownloadTest.dir();
		button(ca, 1, 0).performClick();
		Intent play = DownloadTest.nextActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("file://" + dir + "10102.mp4", play.getStringExtra("intent_string"));

		ca.findViewById(R.id.cache_edit).performClick();
		assertEquals("完成", text(ca, R.id.cache_edit));
		assertEquals("全部删除", text(ca, R.id.cache_all_start));
		assertTrue(icon(ca, 0, 0) == R.drawable.cache_delete && icon(ca, 1, 0) == R.drawable.cache_delete);
		// In edit mode the child's button deletes: the row goes at once, while the files are
		// polled for because they vanish later.
		assertTrue(new File(dir + "10101").isDirectory());
		button(ca, 0, 0).performClick();
		assertEquals(0, status(10101));
		assertEquals("正在下载  (1)", group(ca, 0));
		TestApp.until("10101 files deleted", () -> !new File(dir + "10101").exists());

		ca.findViewById(R.id.cache_all_start).performClick();
		// Delete-all empties the cache table and both groups, the finished 10102 included.
		assertTrue(DownloadTest.db().getCacheItem("").isEmpty());
		assertEquals("正在下载  (0)", group(ca, 0));
		assertEquals("下载完成  (0)", group(ca, 1));
		TestApp.until("files deleted", () -> !new File(dir + "10102.mp4").exists() && !new File(dir + "10103").exists());
	}

	@Test
	public void cacheTabReloadsWithoutStorage() {
		CacheActivity_new ca = TestApp.tab(TestApp.start(), 1);
		// With storage removed getAppFilePath yields "", so getCanUsedSpace falls back to the
		// sdcard path and the free figure after the reload is unchanged.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ca.findViewById(R.id.cache_all_start).performClick();
		assertEquals("剩余:3.05G", text(ca, R.id.cache_sd_unused));
	}
}
