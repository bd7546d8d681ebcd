/*
 * Shows the gamecommand layout and, when its get button is clicked, opens the store details page
 * for the package in Utils.GAME_COMMAND_PACKAGE_NAME and then finishes itself.
 */
package com.qualcomm.desertwinds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class GameCommandActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamecommand);
		Button getButton = (Button) findViewById(R.id.button_get);
		getButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// open the store page of the GameCommand app
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + Utils.GAME_COMMAND_PACKAGE_NAME));
		startActivity(intent);
		// Finishing after the start means leaving the store does not return to this screen.
		finish(); // close this activity
	}
}
