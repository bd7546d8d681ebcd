package com.qualcomm.desertwinds;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video from the downloaded resources full screen, then hands back to the game.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {
	static final String VIDEO_FILENAME = "intro.mp4";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(this);
		videoView.setVideoPath(Utils.getExternalDataDirectory(this) + VIDEO_FILENAME);
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish(); // back to the game
	}
}
