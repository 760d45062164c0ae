/*
 * Launches the app's main screen with Robolectric in native graphics mode and reports what each of
 * the four tabs shows. start waits for the video list, and on the third tab the news list, to
 * fill. Then, for each tab, it lays out the window at 480 by 800, prints its visible texts and
 * draws it into a PNG. main runs the same test through JUnitCore so it can be started as a
 * program, printing each failure's trace and exiting with 0 on success and 1 otherwise.
 */
package com.brivolio.android.blade;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: MainActivity under Robolectric against the backend stand-in. Prints what
 * each tab shows and writes target/start-tab&lt;n&gt;.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		final MainActivity main = TestApp.start();
		// Activity "0" of the local activity manager is the video tab; a row in its list means
		// seasons and videos have loaded.
		TestApp.until("seasons and videos", () -> {
			ListView videos = (ListView) main.getLocalActivityManager().getActivity("0")
					.findViewById(R.id.videoListView);
			return videos.getAdapter() != null && videos.getAdapter().getCount() > 0;
		});
		String[] names = { "视频", "缓存", "资讯", "设置" };
		for (int i = 0; i < names.length; i++) {
			final android.app.Activity tab = TestApp.tab(main, i);
			// Tab 2 fills its news list asynchronously, so the loop waits for more than one row
			// before that tab is captured.
			if (i == 2) {
				TestApp.until("news", () -> {
					ListView news = (ListView) tab.findViewById(android.R.id.list);
					return news != null && news.getAdapter() != null && news.getAdapter().getCount() > 1;
				});
			}
			View decor = main.getWindow().getDecorView();
			// Measures at exactly 480 by 800 pixels, which at mdpi equals the configured 480 by
			// 800 dp screen.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			System.out.println("== tab " + i + " (" + names[i] + ")");
			List<Object[]> lines = new ArrayList<Object[]>();
			texts(decor, lines);
			lines.sort((a, b) -> (Integer) a[0] != (Integer) b[0] ? (Integer) a[0] - (Integer) b[0]
					: (Integer) a[1] - (Integer) b[1]);
			for (Object[] line : lines) {
				System.out.println("  " + line[2]);
			}
			// ARGB_8888 keeps full colour, and PNG is lossless; FileOutputStream fails if the
			// target folder does not exist.
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/start-tab" + i + ".png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	/** The shown texts as {y, x, text}. */
	private static void texts(View view, List<Object[]> lines) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank texts are dropped and the rest trimmed.
			if (text != null && text.toString().trim().length() > 0) {
				int[] at = new int[2];
				view.getLocationInWindow(at);
				if (at[0] < 480) { // pages beside the shown one lie off screen
					lines.add(new Object[] { at[1], at[0], text.toString().trim() });
				}
			}
		}
		// Recurses into every child so nested layouts contribute their texts.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), lines);
			}
		}
	}
}
