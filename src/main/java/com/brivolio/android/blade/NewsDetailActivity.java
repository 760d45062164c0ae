/*
 * Shows one article in a WebView, chosen by the "id" extra, and lets the user post a comment on
 * it. A global layout listener switches the single button between opening the comment list and
 * publishing, and records the mode in isPublish. Publishing runs getXcode and then publishComment
 * on a worker thread, and the outcome returns to the main thread as handler messages 1 to 3. The
 * "isbusy" flag in the "setting" preferences blocks repeat posts until changeBusy clears it.
 * onResume and onPause forward the lifecycle to the WebView and to page statistics.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.brivolio.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity {

	private WebView wv;
	private ProgressBar pb;
	Button commentButton;
	EditText commentEdit;
	boolean isPublish;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform only accepts window features requested before setContentView, so this call
		// has to come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.news_detail);

		TextView backText = (TextView) findViewById(R.id.top_title_back_text);
		// The caller's "fromwhere" label becomes the back text, and tapping it only finishes this
		// activity.
		backText.setText(getIntent().getStringExtra("fromwhere"));
		backText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView mTitle = (TextView) findViewById(R.id.top_title_text);
		mTitle.setText("详情");
		wv = (WebView) findViewById(R.id.web_view);

		commentButton = (Button) findViewById(R.id.news_gentie_btn);
		// The button starts with the raw count; the layout listener later rewrites it with a
		// suffix or the publish label.
		commentButton.setText(getIntent().getStringExtra("comment_count"));

		commentEdit = (EditText) findViewById(R.id.news_gentie_editText1);
		final View rootView = findViewById(R.id.news_root);
		// A large height difference means the soft keyboard is showing
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						// For example, a root height of 1920 and a content height of 1100 give
						// 820, which is above the 100 threshold, so the button enters publish
						// mode.
						int heightDiff = rootView.getRootView()
								.getHeight()
								- rootView.getHeight();
						if (heightDiff > 100) {
							commentButton.setText("发表");
							isPublish = true;
						}else {
							// With the keyboard hidden, any text left in the box keeps publish
							// mode, so a draft can still be sent.
							String temp = commentEdit.getText().toString().trim();
							if (temp == null||temp.equals("")) {
								commentButton.setText(getIntent().getStringExtra("comment_count")
										+ "评论");
								isPublish = false;
							}else {
								commentButton.setText("发表");
								isPublish = true;
							}
							
						}
					}
				});

		commentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isPublish) {
					// The button is disabled and changeBusy is scheduled before any check, so
					// every early exit below must send message 3 to re-enable the button.
					handler.sendEmptyMessage(2);
					handler.postDelayed(changeBusy, 30000);
					final String temp = commentEdit.getText().toString().trim();
					// publishComment sets this flag after an accepted post. Because it lives in
					// shared preferences, it also holds across new instances of this activity.
					boolean isbusy = getSharedPreferences("setting", MODE_PRIVATE)
							.getBoolean("isbusy", false);
					if (!isbusy) {

						if (TextUtils.isEmpty(temp)) {
							Toast.makeText(NewsDetailActivity.this, "内容不能为空", Toast.LENGTH_SHORT)
									.show();
							handler.sendEmptyMessage(3);
							return;
						}
						// Both network calls run off the main thread, in order: the xcode result
						// is fetched first and then passed into the publish request.
						new Thread(new Runnable() {

							@Override
							public void run() {
								String xcode = getXcode(temp);
								publishComment(xcode, temp);
							}
						}).start();
					} else {
						Toast.makeText(NewsDetailActivity.this, "请稍后再评论", Toast.LENGTH_SHORT)
								.show();
						handler.sendEmptyMessage(3);
					}
				} else {
					Intent intent = new Intent(NewsDetailActivity.this,
							GentieListActivity.class);
					intent.putExtra("fromwhere", "新闻");
					intent.putExtra("id", getIntent().getIntExtra("id", 0));
					startActivity(intent);
				}

			}
		});

		// The default of -1 marks a missing id, so no request is made for it.
		int id = getIntent().getIntExtra("id", -1);
		// A result of 0 from checkNetworkInfo is treated as no connection, and nothing is loaded.
		if (UtilTools.checkNetworkInfo(this) == 0) {
			Toast.makeText(this, getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		} else {
			if (id != -1) {
				pb = (ProgressBar) findViewById(R.id.pb);
				pb.setVisibility(View.VISIBLE);
				pb.setMax(100);
				wv.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						super.onProgressChanged(view, newProgress);
						if (pb != null) {

							pb.setProgress(newProgress);
							// The bar hides only at exactly 100, so a load that stops earlier
							// leaves it showing.
							if (newProgress == 100) {
								pb.setVisibility(View.GONE);
							}
						}
					}
				});
				wv.loadUrl("http://lol.data.news.example/getArticleInfo/loldata?article_id="
						+ id);
			} else {
				Toast.makeText(this, "数据异常", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the content and a fixed key to the server and returns the raw response. It returns
	 * null on any exception, and that null is then sent as the xcode parameter.
	 */
	private String getXcode(String content) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("xcode_k", "content"));
		String xcode = null;

		try {
			xcode = ServerUtil
					.connectServer(
							"http://v.iphone.news.example/bin/get_xcode.php",
							params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xcode;
	}

	/**
	 * Clears the busy flag. It is posted 30 seconds after each publish tap and removed early when
	 * a post is rejected.
	 */
	Runnable changeBusy = new Runnable() {

		@Override
		public void run() {
			// 重置评论忙碌标记为空闲
			getSharedPreferences("setting", MODE_PRIVATE).edit()
					.putBoolean("isbusy", false).commit();
		}
	};

	/**
	 * Created on the main thread, so these cases touch views safely. 1 resets after an accepted
	 * post, 2 disables the button, 3 enables it.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(NewsDetailActivity.this, "发表成功", Toast.LENGTH_SHORT).show();
				commentEdit.setText("");
				// This resets the button to the same count label the layout listener uses when the
				// box is empty.
				commentButton.setText(getIntent().getStringExtra("comment_count") + "评论");
				isPublish = false;
				break;

			case 2:
				commentButton.setClickable(false);
				break;

			case 3:
				commentButton.setClickable(true);
				break;
			}
		}
	};

	/**
	 * Runs on a worker thread. Only an accepted post sends message 1; every outcome, an exception
	 * too, sends message 3.
	 */
	private void publishComment(String xcode, String content) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("uid", ""));
		params.add(new BasicNameValuePair("title", getIntent().getStringExtra("title")));
		// The int extra is turned into a string by concatenating an empty string; a missing id
		// becomes "0".
		params.add(new BasicNameValuePair("aid", getIntent().getIntExtra("id", 0)+""));
		params.add(new BasicNameValuePair("xcode", xcode));

		try {
			String url = "http://v.iphone.news.example/bin/app_comment.php";
			String result = ServerUtil.connectServer(url, params);
			Log.i("result_code", result);
			// An error_code of 0 is the only outcome counted as accepted.
			int code = new JSONObject(result).getInt("error_code");
			if (code == 0) {

				// An accepted post marks the user busy until the changeBusy scheduled at tap time
				// runs, for up to 30 seconds.
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putBoolean("isbusy", true).commit();
				handler.sendEmptyMessage(1);
			} else {

				// On rejection the pending reset is cancelled and the flag is cleared at once, so
				// the user can retry immediately.
				handler.removeCallbacks(changeBusy);
				getSharedPreferences("setting", MODE_PRIVATE).edit()
						.putBoolean("isbusy", false).commit();
			}
			handler.sendEmptyMessage(3);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if(wv != null){
			wv.onResume();
		}
		// Both calls use the same page label, so each start is paired with the end sent in
		// onPause.
		StatService.onPageStart(this, "新闻详情");
	}
	@Override
	public void onPause() {
		super.onPause();
		if(wv != null){
			wv.onPause();
		}
		StatService.onPageEnd(this, "新闻详情");
	}
}
