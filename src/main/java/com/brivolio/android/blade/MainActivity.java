/*
 * Hosts the app's four bottom tabs and loads the advertising setup that other screens read through
 * static fields. onCreate creates a .nomedia marker, registers a connectivity receiver that
 * onDestroy unregisters, builds the tabs and starts a request for the ad configuration. The reply
 * reaches jsonResult on the main thread, which fills showNum, timelong, recom and list, downloads
 * the banner image on a worker thread and hands it to bannerHandler through the bitmap field.
 * AppHandler turns numeric codes into toasts or a tab switch, and dispatchKeyEvent needs two back
 * presses within two seconds to leave.
 */
package com.brivolio.android.blade;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi") public class MainActivity extends TabActivity {
	/**
	 * Index of the highlighted tab; starts at 0 to match setCurrentTab(0) in onCreate.
	 */
	private int currentTab;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime;
	static final String TAG = "BrivoLio";
	/**
	 * Static so other classes can post codes to it; created in onCreate with the application
	 * context.
	 */
	static AppHandler appHandler;
	static final boolean isDebug = false;
	/**
	 * Static reference to the tab host, used by AppHandler code 6.
	 */
	static TabHost mTabHost;
	//广告播放次数
	public static  int showNum;
	
	//广告显示时长
	public static int timelong;
	//最近一次广告对象
	public static Recommend recom;
	//永久推荐广告集合
	public static  List<Recommend> list;
	
	/**
	 * Runs on the main thread after the banner download posts message 1. A null bitmap, from a
	 * failed decode, hides the banner view. Nothing is shown once the video tab is destroyed.
	 */
	Handler bannerHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (VideoActivity.recommendImage == null) {
				return;
			}
			VideoActivity.recommendImage.setImageBitmap(bitmap);
			if (bitmap==null) {
				VideoActivity.recommendImage.setVisibility(View.GONE);
			}else {
				VideoActivity.recommendImage.setVisibility(View.VISIBLE);
			}
		};
	};
	

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			
			
			String nomediaPath = UtilTools.getAppFilePath(this);
			// A .nomedia file in the app's folder tells the Android media scanner to skip the
			// files stored there.
			File f = new File(nomediaPath, ".nomedia");
			if(!f.exists()){
				try {
					f.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			receiver = new ConnectionChangeReceiver();  
			// The receiver is kept in a field so onDestroy unregisters the same instance.
			registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); 
			// Set at once so list is an empty list, not null, before the ad reply arrives.
			list = new ArrayList<Recommend>();
			
			appHandler = new AppHandler(getApplicationContext());
			TabHost tabHost = getTabHost();
			mTabHost = getTabHost();
			LayoutInflater inflater = getLayoutInflater();
			// 加入第一个tab页
			tabHost.addTab(tabHost
					.newTabSpec("0")
					.setIndicator(inflater.inflate(R.layout.tab_video, null))
					.setContent(new Intent(this, VideoActivity.class)));
			// 加入第二个tab页
			tabHost.addTab(tabHost
					.newTabSpec("1")
					.setIndicator(inflater.inflate(R.layout.tab_cache, null))
					.setContent(new Intent(MainActivity.this,CacheActivity_new.class)));
			// 加入第三个tab页
			tabHost.addTab(tabHost
					.newTabSpec("2")
					.setIndicator(inflater.inflate(R.layout.tab_tool, null))
					.setContent(new Intent(MainActivity.this,NewsActivity_mutil.class)));
			tabHost.addTab(tabHost
					.newTabSpec("3")
					.setIndicator(inflater.inflate(R.layout.tab_my, null))
					.setContent(new Intent(MainActivity.this,SettingActivity_new.class)));

			tabHost.setCurrentTab(0);

			// Start colours: tab 0 selected, the other three unselected.
			tabHost.getTabWidget().getChildAt(0)
					.setBackgroundColor(getResources().getColor(R.color.bottom_bg_selected_color));

			tabHost.getTabWidget().getChildAt(1)
					.setBackgroundColor(getResources().getColor(R.color.bottom_bg_unselected_color));

			tabHost.getTabWidget().getChildAt(2)
					.setBackgroundColor(getResources().getColor(R.color.bottom_bg_unselected_color));

			tabHost.getTabWidget().getChildAt(3)
					.setBackgroundColor(getResources().getColor(R.color.bottom_bg_unselected_color));

			
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// Tab tags are "0" to "3", so the tag parses straight to the widget child
					// index; reselecting the current tab changes nothing.
					int cur = Integer.parseInt(tabId);
					if(cur!=currentTab){
						TabHost tabhost = getTabHost();
						TabWidget tabwidget = tabhost.getTabWidget();
						tabwidget.getChildAt(cur).setBackgroundColor(getResources().getColor(R.color.bottom_bg_selected_color));
						TextView selectedTitle = (TextView)tabwidget.getChildAt(cur).findViewById(R.id.title);
						selectedTitle.setTextColor(getResources().getColor(R.color.bottom_bg_selected_text_color));
						
						// The old tab, still at index currentTab, is reset before currentTab moves
						// to the new index.
						tabwidget.getChildAt(currentTab).setBackgroundColor(getResources().getColor(R.color.bottom_bg_unselected_color));
						TextView lastTitle = (TextView)tabwidget.getChildAt(currentTab).findViewById(R.id.title);
						lastTitle.setTextColor(getResources().getColor(R.color.bottom_bg_unselected_text_color));
						currentTab = cur;
					}
				}
			});
			
			 // The request URL carries the device id and device=3; CommuHandlerThread's reply
			 // arrives as the "init" string in the message bundle.
			 new Thread(new CommuHandlerThread(UtilTools.getRealAddr("http://v.iphone.video.example/ad/appname/?idfa=",MainActivity.this)+ UtilTools.getDeviceID(MainActivity.this) + "&device=3",new Handler(){
				 public void handleMessage(android.os.Message msg) {
					 super.handleMessage(msg);
					 String result=msg.getData().getString("init");
					 // Undoes four percent escapes, so %3A becomes ":", %2F "/", %3F "?" and %3D
					 // "=", leaving any other escapes as they are.
					 if (result!=null&&!result.equals("")) {
						// 解析返回数据
						 result= result.replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=");
					}
					// Called even when the result is null or empty; any parse failure is swallowed
					// inside jsonResult.
					jsonResult(result);
				 };
	        })).start();
			
			
		}

		@Override
		protected void onResume() {
			super.onResume();
			
			NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels any notification posted under the id R.drawable.ic_launcher each time
				// this screen resumes.
				mNotificationManager.cancel(R.drawable.ic_launcher);
			
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			unregisterReceiver(receiver);
		}

		/**
		 * Parses the ad reply; only an error_code of "0" fills the fields. list and recom are
		 * replaced first, so a failed or rejected reply leaves them empty rather than holding the
		 * previous ad.
		 */
		public void jsonResult(String result) {
			try {
				list= new ArrayList<Recommend>();
				recom= new Recommend();
				JSONObject jobj=new JSONObject(result);
				if (jobj.optString("error_code").equals("0")) {
					//获取广告播放次数
					showNum=jobj.optJSONObject("result").optInt("ad_times");
					//获取广告播放时长
					timelong=jobj.optJSONObject("result").optInt("ad_video_last");
					//取得插入广告开始
					JSONArray jsons=jobj.optJSONObject("result").optJSONArray("ad_front");
					// Only the first ad_front entry is used. A failure anywhere in this block,
					// including setting the banner listener, is caught below so the ad_video list
					// is still read.
					try {
						JSONObject json=jsons.getJSONObject(0);
						recom.setBanText(json.optString("btn_text"));
						recom.setJumpUrl(json.optString("jump_url"));
						recom.setPopImg(json.optString("pop_img"));
						recom.setImgurl(json.optString("ban_img"));
						//下载广告图片
						new Thread(new Runnable() {
							@Override
							public void run() {
								HttpURLConnection conn=null;
								try {
									// Runs off the main thread; the decoded image goes into the
									// shared bitmap field before message 1 asks bannerHandler to
									// show it. A thrown exception sends no message, so the banner
									// is left unchanged.
									URL url=new URL(recom.getImgurl());
									conn=(HttpURLConnection) url.openConnection();
									conn.setDoInput(true);
									conn.connect();
									InputStream is=conn.getInputStream();
									bitmap=BitmapFactory.decodeStream(is);
									is.close();
									Message msg=new Message();
									msg.what=1;
									bannerHandler.sendMessage(msg);
								}catch (MalformedURLException e) {
								} catch (IOException e) { 
								} finally {
									if (conn!=null) {
										conn.disconnect();
									}
								}
							}
						}).start();
						
						// VideoActivity.recommendImage is static; tapping it opens the jump URL in
						// a browser.
						VideoActivity.recommendImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(recom.getJumpUrl()));
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								startActivity(intent);
								}
							});
					} catch (Exception e) {
					}
					
					//取得插入广告结束
					
					JSONArray json=jobj.optJSONObject("result").optJSONArray("ad_video");
					Calendar calendar = Calendar.getInstance();
					  
					  int year = calendar.get(Calendar.YEAR);    
					  // Calendar.MONTH counts from 0, so January yields 0 in the key built below.
					  int month = calendar.get(Calendar.MONTH);    
					  int day = calendar.get(Calendar.DAY_OF_MONTH); 
					for (int i = 0; i < json.length(); i++) {
						JSONObject adEntry=json.getJSONObject(i);
						Recommend recommend=new Recommend();
						recommend.setJumpUrl(adEntry.optString("jump_url"));
						// Appending "000" multiplies the numeric string by 1000, so "1700" becomes
						// "1700000".
						recommend.setEnd(adEntry.optString("end")+"000");
						recommend.setId(adEntry.optInt("id"));
						recommend.setImgurl(adEntry.optString("ban_img"));
						
						// Each ad id has its own preferences file keyed by the day; the first
						// parse on a day stores 2, and later parses that day keep whatever value
						// is already stored.
						int resultInt=getSharedPreferences(recommend.getId()+"", MODE_PRIVATE).getInt(year+"年"+month+"月"+day+"日", -1);
						if (resultInt==-1) {
							getSharedPreferences(recommend.getId()+"", MODE_PRIVATE).edit().putInt(year+"年"+month+"月"+day+"日", 2).commit();
						}
						list.add(recommend);
						
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * 两秒内连按两次返回键才退出
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			Log.e("dispatch", "dispatch");
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					// A second press within 2000 ms lets the default back handling run.
					return super.dispatchKeyEvent(event);
				}
				// Consumes the first press so the activity stays open.
				return true;
			}
			return super.dispatchKeyEvent(event);
		}

		/**
		 * 在此进行消息处理
		 */
		static class AppHandler extends Handler {
			/**
			 * Holds the context weakly so this static handler does not keep it from being
			 * collected.
			 */
			private WeakReference<Context> contextRef;

			public AppHandler(Context context) {
				contextRef = new WeakReference<Context>(context);
			}

			@Override
			public void handleMessage(Message msg) {
				Context context = contextRef.get();
				// Codes 0 to 5 each show one string resource as a short toast; other unknown codes
				// are ignored.
				switch (msg.what) {
				case 0:
					Toast.makeText(context, context.getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(context, context.getString(R.string.no_res),
							Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(context,
							context.getString(R.string.no_space_title), Toast.LENGTH_SHORT)
							.show();
					break;
				case 5:
					Toast.makeText(context,
							context.getString(R.string.set_mobile_no_down),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context,
							context.getString(R.string.res_fail),
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(context,
							context.getString(R.string.cache_over),
							Toast.LENGTH_SHORT).show();
					break;
				case 6:
					// mTabHost is static and set in onCreate; before that, code 6 does nothing.
					if (mTabHost != null) {
						mTabHost.setCurrentTab(1);
					}
					break;
				default:
					break;
				}
			}

		}
		private ConnectionChangeReceiver receiver;
		/**
		 * Written by the banner download thread and read by bannerHandler on the main thread.
		 */
		Bitmap bitmap=null;

	}
