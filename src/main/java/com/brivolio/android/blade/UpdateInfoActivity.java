/*
 * Shows the installed version and the result of a version check. onCreate fills the title bar,
 * shows "正在检查..." and starts an UpdateRunnable on a new thread with the check URL, the current
 * version and handler. The runnable reports back through handler. what 0 shows the newer server
 * version, and what 1 shows that the app is up to date. If the check fails, no message arrives and
 * the checking text stays.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

/**
 * 版本更新信息
 */
public class UpdateInfoActivity extends Activity {
	private TextView newVersion;

	/**
	 * Created on the main thread with its looper, so handleMessage may update newVersion safely
	 * from the worker's messages.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				newVersion.setText("发现新版本:" + msg.obj);
			} else if (msg.what == 1) {
				newVersion.setText("已是最新版本");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_info);
		TextView backText = (TextView) findViewById(R.id.top_title_back_text);
		// The back label shows the caller's "fromwhere" extra.
		backText.setText(getIntent().getStringExtra("fromwhere"));
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.top_title_text)).setText("版本更新");
		String current = UtilTools.getCurrentVersion(this);
		((TextView) findViewById(R.id.update_current_version)).setText("当前版本:" + current);
		newVersion = (TextView) findViewById(R.id.update_new_version);
		newVersion.setText("正在检查...");
		new Thread(new UpdateRunnable(UtilTools.getRealAddr(getString(R.string.version_check), this),
				current, handler)).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name.
		StatService.onPageStart(this, "版本更新");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "版本更新");
	}
}
