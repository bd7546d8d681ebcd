/*
 * Shows a static screen from the incompatible_device layout, with no input handling or other
 * logic.
 */
package com.qualcomm.desertwinds;

import android.app.Activity;
import android.os.Bundle;

public class IncompatibleDeviceActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incompatible_device);
	}
	
}
