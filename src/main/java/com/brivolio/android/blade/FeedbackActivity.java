/*
 * Lets a user send feedback text and contact details to the address in R.string.question_url.
 * eventListen routes the back and submit views; submitFeedback checks the input and the network,
 * disables the submit button and posts a form on a new thread. That thread reports the outcome as
 * a boolean "result" in a Message to FeedbackHandler, which was created in onCreate on the main
 * thread, so the toasts, re-enabling of the button and clearing of fields happen there. The
 * handler holds the activity only through a WeakReference and drops the message once the activity
 * is gone.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackActivity extends Activity {
	private FeedbackHandler feedbackHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedbackHandler = new FeedbackHandler(this);
	}
	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.activity_back:
			onBackPressed();
			break;
		case R.id.feedback_submit:
			submitFeedback();
			break;
		}

	}
	private void submitFeedback(){
		EditText text=(EditText) findViewById(R.id.feed_con);
		EditText contact=(EditText) findViewById(R.id.feed_concat);
		String content=text.getText().toString().trim();
		final String contactText=contact.getText().toString().trim();
		// Empty or whitespace-only content only shows a toast; nothing is sent.
		if(content.equals("")){
			Toast.makeText(this, getString(R.string.no_feed_content), Toast.LENGTH_SHORT).show();
		}else if(UtilTools.checkNetworkInfo(this)==0){
			Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		}else{
			PackageInfo info;
			// version stays 0 if the package lookup fails, and 0 is then sent in the info suffix.
			int version=0;
			try {
				info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		        version=info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The button stays disabled until FeedbackHandler handles the result, blocking repeat
			// submits while the request runs.
			findViewById(R.id.feedback_submit).setEnabled(false);
			// Colons are stripped from the content and a device suffix is added, e.g. "app:crash"
			// becomes "appcrash --info(release;brand;model;version)", filled with the Build values
			// and the versionCode.
			final String feedbackText=content.replace(":", "")
					+" --info("+Build.VERSION.RELEASE+";"
					+Build.BRAND+";"+Build.MODEL+";"+
					version+")";
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection httpConn=null;
					try {
						Message message=Message.obtain();
						URL url=new URL(getString(R.string.question_url));
						// The content and contact are URL-encoded as UTF-8, so characters such as
						// & or = stay inside their own form field.
						String data = "device=" + 1 + "&" +"app_name=" + getString(R.string.app_name_val) 
								+ "&" + "content=" + URLEncoder.encode(feedbackText, "UTF-8")
								+ "&" + "contact=" + URLEncoder.encode(contactText, "UTF-8");
						byte[] bt=data.getBytes();
						httpConn=(HttpURLConnection) url.openConnection();
						httpConn.setConnectTimeout(5000);
						httpConn.setRequestMethod("POST");
						httpConn.setDoOutput(true);
						httpConn.setRequestProperty("Content-Type"
								, "application/x-www-form-urlencoded");
						// Content-Length is the byte length of the encoded body, which is exactly
						// what is written below.
						httpConn.setRequestProperty("Content-Length", bt.length+"");
						OutputStream outputStream= httpConn.getOutputStream();
						outputStream.write(bt);
						outputStream.flush();
						outputStream.close();
						// Only HTTP 200 counts as success; any other code reports false.
						if(httpConn.getResponseCode()==HttpURLConnection.HTTP_OK){
							message.getData().putBoolean("result", true);
						}else{
							message.getData().putBoolean("result", false);
						}
						feedbackHandler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						// report the failure so the submit button is enabled again
						Message failure=Message.obtain();
						failure.getData().putBoolean("result", false);
						feedbackHandler.sendMessage(failure);
					} finally {
						if (httpConn != null) {
							httpConn.disconnect();
						}
					}
				}
			}).start();
		}
	}
	static class FeedbackHandler extends Handler{
		private WeakReference<FeedbackActivity> activityRef;
		public FeedbackHandler(FeedbackActivity activity) {
			activityRef=new WeakReference<FeedbackActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			FeedbackActivity feedBack=activityRef.get();
			if(feedBack==null){
				return;
			}
			String string;
			if(msg.getData().getBoolean("result")){
				string = feedBack.getString(R.string.thanks_feedback);
			}else{
				string = feedBack.getString(R.string.fail_feedback);
			}
			Toast.makeText(feedBack,string, Toast.LENGTH_LONG).show();
			feedBack.findViewById(R.id.feedback_submit).setEnabled(true);
			// Success clears both fields; failure keeps the text for another try and shows a
			// network timeout toast after the failure toast.
			if(msg.getData().getBoolean("result")){
				EditText text=(EditText) feedBack.findViewById(R.id.feed_con);
				EditText contact=(EditText) feedBack.findViewById(R.id.feed_concat);
				text.setText("");
				contact.setText("");
			}else{
				Toast.makeText(feedBack, feedBack.getString(R.string.network_timeout), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Page start and end use the same page name in onResume and onPause, so each visit is
	    // recorded as a pair.
	    StatService.onPageStart(this, "意见反馈");
	}
	@Override
	public void onPause() {
	    super.onPause();
	    StatService.onPageEnd(this, "意见反馈");
	}
}
