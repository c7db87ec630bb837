package com.pelravia.rawplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void playsTheFolderStreamingEachTrackAndSkipsAShortOne() throws Exception {
		Host.start();
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		byte[] pcm = Host.wav(new File(dir, "a.wav"), 40, 44100, 2);
		Host.wav(new File(dir, "short.wav"), 10, 44100, 2);
		Files.write(new File(dir, "notes.txt").toPath(), "not music".getBytes());
		Host.app().getSharedPreferences("WFDD_PREFS", 0).edit().putString("media_path", dir.getPath()).commit();

		Host.connectNormal("DIRECT-PROS_1A2B");
		RawPlayActivity player = Host.started(RawPlayActivity.class);
		assertEquals(2, Monitor.rawPlay_GetPlayList().size());
		Host.runService();
		assertTrue(Host.device.commands.toString(), Host.device.commands.contains("SETUP 40000 44100 2 16 0"));
		assertEquals("FINAL", Host.device.commands.get(Host.device.commands.size() - 1));
		byte[] wav = Files.readAllBytes(Host.device.wavs.get(0).toPath());
		assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
		Host.runService();
		assertEquals("Small media file,  Skip song.", ShadowToast.getTextOfLatestToast());
		assertEquals(Monitor.RAWPLAY_STOP, Monitor.rawPlay_GetState());
	}
}
