/*
 * Drives the music player through whole user sessions against a Device. Each test writes WAV
 * tracks to external storage, points the app's media_path preference at them, connects in normal
 * mode and starts the playback service by hand. It then checks what the Device received, what the
 * screen shows and the exit reason posted as a notification. The Device keeps every command, so
 * waits on a command that may repeat first count its earlier copies.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Ends the state machine and closes the Device, freeing its ports for the next test's start().
	 */
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private static File folder(String name, String... tracks) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		// Each track is 40 s, 44.1 kHz stereo, about 7 MB, long enough not to be skipped as a
		// small file.
		for (String track : tracks)
			Host.wav(new File(dir, track), 40, 44100, 2);
		return dir;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the notification the app posted under this id: 1 is checked while playing with the
	 * screen left, 0 for the reason the app stopped.
	 */
	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void transportVolumeNowPlayingAboutAndAnotherServiceTakingTheDevice() throws Exception {
		// speed=2 makes the Device take PCM at twice the playing rate, so a 40 s track streams in
		// about 20 s.
		Host.start("speed=2");
		File dir = folder("Albums", "a.wav", "b.wav");
		Host.app().getSharedPreferences("WFDD_PREFS", 0).edit().putString("media_path", dir.getPath()).commit();
		Host.connectNormal("DIRECT-PROS_1A2B");
		RawPlayActivity player = Host.started(RawPlayActivity.class);
		Host.startService();
		// The last three numbers the Device reads as rate, channels and bits; they match the
		// tracks written by folder().
		Host.sent("SETUP 40000 44100 2 16 0");
		Host.waitFor(() -> text(player, R.id.musicNameTextView).equals("a"), 5000);
		assertTrue(text(player, R.id.PlayDurationTextView).endsWith("Track: 1/2"));
		assertEquals("wav   44.1kHz   16bits", text(player, R.id.musicDetailTextView));
		ListView list = player.findViewById(R.id.PlayList);
		assertTrue(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.rowImageView)).getDrawable() instanceof AnimationDrawable);

		// Earlier VOL commands are counted first, since sent() would match one already there; the
		// wait needs a new one.
		int vols = (int) Host.device.commands.stream().filter(c -> c.startsWith("VOL")).count();
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Host.waitFor(() -> Host.device.commands.stream().filter(c -> c.startsWith("VOL")).count() > vols, 5000);

		ToggleButton play = player.findViewById(R.id.play);
		play.performClick();
		Host.sent("PAUSE");
		play.performClick();
		Host.sent("PLAY");
		SeekBar seek = player.findViewById(R.id.progressBar);
		// A drag on the seek bar is played by calling its listener directly: touch, move to 50 as
		// the user, release.
		SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
		seeking.onStartTrackingTouch(seek);
		seeking.onProgressChanged(seek, 50, true);
		seeking.onStopTrackingTouch(seek);
		Host.sent("SEEK");
		player.findViewById(R.id.repeat).performClick();
		assertTrue(Monitor.rawPlay_GetRepeat());

		// Next stops this stream and the current worker is ended, so the app's next start request,
		// served by startService(), is for b.wav at playlist index 1.
		player.findViewById(R.id.next).performClick();
		Host.sent("STOP 0");
		Host.endServices();
		assertTrue(Host.startService().getStringExtra("file_url").endsWith("b.wav"));
		assertEquals(1, Monitor.rawPlay_GetPlayListIndex());

		shadowOf(player).clickMenuItem(R.id.menu_about);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about, about.contains("Build: ") && about.contains("HW: GBX1"));
		// The notification with id 1 is checked only after the screen is left.
		Host.leave(player);
		assertEquals("RAW Audio Playing ...", notification(1).extras.getString(Notification.EXTRA_TITLE));
		assertTrue(Host.app().getSharedPreferences("WFDD_PREFS", 0).getBoolean("repeat", false));

		// A result of -4 on the RawAudio.RESULT broadcast makes the app shut the state machine
		// down and post its reason under id 0.
		Host.app().sendBroadcast(new Intent("RawAudio.RESULT").putExtra(Intent.EXTRA_TEXT, "-4"));
		Host.waitFor(() -> !Monitor.getSMAlive(), 20000);
		assertEquals("Reason: Another service hijack.", notification(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aNewFolderPlaysCallsPauseALostLinkReplaysAndLowBatteryStops() throws Exception {
		Host.start("speed=2");
		File first = folder("First", "a.wav"), second = folder("Second", "c.wav");
		Host.app().getSharedPreferences("WFDD_PREFS", 0).edit().putString("media_path", first.getPath()).commit();
		Host.connectNormal("DIRECT-PROS_1A2B");
		RawPlayActivity player = Host.started(RawPlayActivity.class);
		Host.startService();
		Host.sent("SETUP .*");
		ToggleButton play = player.findViewById(R.id.play);
		play.performClick();
		Host.sent("PAUSE");

		shadowOf(player).clickMenuItem(R.id.menu_folder);
		Intent browse = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("com.pelravia.SELECT_DIR_SHOW_MEDIAFILE_ACTION", browse.getAction());
		// The folder picker's answer is delivered as the result for its intent, naming the Second
		// folder.
		shadowOf(player).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("com.pelravia.directoryPathRet", second.getPath()));
		Host.endServices();
		assertTrue(Host.startService().getStringExtra("file_url").endsWith("Second/c.wav"));
		// One SETUP is sent for each stream, so the second means c.wav has begun.
		Host.waitFor(() -> Host.device.commands.stream().filter(c -> c.startsWith("SETUP")).count() == 2, 5000);

		Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Host.idle();
		TelephonyManager phone = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing pauses the stream and idle resumes it, each checked by the command it sends.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.sent("PAUSE");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.sent("PLAY");

		// A dropped Wi-Fi link with the streams ended sends the state machine back to scanning,
		// and the same SSID is offered again.
		Host.wifiLink(false);
		Host.endServices();
		Host.waitForState(Monitor.SCANNING);
		Host.scanResults("DIRECT-PROS_1A2B");
		Host.waitForState(Monitor.CONNECTING);
		Thread.sleep(500);
		Host.wifiLink(true);
		// peekNextStartedService does not consume the request, so startService() can still take
		// it.
		Host.waitFor(() -> shadowOf(Host.app()).peekNextStartedService() != null, 10000);
		assertTrue(Host.startService().getStringExtra("file_url").endsWith("Second/c.wav"));
		Host.waitFor(() -> Host.device.commands.stream().filter(c -> c.startsWith("SETUP")).count() == 3, 5000);

		// Low battery stops the stream and ends the state machine with its own reason.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		Host.sent("STOP 0");
		Host.waitFor(() -> !Monitor.getSMAlive(), 20000);
		assertEquals("Reason: Low Battery", notification(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void playsTheFolderStreamingEachTrackUnderItsOwnNameAndSkipsAShortOne() throws Exception {
		// No speed option, so the Device's default of 16 times the playing rate applies; 40 s
		// streams in about 2.5 s.
		Host.start();
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		byte[] pcm = Host.wav(new File(dir, "50% a+b.wav"), 40, 44100, 2);
		Host.wav(new File(dir, "short.wav"), 10, 44100, 2);
		// A text file in the folder is left out of the playlist, which holds the two WAV files.
		Files.write(new File(dir, "notes.txt").toPath(), "not music".getBytes());
		Host.app().getSharedPreferences("WFDD_PREFS", 0).edit().putString("media_path", dir.getPath()).commit();

		Host.connectNormal("DIRECT-PROS_1A2B");
		// Resumed without being shown, so the playlist can be checked before any menu exists.
		RawPlayActivity player = Host.started(RawPlayActivity.class, false);
		assertEquals(2, Monitor.rawPlay_GetPlayList().size());
		Host.device.info.put("STA_LINK", "CONNECTED");
		Host.startService();
		// The track is shown under its file name without the extension, with % and + kept.
		Host.waitFor(() -> text(player, R.id.musicNameTextView).equals("50% a+b"), 5000);
		// The first worker has ended and the Device has written the stream out as a WAV file.
		Host.waitFor(() -> !Host.workers.get(0).isAlive() && !Host.device.wavs.isEmpty(), 60000);
		assertTrue(Host.device.commands.toString(), Host.device.commands.contains("SETUP 40000 44100 2 16 0"));
		assertEquals("FINAL", Host.device.commands.get(Host.device.commands.size() - 1));
		byte[] wav = Files.readAllBytes(Host.device.wavs.get(0).toPath());
		// Past the 44-byte header, the WAV the Device wrote must equal the PCM sent byte for byte.
		assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
		// The next track is 10 s long; the app shows a skip toast and its player state ends at
		// RAWPLAY_STOP.
		Host.runService();
		assertEquals("Small media file,  Skip song.", ShadowToast.getTextOfLatestToast());
		assertEquals(Monitor.RAWPLAY_STOP, Monitor.rawPlay_GetState());
	}
}
