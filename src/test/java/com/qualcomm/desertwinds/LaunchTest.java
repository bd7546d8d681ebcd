/*
 * Checks that the game activity reports the app's external files folder as its data directory.
 */
package com.qualcomm.desertwinds;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchGivesTheEngineTheExternalFilesFolder() {
		DesertWindsNativeActivity activity = Robolectric.buildActivity(DesertWindsNativeActivity.class).setup().get();
		// The value ends with a separator, so callers can append file names directly.
		assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath() + File.separator, activity.getDataDirectory());
	}
}
