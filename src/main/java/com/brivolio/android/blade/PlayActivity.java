/*
 * Plays the video whose URI string arrives in the intent extra "intent_string", with standard
 * media controls, and closes the screen when playback completes.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 播放本地(file://)或在线视频
 */
public class PlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		// Finishing on completion returns the user to the previous screen.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("intent_string")));
		// start may be called before the media is prepared. VideoView begins playback once it is
		// ready.
		videoView.start();
	}
}
