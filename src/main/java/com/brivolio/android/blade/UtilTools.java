/*
 * Static helpers for network type, free space, the download folder, quality-based address choice
 * and small stream, file and device lookups. The download folder lives under "downPath" in the
 * "setting" preferences and is always returned ending in "/", so callers build paths by
 * concatenation. Missing external storage shows up as "" instead of an exception, and
 * getCanUsedSpace and the two-argument getAppFilePath both test for it.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具类
 */
public final class UtilTools {

	private UtilTools() {
	}

	/**
	 * 网络状态 0 无网络, 1 wifi, 2 移动网络
	 */
	public static int checkNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than Wi-Fi counts as 2, whether mobile or otherwise.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * 下载目录所在分区的可用字节数
	 */
	public static long getCanUsedSpace(Context context) {
		String path = getAppFilePath(context);
		// With storage unmounted the app folder is "", so the sdcard root is measured instead.
		if ("".equals(path)) {
			path = getSdcardPath();
		}
		StatFs sf = new StatFs(path);
		// The long cast comes before the multiply: 800000 blocks × 4096 bytes = 3276800000, past
		// the int maximum of 2147483647.
		return (long) sf.getAvailableBlocks() * sf.getBlockSize();
	}

	/**
	 * 1 m3u8, 2 mp4, 0 其他
	 */
	public static int getVideoType(String addr) {
		// Matches anywhere in the string and tests m3u8 first, so an address holding both
		// extensions counts as 1.
		if (addr.contains(".m3u8")) {
			return 1;
		} else if (addr.contains(".mp4")) {
			return 2;
		}
		return 0;
	}

	/**
	 * 把地址中的 appname / app_name 换成本应用的名字
	 */
	public static String getRealAddr(String addr, Context context) {
		String name = context.getString(R.string.app_name_val);
		return addr.replace("appname", name).replace("app_name", name);
	}

	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 应用文件夹(以"/"结尾), 无存储时返回""
	 */
	public static String getAppFilePath(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}
		SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String path = sp.getString("downPath", "");
		// The first call saves the default, so later calls read the stored value back.
		if ("".equals(path)) {
			path = getSdcardPath() + "/" + context.getString(R.string.app_name_val) + "/";
			sp.edit().putString("downPath", path).commit();
		}
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	/**
	 * Builds on the one-argument form: base "/x/" and dir "cache" give "/x/cache/", created if
	 * absent; "" when storage is missing.
	 */
	public static String getAppFilePath(Context context, String dir) {
		String base = getAppFilePath(context);
		if ("".equals(base)) {
			return "";
		}
		String path = base + dir + "/";
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static String getCurrentVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Overwrites any existing content as UTF-8; the stream is closed even when the write throws.
	 */
	public static void saveStringToFile(File file, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * 按清晰度取地址: 0 标清, 1 高清, 2 超清; 地址为空时降一级
	 * 返回 {地址, 实际清晰度}
	 */
	public static String[] getSettingAddr(String addr, String high, String superAddr, int quality) {
		// Each level falls to the next lower one when its address is blank after trimming: quality
		// 2, superAddr "  ", high "h" yields {"h", "1"}. Any quality below 1 returns addr
		// untouched, and the second element tells the caller which level it got.
		if (quality >= 2 && !"".equals(superAddr.trim())) {
			return new String[] { superAddr, "2" };
		}
		if (quality >= 1 && !"".equals(high.trim())) {
			return new String[] { high, "1" };
		}
		return new String[] { addr, "0" };
	}
}
