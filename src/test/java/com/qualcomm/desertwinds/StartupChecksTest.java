/*
 * Exercises DesertWindsNativeActivity.isOkToContinue and the screens it starts, under Robolectric.
 * The helpers set each condition the check reads: the accepted flag in shared preferences, a
 * launcher entry for the companion app's package, and asset files sized as listing.txt says.
 * nextScreen then asserts which activity was started. The tests show that a failing check returns
 * false and starts EULAActivity, IncompatibleDeviceActivity, GameCommandActivity or
 * DownloadActivity, while a passing check returns true and starts nothing.
 */
package com.qualcomm.desertwinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
	/**
	 * A renderer string the tests treat as passing the GPU check; the incompatible case uses one
	 * ending in 200.
	 */
	private static final String ADRENO_205 = "Adreno (TM) 205";

	private DesertWindsNativeActivity game;

	@Before
	public void launch() {
		game = Robolectric.buildActivity(DesertWindsNativeActivity.class).setup().get();
	}

	private void acceptEula() {
		// Writes the flag the check reads; commit is synchronous, so the next isOkToContinue call
		// sees it.
		game.getSharedPreferences("com.qualcomm.desertwinds", Activity.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
	}

	private void installGameCommand() {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.qualcomm.adrenobrowser";
		// A launcher entry with this package makes the companion app appear installed; without it
		// the check opens GameCommandActivity.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
	}

	/** Writes the version file and every file that listing.txt names, at its listed size. */
	private void installAssets(String version) throws IOException {
		try (FileWriter versionFile = new FileWriter(new File(game.getDataDirectory(), "version"));
				BufferedReader listing = new BufferedReader(new InputStreamReader(game.getAssets().open("listing.txt")))) {
			// The version file holds the version followed by a newline.
			versionFile.write(version + "\n");
			for (String line = listing.readLine(); line != null; line = listing.readLine()) {
				String[] pathAndSize = line.split("#");
				File file = new File(game.getDataDirectory(), pathAndSize[0]);
				// Listed paths may be nested, so the parent folders are created first.
				file.getParentFile().mkdirs();
				try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
					// setLength gives the file its listed size without writing content, which is
					// all these tests need to match.
					data.setLength(Long.parseLong(pathAndSize[1]));
				}
			}
		}
	}

	private Intent nextScreen(Class<? extends Activity> expected) {
		// getNextStartedActivity takes the start off the shadow's queue, so each call consumes one
		// start.
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void gpuBelowAdreno205ShowsTheIncompatibleDeviceScreen() {
		acceptEula();
		assertFalse(game.isOkToContinue("Adreno (TM) 200"));
		Intent next = nextScreen(IncompatibleDeviceActivity.class);
		Activity screen = Robolectric.buildActivity(IncompatibleDeviceActivity.class, next).setup().get();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		// The screen's content view is a TextView with non-empty text.
		assertTrue(((TextView) content.getChildAt(0)).getText().length() > 0);
	}

	@Test
	public void eulaNotAcceptedShowsTheEulaScreen() {
		// Even with a passing GPU, a missing accepted flag leads to the EULA screen.
		assertFalse(game.isOkToContinue(ADRENO_205));
		nextScreen(EULAActivity.class);
	}

	@Test
	public void eulaAcceptedWithTheOtherChecksPassingLetsTheGameRun() throws IOException {
		EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
		WebView page = (WebView) eula.findViewById(R.id.eula_webview);
		assertEquals("file:///android_asset/eula_en_US.html", shadowOf(page).getLastLoadedUrl());
		// Opening and then closing the asset fails the test if the page file is missing.
		eula.getAssets().open("eula_en_US.html").close();

		eula.findViewById(R.id.button_EulaAccept).performClick();
		assertEquals(DesertWindsNativeActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
		assertTrue(eula.isFinishing());
		// The other checks are now made to pass, so a true result with nothing started shows that
		// Accept stored the flag.
		installGameCommand();
		installAssets("1.0");
		assertTrue(game.isOkToContinue(ADRENO_205));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void eulaRejectStoresNothingAndCloses() {
		EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
		eula.findViewById(R.id.button_EulaReject).performClick();
		assertNull(shadowOf(eula).getNextStartedActivity());
		assertTrue(eula.isFinishing());
		// Reject stored nothing, so the game still asks for the EULA.
		assertFalse(game.isOkToContinue(ADRENO_205));
		nextScreen(EULAActivity.class);
	}

	@Test
	public void missingGameCommandShowsItsScreenWhoseButtonOpensTheStorePage() {
		acceptEula();
		assertFalse(game.isOkToContinue(ADRENO_205));
		Intent next = nextScreen(GameCommandActivity.class);
		GameCommandActivity screen = Robolectric.buildActivity(GameCommandActivity.class, next).setup().get();
		screen.findViewById(R.id.button_get).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URL uses the same package that installGameCommand registers.
		assertEquals("market://details?id=com.qualcomm.adrenobrowser", store.getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void invalidAssetsStartTheDownload() throws IOException {
		acceptEula();
		installGameCommand();
		// no version file
		assertFalse(game.isOkToContinue(ADRENO_205));
		// This nextScreen call consumes the start, so each later case is checked against its own.
		nextScreen(DownloadActivity.class);
		// assets of another version
		installAssets("0.9");
		assertFalse(game.isOkToContinue(ADRENO_205));
		nextScreen(DownloadActivity.class);
		// a listed file of the wrong size
		installAssets("1.0");
		// Assumes listing.txt names this path with a size other than 10, which makes it the one
		// mismatched file.
		try (RandomAccessFile level = new RandomAccessFile(new File(game.getDataDirectory(), "data/levels/level1.dat"), "rw")) {
			level.setLength(10);
		}
		assertFalse(game.isOkToContinue(ADRENO_205));
		nextScreen(DownloadActivity.class);
	}

	@Test
	public void xperiaPlayIsTheSonyEricssonR800OrZ1i() {
		// Only the manufacturer and model are set; with the same manufacturer, model R800i passes
		// and LT15i fails.
		ShadowBuild.setManufacturer("Sony Ericsson");
		ShadowBuild.setModel("R800i");
		assertTrue(game.isDeviceXperiaPlay());
		ShadowBuild.setModel("LT15i");
		assertFalse(game.isDeviceXperiaPlay());
	}
}
