/*
 * Drives a video browsing screen. A category tap sets cate (16–20), and SeasonData loads that
 * category's season list, first from the local database and then from the server. freshSeasonData
 * shows the list and loads the videos of the first real season through getVideoData, which shows
 * cached SharedPreferences JSON at once and starts a download that saves fresh JSON. Tapping a
 * video opens a dialog for caching, local or built-in play, or an external player, while extra
 * info is fetched to fill it. On start with a network, background threads check for updates, fetch
 * a notice, save search recommendations and download ad images and videos; handler posts bring
 * their results back to the main thread.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.image.SmartImageView;
import com.brivolio.entity.AdVideo;
import com.brivolio.utils.ServerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends Activity {

	/**
	 * Rebuilt on every video tap in VideoListClick, so it only ever describes the latest dialog.
	 */
	AlertDialog.Builder dialogBuilder;
	/**
	 * Latest video dialog; the info callback checks isShowing on it before filling its text views.
	 */
	AlertDialog dialog;
	/**
	 * Inflated once in onCreate, then replaced by a fresh inflate on each video tap, so lookups on
	 * it reach the dialog built last.
	 */
	View dialogView;
	private SeasonListAdapter seasonListAdapter;
	private VideoListAdapter videoListAdapter;
	private ListView seasonListView;
	private MultiDirectionSlidingDrawer mDrawer;

	private ListView videoListView;
	/**
	 * Category id sent to the database and appended to the season request; onClick also reads it
	 * to hide the old marker. Starts at 16, the recommend tab.
	 */
	private int cate = 16;
	/**
	 * Season whose videos are on screen; a finished download only redraws the list when its sid
	 * still equals this.
	 */
	private int sidCurrent;
	/**
	 * Set by a season tap and cleared 3 seconds later, so taps in that window are ignored.
	 */
	private boolean isLoading;

	/**
	 * Rows of {Integer id, String name}; in lists built by SeasonData from the server, index 0 is
	 * the history row with id -1 and index 1 is the first real season.
	 */
	private ArrayList<Object[]> seasonList = new ArrayList<Object[]>();
	/**
	 * Rows in the layout described inside initVideoList; cleared at the start of each getVideoData
	 * call.
	 */
	private ArrayList<Object[]> videoList = new ArrayList<Object[]>();

	private Animation operatingAnim;

	private MyHandler handler;
	/**
	 * One map per ad with keys ban_img, pop_img, jump_url and btn_text; built by startAd and
	 * cycled through by AdRunnable.
	 */
	private ArrayList<Map<String, String>> adList;
	AdRunnable adRunnable;
	TextView dialogComment;
	TextView dialogScore;
	TextView dialogDate;
	TextView dialogPlay;
	JSONObject videoInfo;
	/** Held here: AsyncHttpClient keeps the answer's handler only weakly, and a GC would drop the answer. */
	AsyncHttpResponseHandler infoHandler;

	/**
	 * Static, so entries outlive this activity; getAdVideo only appends to it.
	 */
	public static List<AdVideo> ads = new ArrayList<AdVideo>();
	/**
	 * Subset of ads that have a banner image and no video.
	 */
	public static List<AdVideo> adImgs = new ArrayList<AdVideo>();

	/**
	 * Static handle set in onCreate and set back to null in onDestroy.
	 */
	public static SmartImageView recommendImage;
	
	String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		handler = new MyHandler(this);
		seasonListView = (ListView) findViewById(R.id.seasonListView);
		videoListView = (ListView) findViewById(R.id.videoListView);
		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		seasonListView.setOnItemClickListener(new SeasonListClick());
		videoListView.setOnItemClickListener(new VideoListClick());

		dialogView = getLayoutInflater().inflate(R.layout.dialog_view, null);
		dialogComment = (TextView) dialogView.findViewById(R.id.dialog_pingcount);
		dialogDate = (TextView) dialogView.findViewById(R.id.dialog_riqi);
		dialogScore = (TextView) dialogView.findViewById(R.id.dialog_fenshu);
		dialogPlay = (TextView) dialogView.findViewById(R.id.dialog_playcount);

		// Season loading starts with or without a network, because SeasonData can show the
		// database copy offline.
		new Thread(new SeasonData()).start();
		// checkNetworkInfo returns 0 when there is no connection; every network task below is
		// skipped in that case.
		if (UtilTools.checkNetworkInfo(this) != 0) {// 有网络
			// UpdateRunnable gets the handler; MyHandler answers what 0 by calling alertUpdate
			// with msg.obj as the version text.
			new Thread(new UpdateRunnable(UtilTools.getRealAddr(
					getString(R.string.version_check), this), UtilTools
					.getCurrentVersion(this), handler)).start();// 检查版本更新
			getNotice();// 获得通知
			getRecomm();// 获得推荐
			startAd();// 加载广告
			getAdVideo();
			Intent intent = new Intent(this, DownloadService.class);
			startService(intent);
		} else {
			Toast.makeText(this, getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		}
		recommendImage = (SmartImageView) findViewById(R.id.right_top_recom);
	}
 
	public void onResume() {
		super.onResume();
		// Page start and end use the same label, so the statistics service can pair them.
		StatService.onPageStart(VideoActivity.this, "视频首页");
	}

	public void onPause() {
		super.onPause();
		StatService.onPageEnd(VideoActivity.this, "视频首页");
	}
//退出销毁对象
	protected void onDestroy() {
		seasonListAdapter = null;
		videoListAdapter = null;
		// The ad loop reads isStop only at the top of each pass, so it can still finish one sleep
		// and one check after this.
		if (adRunnable != null) {// 停止广告线程
			adRunnable.isStop = true;
		}
		recommendImage = null;
		super.onDestroy();
	}

	/**
	 * 按钮监听事件
	 */
	public void eventListen(View v) {
		switch (v.getId()) {
		case R.id.fresh:// 刷新
			// The spin is cleared only by freshSeasonData one second after it runs, so it keeps
			// turning if no season list is shown.
			operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);// 读取刷新按钮动画
			operatingAnim.setInterpolator(new LinearInterpolator());
			findViewById(R.id.fresh).startAnimation(operatingAnim); // 启用刷新按钮动画
			// Reloads the current cate; nothing else changes.
			new Thread(new SeasonData()).start();
			break;
		case R.id.search_open:// 搜索
			startActivity(new Intent(this, SearchActivity_new.class));
			break;
		default:
			break;
		}
	}

	/*
	 * 分类点击事件
	 */

	public void onClick(View v) {
		// 恢复选中标志默认状态
		switch (cate) {
		case 16:
			findViewById(R.id.recommend_checked).setVisibility(View.GONE);// 推荐
			break;
		case 17:
			findViewById(R.id.hot_checked).setVisibility(View.GONE);// 最火
			break;
		case 18:
			findViewById(R.id.match_checked).setVisibility(View.GONE);// 比赛
			break;
		case 19:
			findViewById(R.id.hero_checked).setVisibility(View.GONE);// 英雄
			break;
		case 20:
			findViewById(R.id.explain_checked).setVisibility(View.GONE);// 教学
			break;
		default:
			break;
		}

		// An unknown id leaves cate unchanged, and the same category is reloaded below.
		switch (v.getId()) {
		case R.id.cate_recommend:// 推荐
			findViewById(R.id.recommend_checked).setVisibility(View.VISIBLE);
			cate = 16;
			break;
		case R.id.cate_hot:// 最火
			findViewById(R.id.hot_checked).setVisibility(View.VISIBLE);
			cate = 17;
			break;
		case R.id.cate_match:// 比赛
			findViewById(R.id.match_checked).setVisibility(View.VISIBLE);
			cate = 18;
			break;
		case R.id.cate_hero:// 英雄
			findViewById(R.id.hero_checked).setVisibility(View.VISIBLE);
			cate = 19;
			break;
		case R.id.cate_explain:// 教学
			findViewById(R.id.explain_checked).setVisibility(View.VISIBLE);
			cate = 20;
			break;
		default:
			break;
		}
		// Hides the overlay and closes the drawer before reloading.
		findViewById(R.id.main_over).setVisibility(View.GONE);
		mDrawer.animateClose();
		// SeasonData starts 300 ms later and reads cate as set above.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread(new SeasonData()).start();
			}
		}, 300L);
	}

	/**
	 * 搜索函数（搜索栏中的按钮点击事件）
	 */
	public void searchClick(View v) {
		// The view's text is cast to String; only non-empty text opens the search screen with it
		// as "key".
		String str = (String) ((TextView) v).getText();
		if (str != null && !"".equals(str)) {
			Intent it = new Intent(this, SearchActivity_new.class);
			it.putExtra("key", str);
			startActivity(it);
		}
	}

	/**
	 * 获得视频数据
	 * 
	 * @param sid
	 * @param name
	 */
	private void getVideoData(int sid, String name) {
		// Must run on the main thread: the download's result is posted to the handler and
		// therefore runs after initVideoList below has filled videoList.
		videoList.clear();// 先清空listview
		String str = "";
		// sid -1 is the history row; history comes only from the "history" preferences, and no
		// download starts.
		if (sid == -1) {// 获得播放历史
			SharedPreferences preferences = getSharedPreferences("history", MODE_PRIVATE);
			str = preferences.getString("play_list", "");
		} else {
			SharedPreferences preferences = getSharedPreferences("video_list", MODE_PRIVATE);// 获得保存的视频集合
			// The key is "sid_" plus the season id; for sid 42 it reads "sid_42". A missing key
			// gives "", which initVideoList treats as nothing cached.
			str = preferences.getString("sid_" + sid, "");// 根据sid从preferences中获取视频的表信息json串
			// Started before the cached list is drawn; its posted callback checks videoList.size()
			// == 0 to learn whether the cache showed anything.
			getVideoDataByWeb(sid, name);// 从网络获取信息
		}
		initVideoList(str, sid, name);// 初始化视频信息表信息
	}

	private void initVideoList(String str, int sid, String name) {
		// Empty cache for a real season shows the loading view; empty history still shows the
		// list, with no rows.
		if ("".equals(str) && sid != -1) {// 没有保存的视频表数据，且不是播放历史界面
			videoListView.setVisibility(View.GONE);
			findViewById(R.id.right_loading).setVisibility(View.VISIBLE);
		} else {// 有保存的视频表数据
			videoListView.setVisibility(View.VISIBLE);
			findViewById(R.id.right_loading).setVisibility(View.GONE);
		}
		try {
			JSONArray jArray;
			// An empty string becomes an empty array, so the adapter is still built with zero
			// rows.
			if (!"".equals(str)) {
				jArray = new JSONArray(str);
			} else {// 获得播放历史
				jArray = new JSONArray();
			}
			int j = jArray.length();
			for (int i = 0; i < j; i++) {
				JSONObject jsonObject = jArray.getJSONObject(i);
				// Row layout used by VideoListClick by index: 0 id, 1 name, 2 addr, 3 sid, 4
				// season name, 5 high, 6 super. Any missing key throws, and the catch below leaves
				// the adapter unbuilt for this call.
				Object[] o = { jsonObject.getInt("id"),// 视频id
						jsonObject.getString("name"),// 视频名
						jsonObject.getString("video_addr"), sid, name, // 视频地址,季id,季名
						jsonObject.getString("video_addr_high"),// 高清
						jsonObject.getString("video_addr_super") };// 超清
				videoList.add(o);
			}
			// A new adapter is built on every call, rather than the old one being refreshed.
			videoListAdapter = new VideoListAdapter(this, videoList);
			videoListView.setAdapter(videoListAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns "" at once; the real result arrives through the "video_list" preferences and
	 * the handler post.
	 */
	private String getVideoDataByWeb(final int sid, final String name) {
		new Thread(new Runnable() {
			public void run() {
				if (UtilTools.checkNetworkInfo(VideoActivity.this) != 0) {// 有网络连接

					HttpURLConnection conn = null;
					InputStream in = null;
					try {
						System.out.println("sid----->" + sid);
						// The request is the resolved video_data address with the sid and
						// "?channel=3" appended; sid 42 ends in "42?channel=3".
						URL url = new URL(UtilTools.getRealAddr(getString(R.string.video_data), VideoActivity.this)
								+ sid + "?channel=3");
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						// Any status other than 200 is ignored, leaving the cached list or the
						// loading view as it was.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							in = conn.getInputStream();
							byte[] buffer = UtilTools.read(in);
							String res = new String(buffer);
							JSONObject jObject = new JSONObject(res);
							in.close();
							in = null;
							// Only error_code 0 counts as success; the "result" value is stored as
							// a raw string under the same key getVideoData reads.
							if (jObject.getInt("error_code") == 0) {
								final String str = jObject.getString("result");
								// commit writes synchronously, on this worker thread.
								getSharedPreferences("video_list", MODE_PRIVATE).edit().putString("sid_" + sid, str)
										.commit();// 保存该表的返回的json串

								// The downloaded list is applied only if the user is still on this
								// season and nothing was shown from the cache. A cached list is
								// not redrawn, but the new JSON is already saved for next time.
								// videoList is checked on the main thread, which fills it.
								if (sid == sidCurrent) {
									handler.post(new Runnable() {
										public void run() {
											if (videoList.size() == 0) {
												initVideoList(str, sid, name);
											}
										}
									});
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The finally block frees the connection and stream on every path; in is
						// set to null after a normal close so it is not closed twice.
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
		}).start();

		return "";
	}

	/**
	 * 播放量增加
	 * 
	 * @param vid
	 *            视频id
	 */
	public void addPlayCount(int vid) {

		// Fire-and-forget: the response is only printed, and a failure changes nothing on screen.
		AsyncHttpClient client = new AsyncHttpClient();
		// getRealAddr resolves the base address, and the video id is appended after "vid=".
		client.get(
				UtilTools.getRealAddr("http://api.example/play/app_name/?vid=",
						this) + vid, new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						System.out.println(response);
					}
				});
	}

	private void getNotice() {// 获取通知
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					URL url = new URL(UtilTools.getRealAddr(
							getString(R.string.noti_url), VideoActivity.this));
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					// Any status other than 200, or an error_code other than 0, shows nothing.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = conn.getInputStream();
						byte[] buffer = UtilTools.read(in);
						String res = new String(buffer);
						JSONObject jsonObj = new JSONObject(res);
						if (jsonObj.getInt("error_code") == 0) {
							// "noti" holds a JSON string that is parsed again into its own object.
							JSONObject conObj = new JSONObject(
									jsonObj.getString("noti"));
							final int notiId = conObj.getInt("id");
							final String notiTitle = conObj.getString("title");
							final String notiContent = conObj
									.getString("content");
							final String notiUrl = conObj.getString("url");
							// The fetched notice id is saved under "lastNoti"; this class writes
							// it and never reads it back.
							getSharedPreferences("lastNoti", MODE_PRIVATE).edit()
									.putInt("lastNotiId", notiId).commit();
							// The dialog is posted to the handler because this code runs on a
							// worker thread.
							handler.post(new Runnable() {
								public void run() {
									// The dialog's context is getParent(), the activity hosting
									// this one as a child, not this activity.
									new AlertDialog.Builder(getParent()).setTitle(notiTitle)
											.setMessage(notiContent)
											.setPositiveButton("查看",
													new DialogInterface.OnClickListener() {
																			public void onClick(
																					DialogInterface dialog,
																					int which) {// 打开浏览器
																				Intent intent = new Intent();
																				intent.setAction("android.intent.action.VIEW");
																				Uri url = Uri.parse(notiUrl);
																				intent.setData(url);
																				// The stock browser component is tried first.
																				intent.setClassName("com.android.browser",
																								"com.android.browser.BrowserActivity");
																				try {
																					startActivity(intent);
																				} catch (ActivityNotFoundException e) {// 没有自带浏览器时用默认浏览器
																					intent.setComponent(null);
																					startActivity(intent);
																				}
																			}
																		}
															).setNegativeButton("取消", null).show();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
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
		}).start();
	}

	/**
	 * Downloads search recommendations and saves the raw response text for later reading from
	 * storage.
	 */
	private void getRecomm() {// 获取推荐信息
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					URL url = new URL(UtilTools.getRealAddr(
							getString(R.string.search_info_url),
							VideoActivity.this));
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = conn.getInputStream();
						String res = new String(UtilTools.read(in));
						JSONObject jObject = new JSONObject(res);
						in.close();
						in = null;
						// The whole response, not just a part of it, is saved when error_code is
						// 0.
						if (jObject.getInt("error_code") == 0) {
							String path = UtilTools.getAppFilePath(
									VideoActivity.this, "data");
							// An empty path means no storage is available, so the response is
							// dropped.
							if (!"".equals(path)) {
								File dir = new File(path);
								if (!dir.exists()) {
									dir.mkdirs();
								}
								File file = new File(dir, "search_recomm");
								UtilTools.saveStringToFile(file, res);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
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
		}).start();
	}

	private void alertUpdate(String ver) {
		// With no storage a toast is shown, but the update dialog below still opens.
		String path = UtilTools.getAppFilePath(this);
		if ("".equals(path)) {
			Toast.makeText(this, "无存储空间下载失败", Toast.LENGTH_SHORT).show();
		}
		String info = "\n" + "最新版本:" + ver + "\n";
		TextView text = new TextView(this);
		text.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The later setGravity(Gravity.LEFT) replaces this one, so the text ends up left-aligned.
		text.setGravity(Gravity.CENTER_HORIZONTAL);
		text.setText(info);
		text.setGravity(Gravity.LEFT);
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.WHITE);
		text.setTextSize(14);
		new AlertDialog.Builder(this).setTitle("更新提示").setView(text)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
														int which) {// 打开浏览器
						// Opens the resolved download page in whatever app handles VIEW.
						startActivity(new Intent("android.intent.action.VIEW",Uri.parse(
								UtilTools.getRealAddr("http://download.example/detail/appname",
														VideoActivity.this))));
						}
					}
				).setNegativeButton("暂不更新", null).show();
	}

	/**
	 * Static and holding the activity only weakly, so queued messages do not keep a destroyed
	 * screen in memory.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<VideoActivity> activityRef;

		public MyHandler(VideoActivity activity) {
			this.activityRef = new WeakReference<VideoActivity>(activity);
		}

		public void handleMessage(Message msg) {
			VideoActivity activity = this.activityRef.get();
			// The activity may have been collected while the message waited; the message is then
			// dropped.
			if (activity == null) {// 界面已被回收
				return;
			}
			switch (msg.what) {
			// Only what 0 is handled; its obj is the new version string passed to alertUpdate.
			case 0:
				activity.alertUpdate(msg.obj.toString());// 提示更新
				break;
			}
		}
	}

	private class SeasonData implements Runnable {
		public void run() {
			// The database copy is read first; more than one row means at least one real season
			// beside the history row, so it is shown at once.
			seasonList = DBOpenHelper.getInstance(VideoActivity.this).getDataByCate(cate);// 获得数据集
			if (seasonList.size() > 1) {
				handler.post(freshSeasonData);
			}
			if (UtilTools.checkNetworkInfo(VideoActivity.this) != 0) {// 有网络
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					// The request is the resolved season_url with cate appended; cate 18 ends in
					// "18".
					URL url = new URL(UtilTools.getRealAddr(getString(R.string.season_url), VideoActivity.this) + cate);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = conn.getInputStream();
						byte[] buffer = UtilTools.read(in);
						String res = new String(buffer);
						in.close();
						in = null;
						JSONObject jsonObj = new JSONObject(res);
						if (jsonObj.getInt("error_code") == 0) {
							JSONArray seasonsArray = jsonObj.getJSONArray("result");
							ArrayList<Object[]> tmpSeasonList = new ArrayList<Object[]>();
							// 添加特殊分组
							Object[] sea_history = { Integer.valueOf(-1),
									"最近播放历史" };
							tmpSeasonList.add(sea_history);

							int k = seasonsArray.length();
							for (int i = 0; i < k; i++) {
								JSONObject jsonObject = seasonsArray.getJSONObject(i);
								Object[] o = { jsonObject.getInt("id"),// 季ID
										jsonObject.getString("name") };// 季名称
								tmpSeasonList.add(o);
							}
							// Saved only when the server sent at least one season, so an empty
							// reply does not replace the stored list.
							if (tmpSeasonList.size() > 1) {
								DBOpenHelper.getInstance(VideoActivity.this).addCateSeason( tmpSeasonList, cate);

								// The fresh list is shown only when the database had nothing to
								// show; otherwise it is only stored and appears on the next load.
								if (seasonList.size() < 2) {
									seasonList = tmpSeasonList;
									handler.post(freshSeasonData);
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure is logged, and whatever the database copy showed stays on
					// screen.
					Log.i("VideoApp", "error:VideoActivity->SeasonData");
					e.printStackTrace();
				} finally {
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
	 * Needs at least two rows in seasonList: it selects index 1, the first real season, and loads
	 * its videos.
	 */
	private Runnable freshSeasonData = new Runnable() {
		public void run() {
			findViewById(R.id.main_over).setVisibility(View.GONE);
			seasonListAdapter = new SeasonListAdapter(VideoActivity.this,
					seasonList);
			seasonListView.setAdapter(seasonListAdapter);
			// Row 0 is the history row, so row 1 is the first selectable season.
			seasonListAdapter.setSelectItem(1);// 设置最新选择项
			int sid = (Integer) seasonList.get(1)[0];

			// Updated before getVideoData so that the download started there matches sidCurrent.
			sidCurrent = sid;
			getVideoData(sid, seasonList.get(1)[1].toString());
			// Only a refresh tap sets operatingAnim; the spin stops one second after the list is
			// shown.
			if (operatingAnim != null) {// 刷新按钮动画
				handler.postDelayed(new Runnable() {
					public void run() {
						findViewById(R.id.fresh).clearAnimation();
						operatingAnim = null;
					}
				}, 1000L);
			}
		}
	};

	private class SeasonListClick implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Position 0 selects the history row, whose id -1 makes getVideoData read play history
			// instead.
			if (!isLoading && seasonList.get(position) != null)// 没在加载
			{
				isLoading = true;
				sidCurrent = (Integer) seasonList.get(position)[0];
				seasonListAdapter.setSelectItem(position);
				seasonListAdapter.notifyDataSetChanged();
				getVideoData(sidCurrent, seasonList.get(position)[1]
						.toString());
				// Re-enables season taps after 3 seconds, however long the load takes.
				handler.postDelayed(new Runnable() {
					public void run() {
						isLoading = false;
					}
				}, 3000L);
			}
		}
	}

	private class VideoListClick implements AdapterView.OnItemClickListener {
		/**
		 * Row fields are read by the index layout built in initVideoList.
		 */
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			videoListAdapter.setSelectItem(position);
			videoListAdapter.notifyDataSetChanged();
			final int vid = (Integer) videoList.get(position)[0];// 获得视频信息
			final int sid = (Integer) videoList.get(position)[3];
			final String name = videoList.get(position)[1].toString();
			final String addr = videoList.get(position)[2].toString();
			final String seasonName = videoList.get(position)[4].toString();
			final String addr_high = videoList.get(position)[5].toString();
			final String addr_super = videoList.get(position)[6].toString();

			// The cache status selects both the label and the action of the first button: 1 means
			// cached, above 1 means already added, and anything else means never added.
			final int result = DBOpenHelper.getInstance(VideoActivity.this).getVideoCacheStatus(vid);
			String stat;
			if (result == 1) {// 已经缓存完
				stat = getString(R.string.had_cached);
			} else if (result > 1) {// 点击一次
				stat = getString(R.string.had_add_cached);
			} else {// 从未点击
				stat = getString(R.string.add_cache);
			}
			// Without a network a toast is shown, but the dialog is still built and opened below.
			if (UtilTools.checkNetworkInfo(VideoActivity.this) != 0) {
				AsyncHttpClient client = new AsyncHttpClient();
				String str = "http://api.example/getVideoInfo/$app_name/?vid=" + vid;
				// The URL object is built only to print it; a malformed address is logged and the
				// request is still sent.
				try {
					URL url = new URL(str);
					System.out.println(url);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				System.out.println(str);
				// The callback fills the four text views only while the dialog is open, using the
				// newest dialogView, which is replaced below before the dialog is shown.
				client.get(str, infoHandler = new AsyncHttpResponseHandler() {
									public void onSuccess(String response) {
										System.out.println(response);
										try {
											videoInfo = new JSONObject(response).getJSONObject("result");
											if (dialog.isShowing()) {
														((TextView) dialogView.findViewById(R.id.dialog_pingcount)).setText("评论次数："+ videoInfo.getString("comment_count"));
														((TextView) dialogView.findViewById(R.id.dialog_riqi)).setText("更新日期："+ videoInfo.getString("update_time"));
														((TextView) dialogView.findViewById(R.id.dialog_fenshu)).setText("评分："+ videoInfo.getString("score"));
														((TextView) dialogView.findViewById(R.id.dialog_playcount)).setText("播放次数："+ videoInfo.getString("play_count"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
			} else {
				Toast.makeText(VideoActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}

			dialogBuilder = new AlertDialog.Builder(VideoActivity.this);
			dialogView = getLayoutInflater().inflate(R.layout.dialog_view, null);
			dialogBuilder.setView(dialogView);
			dialogBuilder.setTitle(name);

			// When sid is 5094 no cache or local-play button is added.
			if (sid != 5094) {
				dialogBuilder.setPositiveButton(stat, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								// Never cached: the address is chosen by the "down_qualit"
								// setting, default 2, and an empty arr[0] means there is no
								// address to cache.
								if (result <= 0) {// 添加一次下载
									String[] arr = UtilTools.getSettingAddr(
											addr, addr_high, addr_super,
											getSharedPreferences("setting", MODE_PRIVATE)
													.getInt("down_qualit",
															2));
									if (!arr[0].equals("")) {
										new AddCacheUtil(VideoActivity.this,
												vid, name, sid, seasonName,
												arr[0]).init();
									}
								} else if (result == 1) {// 下载完成直接播放本地
									int type = UtilTools.getVideoType(addr);
									String con = "";
									String path = UtilTools.getAppFilePath(
											VideoActivity.this,
											getString(R.string.cache_path_dir));
									if ("".equals(path)) {
										Toast.makeText(
												VideoActivity.this,
												getString(R.string.file_path_error),
												Toast.LENGTH_SHORT).show();
									} else {
										if (type == 1) {
											con = "file://" + path + vid + "/"
													+ vid + ".m3u8";
										} else if (type == 2) {
											con = "file://" + path + vid
													+ ".mp4";
										}
										// Any other type leaves con empty, so nothing plays and no
										// play is counted.
										if (!con.equals("")) {
											new Thread(
													new AddPlayHistory(
															VideoActivity.this,
															vid, sid, name,
															seasonName, addr,
															addr_high,
															addr_super)).start();
											Intent intent = new Intent(
													VideoActivity.this,
													PlayActivity.class);
											intent.putExtra("intent_string", con);
											intent.putExtra("videoQualit", 0);
											// stat 1 marks a local source, and videoQualit is 0
											// here; online play sends stat 0 instead.
											intent.putExtra("stat", 1);// 视频来源本地
											intent.putExtra("vid", vid);
											intent.putExtra("name", name);
											intent.putExtra("addr", addr);
											intent.putExtra("sid", sid);
											intent.putExtra("season_name",
													seasonName);
											intent.putExtra("addr_high",addr_high);
											intent.putExtra("addr_super",addr_super);
											startActivity(intent);

											addPlayCount(vid);
										}
									}
								} else {// 暂无视频
									// Already added but not finished: an empty message 6 goes to
									// MainActivity's handler, and a play is still counted.
									MainActivity.appHandler.sendEmptyMessage(6);

									addPlayCount(vid);
								}
							}
						});
			}

			// The built-in play button appears for every season except 5094, which gets it only on
			// Honeycomb or later.
			if (sid != 5094 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialogBuilder.setNegativeButton(R.string.in_play,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
																int which) {//内置播放
								int net = UtilTools.checkNetworkInfo(VideoActivity.this);
								// net 0 means no connection; net 2 is the case covered by the
								// mobile-network toast and plays only when "network_setting" is
								// true.
								if (net == 0) {
									Toast.makeText(
											VideoActivity.this,
											getString(R.string.no_network),
											Toast.LENGTH_LONG).show();
								} else if (net == 2
										&& !getSharedPreferences("setting", MODE_PRIVATE)
												.getBoolean("network_setting",
														false)) {
									Toast.makeText(
											VideoActivity.this,
											getString(R.string.set_mobile_no_play_online),
											Toast.LENGTH_LONG).show();
								} else {
									// A blank address does nothing and closes the dialog silently.
									if ("".equals(addr.trim())) {
										return;
									}
									// For season 5094, an address containing ".htm" or ".HTM"
									// opens in BrowerActivity, decoded as UTF-8 and flagged live;
									// if that fails, normal play is tried below.
									if (sid == 5094
											&& (addr.indexOf(".htm") != -1 || addr
													.indexOf(".HTM") != -1)) {
										try {
											startActivity(new Intent(
													VideoActivity.this,
													BrowerActivity.class).putExtra(
													"url",
													URLDecoder.decode(addr,
															"utf-8")).putExtra(
													"live", true));
											return;
										} catch (Exception ex) {
										}
									}
									// The "play_qualit" setting, default 0, picks the address;
									// arr[1] holds its quality level and must parse as an integer.
									String[] arr = UtilTools.getSettingAddr(	addr, addr_high, addr_super,
																				getSharedPreferences("setting", MODE_PRIVATE).getInt("play_qualit", 0));
									if (!arr[0].equals("")) {
										new Thread(new AddPlayHistory(VideoActivity.this,
																						vid, sid, name,
																						seasonName, addr,
																						addr_high, addr_super)
										).start();
										Intent intent = new Intent(
												VideoActivity.this,
												PlayActivity.class);
										intent.putExtra("intent_string", arr[0]);
										intent.putExtra("videoQualit",
												Integer.parseInt(arr[1]));
										intent.putExtra("from", 0);
										intent.putExtra("stat", 0);
										intent.putExtra("vid", vid);
										intent.putExtra("name", name);
										intent.putExtra("addr", addr);
										intent.putExtra("sid", sid);
										intent.putExtra("season_name",
												seasonName);
										intent.putExtra("addr_high", addr_high);
										intent.putExtra("addr_super",
												addr_super);
										// The start time is sent so PlayActivity can measure from
										// the tap.
										intent.putExtra("start_time",
												System.currentTimeMillis());
										startActivity(intent);

										addPlayCount(vid);
									}
								}
							}
						});
			}
			// The external player button is always added and uses the same network checks as
			// built-in play.
			dialogBuilder.setNeutralButton(R.string.third_play,
					new DialogInterface.OnClickListener() {//外置播放
						public void onClick(DialogInterface dialog,	int which) {
							int net = UtilTools.checkNetworkInfo(VideoActivity.this);
							if (net == 0) {
								Toast.makeText(
										VideoActivity.this,
										getString(R.string.no_network),
										Toast.LENGTH_LONG).show();
							} else if (net == 2
									&& !getSharedPreferences("setting", MODE_PRIVATE)
											.getBoolean("network_setting", false)) {
								Toast.makeText(
										VideoActivity.this,
										getString(R.string.set_mobile_no_play_online),
										Toast.LENGTH_LONG).show();
							} else {
								if (!"".equals(addr.trim())) {
									String[] arr = UtilTools.getSettingAddr(
											addr,
											addr_high,
											addr_super,
											getSharedPreferences("setting", MODE_PRIVATE)
													.getInt("play_qualit",
															0));
									if ("".equals(arr[0])) {
										return;
									}
									new Thread(new AddPlayHistory(
											VideoActivity.this, vid, sid, name,
											seasonName, addr, addr_high, addr_super))
											.start();
									Intent it = new Intent(
											"android.intent.action.VIEW");
									it.setDataAndType(Uri.parse(arr[0]),"video/*");
									startActivity(it);

									addPlayCount(vid);
								}
							}
						}
					});

			// Stored in the field so the info callback can check whether this dialog is still
			// open.
			dialog = dialogBuilder.create();
			dialog.show();
		}
	}

	public void getAdVideo() {
		new Thread(new Runnable() {
			public void run() {
				String api = "http://api.example/ad/appname/?device=3";
				// The ad list is fetched on a worker thread through ServerUtil.httpGet.
				String content = ServerUtil.httpGet(UtilTools.getRealAddr(api, VideoActivity.this), VideoActivity.this);
				try {
					JSONObject object = new JSONObject(content);
					// The ad_video array sits inside "result"; a missing key throws and ends the
					// loop at once.
					JSONArray array = object.getJSONObject("result").getJSONArray("ad_video");
					for (int i = 0; i < array.length(); i++) {
						JSONObject temp = array.getJSONObject(i);
						AdVideo ad = new AdVideo();
						// Image, jump and video addresses are URL-decoded before storing; id,
						// itunes_id and end are kept as sent.
						ad.setBan_img(URLDecoder.decode(temp.getString("ban_img")));
						ad.setId(temp.getString("id"));
						ad.setItunes_id(temp.getString("itunes_id"));
						ad.setJump_url(URLDecoder.decode(temp.getString("jump_url")));
						ad.setVideo(URLDecoder.decode(temp.getString("video")));
						ad.setEnd(temp.getString("end"));
						ads.add(ad);

						// An ad with only an image is downloaded as id.jpg; an ad with a video is
						// downloaded as id.mp4; an ad with neither is only kept in ads.
						if (TextUtils.isEmpty(temp.getString("video"))
								&& !TextUtils.isEmpty(temp.getString("ban_img"))) {
							adImgs.add(ad);
							AdVideoThread thread = new AdVideoThread(
									VideoActivity.this, ad.getBan_img(),
									temp.getString("id") + ".jpg");

							thread.start();
						} else if (!TextUtils.isEmpty(temp.getString("video"))) {
							AdVideoThread thread = new AdVideoThread(
									VideoActivity.this, ad.getVideo(),
									temp.getString("id") + ".mp4");
							thread.start();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Downloads one ad file into the "AdVideo" directory on Wi-Fi only, skipping files that
	 * already exist.
	 */
	class AdVideoThread extends Thread {

		Context context;
		String url;
		String name;

		AdVideoThread(Context context, String url, String name) {
			this.context = context;
			this.url = url;
			this.name = name;
		}

		public void run() {
			super.run();

			// Only a bare file name is allowed: new File(name).getName() equals name only when it
			// has no directory part, so "a/b.jpg" is rejected.
			if (name == null || !new File(name).getName().equals(name)) {
				return;
			}
			File file = new File(UtilTools.getAppFilePath(context, "AdVideo"));
			if (!file.exists()) {
				file.mkdirs();
			}
			file = new File(file, name);
			// An existing file counts as done; a failed download deletes its file below, so the
			// next run tries again.
			if (file.exists()) {
				return;
			}
			// checkNetworkInfo returning 1 is the Wi-Fi case; on any other result nothing is
			// fetched.
			if (UtilTools.checkNetworkInfo(context) == 1) {// wifi
				HttpURLConnection conn = null;
				InputStream inputStream = null;
				FileOutputStream fos = null;
				try {
					URL down = new URL(url);
					conn = (HttpURLConnection) down.openConnection();
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setConnectTimeout(10 * 1000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inputStream = conn.getInputStream();
						fos = new FileOutputStream(file);
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						byte[] buf = new byte[1024];
						while (true) {
							int len = inputStream.read(buf);
							if (len == -1) {
								break;
							}
							fos.write(buf, 0, len);
						}
						fos.close();
						inputStream.close();
						conn.disconnect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
					// A partial file is removed so that the exists check above does not treat it
					// as complete.
					file.delete();
				} finally {
					// The finally block closes the stream and connection again on every path,
					// including the success path that already closed them.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
	}

	/*
	 * 开始广告
	 */
	
	private void startAd(){
		   // Fetches the front ad list on a worker thread, starts image downloads, then replaces
		   // any running AdRunnable.
		   new Thread(new Runnable(){
			   public void run() {
		            HttpURLConnection conn = null;         
		            try {
		                URL url = new URL(UtilTools.getRealAddr(
		                        getString(R.string.ad_url), VideoActivity.this));
		                conn = (HttpURLConnection) url.openConnection();
		                conn.setRequestMethod("GET");
		                conn.setConnectTimeout(5000);          
		                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {   
		                    String resString = new String(UtilTools.read(conn.getInputStream()));
		                    JSONObject jsonObject = new JSONObject(resString);
		                    if(jsonObject.getInt("error_code") == 0){//返回成功
		                        JSONArray jsonArray = null;
		                        try{
		                            // A missing ad_front is logged and treated as having no ads.
		                            jsonArray = jsonObject.getJSONObject("result").getJSONArray("ad_front");
		                        }catch(JSONException e){
		                            Log.i("VideoApp", "index ad is null");
		                        }
		                        if(jsonArray!=null&&jsonArray.length()>0){
		                            adList = new ArrayList<Map<String,String>>();
		                            // The same directory and naming rule are used by AdRunnable,
		                            // so its existence check finds these files.
		                            String path = UtilTools.getAppFilePath(VideoActivity.this, "img_ad");
		                            File dir = new File(path);
		                            if(!dir.exists()){
		                                dir.mkdirs();
		                            }
		                            for(int i=0,j=jsonArray.length();i<j;i++){
		                                Map<String,String> map = new HashMap<String,String>();
		                                JSONObject obj = jsonArray.getJSONObject(i);
		                                String banImg = obj.getString("ban_img");
		                                map.put("ban_img", banImg);
		                                // The local name is the address with '/' and ':' replaced
		                                // by '%'; "a/b:c.png" becomes "a%b%c.png".
		                                new Thread(new DownImageUtil(banImg, path+banImg.replace('/', '%').replace(':', '%'))).start();//开启图片下载并保存到本地
		                                String popImg = obj.getString("pop_img");
		                                map.put("pop_img", popImg);
		                                new Thread(new DownImageUtil(popImg, path+popImg.replace('/', '%').replace(':', '%'))).start();//开启图片下载并保存到本地
		                                map.put("jump_url", obj.getString("jump_url"));
		                                map.put("btn_text", obj.getString("btn_text"));
		                                adList.add(map);
		                            }
		                            // AdRunnable is started only with a non-empty adList, which
		                            // its index wrap relies on.
		                            if(adList.size()>0){
		                                // Setting isStop ends the old loop after its current pass,
		                                // so only one cycle keeps running.
		                                if(adRunnable != null){//使上一个run方法不执行
		                                    adRunnable.isStop=true;
		                                    adRunnable = null;
		                                }
		                                adRunnable = new AdRunnable();
		                                new Thread(adRunnable).start();//开启广告线程
		                            }
		                        }
		                    }
		                }
		            } catch (Exception e) {
		            	e.printStackTrace();
		            } finally {
		                if (conn != null) {
		                    conn.disconnect();            
		                }
		            }
		        }
		    }).start();
	}
	
	/**
	 * Every five seconds, checks one ad's pop image on disk and downloads it again if it is
	 * missing, moving round adList in turn.
	 */
	class AdRunnable implements Runnable{
		 /**
		  * Index of the next ad to check. With three ads it goes 0, 1, 2, then wraps back to 0.
		  */
		 private int count;
	        /**
	         * Volatile, so a stop set from another thread is seen by this loop.
	         */
	        protected volatile boolean isStop;
	        @Override
	        public void run() {
	            String path = UtilTools.getAppFilePath(VideoActivity.this, "img_ad");
	            while(!isStop){
	                // The wrap happens before use, so count stays within 0 to size-1 while adList
	                // does not shrink.
	                if(count==adList.size()){
	                    count=0;
	                }
	                try {
	                    Thread.sleep(5000);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                // The same escaped name as startAd, so a file saved there is found here.
	                String pop = path+adList.get(count).get("pop_img").replace('/', '%').replace(':', '%');
	                if(!new File(pop).exists()){
	                    new Thread(new DownImageUtil(adList.get(count).get("pop_img"), pop)).start();
	                }
	                count++;
	            }
	        }
	    }
	
	/*
	 * 转向浏览器效果
	 */
	
	class GoBrowser implements android.view.View.OnClickListener {

		private String url;

		public GoBrowser(String url) {// 构造函数传入url地址
			this.url = url;
		}

		@Override
		public void onClick(View v) {// 重写点击事件
			// Opens the address in any app that handles VIEW; nothing catches a missing handler.
			Intent it = new Intent("android.intent.action.VIEW");
			it.setData(Uri.parse(url));// 设置数据
			startActivity(it);
		}

	}
}
