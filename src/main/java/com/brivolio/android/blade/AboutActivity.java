/*
 * Shows a static about screen whose back label shows text that the caller passes in the
 * "fromwhere" extra, and closes the screen when that label is tapped. Page visits are reported to
 * StatService between onResume and onPause.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView back_text = (TextView) findViewById(R.id.top_title_back_text);
		back_text.setText(getIntent().getStringExtra("fromwhere"));
		back_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		TextView title_text = (TextView) findViewById(R.id.top_title_text);
		title_text.setText("关于我们");
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "关于我们");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the same page name as onPageStart so the start and end calls pair up.
		StatService.onPageEnd(this, "关于我们");
	}
}
