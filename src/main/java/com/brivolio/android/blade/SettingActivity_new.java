/*
 * Settings screen backed by the "setting" SharedPreferences file. onCreate reads each stored value
 * to set the checkbox icons, the download path and the quality labels. onClick switches on the
 * clicked view's id: toggles write the opposite of the stored boolean, quality rows open a
 * single-choice dialog that writes the chosen value, history rows clear stored lists, and other
 * rows start activities. The path chooser returns its result through onActivityResult. onResume
 * and onPause report page start and end to the statistics service.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

/**
 * 
 * 
 * 功能：设置
 * 
 */
public class SettingActivity_new extends Activity {

	/**
	 * Labels showing the current play and download quality names.
	 */
	TextView playQuality;
	TextView downQuality;

	/**
	 * Names for quality values 0, 1 and 2 in that order, filled from string resources in onCreate.
	 */
	private String[] qualityNames;
	/**
	 * Maps a dialog row to the stored quality value. It is the identity {0,1,2}, and the stored
	 * value is also used as an index into qualityNames, so both arrays need three entries.
	 */
	private int[] qualityValues = { 0, 1, 2 };
	/**
	 * The open quality dialog, so the item listener can dismiss it after a choice.
	 */
	private AlertDialog alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_new);
		playQuality = (TextView) findViewById(R.id.setting_play_quality);
		downQuality = (TextView) findViewById(R.id.setting_down_quality);

		qualityNames = new String[] { getString(R.string.biaoqing),
				getString(R.string.gaoqing), getString(R.string.chaoqing) };

		ImageView networkImg = (ImageView) findViewById(R.id.setting_network);
		// "network_setting" defaults to false, so the box shows unchecked until first toggled.
		boolean is3g = getSharedPreferences("setting", MODE_PRIVATE)
				.getBoolean("network_setting", false);
		networkImg
				.setImageResource(is3g ? R.drawable.ic_checkbox3_on
						: R.drawable.ic_checkbox3_off);
		ImageView push = (ImageView) findViewById(R.id.setting_push);
		// "push_setting" defaults to true, so the box shows checked on first launch.
		boolean ispush = getSharedPreferences("setting", MODE_PRIVATE)
				.getBoolean("push_setting", true);
		push
				.setImageResource(ispush ? R.drawable.ic_checkbox3_on
						: R.drawable.ic_checkbox3_off);

		TextView downPath = (TextView) findViewById(R.id.setting_normal_location);
		downPath.setText(UtilTools.getAppFilePath(this));

		// The stored int indexes qualityNames directly, so it must stay within 0..2. Play quality
		// defaults to 0 and download quality to 2.
		playQuality.setText(qualityNames[getSharedPreferences("setting",
				MODE_PRIVATE).getInt("play_qualit", 0)]);
		downQuality.setText(qualityNames[getSharedPreferences("setting",
				MODE_PRIVATE).getInt("down_qualit", 2)]);
	}

	/**
	 * Page start and end are reported with the same page name, so each resume pairs with the
	 * following pause.
	 */
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "设置");
	}

	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "设置");
	}

	/**
	 * Each toggle reads the current boolean, writes its opposite with commit and swaps the icon to
	 * match.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_network:/* 3G设置 */
			ImageView networkImg = (ImageView) findViewById(R.id.setting_network);
			boolean is3g = getSharedPreferences("setting", MODE_PRIVATE)
					.getBoolean("network_setting", false);
			if (is3g) {
				networkImg.setImageResource(R.drawable.ic_checkbox3_off);
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putBoolean("network_setting", false).commit();
			} else {
				networkImg.setImageResource(R.drawable.ic_checkbox3_on);
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putBoolean("network_setting", true).commit();
			}
			break;
		case R.id.setting_push:/* 推送设置 */
			ImageView push = (ImageView) findViewById(R.id.setting_push);
			boolean ispush = getSharedPreferences("setting", MODE_PRIVATE)
					.getBoolean("push_setting", true);
			if (ispush) {
				push.setImageResource(R.drawable.ic_checkbox3_off);
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putBoolean("push_setting", false).commit();
			} else {
				push.setImageResource(R.drawable.ic_checkbox3_on);
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putBoolean("push_setting", true).commit();
			}
			break;
		case R.id.setting_normal_play_quality:/* 播放质量 */
			// The dialog preselects the stored value; choosing row which stores
			// qualityValues[which], then re-reads the preference to set the label. Example:
			// choosing the third row stores 2 and shows qualityNames[2].
			alert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.default_play_qualit))
					.setSingleChoiceItems(
							qualityNames,
							qualityValues[getSharedPreferences("setting",
									MODE_PRIVATE).getInt("play_qualit", 0)],
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									getSharedPreferences("setting",
											MODE_PRIVATE).edit().putInt(
											"play_qualit", qualityValues[which])
											.commit();
									playQuality.setText(qualityNames[getSharedPreferences(
											"setting", MODE_PRIVATE).getInt(
											"play_qualit", 0)]);
									alert.dismiss();
									alert = null;
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.setting_normal_down_quality:/* 下载质量 */
			// Same flow as play quality, but under "down_qualit" with default 2.
			alert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.default_down_qualit))
					.setSingleChoiceItems(qualityNames, qualityValues[getSharedPreferences("setting",
							MODE_PRIVATE).getInt("down_qualit", 2)],
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									getSharedPreferences("setting",
											MODE_PRIVATE).edit().putInt(
											"down_qualit", qualityValues[which])
											.commit();
									downQuality.setText(qualityNames[getSharedPreferences(
											"setting", MODE_PRIVATE).getInt(
											"down_qualit", 2)]);
									alert.dismiss();
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.setting_normal_down_path:/* 默认下载路径 */
			// Request code 100; the chosen path comes back in onActivityResult.
			Intent intent = new Intent(this, SetCachePathActivity.class);
			intent.putExtra("fromwhere", "设置");
			startActivityForResult(intent, 100);
			break;
		case R.id.setting_history_search:/* 搜索历史 */
			// Search history is removed from "setting" entirely.
			getSharedPreferences("setting", MODE_PRIVATE).edit()
					.remove("search_list").commit();
			Toast.makeText(this, getString(R.string.clear_search_history_success), Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.setting_history_play:/* 播放历史 */
			// Play history lives in a separate "history" file and is cleared by writing an empty
			// string rather than removing the key.
			getSharedPreferences("history", MODE_PRIVATE).edit()
					.putString("play_list", "").commit();
			Toast.makeText(this, getString(R.string.clear_play_history_success), Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.setting_other_update_version:
			intent = new Intent(this, UpdateInfoActivity.class);
			intent.putExtra("fromwhere", "设置");
			startActivity(intent);
			break;
		case R.id.setting_other_feedback:
			intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra("fromwhere", "设置");
			startActivity(intent);
			break;
		case R.id.setting_other_about:
			intent = new Intent(this, AboutActivity.class);
			intent.putExtra("fromwhere", "设置");
			startActivity(intent);
			break;
		}
	}

	/**
	 * Any result with code 200 updates the path label from the "path" extra; the request code is
	 * not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 200) {
			TextView t = (TextView) findViewById(R.id.setting_normal_location);
			t.setText(data.getStringExtra("path"));
		}
	}

}
