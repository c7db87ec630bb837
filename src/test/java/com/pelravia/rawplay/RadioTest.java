/*
 * Checks the internet radio screen against a Device and a local HTTP server playing two stations.
 * The server answers every path with ICY headers, which the Device reads when told to play a URL;
 * the screen then shows them by polling the Device. The first test imports stations from m3u files
 * and deletes them. The second seeds the station database directly and follows playing, stopping,
 * leaving and a lost Device through the screen's polling task.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private HttpServer stations;
	private String jazz, rock;

	/** Two internet radio stations on this machine, telling of themselves in their answer head. */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, read back below to build the two URLs.
		stations = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stations.createContext("/", x -> {
			x.getResponseHeaders().add("Content-Type", "audio/mpeg");
			x.getResponseHeaders().add("icy-name", "Jazz FM");
			// Only /rock gets this description; the screen is expected to show it as " Rock".
			x.getResponseHeaders().add("icy-description", x.getRequestURI().getPath().equals("/rock") ? "&#;Rock" : "Smooth Jazz");
			x.getResponseHeaders().add("icy-br", "128");
			// A length of 0 means a chunked body; closing at once sends an empty one, since only
			// the headers are read.
			x.sendResponseHeaders(200, 0);
			x.close();
		});
		stations.start();
		jazz = "http://127.0.0.1:" + stations.getAddress().getPort() + "/jazz";
		rock = "http://127.0.0.1:" + stations.getAddress().getPort() + "/rock";
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
		stations.stop(0);
	}

	/**
	 * Opens the file picker from the folder menu, checks it asks for m3u files and answers it with
	 * this file's path.
	 */
	private static void importFile(NetRadioActivity radio, File m3u) {
		shadowOf(radio).clickMenuItem(R.id.menu_folder);
		Intent browse = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("com.pelravia.SELECT_FILE_ACTION", browse.getAction());
		assertEquals("m3u", browse.getStringExtra("com.pelravia.filterExtension"));
		shadowOf(radio).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("com.pelravia.filePathRet", m3u.getPath()));
	}

	private static void confirm() {
		// Presses OK on the newest dialog and runs the main-thread work it queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void importsStationsRefusesDuplicatesAndInvalidFilesDeletesAndSwitchesToThePlayer() throws Exception {
		NetRadioActivity radio = Host.radio("STA_LINK=CONNECTED");
		File dir = Files.createTempDirectory("m3u").toFile();
		File first = new File(dir, "jazz.m3u"), second = new File(dir, "rock.m3u"), bad = new File(dir, "bad.m3u");
		// Only the first file names its station on an EXTINF line; the second holds just a URL, so
		// the name offered is "rock", and the third has no URL at all.
		Files.write(first.toPath(), ("#EXTM3U\n#EXTINF:-1,Jazz FM\n" + jazz + "\n").getBytes());
		Files.write(second.toPath(), (rock + "\n").getBytes());
		Files.write(bad.toPath(), "#EXTM3U\nno station here\n".getBytes());

		importFile(radio, first);
		assertEquals("Jazz FM", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		confirm();
		importFile(radio, second);
		assertEquals("rock", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		confirm();
		ListView list = radio.findViewById(R.id.PlayList);
		assertEquals(2, list.getAdapter().getCount());
		// Importing the first file again reaches the name dialog, but OK is refused with a toast,
		// since that station's URL is already stored.
		importFile(radio, first);
		confirm();
		assertEquals("Import Error. Duplicate resource.", ShadowToast.getTextOfLatestToast());
		// An invalid file is rejected with a toast and no dialog, so no confirm follows.
		importFile(radio, bad);
		assertEquals("Import Error. Invalid m3u file.", ShadowToast.getTextOfLatestToast());

		// A long press on row 0 asks to delete that station; after two deletes the list is empty.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("Name: Jazz FM", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("rock", list.getAdapter().getItem(0).toString());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertEquals(0, list.getCount());

		// Leaving for the player sends Stop to the Device's radio port.
		shadowOf(radio).clickMenuItem(R.id.menu_mode);
		Host.sent("Stop");
		Host.started(RawPlayActivity.class);
	}

	@Test
	public void playsAStationShowsItsInfoStopsRestartsAttachesAndStopsPollingALostDevice() throws Exception {
		// Stations go into the database before the screen opens, with Rock stored as the last one
		// chosen, so it opens with row 1 selected and plays it at once.
		DatabaseHandler db = new DatabaseHandler(Host.app());
		db.addSite(new netRadioSite("Jazz FM", jazz));
		db.addSite(new netRadioSite("Rock", rock));
		Host.app().getSharedPreferences("NETRADIO_PREFS", 0).edit().putString("LastSelectURL", rock).commit();
		NetRadioActivity radio = Host.radio("STA_LINK=CONNECTED");
		ListView list = radio.findViewById(R.id.PlayList);
		assertEquals(1, ((PlayListAdapter) list.getAdapter()).getSelectedPosition());
		Host.sent("Play " + rock);

		// Both stations send icy-name "Jazz FM", which the Device reports as the organization and
		// the screen shows as the artist.
		Host.waitFor(() -> ((TextView) radio.findViewById(R.id.artistNameTextView)).getText().toString().equals("Jazz FM"), 15000);
		assertEquals(" Rock", ((TextView) radio.findViewById(R.id.musicNameTextView)).getText().toString());
		shadowOf(list).performItemClick(0);
		Host.sent("Play " + jazz);
		Host.waitFor(() -> "Smooth Jazz".equals(((TextView) radio.findViewById(R.id.musicNameTextView)).getText().toString()), 15000);
		// icy-br 128 is reported by the Device as 128000 and shown as 128kbps.
		assertEquals("mp3 bitrate:128kbps", ((TextView) radio.findViewById(R.id.musicDetailTextView)).getText().toString());
		assertTrue(((TextView) radio.findViewById(R.id.PlayDurationTextView)).getText().toString().startsWith("Since "));

		radio.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A Vol command with a level from 0.000 to 1.999.
		Host.sent("Vol [01]\\.\\d{3}");
		shadowOf(radio).clickMenuItem(R.id.menu_about);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about, about.contains("Build: ") && about.contains("HW: GBX1"));

		radio.findViewById(R.id.play).performClick();
		Host.waitFor(() -> "STOP".equals(Host.device.info.get("NETRADIO_STATE")), 5000);
		shadowOf(list).performItemClick(1);
		Host.waitFor(() -> " Rock".equals(((TextView) radio.findViewById(R.id.musicNameTextView)).getText().toString()), 15000);
		// Commands from here on are checked, so the earlier Play of rock does not count.
		int before = Host.device.commands.size();
		radio.findViewById(R.id.play).performClick();
		Host.waitFor(() -> "STOP".equals(Host.device.info.get("NETRADIO_STATE")), 5000);
		// Once the station is stopped, the polling task ends and is cleared.
		Host.waitFor(() -> radio.polling_task == null, 15000);
		radio.findViewById(R.id.play).performClick();
		Host.waitFor(() -> Host.device.commands.subList(before, Host.device.commands.size()).contains("Play " + rock), 5000);

		// Leaving and coming back must finish the old polling task and start a new one.
		AsyncTask<?, ?, ?> left = radio.polling_task;
		Host.leave(radio);
		Host.comeBack(radio);
		Host.waitFor(() -> left.getStatus() == AsyncTask.Status.FINISHED, 15000);
		assertNotNull(radio.polling_task);
		Host.leave(radio);
		Host.waitFor(() -> radio.polling_task == null, 15000);
		int sent = Host.device.commands.size();
		// A new radio screen opened while Rock plays shows its info but must send no further Play.
		NetRadioActivity again = Host.show(NetRadioActivity.class, new Intent(Host.app(), NetRadioActivity.class));
		Host.waitFor(() -> "Jazz FM".equals(((TextView) again.findViewById(R.id.artistNameTextView)).getText().toString()), 15000);
		assertFalse(Host.device.commands.subList(sent, Host.device.commands.size()).stream().anyMatch(c -> c.startsWith("Play")));

		// With the Device gone, its polls fail and polling must stop by itself, given up to 60 s.
		Host.device.stop();
		Host.waitFor(() -> again.polling_task == null, 60000);
	}
}
