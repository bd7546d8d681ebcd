/*
 * Follows the video path: the game's startVideoActivity starts VideoActivity, which plays
 * intro.mp4 from the game's data directory in a VideoView. VideoActivity finishes when playback
 * completes, which hands control back to the game.
 */
package com.qualcomm.desertwinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	@Test
	public void engineStartsTheVideoWhichPlaysAndHandsBack() {
		DesertWindsNativeActivity game = Robolectric.buildActivity(DesertWindsNativeActivity.class).setup().get();
		game.startVideoActivity();
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());

		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
		ViewGroup content = (ViewGroup) video.findViewById(android.R.id.content);
		ShadowVideoView player = shadowOf((VideoView) content.getChildAt(0));
		// The path is the data directory, with its trailing separator, followed directly by the
		// file name.
		assertEquals(game.getDataDirectory() + "intro.mp4", player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// Robolectric never finishes playback on its own, so the test fires the completion
		// callback by hand.
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
	}
}
