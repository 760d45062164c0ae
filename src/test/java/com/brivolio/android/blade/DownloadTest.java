/*
 * Robolectric tests that drive downloads from the video list's cache dialog through the database
 * rows, FileDownManage's queue thread, FileDownLoader's download threads and the files under the
 * app's cache folder. Robolectric only records startService calls, so until() runs the recorded
 * DownloadService starts before each check, letting queued work proceed while a test waits. State
 * is read through static helpers that CacheTabTest also uses, and several checks inspect live
 * threads by stack frame or through the loader's private threads field. Every test ends in stopAll
 * so no queue start or download carries into the next one.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brivolio.stub.BackendStub;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cache button, m3u8 and mp4 downloads, restart on a connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@After
	public void stopDownloads() throws InterruptedException {
		stopAll();
	}

	/** Lets a pending queue start finish, then stops the download, so none runs into the next test. */
	static void stopAll() throws InterruptedException {
		FileDownManage manage = FileDownManage.getInstance(app());
		if (manage.thread != null) {
			// The wait is bounded at 5 s so a queue thread that never ends cannot hang the suite;
			// stop runs either way.
			manage.thread.join(5000);
		}
		manage.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static DBOpenHelper db() {
		return DBOpenHelper.getInstance(app());
	}

	static int status(int vid) {
		return db().getVideoCacheStatus(vid);
	}

	static Map<String, Object> row(int vid) {
		// Takes the first matching row, so the video must already be in the cache table.
		return db().getCacheItem(" where vid=" + vid).get(0);
	}

	static String dir() {
		// Ends in "/", so files are named by concatenation: dir() + "10102.mp4", or dir() +
		// "10101/" for an m3u8's folder.
		return UtilTools.getAppFilePath(app(), "cache");
	}

	/** MainActivity started, the first season's videos shown; the start-up service run found nothing. */
	static VideoActivity videos(MainActivity main) {
		VideoActivity va = TestApp.tab(main, 0);
		ListView lv = va.findViewById(R.id.videoListView);
		TestApp.until("videos", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		shadowOf(app()).clearStartedServices();
		return va;
	}

	static AlertDialog dialog(VideoActivity va, int position) {
		((ListView) va.findViewById(R.id.videoListView)).performItemClick(null, position, 0);
		TestApp.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void cache(VideoActivity va, int position, int vid) {
		dialog(va, position).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a status above 1, the values seen here while queued or running; a finished
		// item reads 1.
		TestApp.until("queued " + vid, () -> status(vid) > 1);
	}

	/** Runs the DownloadService starts the app asked for (Robolectric only records them). */
	static void services() {
		Intent i;
		// Only DownloadService starts are run; any other recorded start is consumed and skipped.
		// Each run is a fresh service created and sent one start command.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(i.getComponent().getClassName())) {
				Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
			}
		}
	}

	static void until(String what, Callable<Boolean> condition) {
		// Running services on every poll is what lets a download started by the app advance while
		// the condition is awaited.
		TestApp.until(what, () -> {
			services();
			return condition.call();
		});
	}

	static View child(CacheActivity_new ca, int group, int child) {
		ExpandableListView list = ca.findViewById(R.id.down_expandable_list);
		// Built fresh from the adapter, so the view reflects the current data rather than whatever
		// row is on screen.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void cacheButtonQueuesThenOpensCacheTabThenPlaysLocalFile() {
		MainActivity main = TestApp.start();
		VideoActivity va = videos(main);
		AlertDialog d = dialog(va, 1);
		assertEquals(va.getString(R.string.add_cache), d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first click queues 10102 and shows cache_over; for an mp4 the row's fsize is the
		// byte length the stub serves, and the DownloadService start is only peeked so until()
		// below still runs it.
		TestApp.until("toast", () -> va.getString(R.string.cache_over).equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> row = row(10102);
		assertEquals(3, row.get("status"));
		assertEquals(BackendStub.mediaBytes((String) row.get("addr")).length, row.get("fsize"));
		assertEquals(DownloadService.class.getName(),
				shadowOf(app()).peekNextStartedService().getComponent().getClassName());

		d = dialog(va, 1);
		// A second click on a queued video offers had_add_cached and switches MainActivity to the
		// cache tab instead.
		assertEquals(va.getString(R.string.had_add_cached), d.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(1, main.getTabHost().getCurrentTab());

		until("downloaded", () -> status(10102) == 1);
		// Drains recorded activity starts so the next one read is the player opened by the third
		// click.
		while (nextActivity() != null) {
		}
		dialog(va, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent play = nextActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("file://" + dir() + "10102.mp4", play.getStringExtra("intent_string"));
	}

	@Test
	public void cacheRefusesWithoutNetworkAddressOrSpace() {
		VideoActivity va = videos(TestApp.start());
		// Each refusal has its own cause: no network, an empty address, an mp4 the server answers
		// with 404 (logged under tag "add"), and too little space once the sdcard path reports
		// only 1000 available blocks; none of them leaves a row or a file.
		TestApp.network(-1);
		dialog(va, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.until("no network", () -> va.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
		TestApp.network(ConnectivityManager.TYPE_WIFI);
		new AddCacheUtil(va, 10102, "t", 101, "s", "").init();
		TestApp.until("no address", () -> va.getString(R.string.no_res).equals(ShadowToast.getTextOfLatestToast()));
		// an mp4 address the server does not serve (404) is not queued
		new AddCacheUtil(va, 1, "t", 990, "s", "http://download.example/media/1.mp4").init();
		TestApp.until("not served", () -> !ShadowLog.getLogsForTag("add").isEmpty());
		ShadowStatFs.registerStats(UtilTools.getSdcardPath(), 1000000, 1000, 1000);
		dialog(va, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.until("no space", () -> va.getString(R.string.no_space_title).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(db().getCacheItem("").isEmpty());
		assertFalse(new File(dir() + "10102.mp4").exists());
	}

	@Test
	public void m3u8DownloadsSegmentsAndRewritesPlaylist() throws Exception {
		MainActivity main = TestApp.start();
		VideoActivity va = videos(main);
		CacheActivity_new ca = TestApp.tab(main, 1);
		cache(va, 0, 10101);
		String addr = (String) row(10101).get("addr");
		List<String> segments = new ArrayList<>();
		// Expected segment addresses come from the stub playlist: lines starting with "#" are
		// skipped and "./x.ts" is resolved against the playlist's folder, so ".../media/1.m3u8"
		// gives ".../media/x.ts". For an m3u8 the row's fsize is the segment count.
		for (String line : new String(BackendStub.mediaBytes(addr), "UTF-8").split("\n")) {
			if (!line.startsWith("#")) {
				segments.add(line.startsWith("./") ? addr.substring(0, addr.lastIndexOf('/') + 1) + line.substring(2) : line);
			}
		}
		assertEquals(segments.size(), row(10101).get("fsize"));
		// a whole segment file already there is kept, and the playlist gets its local path too
		Files.write(new File(dir() + "10101/1.ts").toPath(), BackendStub.mediaBytes(segments.get(1)));

		// Waits for the tab to show this video part way, then checks the bar uses integer percent:
		// 3 of 8 segments shows 37.
		until("first segments", () -> ca.vid == 10101 && ca.csize > 0 && ca.csize < segments.size());
		int shown = ((ProgressBar) child(ca, 0, 0).findViewById(R.id.child_progressbar)).getProgress();
		assertEquals(ca.csize * 100 / segments.size(), shown);

		until("downloaded", () -> status(10101) == 1);
		// One log entry per segment, each i.ts holding segment i's bytes, and the rewritten
		// playlist naming every local file on its own line with no remote or relative entry left.
		assertEquals(segments.size(), db().getLogCount(10101));
		String playlist = new String(Files.readAllBytes(new File(dir() + "10101/10101.m3u8").toPath()), "UTF-8");
		for (int i = 0; i < segments.size(); i++) {
			File ts = new File(dir() + "10101/" + i + ".ts");
			assertArrayEquals(BackendStub.mediaBytes(segments.get(i)), Files.readAllBytes(ts.toPath()));
			assertTrue(playlist.contains("\nfile://" + ts.getPath() + "\n"));
		}
		assertFalse(playlist.contains("http:") || playlist.contains("./"));
		assertEquals(segments.size(), ca.csize);
		ExpandableListView list = ca.findViewById(R.id.down_expandable_list);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));

		// a queued playlist that cannot be reached or is not served: the queue restarts once and
		// nothing of the last playlist is fetched under the new id
		String[] dead = { "http://download.example:81/media/1.m3u8", "http://download.example/media/1.m3u8" };
		for (int v = 1; v <= 2; v++) {
			// Each dead address, the first unreachable and the second not served, is queued
			// directly and started; the folder shows the attempt, and 0.ts must still be missing
			// after half a second.
			TestApp.until("queue idle", () -> queueStarts() == 0);
			FileDownLoader.getInstance(app()).saveItem(v, "t", 990, "s", dead[v - 1], 3, 3, 1);
			FileDownManage.getInstance(app()).start();
			File tried = new File(dir() + v);
			TestApp.until("tried", () -> tried.isDirectory());
			Thread.sleep(500);
			assertFalse(new File(tried, "0.ts").exists());
			TestApp.until("one restart", () -> queueStarts() == 1); // without downM3u8's return after stopDown: twice, doubling every 2 s
			db().delete(v);
		}
		TestApp.until("queue idle", () -> queueStarts() == 0);
	}

	static long queueStarts() {
		// Counts live threads with a FileDownManage$1.run frame, the manager's anonymous runnable,
		// that is, queue starts still in progress.
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> java.util.Arrays.toString(s).contains("FileDownManage$1.run")).count();
	}

	@Test
	public void mp4QueueDownloadsEachFileWithTenLoggedRanges() throws Exception {
		MainActivity main = TestApp.start();
		VideoActivity va = videos(main);
		ListView seasons = va.findViewById(R.id.seasonListView);
		// Season row 3 is picked to reach another season's video; its first item must be 10201
		// before caching.
		seasons.performItemClick(null, 3, 0);
		ListView videos = va.findViewById(R.id.videoListView);
		TestApp.until("season 102", () -> videos.getAdapter().getCount() > 0
				&& ((Object[]) videos.getAdapter().getItem(0))[0].equals(10201));
		cache(va, 0, 10201);
		services();
		// Advances the looper clock by 3 s before going back to season row 1 for 10102; both must
		// then finish.
		TestApp.idleFor(3000);
		seasons.performItemClick(null, 1, 0);
		TestApp.idle();
		cache(va, 1, 10102);
		until("both downloaded", () -> status(10201) == 1 && status(10102) == 1);
		for (int vid : new int[] { 10201, 10102 }) {
			byte[] served = BackendStub.mediaBytes((String) row(vid).get("addr"));
			assertArrayEquals(served, Files.readAllBytes(new File(dir() + vid + ".mp4").toPath()));
			// Each mp4 is fetched as ten logged ranges whose lengths add up to the file size,
			// which also ends up in csize.
			assertEquals(10, db().getLogData(vid).size());
			assertEquals(served.length, db().getDownLength(vid));
			assertEquals(served.length, row(vid).get("csize"));
		}
	}

	@Test
	public void mp4StoppedHalfWayResumesFromLoggedPositions() throws Exception {
		MainActivity main = TestApp.start();
		CacheActivity_new ca = TestApp.tab(main, 1);
		shadowOf(app()).clearStartedServices();
		// The first video listed under 990 in the stub data, fetched straight from the stub's mp4
		// address.
		int vid = BackendStub.data().getJSONObject("videos").getJSONArray("990").getJSONObject(0).getInt("id");
		String addr = "http://download.example/media/" + vid + ".mp4";
		byte[] served = BackendStub.mediaBytes(addr);
		FileDownLoader loader = FileDownLoader.getInstance(app());
		// holding the loader's lock stops each thread after its first read, at its first update()
		synchronized (loader) {
			new AddCacheUtil(app(), vid, "t", 990, "s", addr).init();
			until("threads at their first read", () -> blocked(loader));
			loader.setPause(true);
		}
		// Once the lock is released the paused threads must all end; the manager is then stopped
		// as well.
		TestApp.until("threads ended", () -> !loader.isRunning() && ended(loader));
		FileDownManage.getInstance(app()).stop();
		Map<Integer, Integer> log = db().getLogData(vid);
		// Each of the ten threads owns a block of ceil(length / 10) bytes: for 1005 bytes a block
		// is (1005 + 9) / 10 = 101, and thread k starts at 101 × (k - 1). Its logged count is the
		// part already written from that start.
		int block = (served.length + 9) / 10, done = 0;
		// what is logged as done is zeroed: a resumed download must not fetch it again
		byte[] expected = served.clone();
		try (RandomAccessFile file = new RandomAccessFile(dir() + vid + ".mp4", "rw")) {
			for (Map.Entry<Integer, Integer> e : log.entrySet()) {
				int start = block * (e.getKey() - 1);
				file.seek(start);
				file.write(new byte[e.getValue()]);
				java.util.Arrays.fill(expected, start, start + e.getValue(), (byte) 0);
				done += e.getValue();
			}
		}
		assertEquals(10, log.size());
		assertTrue(done > 0 && done < served.length);

		synchronized (loader) {
			FileDownManage.getInstance(app()).start();
			final int logged = done;
			// Inside the lock the resumed threads stop at their first update, so the tab shows
			// exactly the logged total; 250 of 1005 bytes would show 24 percent, truncated.
			until("progress shown", () -> ca.vid == vid && ca.csize == logged && blocked(loader));
			int shown = ((ProgressBar) child(ca, 0, 0).findViewById(R.id.child_progressbar)).getProgress();
			assertEquals((int) ((double) done / served.length * 100), shown);
		}
		until("resumed to the end", () -> status(vid) == 1);
		// The zeroed ranges survive only if the resume started each thread at its logged position.
		assertArrayEquals(expected, Files.readAllBytes(new File(dir() + vid + ".mp4").toPath()));
		assertEquals(served.length, db().getDownLength(vid));
		assertEquals(served.length, row(vid).get("csize"));
	}

	static boolean blocked(FileDownLoader loader) {
		// Read by reflection from the loader's private field; true only when it is set and every
		// thread is BLOCKED with update as its top frame.
		Thread[] threads = ReflectionHelpers.getField(loader, "threads");
		if (threads == null) {
			return false;
		}
		for (Thread t : threads) {
			if (t == null || t.getState() != Thread.State.BLOCKED
					|| !"update".equals(t.getStackTrace()[0].getMethodName())) {
				return false;
			}
		}
		return true;
	}

	static boolean ended(FileDownLoader loader) {
		for (Thread t : (Thread[]) ReflectionHelpers.getField(loader, "threads")) {
			if (t.isAlive()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void mp4ThreadsFailingEachTryEndWhenPaused() {
		TestApp.start();
		// a queued mp4 whose server cannot be reached: every ranged request fails
		FileDownLoader.getInstance(app()).saveItem(1, "t", 990, "s", "http://download.example:81/media/1.mp4", 3, 40000, 2);
		FileDownManage.getInstance(app()).start();
		TestApp.until("threads failing", () -> downloadThreads() > 0);
		// Stopping the manager must end threads that keep failing, not only ones mid-transfer.
		FileDownManage.getInstance(app()).stop();
		TestApp.until("threads ended", () -> downloadThreads() == 0);
	}

	static long downloadThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof FileDownLoader.DownloadThread).count();
	}

	@Test
	public void connectivityChangeRestartsQueueUnlessMobileWith3gOff() throws Exception {
		MainActivity main = TestApp.start();
		VideoActivity va = videos(main);
		cache(va, 1, 10102);
		shadowOf(app()).clearStartedServices();
		TestApp.network(ConnectivityManager.TYPE_MOBILE);
		// On mobile with network_setting unset, the broadcast's queue thread runs and ends without
		// downloading: the row stays 3 and no file exists.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestApp.idle();
		FileDownManage.getInstance(app()).thread.join(5000);
		assertEquals(3, status(10102));
		assertFalse(new File(dir() + "10102.mp4").exists());

		// Setting network_setting to true lets the same broadcast download on mobile.
		app().getSharedPreferences("setting", 0).edit().putBoolean("network_setting", true).commit();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until("downloaded on mobile", () -> status(10102) == 1);
	}
}
