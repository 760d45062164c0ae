/*
 * Shows news in swipeable category pages under a tab strip, one NewsListFragment per category id.
 * The tabs start from the built-in CONTENT and CID_REL pairs; getNewsCate then fetches the
 * category list and, on success, replaces both arrays and posts message 1. That message's handler
 * refreshes both the pager adapter and the indicator so the new titles and pages appear.
 */
package com.brivolio.android.blade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity_mutil extends FragmentActivity {
	public NewsCategoryAdapter adapter;
	public Handler handler;
	/** Held here: AsyncHttpClient keeps the answer's handler only weakly, and a GC would drop the answer. */
	AsyncHttpResponseHandler cateHandler;
	ImageView refresh;
	TabPageIndicator indicator;
        ViewPager pager;
		/**
		 * Titles and category ids are paired by index; being static, their current values are
		 * shared by every instance.
		 */
		public static String[] CONTENT = new String[]{"最新", "活动", "图赏", "官方"};
		public static String[] CID_REL = new String[]{"1046", "1047", "1051", "1052"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_tabs);
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Both are notified so the pager and the tab strip each pick up the new count
					// and titles.
					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
					break;
				}
			}
		};
		getNewsCate();
		pager = (ViewPager) findViewById(R.id.pager);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        adapter = new NewsCategoryAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // ViewPager raises a limit below 1 to 1, so one page on each side is still kept.
        pager.setOffscreenPageLimit(0);
        indicator.setViewPager(pager);
	}
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "首页-资讯");
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "首页-资讯");
	}
	public  void getNewsCate() {
			// The request is only made when checkNetworkInfo returns non-zero; otherwise the four
			// built-in categories stay.
			if(UtilTools.checkNetworkInfo(this)!=0){
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(UtilTools.getRealAddr(getString(R.string.news_cate_url), this), cateHandler = new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json = new JSONObject(content);
							JSONArray jarray = json.getJSONArray("result");
							// Both arrays are replaced together so they keep the same length.
							// Message 1 then refreshes the pager and the tab strip, ahead of any
							// layout pass that would see the new count first.
							CONTENT = new String[jarray.length()];
							CID_REL = new String[jarray.length()];
						
							for (int i = 0; i < jarray.length(); i++) {
								
								// A category's name and cid come from the first entry of its own
								// "list" array.
								JSONObject temp = jarray.getJSONObject(i).getJSONArray("list").getJSONObject(0);
								CONTENT[i] = temp.getString("name");
								CID_REL[i]= temp.getString("cid");
							}
							if(handler!=null){
								handler.sendMessageAtFrontOfQueue(handler.obtainMessage(1));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
			
			}
	}
	
	public class NewsCategoryAdapter extends FragmentPagerAdapter {
		public NewsCategoryAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index in range: with 4 ids, position 5 reads index 1.
			return NewsListFragment.newInstance(CID_REL[position % CID_REL.length]);
		}

		// A page is kept by its cid, and pages are made anew when the categories are replaced.
		@Override
		public long getItemId(int position) {
			// The cid must be a numeric string; Long.parseLong throws NumberFormatException
			// otherwise.
			return Long.parseLong(CID_REL[position % CID_REL.length]);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
}
