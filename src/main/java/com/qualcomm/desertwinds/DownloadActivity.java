/*
 * Downloads, verifies and unpacks the game's resource archive by driving a state machine through
 * setState. The states run in this order: a manifest is fetched into the shared static
 * ResourceInfo, free space is checked and the user is asked, DownloadTask fetches the archive,
 * MD5ValidationTask checks it, UnzipTask extracts it, a run button appears, and finally the native
 * game activity is launched. Each asynchronous task reports back through an inner listener, whose
 * callback picks the next state or an error dialog through setErrorState. Intent extras can
 * override the target directory, expected version and manifest URL. A single notification with id
 * 1 mirrors progress and is cancelled on completion, on pause and in onDestroy.
 */
package com.qualcomm.desertwinds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class DownloadActivity extends Activity implements android.view.View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Read in onCreate; each extra, when present, replaces the matching default.
	 */
	static final String INTENT_EXTRA_RESOURCE_URL = "com.qualcomm.desertwinds.DownloadActivity.RESOURCE_URL";
	static final String INTENT_EXTRA_RESOURCE_VERSION = "com.qualcomm.desertwinds.DownloadActivity.RESOURCE_VERSION";
	static final String INTENT_EXTRA_DATA_DIRECTORY = "com.qualcomm.desertwinds.DownloadActivity.DATA_DIRECTORY";
	static private final String RESOURCE_URL = "https://s3.amazonaws.com/snapdragon-game/desertwinds.mf";

	// dialogs stay disabled until the resource manifest has been loaded
	private static boolean allowDialogs = false;

	/**
	 * Static and shared: filled by load() in loadResourceInfo, then read by later states for
	 * maxSize, size, md5Checksum and the archive url.
	 */
	static ResourceInfo resourceInfo = new ResourceInfo();
	private String resourceFolderPath = null;
	private String resourceFilePath = null;
	private String resourceURL = null;
	private String resourceVersion = null;

	// Dialog IDs
	private static final int ERROR_NO_CONNECTION = 100;
	/**
	 * These ids serve both as setErrorState codes and as onCreateDialog ids.
	 */
	private static final int ERROR_NO_SPACE = 101;
	private static final int ERROR_CORRUPTED_ARCHIVE = 102;
	private static final int ERROR_FAILED_EXTRACTION = 103;
	private static final int ERROR_UNKNOWN = 104;

	/**
	 * Kept apart from the error ids so that onCreateDialog can switch on a single id space.
	 */
	private static final int DIALOG_DOWNLOAD_REQUEST = 400;

	/**
	 * The body is empty, so every LOG call in this class produces no output.
	 */
	public void LOG(String s) {
	}

	// State
	private static final int STATE_INITIALIZING = 0;
	private static final int STATE_PREREQUISITES = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_DOWNLOAD_PAUSED = 3;
	private static final int STATE_VERIFYING = 4;
	private static final int STATE_EXTRACTING = 5;
	private static final int STATE_READY = 6;
	/**
	 * STATE_ERROR is only passed to showNotification; setState has no case for it.
	 */
	private static final int STATE_PLAY_GAME = 7;
	private static final int STATE_ERROR = 8;

	// Buttons
	private static final int BUTTONSTATE_PAUSE = 0;
	private static final int BUTTONSTATE_RESUME = 1;
	/**
	 * Holds the action the pause button performs on its next click; the downloading and paused
	 * states switch it back and forth.
	 */
	int pauseResumeButtonState;

	Button buttonPauseDownload;
	Button buttonRunGame;
	TextView textStatus;
	ProgressBar progresBar;

	NotificationManager mNotificationManager;

	DownloadTask downloadTask;
	UnzipTask unzipTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG("onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.download);

		progresBar = (ProgressBar) findViewById(R.id.progressBar1);

		buttonPauseDownload = (Button) findViewById(R.id.button_pausedownload);
		if (buttonPauseDownload != null) {
			buttonPauseDownload.setOnClickListener(this);
		}
		pauseResumeButtonState = BUTTONSTATE_PAUSE;

		buttonRunGame = (Button) findViewById(R.id.button_rungame);
		if (buttonRunGame != null) {
			// Hidden and disabled until STATE_READY shows it.
			buttonRunGame.setVisibility(View.GONE);
			buttonRunGame.setEnabled(false);
			buttonRunGame.setOnClickListener(this);
		}

		textStatus = (TextView) findViewById(R.id.textView1);

		mNotificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// set default resources folder and path
		resourceFolderPath = Utils.getExternalDataDirectory(this);
		// each extra that the intent carries replaces its default
		Intent intent = getIntent();
		if (intent.hasExtra(INTENT_EXTRA_DATA_DIRECTORY)) {
			resourceFolderPath = intent.getStringExtra(INTENT_EXTRA_DATA_DIRECTORY);
		}
		// DownloadTask writes the archive to this path, then validation and UnzipTask read it, and
		// extraction goes into resourceFolderPath.
		resourceFilePath = resourceFolderPath + File.separator
				+ "com.qualcomm.desertwinds.res";
		resourceVersion = Utils.getVersionName(this);
		if (intent.hasExtra(INTENT_EXTRA_RESOURCE_VERSION)) {
			resourceVersion = intent.getStringExtra(INTENT_EXTRA_RESOURCE_VERSION);
		}
		resourceURL = RESOURCE_URL;
		if (intent.hasExtra(INTENT_EXTRA_RESOURCE_URL)) {
			resourceURL = intent.getStringExtra(INTENT_EXTRA_RESOURCE_URL);
		}

		// Starting the machine here triggers the manifest fetch, and the rest of the flow
		// continues from its callback.
		setState(STATE_INITIALIZING);
	}

	/**
	 * Each case updates the UI and starts its work, and most start async work and return at once;
	 * the next transition comes from a listener callback or a click, not from this method.
	 */
	void setState(int state) {
		switch (state) {
		case STATE_INITIALIZING: {
			LOG("STATE_INITIALIZING");
			textStatus.setText("Connecting...");
			loadResourceInfo(resourceURL, resourceVersion);
		}
			break;
		case STATE_PREREQUISITES: {
			LOG("STATE_PREREQUISITES");
			textStatus.setText("");

			// The same maxSize value appears as megabytes in the ERROR_NO_SPACE dialog text.
			if (Utils.isStorageAvailable(resourceFolderPath, resourceInfo.maxSize) == false) {
				setErrorState(ERROR_NO_SPACE);
			} else {
				resourceInfo.log();

				// Prompt user
				showDialog(DIALOG_DOWNLOAD_REQUEST);
			}
		}
			break;
		case STATE_DOWNLOADING: {
			buttonPauseDownload.setEnabled(true);
			buttonPauseDownload.setVisibility(View.VISIBLE);
			buttonPauseDownload.setText("Pause Download");
			pauseResumeButtonState = BUTTONSTATE_PAUSE;

			// Creates a new DownloadTask on each entry, including a resume, because an AsyncTask
			// instance can be executed only once.
			startDownload();
		}
			break;
		case STATE_DOWNLOAD_PAUSED: {
			buttonPauseDownload.setEnabled(true);
			buttonPauseDownload.setVisibility(View.VISIBLE);
			buttonPauseDownload.setText("Resume Download");
			pauseResumeButtonState = BUTTONSTATE_RESUME;

			// Removes the ongoing download notification while the download is paused.
			hideNotification();
		}
			break;
		case STATE_VERIFYING: {
			textStatus.setText("Verifying...");
			buttonPauseDownload.setEnabled(false);
			buttonPauseDownload.setVisibility(View.GONE);

			validateArchive();
		}
			break;
		case STATE_EXTRACTING: {
			startUnzip();
		}
			break;
		case STATE_READY: {
			textStatus.setText("Ready... ");

			buttonRunGame.setVisibility(View.VISIBLE);
			buttonRunGame.setEnabled(true);

			showNotification(STATE_READY);
		}
			break;
		case STATE_PLAY_GAME: {
			// Move to game activity
			Intent intent = new Intent(this, DesertWindsNativeActivity.class);
			startActivity(intent);
			// Finishing here keeps Back in the game from returning to this screen.
			finish();
		}
			break;
		}
	}

	/**
	 * ERROR_NO_SPACE and ERROR_CORRUPTED_ARCHIVE show only a dialog, without status text or a
	 * notification; any code without a case here is ignored.
	 */
	void setErrorState(int error) {
		switch (error) {
		case ERROR_NO_SPACE:
			showDialog(ERROR_NO_SPACE);
			break;
		case ERROR_NO_CONNECTION:
			textStatus.setText("Failed to connect. ");
			showDialog(ERROR_NO_CONNECTION);
			showNotification(STATE_ERROR);
			break;
		case ERROR_FAILED_EXTRACTION:
			textStatus.setText("Failed Installation. ");
			showDialog(ERROR_FAILED_EXTRACTION);
			showNotification(STATE_ERROR);
			break;
		case ERROR_CORRUPTED_ARCHIVE:
			showDialog(ERROR_CORRUPTED_ARCHIVE);
			break;
		}
	}

	/*
	 * Gets resourceInfo from a remote resource file
	 */
	public void loadResourceInfo(String url, final String versionName) {
		StringDownloader manifestDownloader = new StringDownloader();
		StringDownloader.Params params = new StringDownloader.Params(url,
				new StringDownloader.Listener() {
					@Override
					public void onComplete(String result) {
						if (result != null) {
							LOG(result);
						}
						allowDialogs = true;
						if (resourceInfo.load(result, versionName)) {
							resourceInfo.log();
							setState(STATE_PREREQUISITES);
						} else {
							setErrorState(ERROR_NO_CONNECTION);
						}
					}
				});
		manifestDownloader.execute(params);
	}

	/*
	 * Checks that the downloaded file is valid
	 */
	void validateArchive() {
		// Compares the MD5 of the archive on disk with the checksum from the manifest;
		// ValidationTaskListener then moves to extracting or reports corruption.
		MD5ValidationTask.Params arg = new MD5ValidationTask.Params(
				resourceFilePath, resourceInfo.md5Checksum,
				new ValidationTaskListener());
		MD5ValidationTask task = new MD5ValidationTask();
		task.execute(arg);
	}

	/*
	 * Downloads the game archive
	 */
	private void startDownload() {
		textStatus.setText("Connecting... ");

		// Uses the archive url from the manifest, not resourceURL, which points at the manifest
		// itself.
		DownloadTask.Params arg = new DownloadTask.Params(resourceInfo.url,
				resourceFilePath, new DownloadListener());

		downloadTask = new DownloadTask();
		downloadTask.execute(arg);

		showNotification(STATE_DOWNLOADING);
	}

	/*
	 * Extracts the archive
	 */
	void startUnzip() {
		// Resets the bar, which still shows the final download percentage.
		progresBar.setProgress(0);
		textStatus.setText("Installing... ");

		UnzipTask.Params arg = new UnzipTask.Params(resourceFilePath,
				resourceFolderPath, new UnzipListener());

		unzipTask = new UnzipTask();
		unzipTask.execute(arg);

		showNotification(STATE_EXTRACTING);
	}

	class DownloadListener implements DownloadTask.Listener {
		@Override
		public void onProgressUpdate(long current, long size) {
			// bytesToMB divides by 1,048,576, so 5,242,880 of 20,971,520 bytes reads "5.00 MB of
			// 20.00 MB".
			String output = String.format("Downloading... %.2f MB of %.2f MB ",
					bytesToMB(current), bytesToMB(size));

			textStatus.setText(output);

			// The multiplication stays in long before the cast: 100 * 5,242,880 / 20,971,520 = 25.
			int percentage = (int) (100 * current / size);
			progresBar.setProgress(percentage);
		}

		@Override
		public void onComplete(int result) {
			hideNotification();

			// Any result other than SUCCESS is treated as a connection failure.
			switch (result) {
			case DownloadTask.SUCCESS: {
				setState(STATE_VERIFYING);
			}
				break;
			default: {
				setErrorState(ERROR_NO_CONNECTION);
			}
				break;
			}
		}

		@Override
		public void onCancelled() {
			setState(STATE_DOWNLOAD_PAUSED);
		}
	}

	class UnzipListener implements UnzipTask.Listener {
		@Override
		public void onProgressUpdate(long current, long size) {
			int percentage = (int) (100 * current / size);

			progresBar.setProgress(percentage);
		}

		@Override
		public void onComplete(int result) {
			hideNotification();

			switch (result) {
			case UnzipTask.UNZIPTASK_SUCCESS: {
				setState(STATE_READY);
			}
				break;
			default: {
				setErrorState(ERROR_FAILED_EXTRACTION);
			}
				break;
			}
		}
	}

	class ValidationTaskListener implements MD5ValidationTask.Listener {
		@Override
		public void onComplete(boolean success) {

			if (success) {
				textStatus.setText("Valid");
				setState(STATE_EXTRACTING);
			} else {
				textStatus.setText("Corrupted File.");
				setErrorState(ERROR_CORRUPTED_ARCHIVE);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloadTask != null) {
			if (downloadTask.getStatus() == AsyncTask.Status.PENDING
					|| downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
				downloadTask.cancel(true);
			}
		}
		if (unzipTask != null) {
			if (unzipTask.getStatus() == AsyncTask.Status.PENDING
					|| unzipTask.getStatus() == AsyncTask.Status.RUNNING) {
				unzipTask.cancel(true);
			}
		}

		hideNotification();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// back is ignored while resources are being prepared
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_pausedownload:
			// depending on the state of the button, we either pause or resume
			// the download
			switch (pauseResumeButtonState) {
			case BUTTONSTATE_PAUSE: {
				if (downloadTask != null) {
					// The button stays disabled until onCancelled enters STATE_DOWNLOAD_PAUSED and
					// re-enables it, so repeated taps cannot issue further cancels.
					buttonPauseDownload.setEnabled(false);
					downloadTask.cancel(true);
				}
			}
				break;
			case BUTTONSTATE_RESUME: {
				setState(STATE_DOWNLOADING);
			}
				break;
			}
			break;
		case R.id.button_rungame:
			setState(STATE_PLAY_GAME);
			break;		
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// One handler serves every dialog: only the download request has a positive button, and
		// each "Exit" button ends the activity and then terminates the process with
		// System.exit(0).
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE: {
			setState(STATE_DOWNLOADING);
		}
			break;
		case DialogInterface.BUTTON_NEGATIVE: {
			hideNotification();
			finish();
			System.exit(0);
		}
			break;
		}
	}

	/**
	 * For example, 1,572,864 bytes gives 1.5.
	 */
	public float bytesToMB(long bytes) {
		return (float) bytes / (1024 * 1024);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		// Returns no dialog until the manifest callback has set allowDialogs.
		if (allowDialogs == false) {
			return null;
		}
		switch (id) {
		case DIALOG_DOWNLOAD_REQUEST: {

			// Converts the byte size to megabytes, so 52,428,800 bytes shows as "50.0 MB".
			float sz = (1.0f * resourceInfo.size) / (1024 * 1024);

			String msg = String.format("%.1f MB", sz);
			LOG(msg);

			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							"This game needs to download " + msg
									+ " of resources.\nDo you want to continue?")
					.setIcon(R.drawable.icon)
					.setPositiveButton("Yes", this)
					.setNegativeButton("Exit", this).create();
		}
			break;
		case ERROR_NO_CONNECTION: {
			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							"Failed to connect to the resources server.\nPlease check your wireless connection and try again.")
					.setIcon(R.drawable.icon).setNegativeButton("Exit", this)
					.create();
		}
			break;
		case ERROR_NO_SPACE: {
			dialog = new AlertDialog.Builder(this).setCancelable(false)
					.setTitle("This game needs an SD card\nwith at least " + resourceInfo.maxSize + " MB of free space.")
					.setIcon(R.drawable.icon).setNegativeButton("Exit", this)
					.create();
		}
			break;
		case ERROR_FAILED_EXTRACTION: {
			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("An error occurred while installing the resources.")
					.setIcon(R.drawable.icon).setNegativeButton("Exit", this)
					.create();
		}
			break;

		case ERROR_CORRUPTED_ARCHIVE: {
			dialog = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(
							"Downloaded Archive is corrupted. Please uninstall the game and try again.")
					.setIcon(R.drawable.icon).setNegativeButton("Exit", this)
					.create();
		}
			break;
		}

		return dialog;
	}

	/**
	 * Every notification uses id 1, so each one replaces the previous one. Download and install
	 * notifications are ongoing and cannot be swiped away, while ready and error notifications
	 * auto-cancel when tapped. Tapping the ready notification opens the native activity; the
	 * others reopen this activity, and CLEAR_TOP with SINGLE_TOP brings an existing instance
	 * forward.
	 */
	private void showNotification(int state) {
		switch (state) {
		case STATE_DOWNLOADING: {
			Intent notificationIntent = new Intent(this,
					DownloadActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(getApplicationContext(),
					"DesertWinds", "Downloading resources...", intent);

			mNotificationManager.notify(1, notification);
		}
			break;
		case STATE_EXTRACTING: {
			Intent notificationIntent = new Intent(this,
					DownloadActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.setLatestEventInfo(getApplicationContext(),
					"DesertWinds", "Installing resources...", intent);

			mNotificationManager.notify(1, notification);
		}
			break;
		case STATE_READY: {
			Intent notificationIntent = new Intent(this,
					DesertWindsNativeActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(getApplicationContext(),
					"DesertWinds", "Ready to Play", intent);

			mNotificationManager.notify(1, notification);
		}
			break;
		case STATE_ERROR: {
			Intent notificationIntent = new Intent(this,
					DownloadActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(getApplicationContext(),
					"DesertWinds", "An error occurred", intent);

			mNotificationManager.notify(1, notification);
		}
			break;
		}
	}

	private void hideNotification() {
		// Cancels the single id 1 notification, whichever state posted it.
		mNotificationManager.cancel(1);
	}
}
