// Stand-in for the native engine and its host: under Robolectric it launches the game and makes the engine's start-up call.
package com.qualcomm.desertwinds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn test -Dtest=NativeEngine -Dgl.renderer="Adreno (TM) 205". The engine hands
 * isOkToContinue the GL renderer string that the device reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEngine {
	@Test
	public void start() {
		DesertWindsNativeActivity activity = Robolectric.buildActivity(DesertWindsNativeActivity.class).setup().get();
		String glRenderer = System.getProperty("gl.renderer", "Adreno (TM) 205");
		boolean okToContinue = activity.isOkToContinue(glRenderer);
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("GL renderer: " + glRenderer);
		System.out.println("isOkToContinue: " + okToContinue);
		System.out.println("next screen: " + (next == null ? "none, the game runs" : next.getComponent().getClassName()));
	}
}
