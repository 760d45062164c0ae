/*
 * Lets the user search videos and act on a chosen result. A query can come from the launching
 * intent's "key" extra, the keyboard search action, the submit button or a tapped history entry;
 * each sets the key field and starts a SearchThread. The thread appends the query to the
 * "^!"-joined history in the "setting" preferences, fetches results over HTTP, fills mListItem and
 * signals MyHandler with what 0 (no result), 1 (results) or 2 (no network). MyHandler works on the
 * main thread, where it either shows the no-result view or calls initListView to bind mListItem.
 * Tapping a result opens a dialog to cache the video, play it in PlayActivity or hand it to
 * another app.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity_new extends Activity {
	/**
	 * Sent as the "cid" query parameter of every search; nothing in this class changes it from 0.
	 */
	private int cid = 0;	
	/**
	 * Filled by SearchThread on a background thread and read on the main thread by initListView
	 * and SearchClickListen; each map holds one result under the keys id, name, video_addr,
	 * season_id, season_name, video_addr_high and video_addr_super.
	 */
	private ArrayList<HashMap<String, Object>> mListItem;
	private MyHandler handler;
	/**
	 * The current query; SearchThread reads it only when it runs, so every caller assigns it
	 * before starting the thread.
	 */
	private String key;
	EditText et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		et = (EditText) findViewById(R.id.search_edit1);
		// Searches on the keyboard's search action or an Enter key; only the search action is
		// reported as consumed, so an Enter event still goes on to default handling.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					search();
					if(actionId==EditorInfo.IME_ACTION_SEARCH){
						return true;
					}
				}
				return false;
			}
		});
		// Created before any SearchThread starts, since the thread posts its outcome to it.
		handler = new MyHandler(this);
		key = getIntent().getStringExtra("key");
		// A non-blank "key" extra searches at once with the progress view shown; otherwise the
		// keyboard opens and the saved history is listed.
		if(key != null && !"".equals(key.trim())){
			et.setText(key);
			findViewById(R.id.search_util).setVisibility(View.VISIBLE);
			new Thread(new SearchThread()).start();
		}else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			initSearchHistory();

		}
		// search and the history click listener look the edit box up by id again rather than using
		// this field.
		et = null;
	}
	@Override
	public void onResume(){
		super.onResume();
		// Pairs with onPause so page start and end are reported under the same label.
		StatService.onPageStart(this, "搜索");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPageEnd(this, "搜索");
	}
	/**
	 * Tapping the edit box brings the history list back; back closes the screen and submit
	 * searches.
	 */
	public void onClick(View v){
		switch(v.getId()){
			case R.id.activity_back1:
				finish();
				break;
			case R.id.search_submit:
				search();
				break;
			case R.id.search_edit1:
				initSearchHistory();
				break;
		}
	}
	/**
	 * Hides the keyboard whatever the text is, and starts a search only for non-empty text; text
	 * of only spaces passes this check, and SearchThread trims it before storing history.
	 */
	private void search(){
		EditText et = (EditText) findViewById(R.id.search_edit1);
		String s = et.getText().toString();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(et.getWindowToken(),0);
		if(s != null && !"".equals(s)){
			key = s;
			findViewById(R.id.search_util).setVisibility(View.VISIBLE);
			new Thread(new SearchThread()).start();
		}
	}
	/**
	 * Kept as a field so the item listener can map a tapped position back to its query.
	 */
	private ArrayList<String> historyList;
	private void initSearchHistory(){
		// Hides progress and no-result views so only the history list is visible.
		findViewById(R.id.search_util).setVisibility(View.GONE);
		findViewById(R.id.search_no_result).setVisibility(View.GONE);
		ListView list = (ListView)findViewById(R.id.list);
		list.setVisibility(View.VISIBLE);
		SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
		// history entries are stored joined by "^!"
		String strList = sp.getString("search_list","");
		// An empty stored string means no history, and the list keeps no new adapter; "a^!b^!"
		// splits into ["a", "b"] because String.split drops trailing empty strings.
		if( !"".equals(strList)){
			historyList = new ArrayList<String>(Arrays.asList(strList.split("\\^\\!")));
			if(historyList.size()>0){
				list.setAdapter(new ArrayAdapter<String>(this,R.layout.inflate_search_history,R.id.search,historyList));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if(historyList != null && position<historyList.size()){
							key = historyList.get(position);
							EditText et  = (EditText)findViewById(R.id.search_edit1);
							et.setText(key);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et.getWindowToken(),0);
							findViewById(R.id.list).setVisibility(View.GONE);
							findViewById(R.id.search_util).setVisibility(View.VISIBLE);
							new Thread(new SearchThread()).start();
						}
					}
				});
			}
		}
	}
	/**
	 * Runs off the main thread and reports back only through handler messages, never touching
	 * views directly.
	 */
	class SearchThread implements Runnable {
		@Override
		public void run() {
			SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
			String s = sp.getString("search_list","");
			// Wrapping both sides in "^!" matches whole entries only: with s "cat^!" and key "ca",
			// "^!cat^!" does not contain "^!ca^!", so "ca^!" is appended, giving "cat^!ca^!".
			if(!("^!" + s).contains("^!" + key.trim() + "^!")){
				s += key.trim() + "^!";
			}
			// commit writes synchronously, which is acceptable here because this runs on the
			// background thread.
			sp.edit().putString("search_list", s).commit();
			// A network state of 0 skips the request and sends what 2.
			if(UtilTools.checkNetworkInfo(SearchActivity_new.this) == 0){
				handler.sendEmptyMessage(2);
			}else{
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					// The resolved search address is followed by the URL-encoded, untrimmed key
					// and the cid parameter.
					String url = UtilTools.getRealAddr(getString(R.string.search_addr),
							SearchActivity_new.this)
							+ URLEncoder.encode(key,"utf-8")
							+ "&cid="+cid;

					conn = (HttpURLConnection) (new URL(url)).openConnection();
					conn.setConnectTimeout(5000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = conn.getInputStream();
						String res = new String(UtilTools.read(in));
						JSONObject jObject = new JSONObject(res);
						in.close();
						in = null;
						// Only error_code 0 with a non-empty result array yields what 1; a non-200
						// status, another error_code, an empty array or any exception during
						// request or parsing sends what 0.
						if (jObject.getInt("error_code") == 0) {
							JSONArray jArray = jObject.getJSONArray("result");
							if (jArray != null && jArray.length() > 0) {
								// Replaced rather than appended to, so each search shows only its
								// own results.
								mListItem = new ArrayList<HashMap<String, Object>>();
								JSONObject jobj;
								for (int i = 0, len = jArray.length(); i < len; i++) {

									HashMap<String, Object> map = new HashMap<String, Object>();
									jobj = jArray.getJSONObject(i);
									map.put("id", jobj.getInt("id"));
									map.put("name", jobj.getString("name"));
									map.put("video_addr", jobj.getString("video_addr"));
									map.put("season_id",jobj.getInt("season_id"));
									map.put("season_name",jobj.getString("season_name"));
									map.put("video_addr_high",jobj.getString("video_addr_high"));
									map.put("video_addr_super",jobj.getString("video_addr_super"));
									mListItem.add(map);
								}
								if(mListItem.size()>0){
									handler.sendEmptyMessage(1);
								}
							}else{
								handler.sendEmptyMessage(0);
							}
						}else{
							handler.sendEmptyMessage(0);
						}
					}else{
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				} finally {
					// Disconnects in every case and closes the stream when an exception came
					// before the explicit close.
					if (conn != null) {
						conn.disconnect();
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Hides progress, no-result and history views, then binds each map's "name" to the row's
	 * video_name_serch text.
	 */
	private void initListView() {
		findViewById(R.id.search_util).setVisibility(View.GONE);
		findViewById(R.id.search_no_result).setVisibility(View.GONE);
		findViewById(R.id.list).setVisibility(View.GONE);
		ListView lv = (ListView) findViewById(R.id.content);
		lv.setVisibility(View.VISIBLE);
		SimpleAdapter adapter = new SimpleAdapter(this, mListItem,
				R.layout.search_list, new String[] { "name" },
				new int[] { R.id.video_name_serch });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new SearchClickListen());
	}

	
	/**
	 * Reads the tapped result's fields, asks DBOpenHelper for the video's cache status and labels
	 * the positive button from it: 1 already cached, above 1 already added, otherwise add to
	 * cache.
	 */
	private class SearchClickListen implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			final int vid = Integer.parseInt(mListItem.get(position).get("id")
					.toString());
			final int sid = Integer.parseInt(mListItem.get(position).get("season_id").toString());
			final int type = UtilTools.getVideoType(mListItem.get(position).get("video_addr").toString());
			final String name = mListItem.get(position).get("name").toString();
			final String addr = mListItem.get(position).get("video_addr").toString();
			final String season_name = mListItem.get(position).get("season_name").toString();
			final String video_addr_high = mListItem.get(position).get("video_addr_high").toString();
			final String video_addr_super = mListItem.get(position).get("video_addr_super").toString();
			final int result = DBOpenHelper.getInstance(SearchActivity_new.this)
					.getVideoCacheStatus(vid);
			String cacheLabel = "";
			if(result == 1){
				cacheLabel = getString(R.string.had_cached);
			}else if(result > 1){
				cacheLabel = getString(R.string.had_add_cached);
			}else{
				cacheLabel = getString(R.string.add_cache);
			}
			
			new AlertDialog.Builder(SearchActivity_new.this)
			.setMessage(name)
					.setPositiveButton(cacheLabel,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Status 0 or below starts caching with the address chosen by
									// the "down_qualit" preference (default 2); 1 plays the local
									// copy; anything higher sends message 6 to
									// MainActivity.appHandler.
									if(result <= 0){
										String[] arr  = UtilTools.getSettingAddr(addr,video_addr_high, video_addr_super,
												getSharedPreferences("setting", MODE_PRIVATE).getInt("down_qualit", 2));
										AddCacheUtil addCacheUtil = new AddCacheUtil(
												getApplicationContext(),
												vid,
												name,
												sid,
												season_name,
												arr[0]);
										addCacheUtil.init();
									}else if(result == 1){
										Intent intent=new Intent(SearchActivity_new.this, PlayActivity.class);
										String con = "";
										String path = UtilTools.getAppFilePath(
												SearchActivity_new.this,
												getString(R.string.cache_path_dir));
										// An empty app file path cannot locate the cached copy, so
										// only a toast is shown.
										if ("".equals(path)){
											Toast.makeText(
													SearchActivity_new.this,
													getString(R.string.file_path_error),
													Toast.LENGTH_SHORT)
													.show();
										}else {
											if(type == 1){
												con = "file://"
													+ path
													+ vid + "/"
													+ vid + ".m3u8";
											}else if(type == 2){
												con = "file://"
													+ path + vid + ".mp4";
											}
											if(!con.equals("")){
												new Thread(new AddPlayHistory(SearchActivity_new.this,vid,
														sid,
														name,
														season_name,
														addr,
														video_addr_high,
														video_addr_super)).start();
												//视频播放方式   0：内置，1：系统
												int playType= getSharedPreferences("setting", MODE_PRIVATE).getInt("player", 0);
												// Player setting 0 opens PlayActivity with stat 1
												// and quality 0; any other value hands the file to
												// another app as video/mp4.
												if(playType == 0){
													intent.putExtra("intent_string", con);
													intent.putExtra("stat",1);
													intent.putExtra("vid",vid);
													intent.putExtra("videoQualit",0);
													intent.putExtra("name",name);
													intent.putExtra("addr",addr);
													intent.putExtra("sid",sid);
													intent.putExtra("season_name",season_name);
													intent.putExtra("addr_high",video_addr_high);
													intent.putExtra("addr_super",video_addr_super);
													startActivity(intent);
												}else{
													Intent it = new Intent(Intent.ACTION_VIEW);
													it.setDataAndType(Uri.parse(con), "video/mp4");
													startActivity(it);
												}
											}
										}
									}else{
										MainActivity.appHandler.sendEmptyMessage(6);
									}
								}
							})
					.setNegativeButton(R.string.in_play , new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
							// A state of 0 means no network; 2 blocks online play unless
							// "network_setting" is true; other states play when addr is non-blank.
							int netStat = UtilTools.checkNetworkInfo(SearchActivity_new.this);
							if(netStat == 0){
								Toast.makeText(
										SearchActivity_new.this,
										getString(R.string.no_network),
										Toast.LENGTH_LONG)
										.show();
							} else if(netStat == 2 && !getSharedPreferences(
									"setting", MODE_PRIVATE).getBoolean("network_setting",false)){
								Toast.makeText(
										SearchActivity_new.this,
										getString(R.string.set_mobile_no_play_online),
										Toast.LENGTH_LONG)
										.show();
							}else if (!"".equals(addr.trim())) {
								// arr[0] is the address for the "play_qualit" preference (default
								// 0) and arr[1] its quality, parsed into videoQualit; an empty
								// address starts nothing.
								String[] arr  = UtilTools.getSettingAddr(addr
										,video_addr_high, video_addr_super,
										getSharedPreferences("setting", MODE_PRIVATE).getInt("play_qualit", 0));
								if(!"".equals(arr[0])){
									new Thread(new AddPlayHistory(SearchActivity_new.this,	
											  vid,sid,name,season_name,addr,video_addr_high,video_addr_super)).start();
									Intent intent=new Intent(SearchActivity_new.this, PlayActivity.class);
									intent.putExtra("intent_string",arr[0]);
									// stat 0 marks online playback, in contrast to 1 for a cached
									// file.
									intent.putExtra("stat", 0);
									intent.putExtra("vid", vid);
									intent.putExtra("videoQualit", Integer.parseInt(arr[1]));
									intent.putExtra("name", name);
									intent.putExtra("addr", addr);
									intent.putExtra("sid", sid);
									intent.putExtra("season_name", season_name);
									intent.putExtra("addr_high", video_addr_high);
									intent.putExtra("addr_super", video_addr_super);
									startActivity(intent);
								}
							}
						}
					})
					.setNeutralButton(R.string.third_play, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int netStat = UtilTools.checkNetworkInfo(SearchActivity_new.this);
							if(netStat == 0){
								Toast.makeText(
										SearchActivity_new.this,
										getString(R.string.no_network),
										Toast.LENGTH_LONG)
										.show();
							} else if(netStat == 2 && !getSharedPreferences(
									"setting", MODE_PRIVATE).getBoolean("network_setting",false)){
								Toast.makeText(
										SearchActivity_new.this,
										getString(R.string.set_mobile_no_play_online),
										Toast.LENGTH_LONG)
										.show();
							}else if (!"".equals(addr.trim())) {
								String[] arr  = UtilTools.getSettingAddr(addr
										,video_addr_high, video_addr_super,
										getSharedPreferences("setting", MODE_PRIVATE).getInt("play_qualit", 0));
								if(!"".equals(arr[0])){
									new Thread(new AddPlayHistory(SearchActivity_new.this,	
											  vid,sid,name,season_name,addr,video_addr_high,video_addr_super)).start();
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(Uri.parse(arr[0]), "video/*");
									startActivity(it);
									}
								}
						}
					}).show();

		}

	}

	/**
	 * Holds the activity weakly so a pending message does not keep a finished activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SearchActivity_new> activityRef;  
		  
	    public MyHandler(SearchActivity_new activity) {  
	        this.activityRef = new WeakReference<SearchActivity_new>(activity);  
	    }  
		@Override
		public void handleMessage(Message msg) {
			SearchActivity_new activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// 0 shows only the no-result view; 1 binds the results; 2 hides progress and toasts,
			// leaving other views as they were.
			case 0:
				activity.findViewById(R.id.search_util).setVisibility(View.GONE);
				activity.findViewById(R.id.search_no_result).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.content).setVisibility(View.GONE);
				activity.findViewById(R.id.list).setVisibility(View.GONE);
				break;
			case 1:
				activity.initListView();
				break;
			case 2:
				activity.findViewById(R.id.search_util).setVisibility(View.GONE);
				Toast.makeText(activity,activity.getString(R.string.no_network),Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
