/*
 * Robolectric tests of the news tab, the article page and its comment list, each starting from
 * MainActivity. Expected titles, categories, banners and comments are read from
 * BackendStub.data(), so the assertions follow whatever the stub serves. The helpers find a pager
 * page by its fragment tag, flatten a row's views to its texts, and wait for a category's first
 * page to show. Offline behaviour is set with TestApp.network(-1) and retried by dragging or
 * scrolling to the list's end.
 */
package com.brivolio.android.blade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.stub.BackendStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The news tab, its lists, the article page and its comments, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	static NewsListFragment page(NewsActivity_mutil news, int i) {
		// Fragment tags follow the FragmentPagerAdapter pattern "android:switcher:<pager id>:<item
		// id>"; the result is null until that page has been created.
		return (NewsListFragment) news.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + news.adapter.getItemId(i));
	}

	static List<String> texts(View v, List<String> out) {
		// Depth-first, in child order; buttons and edit fields are TextViews too, so they are
		// included, while other non-group views add nothing.
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** The texts of list row i (0 is the banner header). */
	static List<String> row(ListView list, int i) {
		return texts(list.getAdapter().getView(i, null, list), new ArrayList<String>());
	}

	/** The cid of the data's news category i. */
	static String cid(int i) throws Exception {
		return BackendStub.data().getJSONArray("news_cate").getJSONObject(i).getJSONArray("list").getJSONObject(0).getString("cid");
	}

	static JSONArray news(String cid) throws Exception {
		return BackendStub.data().getJSONObject("news").getJSONArray(cid);
	}

	/** The news tab with category cid's first page shown, not behind the loading view, on pager page i. */
	static ListView list(NewsActivity_mutil news, int i, String cid) throws Exception {
		((ViewGroup) ((ViewGroup) news.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(i).performClick();
		String first = news(cid).getJSONObject(0).getString("title");
		// Requires the list shown, the progress view gone, and row 1 titled with this category's
		// first article, so a page still showing another category's data does not pass.
		TestApp.until("page of " + cid, () -> page(news, i) != null && page(news, i).list != null
				&& page(news, i).list.getVisibility() == View.VISIBLE && page(news, i).progress.getVisibility() == View.GONE
				&& page(news, i).list.getCount() > 1
				&& first.equals(row(page(news, i).list, 1).get(0)));
		return page(news, i).list;
	}

	static NewsActivity_mutil newsTab() {
		return TestApp.tab(TestApp.start(), 2);
	}

	@Test
	public void categoriesReplaceTheDefaultTabs() throws Exception {
		MainActivity main = TestApp.start();
		main.getTabHost().setCurrentTab(2);
		NewsActivity_mutil news = (NewsActivity_mutil) main.getLocalActivityManager().getActivity("2");
		// the first frame lays the pager out, with pages for the default tabs, before the answer
		View pager = news.findViewById(R.id.pager);
		pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		assertNotNull(page(news, 1));
		JSONArray cate = BackendStub.data().getJSONArray("news_cate");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cate.length(); i++) {
			names.add(cate.getJSONObject(i).getJSONArray("list").getJSONObject(0).getString("name"));
		}
		TestApp.until("categories", () -> texts(news.findViewById(R.id.indicator), new ArrayList<String>()).equals(names));
		// Visiting categories last to first, then category 2 again, checks that each page loads
		// its own list, also when reselected.
		for (int i = cate.length() - 1; i >= 0; i--) {
			list(news, i, cid(i));
		}
		list(news, 2, cid(2));
	}

	@Test
	public void newsTabOffline() throws Exception {
		MainActivity main = TestApp.start();
		// The network is cut before the tab opens, so the default CONTENT names stay and the first
		// page has no rows.
		TestApp.network(-1);
		String[] tabs = NewsActivity_mutil.CONTENT;
		NewsActivity_mutil news = TestApp.tab(main, 2);
		TestApp.until("offline", () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(tabs), texts(news.findViewById(R.id.indicator), new ArrayList<String>()));
		assertEquals(0, page(news, 0).adapter.getCount());
	}

	/** A finger drags the list at its end: the failed page is asked again, during the drag or at the end. */
	static void drag(ListView list) {
		int n = list.getAdapter().getCount();
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// A press at y 150 dragged up to y 50 and released; if that starts no load, the list
			// is scrolled to its end.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, a == MotionEvent.ACTION_DOWN ? 150 : 50, 0));
		}
		TestApp.idle();
		if (list.getAdapter().getCount() == n) { // neither loading (footer) nor loaded
			toEnd(list);
		}
	}

	static void toEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		TestApp.idle();
	}

	@Test
	public void newsListPagesAndOpensArticles() throws Exception {
		NewsActivity_mutil news = newsTab();
		ListView list = list(news, 0, cid(0));
		JSONArray all = news(cid(0));
		// One banner header row plus a first page of ten articles.
		assertEquals(1 + 10, list.getCount());
		String s = all.getJSONObject(0).getString("short"); // cut at 21 on the default 320 px screen
		assertEquals(Arrays.asList(all.getJSONObject(0).getString("title"), s.substring(0, 21) + "..."), row(list, 1).subList(0, 2));
		JSONObject third = all.getJSONObject(2);
		JSONArray c = BackendStub.data().getJSONObject("comments").optJSONArray(third.getString("id"));
		int count = c == null ? 0 : c.length();
		// The third article's summary is shown whole, with its comment count from the stub, or 0
		// when it has none, followed by 评.
		assertEquals(Arrays.asList(third.getString("title"), third.getString("short"), count + "评"), row(list, 3));
		JSONArray recomm = BackendStub.data().getJSONObject("news_recomm").getJSONArray(cid(0));
		ViewPager banner = (ViewPager) list.getAdapter().getView(0, null, list).findViewById(R.id.pager);
		// The banner pages one recommendation each; tapping its image opens the detail with that
		// recommendation's article_id and name.
		assertEquals(recomm.length(), banner.getAdapter().getCount());
		banner.findViewById(R.id.child_tab_img).performClick();
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(recomm.getJSONObject(0).getInt("article_id"), it.getIntExtra("id", -1));
		assertNotNull(it.getStringExtra("comment_count"));
		assertEquals(recomm.getJSONObject(0).getString("name"), it.getStringExtra("title"));
		TestApp.network(-1);
		// Offline, reaching the end only toasts; back online the drag fetches page 2, making all
		// articles plus the header.
		toEnd(list);
		TestApp.until("offline", () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		TestApp.network(ConnectivityManager.TYPE_WIFI);
		drag(list);
		TestApp.until("page 2", () -> list.getAdapter().getCount() == 1 + all.length());
		toEnd(list);
		// Once all are loaded the footer reads 没有了; another scroll to the end after a pause must
		// add neither a second footer nor rows, and the count minus that footer stays 1 + all.
		TestApp.until("the end", () -> list.getFooterViewsCount() == 1 && row(list, list.getCount() - 1).equals(Arrays.asList("没有了")));
		toEnd(list);
		Thread.sleep(300);
		TestApp.idle();
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(1 + all.length(), list.getAdapter().getCount() - 1);

		list.performItemClick(null, 0, 0); // the banner row opens nothing itself
		// Position 3 is the third article, all[2], because position 0 is the banner; the intent
		// carries its id, title and count as a string.
		list.performItemClick(null, 3, 3);
		it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(third.getInt("id"), it.getIntExtra("id", -1));
		assertEquals(third.getString("title"), it.getStringExtra("title"));
		assertEquals(count + "", it.getStringExtra("comment_count"));
	}

	/** NewsDetailActivity as the news list's row for article i of the first category opens it. */
	static NewsDetailActivity detail(int i) throws Exception {
		ListView list = list(newsTab(), 0, cid(0));
		// Row 1 + i, since row 0 is the banner.
		list.performItemClick(null, 1 + i, 1 + i);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(NewsDetailActivity.class, it).setup().get();
	}

	static Button button(NewsDetailActivity d) {
		return (Button) d.findViewById(R.id.news_gentie_btn);
	}

	static GentieListActivity comments(NewsDetailActivity d) {
		button(d).performClick();
		// The comment list gets the same article id as the detail page.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GentieListActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(d.getIntent().getIntExtra("id", -1), it.getIntExtra("id", -2));
		return Robolectric.buildActivity(GentieListActivity.class, it).setup().get();
	}

	static void type(NewsDetailActivity d, String text) {
		((EditText) d.findViewById(R.id.news_gentie_editText1)).setText(text);
		// The relayout and idle let the page react to the new text, such as the button switching
		// to 发表.
		d.findViewById(R.id.news_root).requestLayout();
		TestApp.idle();
	}

	@Test
	public void detailLoadsArticleAndOpensComments() throws Exception {
		NewsDetailActivity d = detail(1);
		int id = news(cid(0)).getJSONObject(1).getInt("id");
		assertEquals("http://lol.data.news.example/getArticleInfo/loldata?article_id=" + id,
				shadowOf((WebView) d.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals(d.getIntent().getStringExtra("comment_count") + "评论", button(d).getText().toString());
		comments(d);
	}

	@Test
	public void publishComment() throws Exception {
		NewsDetailActivity d = detail(1);
		String count = d.getIntent().getStringExtra("comment_count");
		type(d, "x");
		assertEquals("发表", button(d).getText().toString());
		((EditText) d.findViewById(R.id.news_gentie_editText1)).setText("");
		button(d).performClick();
		// An empty field is refused before any request.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(d, "长".repeat(501)); // refused by the server
		button(d).performClick();
		// The server refuses 501 characters: the button becomes clickable again, the text stays,
		// and no new toast replaces the earlier one.
		TestApp.idle();
		TestApp.until("refused", () -> button(d).isClickable());
		Thread.sleep(300);
		TestApp.idle();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(501, ((EditText) d.findViewById(R.id.news_gentie_editText1)).length());
		String text = "好文章" + System.nanoTime();
		// Spaces are added around the text; the list check at the end finds it without them.
		type(d, " " + text + " ");
		button(d).performClick();
		TestApp.until("posted", () -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) d.findViewById(R.id.news_gentie_editText1)).getText().toString());
		// After a successful post the field is cleared and the button label shows the unchanged
		// count with 评论.
		assertEquals(count + "评论", button(d).getText().toString());
		type(d, "again");
		button(d).performClick();
		// A second post straight away is refused with 请稍后再评论; after 30 s of looper time the same
		// text posts.
		assertEquals("请稍后再评论", ShadowToast.getTextOfLatestToast());
		TestApp.idleFor(30000);
		button(d).performClick();
		TestApp.until("posted after the pause", () -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		type(d, "");
		ListView list = (ListView) comments(d).findViewById(R.id.news_gentie_listView1);
		TestApp.until("comments", () -> list.getCount() > 1);
		// Newest first: "again" then the earlier text, the third text of each row being the
		// comment.
		assertEquals(Arrays.asList("again", text), Arrays.asList(row(list, 0).get(2), row(list, 1).get(2)));
	}

	@Test
	public void commentListPages() throws Exception {
		NewsDetailActivity d = detail(0);
		int total = Integer.parseInt(d.getIntent().getStringExtra("comment_count"));
		GentieListActivity g = comments(d);
		ListView list = (ListView) g.findViewById(R.id.news_gentie_listView1);
		// The first page holds 20 comments, and the face image of the first visible row must load
		// too.
		TestApp.until("first page", () -> list.getCount() == 20);
		TestApp.until("face", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.news_gentie_item_image)).getDrawable() != null);
		TestApp.network(-1);
		toEnd(list);
		TestApp.until("offline page", () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed page load leaves the list on screen.
		assertEquals(View.VISIBLE, list.getVisibility());
		TestApp.network(ConnectivityManager.TYPE_WIFI);
		drag(list);
		TestApp.until("second page", () -> list.getAdapter().getCount() == total);
		JSONArray data = BackendStub.data().getJSONObject("comments").getJSONArray(news(cid(0)).getJSONObject(0).getString("id"));
		JSONObject last = data.getJSONObject(data.length() - 1);
		// After the drag the list holds all total comments, and the last row shows the stub's last
		// comment as nickname, time and text.
		assertEquals(Arrays.asList(last.getString("nickname"), last.getString("time"), last.getString("comment")), row(list, total - 1));

		TestApp.network(-1);
		// Opening the comment list offline only shows the failure toast.
		g = comments(d);
		TestApp.until("offline", () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
