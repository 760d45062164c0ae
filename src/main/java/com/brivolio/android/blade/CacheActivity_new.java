/*
 * Shows the video cache in a two-group expandable list: rows still downloading (status above 1)
 * and finished rows (status 1), both read from DBOpenHelper, with a storage-usage bar on top. Taps
 * on each row's status button and on the two header buttons change statuses in the database, stop
 * FileDownManage or start DownloadService. After that, getData reloads both lists and the adapter
 * is refreshed. Live progress and speed arrive through MyReceiver and are kept in csize, vid and
 * myRate, which getChildView reads on every redraw. Edit mode turns every status button and the
 * "all" button into delete actions.
 */
package com.brivolio.android.blade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.brivolio.utils.FileSizeUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class CacheActivity_new extends Activity {

	// Index 0 holds the downloading list and index 1 the finished list, matching the order of
	// groups; the adapter reads only this list, so getData must refill it for changes to show.
	private List<List<Map<String, Object>>> datas = new ArrayList<List<Map<String, Object>>>();
	private ArrayList<Map<String, Object>> cachedList, cachingList;
	private TextView usedSD, unUsedSD;
	private ProgressBar sdCardProgress;
	private ExpandableListView expListView;
	MyAdapter adapter;
	MyReceiver mReceiver;
	// Action the receiver is registered for; the download side must broadcast this exact string
	// for progress to reach the screen.
	private final String BROADCASTINFO = "com.brivolio.android.lol.CacheActivity";
	private TextView editOrFinish, allBtn;

	// While true, row buttons delete instead of pause, resume or play, and the "all" button clears
	// the whole cache.
	private boolean isEdit;

	private String[] groups = { "正在下载", "下载完成" };

	// Bytes done and video id from the latest progress broadcast; only the row whose vid matches
	// draws its bar from csize.
	int csize = 0, vid = 0;
	String myRate;
	// True means the "all" button currently offers pause-all; getData recomputes it from the
	// database.
	boolean isPauseAll = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_cache_new);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (mReceiver == null)
			mReceiver = new MyReceiver();

		// Paired with unregisterReceiver in onDestroy; registering here means broadcasts are
		// handled for the whole life of the activity, even while paused.
		this.registerReceiver(mReceiver, new IntentFilter(BROADCASTINFO));

		initViews();

		getData();

		getCardInfo();

		adapter = new MyAdapter();
		expListView.setAdapter(adapter);

		// Both groups start expanded; the loop count follows groups, so a new group needs a
		// matching entry in datas.
		for (int i = 0; i < groups.length; i++) {
			expListView.expandGroup(i);
		}
		expListView.setGroupIndicator(null);
	}

	private void initViews() {
		usedSD = (TextView) findViewById(R.id.cache_sd_used);
		unUsedSD = (TextView) findViewById(R.id.cache_sd_unused);
		editOrFinish = (TextView) findViewById(R.id.cache_edit);
		allBtn = (TextView) findViewById(R.id.cache_all_start);
		expListView = (ExpandableListView) findViewById(R.id.down_expandable_list);

		sdCardProgress = (ProgressBar) findViewById(R.id.cache_sd_progress);
	}

	private void getData() {
		cachedList = DBOpenHelper.getInstance(this).getCacheItem(" where status=1");
		cachingList = DBOpenHelper.getInstance(this).getCacheItem(" where status>1");
		int pauseCount = DBOpenHelper.getInstance(this).getCacheItem(" where status=2").size();
		// False only when every downloading row is paused (status 2) and there is at least one
		// row. For example, 3 rows with 3 paused gives false, so the button offers start-all. 3
		// rows with 2 paused, or 0 rows, gives true.
		isPauseAll = pauseCount == cachingList.size() && pauseCount != 0 ? false : true;
		// In edit mode the button keeps its delete-all label, so it is only relabelled outside
		// edit mode.
		if (!isEdit) {
			allBtn.setText(isPauseAll ? "全部暂停" : "全部开始");
			allBtn.setBackgroundResource(isPauseAll ? R.drawable.cache_all_pause : R.drawable.cache_all_start);
		}
		// The list objects are replaced rather than updated in place, so any map held from before
		// this call is no longer what the adapter shows.
		datas.clear();
		datas.add(cachingList);
		datas.add(cachedList);
		getCardInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "缓存页");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "缓存页");
		// Leaving the page while editing fires the edit button's click, the same path a tap on it
		// takes.
		if (isEdit) {
			editOrFinish.performClick();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	// Click handler for the two header buttons, told apart by view id; both branches end by
	// refreshing the adapter so labels and row icons match the new mode or status.
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cache_all_start:
			if (isEdit) {
				// Delete-all empties the cache table first; the folder is then removed on a
				// background thread, so the files may still exist when getData runs just after.
				DBOpenHelper.getInstance(this).clearTable();
				deleteDir(UtilTools.getAppFilePath(this, getString(R.string.cache_path_dir)));
			} else {
				if (isPauseAll) {
					pauseDown();
				} else {
					startDown();
				}
			}
			getData();
			adapter.notifyDataSetChanged();
			break;
		case R.id.cache_edit:
			// Only toggles the mode and relabels; no data changes, so no reload is needed.
			isEdit = !isEdit;
			if (isEdit) {
				editOrFinish.setText("完成");
				allBtn.setText("全部删除");
				allBtn.setBackgroundResource(R.drawable.cache_status_del_bg);
			} else {
				editOrFinish.setText("编辑");
				allBtn.setText(isPauseAll ? "全部暂停" : "全部开始");
				allBtn.setBackgroundResource(isPauseAll ? R.drawable.cache_all_pause : R.drawable.cache_all_start);
			}
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	// Moves every paused row (status 2) to status 3 in both the database and the in-memory map.
	// DownloadService is started only if at least one row changed, which avoids a needless service
	// start when nothing was paused.
	private void startDown() {
		boolean needStart = false;
		if (cachingList.size() > 0) {
			for (int i = 0; i < cachingList.size(); i++) {
				if ((Integer) cachingList.get(i).get("status") == 2) {
					DBOpenHelper.getInstance(this).updateStatus((Integer) cachingList.get(i).get("vid"), 3);
					cachingList.get(i).put("status", 3);
					needStart = true;
				}
			}
		}
		if (needStart) {
			Intent intent = new Intent(this, DownloadService.class);
			startService(intent);
			getData();
			adapter.notifyDataSetChanged();
		}
	}

	// Writes status 2 to every downloading row not already paused, then stops the running
	// transfer. With an empty list nothing is written and the manager is left alone.
	private void pauseDown() {
		if (cachingList.size() > 0) {
			for (int i = 0; i < cachingList.size(); i++) {
				if ((Integer) cachingList.get(i).get("status") != 2) {
					DBOpenHelper.getInstance(this).updateStatus((Integer) cachingList.get(i).get("vid"), 2);
					cachingList.get(i).put("status", 2);
				}
			}
			FileDownManage.getInstance(this).stop();
		}
	}

	/**
	 * 删除已下载完成的视频
	 * 
	 */
	private void cachedDelete(Map<String, Object> map) {
		// An empty app path means no storage is available; the row is then left untouched in both
		// the database and on disk.
		String path = UtilTools.getAppFilePath(this, getString(R.string.cache_path_dir));
		if (!"".equals(path)) {
			int vid = (Integer) map.get("vid");
			int type = (Integer) map.get("type");

			// The database record is removed before the files, so the row disappears on the reload
			// below even while the background file delete is still running.
			DBOpenHelper.getInstance(getApplicationContext()).delete(vid);
			// Type 1 is stored as a folder named by vid holding the m3u8 pieces; type 2 is a
			// single vid.mp4 file in the cache folder.
			if (type == 1) {
				delDirForM3u8(vid, path);
			} else if (type == 2) {
				File file = new File(path + vid + ".mp4");
				if (file.exists()) {
					file.delete();
				}
			}
			getCardInfo();
			getData();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 删除正在下载的视频
	 * 
	 */
	private void cachingDelete(Map<String, Object> map) {
		String path = UtilTools.getAppFilePath(this, getString(R.string.cache_path_dir));
		if (!"".equals(path)) {
			int vid = (Integer) map.get("vid");
			int type = (Integer) map.get("type");

			// The status is read before the record is deleted, because after the delete it could
			// no longer be looked up.
			int stat = DBOpenHelper.getInstance(getApplicationContext()).getVideoCacheStatus(vid);
			// 删除数据库中的缓存记录
			DBOpenHelper.getInstance(getApplicationContext()).delete(vid);
			// Status 4 marks the row being transferred; the transfer is stopped and the service
			// restarted so it can move on to the next row.
			if (stat == 4) {
				FileDownManage.getInstance(this).stop();
				startService(new Intent(this, DownloadService.class));
			}
			if (type == 1) {
				delDirForM3u8(vid, path);
			} else if (type == 2) {
				File file = new File(path + vid + ".mp4");
				if (file.exists()) {
					file.delete();
				}
				// Failures here are only printed, so the reload and refresh below still run.
				try {
					DBOpenHelper.getInstance(getApplicationContext()).deleteLog(vid);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			getCardInfo();
			getData();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 删除文件夹和文件夹里面的文件
	 * 
	 * @param path
	 */
	private void deleteDir(final String path) {
		// Runs off the main thread; each subfolder found starts its own further thread through the
		// recursive call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(path);

				if (!dir.exists() || !dir.isDirectory())
					return;

				File[] files = dir.listFiles();
				if (files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							deleteDir(files[i].getAbsolutePath()); // 递规的方式删除文件夹
						} else {
							files[i].delete(); // 删除文件
						}
					}
				}
				dir.delete();// 删除目录本身
			}
		}).start();
	}

	/**
	 * 删除该m3u8文件夹及其中所有的文件
	 * 
	 * @param vid
	 *            文件夹名
	 */
	private void delDirForM3u8(final int vid, final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Expects path to end with a separator, since vid is appended directly, as in
				// "cache/" + 12 + "/".
				File dir = new File(path + vid + "/");
				if (!dir.exists() || !dir.isDirectory())
					return;

				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
				dir.delete();// 删除目录本身
			}
		}).start();
	}

	/**
	 * 获取SD卡剩余空间
	 * 
	 * @return
	 */
	private String getCardInfo() {
		// Sizes are block counts times block size, converted to GB by dividing by 1024 three
		// times.
		StatFs sf = new StatFs(UtilTools.getSdcardPath());
		long blockSize = sf.getBlockSize(); // 块大小
		long blockCount = sf.getBlockCount(); // 总块数
		long availCount = sf.getAvailableBlocks(); // 可用块数

		// 换算成GB
		double allData = (double) blockCount * blockSize / 1024 / 1024 / 1024;
		double availData = (double) availCount * blockSize / 1024 / 1024 / 1024;
		double usedData = allData - availData;// 已用空间
		// Example: 32 GB total with 8 GB free gives 24 GB used, and (24 / 32) × 100 = 75 for the
		// bar.
		int usedRate = (int) ((usedData / allData) * 100);

		sdCardProgress.setProgress(usedRate);

		String all = new DecimalFormat("#.00").format(allData);
		// "#.00" prints no digit before the point for values under 1, so 0.5 becomes ".50"; a zero
		// is put in front to give "0.50".
		if (all.subSequence(0, 1).equals(".")) {
			all = "0" + all;
		}

		/**
		 * 
		 * 此处将得到的cachePath作为文件夹，并获得文件内容大小，比较下载内容是否大于2G
		 * 
		 */
		String cachePath = UtilTools.getAppFilePath(this, "cache");
		// "" when no storage is available: there is no slash to drop then.
		if (cachePath.endsWith("/"))
			cachePath = cachePath.substring(0, cachePath.length() - 1);
		File f = new File(cachePath);

		// Stays 0 if measuring the folder fails, so the size warning below is not shown then.
		Long pdSize = 0L;
		try {
			// 把已缓存的数据统计出来（累加）
			pdSize = FileSizeUtil.getFolderSize(f);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 2 × 1024³ = 2147483648 bytes; the long literal keeps the product from overflowing int.
		if (pdSize > 2L * 1024 * 1024 * 1024) {
			Toast.makeText(this, "缓存已超过2G，请合理管理缓存", Toast.LENGTH_LONG).show();
		}

		String available = new DecimalFormat("#.00").format(availData);
		String used = new DecimalFormat("#.00").format(usedData);
		if (used.subSequence(0, 1).equals(".")) {
			used = "0" + used;
		}
		usedSD.setText("已用:" + used + "G");

		if (available.subSequence(0, 1).equals(".")) {
			// Runs only when available is below 1 GB. The two digits after the point are parsed,
			// so ".04" gives 4 and shows the warning, while ".45" gives 45 and does not.
			int judge = Integer.parseInt(available.substring(1, available.length()));
			if (judge < 5) {
				Toast.makeText(this, "剩余空间已不足500M", Toast.LENGTH_SHORT).show();
			}
			available = "0" + available;
		}
		unUsedSD.setText("剩余:" + available + "G");

		// The returned summary is ignored by every caller in this class; calls are made only for
		// their effect on the views.
		return "你的存储空间:共 " + all + " GB 剩余 " + available + " GB";
	}

	// Serves datas as groups and rows; both counts come straight from it, so it must agree with
	// groups, whose length is the group count.
	class MyAdapter extends BaseExpandableListAdapter {
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Map<String, Object> getChild(int groupPosition, int childPosition) {
			return datas.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.download_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.down_item_text1);
				holder.group = (TextView) convertView.findViewById(R.id.down_item_text2);
				holder.rate = (TextView) convertView.findViewById(R.id.down_item_text3);
				holder.status = (TextView) convertView.findViewById(R.id.down_item_status_text);
				holder.pb = (ProgressBar) convertView.findViewById(R.id.child_progressbar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Captured as final so the click listener below acts on the map that was drawn, not on
			// whatever row later reuses this view.
			final Map<String, Object> temp = datas.get(groupPosition).get(childPosition);
			holder.title.setText((CharSequence) temp.get("title"));
			holder.group.setText((CharSequence) temp.get("season_name"));

			final int tempVid = (Integer) temp.get("vid");
			final int tempStatus = (Integer) temp.get("status");

			if (groupPosition == 0) {
				if (tempVid == vid) {
					// Live progress for the row being transferred, e.g. csize 512 of fsize 2048
					// gives 25. While FileDownLoader reports pause, the speed text is cleared.
					holder.pb.setProgress((int) (((double) csize / (Integer) temp.get("fsize")) * 100));
					if (FileDownLoader.getInstance(CacheActivity_new.this).pause) {
						holder.rate.setText("");
					} else {
						holder.rate.setText(myRate);
					}
				} else {
					int tempCsize = (Integer) temp.get("csize");
					// Other rows show the csize stored in the database at the last getData, not
					// live bytes.
					holder.pb.setProgress((int) (((double) tempCsize / (Integer) temp.get("fsize")) * 100));
					holder.rate.setText("");
				}
				if (isEdit) {
					holder.status.setBackgroundResource(R.drawable.cache_delete);
				} else {
					if (tempStatus == 2) {
						holder.status.setBackgroundResource(R.drawable.cache_pause);
					} else if (tempStatus == 3) {
						holder.status.setBackgroundResource(R.drawable.cache_wait);
					} else if (tempStatus == 4) {
						holder.status.setBackgroundResource(R.drawable.cache_down);
					}
				}
				holder.pb.setVisibility(View.VISIBLE);
			} else {
				holder.rate.setText("");
				holder.pb.setVisibility(View.GONE);
				if (isEdit) {
					holder.status.setBackgroundResource(R.drawable.cache_delete);
				} else {
					holder.status.setBackgroundResource(R.drawable.cache_play);
				}
			}

			// A new listener is set on every bind, so recycled views never keep an old row's
			// action.
			holder.status.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isEdit) {
						if (groupPosition == 0) {
							cachingDelete(temp);
						} else {
							cachedDelete(temp);
						}
					} else {
						if (groupPosition == 0) {
							// Status 2 becomes 3 and 3 becomes 2. Status 4 first stops the live
							// transfer and clears the speed, then becomes 2. The service is then
							// started so it picks the next waiting row.
							if (tempStatus == 2) {
								DBOpenHelper.getInstance(CacheActivity_new.this).updateStatus(tempVid, 3);
							} else if (tempStatus == 3) {
								DBOpenHelper.getInstance(CacheActivity_new.this).updateStatus(tempVid, 2);
							} else if (tempStatus == 4) {
								FileDownManage.getInstance(CacheActivity_new.this).stop();
								myRate = "";
								DBOpenHelper.getInstance(CacheActivity_new.this).updateStatus(tempVid, 2);
							}

							Intent intent = new Intent(CacheActivity_new.this, DownloadService.class);
							startService(intent);
							getData();
							adapter.notifyDataSetChanged();
						} else {
							// 点击播放
							int type = (Integer) temp.get("type");
							int sid = (Integer) temp.get("sid");
							String addr = temp.get("addr").toString();
							String name = temp.get("title").toString();
							String seasonName = temp.get("season_name").toString();
							Intent intent = new Intent(CacheActivity_new.this, PlayActivity.class);
							String con = "";
							String path = UtilTools.getAppFilePath(CacheActivity_new.this,
									getString(R.string.cache_path_dir));
							// No storage path, or a type other than 1 or 2, leaves con empty, and
							// then nothing is started.
							if (!"".equals(path)) {
								if (type == 1) {
									con = "file://" + path + tempVid + "/" + tempVid + ".m3u8";
								} else if (type == 2) {
									con = "file://" + path + tempVid + ".mp4";
								}
								if (!con.equals("")) {
									// The history entry is written on its own thread so the tap
									// does not wait on it.
									new Thread(new AddPlayHistory(CacheActivity_new.this, tempVid, sid, name,
											seasonName, addr, "", "")).start();
									intent.putExtra("intent_string", con);
									// stat 1 and the empty high and super addresses are passed to
									// PlayActivity together with the local file URL.
									intent.putExtra("stat", 1);

									intent.putExtra("vid", tempVid);
									intent.putExtra("name", name);
									intent.putExtra("addr", addr);
									intent.putExtra("sid", sid);
									intent.putExtra("season_name", seasonName);
									intent.putExtra("addr_high", "");
									intent.putExtra("addr_super", "");

									startActivity(intent);
								}
							}
						}
					}
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return datas.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			// A new group view is inflated on every call, so the count in the title is always
			// current.
			convertView = getLayoutInflater().inflate(R.layout.group_item, null);
			TextView title = (TextView) convertView.findViewById(R.id.group_text);
			title.setText(groups[groupPosition] + "  (" + datas.get(groupPosition).size() + ")");
			ImageView mGroupImage = (ImageView) convertView.findViewById(R.id.group_icon);
			if (!isExpanded) {
				mGroupImage.setImageResource(R.drawable.dm_expanded);
			} else {
				mGroupImage.setImageResource(R.drawable.dm_unexpanded);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	class ViewHolder {
		private TextView title;
		private TextView group;
		private TextView rate;
		private ProgressBar pb;
		private TextView status;
	}

	// Handled on the main thread, so it can write csize, vid and myRate and refresh the adapter
	// directly.
	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Codes: 0 is progress, 1 reloads the lists, 2 shows an error, 3 carries the rate in
			// "rate", and 5 carries progress plus rate. An intent with no "what" is handled as
			// progress.
			switch (intent.getIntExtra("what", 0)) {
			case 0:
				csize = intent.getIntExtra("csize", 0);
				vid = intent.getIntExtra("vid", 0);
				adapter.notifyDataSetChanged();
				break;
			// A reload reads both lists again, which moves rows between groups when a download
			// finishes.
			case 1:
				getData();
				adapter.notifyDataSetChanged();
				break;
			case 2:
				Toast.makeText(CacheActivity_new.this, "下载出错,点击重试", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				myRate = intent.getStringExtra("rate");
				adapter.notifyDataSetChanged();
				break;

			// Sets progress and speed together, so the list is refreshed once instead of twice.
			case 5:
				csize = intent.getIntExtra("csize", 0);
				vid = intent.getIntExtra("vid", 0);
				myRate = intent.getStringExtra("rate");
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}

	}
}
