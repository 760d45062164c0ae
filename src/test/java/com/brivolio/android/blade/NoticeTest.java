/*
 * Exercises, under Robolectric, three parts of the app: the NoticeService that the boot broadcast
 * starts and that posts push notifications on a ten-minute poll, the per-day display count kept by
 * AdDBOpenHelper, and the bar drawing of LineView. The notification test reads the expected push
 * from BackendStub's data and steps the scheduler with the TestApp helpers. It also moves a stored
 * last-seen push id to decide whether a poll counts that push as new. SettingsTest also uses the
 * notifications() helper to check the push toggle.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivolio.ad.AdDBOpenHelper;
import com.brivolio.stub.BackendStub;
import com.brivolio.utils.LineView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	/**
	 * Poll period of the notice service in milliseconds: 10 × 60 × 1000 = 600000, ten minutes.
	 */
	private static final int INTERVAL = 10 * 60 * 1000;

	/**
	 * Every notification the shadowed NotificationManager currently holds; an empty list means
	 * nothing is posted.
	 */
	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String shown(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void bootStartsNoticeServiceWhichNotifiesNewerPushes() throws Exception {
		TestApp.prepare();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		// Drains the services started while MainActivity was set up, so the next
		// getNextStartedService call returns the one the boot broadcast starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApp.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NoticeService.class.getName(), started.getComponent().getClassName());
		ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class, started).create()
				.startCommand(0, 1);

		// One second short of a full interval nothing may be posted yet; the next second completes
		// the first poll period.
		TestApp.idleFor(INTERVAL - 1000);
		assertEquals(0, notifications().size());
		TestApp.idleFor(1000);
		TestApp.until("notified", () -> notifications().size() == 1);
		JSONObject push = BackendStub.data().getJSONObject("push");
		Notification n = notifications().get(0);
		// Inflates the notification's RemoteViews into a real view so the title and content texts
		// can be read by id.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(push.getString("title"), shown(v, R.id.title));
		assertEquals(push.getString("content"), shown(v, R.id.title_info));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Bringing MainActivity back to the foreground clears the posted notification, and the
		// next poll posts nothing because the same push id has already been seen.
		main.pause().resume();
		assertEquals(0, notifications().size());
		TestApp.idleFor(INTERVAL);
		// A negative check cannot wait on a condition, so a fixed real second lets background work
		// finish before the queue is run once more.
		Thread.sleep(1000);
		TestApp.idle();
		assertEquals(0, notifications().size());
		// Storing id - 1 as the last seen id makes the current push count as newer again, so the
		// next poll must notify; for a push id of 7 the stored value is 6.
		app.getSharedPreferences("lastNoti", 0).edit().putInt("lastPushiId", push.getInt("id") - 1).commit();
		TestApp.idleFor(INTERVAL);
		TestApp.until("newer id notified", () -> notifications().size() == 1);

		// a destroyed service polls no more
		service.destroy();
		main.pause().resume();
		app.getSharedPreferences("lastNoti", 0).edit().putInt("lastPushiId", push.getInt("id") - 1).commit();
		TestApp.idleFor(INTERVAL);
		Thread.sleep(1000);
		TestApp.idle();
		assertEquals(0, notifications().size());
	}

	@Test
	public void adRecordCountsTwoShowingsPerDay() {
		// Two addItem calls for one ad and one day use up its showings: with zero or one record it
		// is available, with two it is not, while another day or another ad is unaffected, and
		// deleteItem makes it available again.
		AdDBOpenHelper db = AdDBOpenHelper.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(db.isAvailable("ad1", "2024-05-01"));
		db.addItem("ad1", "2024-05-01");
		assertTrue(db.isAvailable("ad1", "2024-05-01"));
		db.addItem("ad1", "2024-05-01");
		assertFalse(db.isAvailable("ad1", "2024-05-01"));
		assertTrue(db.isAvailable("ad1", "2024-05-02"));
		assertTrue(db.isAvailable("ad2", "2024-05-01"));
		db.deleteItem("ad1", "2024-05-01");
		assertTrue(db.isAvailable("ad1", "2024-05-01"));
	}

	@Test
	public void lineViewDrawsOneBarPerLabel() {
		Map<String, Boolean> flags = new HashMap<String, Boolean>();
		flags.put("a", true);
		flags.put("b", false);
		// The nine values are read as three (x, startY, endY) triples, one per label: label a maps
		// to true and draws yellow, b maps to false and c has no flag, and both of those draw
		// gray.
		LineView view = new LineView(RuntimeEnvironment.getApplication(),
				Arrays.asList(10f, 0f, 100f, 20f, 5f, 50f, 30f, 1f, 2f), flags, Arrays.asList("a", "b", "c"));
		final List<String> lines = new ArrayList<String>();
		// The Canvas subclass records only drawLine calls, as "x0,y0,x1,y1 colour", so the drawn
		// bars can be compared as text.
		view.draw(new Canvas() {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				lines.add(x0 + "," + y0 + "," + x1 + "," + y1 + " " + Integer.toHexString(p.getColor()));
			}
		});
		String yellow = Integer.toHexString(Color.YELLOW), gray = Integer.toHexString(Color.GRAY);
		assertEquals(Arrays.asList("10.0,0.0,10.0,100.0 " + yellow, "20.0,5.0,20.0,50.0 " + gray,
				"30.0,1.0,30.0,2.0 " + gray), lines);
	}
}
