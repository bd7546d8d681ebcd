/*
 * Shows the license text from a bundled HTML asset in a WebView with accept and reject buttons.
 * Accepting stores a true flag in private shared preferences and opens DesertWindsNativeActivity;
 * either button then closes this screen.
 */
package com.qualcomm.desertwinds;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class EULAActivity extends Activity implements View.OnClickListener {

	/**
	 * Package-visible, so other classes can read the same preference file and key.
	 */
	final static String PREFERENCES_NAME = "com.qualcomm.desertwinds";
	final static String KEY_IS_EULA_ACCEPTED = "eula.accepted";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		Button acceptEulaButton = (Button) findViewById(R.id.button_EulaAccept);
		acceptEulaButton.setOnClickListener(this);
		Button rejectEulaButton = (Button) findViewById(R.id.button_EulaReject);
		rejectEulaButton.setOnClickListener(this);
		WebView eulaWebView = (WebView) findViewById(R.id.eula_webview);
		eulaWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		eulaWebView.loadUrl("file:///android_asset/eula_en_US.html");
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		switch (v.getId()) {
		case R.id.button_EulaAccept:
			// commit writes synchronously, so the flag is stored before the next activity starts.
			settings.edit().putBoolean(KEY_IS_EULA_ACCEPTED, true).commit();
			intent = new Intent(this, DesertWindsNativeActivity.class);
			startActivity(intent);
			break;

		case R.id.button_EulaReject:
			break;

		}
		// Reached for both buttons, so rejecting closes the screen without storing anything.
		finish(); // close this activity
	}
}
