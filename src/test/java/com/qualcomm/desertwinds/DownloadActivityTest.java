/*
 * Runs DownloadActivity end to end under Robolectric against an HTTP server in the same process
 * that serves a manifest and a zip built from the listing.txt asset. Each test sets how the server
 * behaves through the fields archive, manifest, stallAfter and sendsETag. It then launches the
 * activity with the manifest URL, confirms the download prompt and polls with waitFor. The checks
 * cover the unpacked files, the progress bar, the notification, the play button, pause and resume
 * through a Range request, and each error dialog.
 */
package com.qualcomm.desertwinds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs DownloadActivity against a small resource server of the test's own on 127.0.0.1, which
 * sends an ETag (unless sendsETag is false) and honours Range with If-Range.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	/**
	 * Sent as the ETag and matched against If-Range; a request gets a partial 206 response only if
	 * it echoes exactly this value.
	 */
	private static final String ETAG = "\"desertwinds-1\"";

	private HttpServer server;
	/**
	 * Holds the Range header of each archive request in order, or null where it was absent, so a
	 * test can count requests and read the resume offset.
	 */
	private final List<String> archiveRanges = new ArrayList<>();
	private String manifest;
	private byte[] archive;
	/**
	 * The byte count after which the first full archive response holds until stallReleased opens;
	 * -1, like any value up to 0, turns the hold off.
	 */
	private int stallAfter = -1;
	private boolean sendsETag = true;
	/**
	 * Also counted down in stopServer, so a handler thread still waiting on it is released before
	 * the server stops.
	 */
	private final CountDownLatch stallReleased = new CountDownLatch(1);
	private File dataFolder;
	private DownloadActivity activity;

	@Before
	public void startServer() throws IOException {
		// resourceInfo is static, so it is reset here to keep one test's state out of the next.
		DownloadActivity.resourceInfo = new ResourceInfo();
		dataFolder = new File(Utils.getExternalDataDirectory(RuntimeEnvironment.getApplication()));
		// Gives the data folder 10000 total, free and available blocks so the storage check
		// passes; the last error case lowers these.
		ShadowStatFs.registerStats(dataFolder, 10000, 10000, 10000);
		// Port 0 lets the system pick a free port, and url reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/desertwinds.mf", exchange -> send(exchange, manifest.getBytes()));
		server.createContext("/desertwinds.res", this::sendArchive);
		server.start();
	}

	@After
	public void stopServer() {
		stallReleased.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void sendArchive(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		archiveRanges.add(range);
		if (sendsETag) {
			exchange.getResponseHeaders().set("ETag", ETAG);
		}
		int from = 0;
		// Resumes only an open range of the form bytes=N- whose If-Range equals ETAG. For example,
		// bytes=2048- on a 5000-byte archive gives Content-Range bytes 2048-4999/5000 and 2952
		// body bytes; without a matching If-Range the whole archive goes out with 200.
		if (range != null && ETAG.equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
			from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (archive.length - 1) + "/" + archive.length);
			exchange.sendResponseHeaders(206, archive.length - from);
		} else {
			exchange.sendResponseHeaders(200, archive.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			// Only a response that starts at 0 holds. It writes and flushes the first stallAfter
			// bytes so the client stores them, waits for the latch, then sends the rest.
			if (from == 0 && stallAfter > 0) {
				out.write(archive, 0, stallAfter);
				out.flush();
				stallReleased.await();
				from = stallAfter;
			}
			out.write(archive, from, archive.length - from);
		} catch (InterruptedException e) {
			// The handler may only throw IOException, so an interrupted wait is wrapped in one.
			throw new IOException(e);
		}
	}

	/** The listed files, with random contents, and the version file; withFolders false leaves out the folder entries. */
	private static byte[] zipOfListing(String version, boolean withFolders) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The fixed seed makes every call with the same arguments produce identical bytes.
		Random random = new Random(1);
		try (ZipOutputStream zip = new ZipOutputStream(bytes);
				BufferedReader listing = new BufferedReader(new InputStreamReader(
						RuntimeEnvironment.getApplication().getAssets().open("listing.txt")))) {
			List<String> folders = new ArrayList<>();
			for (String line = listing.readLine(); line != null; line = listing.readLine()) {
				// Each listing line has the form path#size.
				String[] pathAndSize = line.split("#");
				// Adds one entry per parent prefix that ends in a slash, before the file itself;
				// data/levels/level1.dat yields data/ and then data/levels/. The folders list
				// keeps each prefix to a single entry.
				for (int slash = pathAndSize[0].indexOf('/'); withFolders && slash > 0; slash = pathAndSize[0].indexOf('/', slash + 1)) {
					String folder = pathAndSize[0].substring(0, slash + 1);
					if (!folders.contains(folder)) {
						folders.add(folder);
						zip.putNextEntry(new ZipEntry(folder));
					}
				}
				byte[] data = new byte[Integer.parseInt(pathAndSize[1])];
				random.nextBytes(data);
				zip.putNextEntry(new ZipEntry(pathAndSize[0]));
				zip.write(data);
			}
			zip.putNextEntry(new ZipEntry("version"));
			zip.write((version + "\n").getBytes());
		}
		// The try block has closed the stream by now, which writes the zip's central directory, so
		// the returned bytes form a complete archive.
		return bytes.toByteArray();
	}

	private void serve(byte[] archive, String md5) {
		this.archive = archive;
		// Builds two manifest lines. The 0.9 line points at a path the server does not serve, and
		// the 1.0 line carries the archive's URL, byte length and md5, so the download succeeds
		// only if the 1.0 line is chosen.
		manifest = "0.9|" + url("/old.res") + "|1|1|0\n1.0|" + url("/desertwinds.res") + "|" + archive.length + "|1|" + md5 + "\n";
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Lowercase hex with two digits per byte, so the 16 digest bytes give 32 characters.
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private void launch(String manifestUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
				.putExtra(DownloadActivity.INTENT_EXTRA_RESOURCE_URL, manifestUrl);
		// setup runs create, start and resume, so the activity begins its work from the URL in the
		// intent.
		activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
	}

	/** Lets the AsyncTasks' threads work and the main looper deliver their results. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks about every 10 ms for up to 10 seconds and fails with "timed out" after that;
		// each round idles the looper before the next check.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
	}

	private AlertDialog waitForDialog(String titleStart) throws InterruptedException {
		// Matches on a title prefix of the latest dialog, so a leftover dialog from an earlier
		// launch with another title is not mistaken for the new one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(titleStart));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void acceptDownload() throws InterruptedException {
		// For these small test archives the prompt reads 0.0 MB.
		waitForDialog("This game needs to download 0.0 MB of resources.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted with id 1, whose text the tests compare with the
		// activity's state.
		return shadowOf(manager).getNotification(1);
	}

	private void assertInstalled() throws IOException {
		try (BufferedReader listing = new BufferedReader(new InputStreamReader(activity.getAssets().open("listing.txt")))) {
			for (String line = listing.readLine(); line != null; line = listing.readLine()) {
				String[] pathAndSize = line.split("#");
				// A missing file has length 0, so this fails for any absent file that is listed
				// with a nonzero size.
				assertEquals(line, Long.parseLong(pathAndSize[1]), new File(dataFolder, pathAndSize[0]).length());
			}
		}
		assertTrue(new File(dataFolder, "version").isFile());
		// The downloaded archive is stored under this name and must be gone once unpacking ends.
		assertTrue(!new File(dataFolder, "com.qualcomm.desertwinds.res").exists());
	}

	@Test
	public void downloadsChecksAndUnpacksTheResourcesThenPlayStartsTheGame() throws Exception {
		byte[] zip = zipOfListing("1.0", true);
		serve(zip, md5(zip));
		launch(url("/desertwinds.mf"));
		acceptDownload();
		// "Ready... " is the status text once download, checksum and unpacking have all finished.
		waitFor(() -> status().equals("Ready... "));

		assertInstalled();
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
		assertEquals("Ready to Play", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Button play = (Button) activity.findViewById(R.id.button_rungame);
		assertTrue(play.isShown() && play.isEnabled());
		play.performClick();
		// Play starts the native game activity and closes the download screen.
		assertEquals(DesertWindsNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeGoOnWithARangeRequest() throws Exception {
		byte[] zip = zipOfListing("1.0", true);
		serve(zip, md5(zip));
		// The first response holds after 2048 bytes, so the pause lands in the middle of the
		// download.
		stallAfter = 2048;
		launch(url("/desertwinds.mf"));
		acceptDownload();
		File partial = new File(dataFolder, "com.qualcomm.desertwinds.res");
		waitFor(() -> partial.length() >= stallAfter);

		Button pauseResume = (Button) activity.findViewById(R.id.button_pausedownload);
		// Pause is pressed while the server is holding; releasing the latch next lets the blocked
		// response end.
		pauseResume.performClick();
		stallReleased.countDown();
		waitFor(() -> pauseResume.getText().toString().equals("Resume Download"));
		long downloaded = partial.length();
		// The partial file is shorter than the archive, so the resume has bytes left to fetch.
		assertTrue(downloaded < zip.length);

		pauseResume.performClick();
		waitFor(() -> status().equals("Ready... "));
		assertEquals(2, archiveRanges.size());
		// The second request resumes at exactly the stored length, and its ETag echo makes the
		// server answer 206 from that point.
		assertEquals("bytes=" + downloaded + "-", archiveRanges.get(1));
		assertInstalled();
	}

	@Test
	public void installsFromAServerWithoutETagsAnArchiveWithoutFolderEntries() throws Exception {
		// Here there is no ETag header and no folder entries in the zip, yet every listed file
		// must still be installed, so parent folders come from the file paths alone.
		sendsETag = false;
		byte[] zip = zipOfListing("1.0", false);
		serve(zip, md5(zip));
		launch(url("/desertwinds.mf"));
		acceptDownload();
		waitFor(() -> status().equals("Ready... "));
		assertInstalled();
	}

	@Test
	public void errorsStopWithADialog() throws Exception {
		// no connection
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		launch("http://127.0.0.1:" + closedPort + "/desertwinds.mf");
		waitForDialog("Failed to connect to the resources server.");
		assertEquals("Failed to connect. ", status());
		assertEquals("An error occurred", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// a manifest without the app's version
		manifest = "0.9|" + url("/old.res") + "|1|1|0\n";
		launch(url("/desertwinds.mf"));
		waitFor(() -> status().equals("Failed to connect. "));

		// a corrupted archive
		byte[] zip = zipOfListing("1.0", true);
		// The md5 of no bytes does not match the archive, so the checksum step fails.
		serve(zip, md5(new byte[0]));
		launch(url("/desertwinds.mf"));
		acceptDownload();
		waitForDialog("Downloaded Archive is corrupted.");
		assertEquals("Corrupted File.", status());

		// a failed extraction: the archive is cut short
		zip = Arrays.copyOf(zip, zip.length / 2);
		serve(zip, md5(zip));
		launch(url("/desertwinds.mf"));
		acceptDownload();
		waitForDialog("An error occurred while installing the resources.");
		assertEquals("Failed Installation. ", status());

		// too little storage
		ShadowStatFs.registerStats(dataFolder, 100, 0, 0);
		launch(url("/desertwinds.mf"));
		waitForDialog("This game needs an SD card\nwith at least 1 MB of free space.");
	}
}
