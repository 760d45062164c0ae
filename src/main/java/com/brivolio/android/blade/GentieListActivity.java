/*
 * Shows a paged list of replies for the article whose id comes in the "id" intent extra, fetching
 * each page as JSON on a background thread and handing the result to the UI-thread handler.
 * onCreate loads page 1; after that, onScroll asks for the next page whenever the last row is
 * visible, and the handler appends rows to datas and refreshes MyAdapter. The footer view and
 * loadfinish together mark a load in flight: both are set before getData and cleared once a reply
 * is handled, so normally one page is fetched at a time.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.image.SmartImageView;
import com.brivolio.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GentieListActivity extends Activity {
	/**
	 * Rows per page as the server returns them; onScroll divides the row count by it to work out
	 * which page comes next.
	 */
	private int pageSize = 20;

	private int page = 1;
	/**
	 * False while a page request is out; onScroll starts a new request only when it is true.
	 */
	boolean loadfinish = true;
	// 列表展示
	private ListView mListView;

	MyAdapter adapter;
	// 记录要显示的数据
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	/**
	 * Runs on the main thread and is the only place datas, the adapter's rows of face, nickname,
	 * time and comment, is changed; each case removes the loading footer.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 carries a non-empty batch of rows; on the first page it also swaps the
			// loading tip for the list.
			case 1:
				findViewById(R.id.load_tip_layout).setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				datas.addAll((List<Map<String, String>>) msg.obj);
				adapter.notifyDataSetChanged();
				loadfinish = true;
				if (mListView.getFooterViewsCount() != 0) {
					mListView.removeFooterView(footer);
				}
				break;
			// Message 2 follows a reply with a non-zero error_code: nothing is added, only the
			// loading state is cleared.
			case 2:
				adapter.notifyDataSetChanged();
				loadfinish = true;
				if (mListView.getFooterViewsCount() != 0) {
					mListView.removeFooterView(footer);
				}
				break;
			// Message 3 is a network failure: the tip is hidden, the list only while it has no rows,
			// and the footer goes, so the user's next scroll may ask for the page again.
			case 3:
				Toast.makeText(GentieListActivity.this, "网络连接失败",
						Toast.LENGTH_SHORT).show();
				findViewById(R.id.load_tip_layout).setVisibility(View.GONE);
				if (datas.isEmpty()) {
					mListView.setVisibility(View.GONE);
				}
				if (mListView.getFooterViewsCount() != 0) {
					mListView.removeFooterView(footer);
				}
			}
		}

	};
	View footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_gentie);
		TextView back = (TextView) findViewById(R.id.top_title_back_text);
		back.setText(getIntent().getStringExtra("fromwhere"));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_title_text = (TextView) findViewById(R.id.top_title_text);
		top_title_text.setText("跟帖");
		footer = getLayoutInflater().inflate(R.layout.footer, null);
		mListView = (ListView) findViewById(R.id.news_gentie_listView1);
		adapter = new MyAdapter();
		// Adding the footer before setAdapter makes the ListView wrap the adapter, so footers can
		// be added later from onScroll on older platforms; it is removed again until a page is
		// loading.
		mListView.addFooterView(footer);
		mListView.setAdapter(adapter);
		mListView.removeFooterView(footer);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Without the footer no page is loading, so a failed page may be asked again.
				if (mListView.getFooterViewsCount() == 0) {
					loadfinish = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastItemId =mListView.getLastVisiblePosition();
				 // True when the last row is on screen. With an empty list, position -1 plus 1
				 // equals a count of 0, but the count check below then stops a request.
				 if(lastItemId + 1 == totalItemCount){  
						// Rounds up to the number of pages already shown, then adds one: 20 rows
						// give page 1 then 2, and 25 rows give page 2 then 3.
						int remainder = totalItemCount%pageSize;
						if(remainder==0){
							page = totalItemCount/pageSize;
						}else{
							page = totalItemCount/pageSize + 1;
						}
						System.out.println("当前页为：" + page);
						page=page+1;
						
						if(totalItemCount>0 && page>1){
							if(loadfinish){
							mListView.addFooterView(footer);
							loadfinish = false;
					        getData(page);
					        }
						}
				 }
				
			}
		});
		getData(page);
	}

	/**
	 * 根据文章id获取跟帖
	 * 
	 * @param page
	 */
	public void getData(final int page) {
		
		// The adapter here is the ListView's wrapper, so its count includes the footer; only a
		// first load, with no rows and no footer, shows the full-screen loading tip.
		if (mListView.getAdapter().getCount() < 1) {
			findViewById(R.id.load_tip_layout).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request uses the page passed in, not the field, so a later scroll cannot
				// change the page of a request already started.
				String result = ServerUtil.httpGet(UtilTools.getRealAddr(
						"http://v.iphone.video.example/comment/appname?article_id=",
						GentieListActivity.this)
								+ getIntent().getIntExtra("id", 0)
								+ "&page="+page,
						GentieListActivity.this);
				// ServerUtil answers "no_network" instead of a body when there is no connection,
				// which is shown as message 3.
				if(result.equals("no_network")){
					handler.sendEmptyMessage(3);
				}else{
					try {
						JSONObject json = new JSONObject(result);
						if (json.getInt("error_code") == 0) {
							JSONArray array = ((JSONObject) json.get("result"))
									.getJSONArray("list");
							int length = array.length();
							if (length > 0) {
								// When the list array is empty no message is sent and the view is
								// left as it is.
								List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
								for (int i = 0; i < length; i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject obj = (JSONObject) array.get(i);
									map.put("face", obj.getString("face"));
									map.put("nickname", obj.getString("nickname"));
									map.put("time", obj.getString("time"));
									map.put("comment", obj.getString("comment"));
									// Rows are collected on this thread. Message 1 appends them on
									// the UI thread and calls notifyDataSetChanged.
									rows.add(map);
									
								}
								handler.obtainMessage(1, rows).sendToTarget();
							}
	
						}else{
							handler.sendEmptyMessage(2);
						}
					} catch (JSONException e) {
						// A body that is not the expected JSON is handled like a network failure.
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				
				}

			}
		}).start();
	}
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "跟帖");
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "跟帖");
	}
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row reuses the ViewHolder stored in its tag, so the child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.news_gentie_list_item, null);
				viewHolder.img = (SmartImageView) convertView
						.findViewById(R.id.news_gentie_item_image);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.news_gentie_item_name);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.news_gentie_item_time);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.news_gentie_item_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = datas.get(position);
			viewHolder.img.setImageUrl(map.get("face"));
			viewHolder.name.setText(map.get("nickname"));
			viewHolder.content.setText(map.get("comment"));
			viewHolder.time.setText(map.get("time"));
			return convertView;
		}

	}

	class ViewHolder {
		private SmartImageView img;
		private TextView name;
		private TextView time;
		private TextView content;
	}
}
