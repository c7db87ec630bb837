/*
 * Runs real media through the decoder and compares its PCM with a known source: a WAV whose
 * samples Host.wav returns, a FLAC made by sox, and an AAC file checked against ffmpeg's own
 * decode. sox and ffmpeg must therefore be on the PATH.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The native decoder, through the natives that the playback service declares. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
	/**
	 * Built with new, so only its native decoding methods are exercised, not any service
	 * lifecycle.
	 */
	private final RawAudioPlayBackService decoder = new RawAudioPlayBackService();

	@Test
	public void decodesAWavToTheEndAndSeeks() throws Exception {
		File wav = File.createTempFile("track", ".wav");
		byte[] pcm = Host.wav(wav, 40, 44100, 2);
		// decodeMedia answers the length in milliseconds, so 40 seconds gives 40000.
		assertEquals(40000, decoder.decodeMedia(wav.getPath(), false));
		assertEquals(44100, decoder.getSimpleRate());
		assertEquals(2, decoder.getChannel());
		assertEquals(16, decoder.getBitPerSample());
		assertFalse(decoder.getFlacEncSupport());
		// 0x1800 is 6144 bytes, a whole number of 4-byte stereo 16-bit frames.
		byte[] chunk = new byte[0x1800];
		assertEquals(chunk.length, decoder.decodeGetPCM(chunk));
		assertArrayEquals(Arrays.copyOf(pcm, chunk.length), chunk);

		decoder.seekTo(20000);
		assertEquals(20000, decoder.getPosition());
		decoder.decodeGetPCM(chunk);
		// The byte offset of 20 s is 20 × 44100 frames × 4 bytes = 3528000.
		int at = 20 * 44100 * 4;
		assertArrayEquals(Arrays.copyOfRange(pcm, at, at + chunk.length), chunk);
		// One millisecond before the end only a few frames remain, so the loop reads well under
		// ten chunks and ends on -1.
		decoder.seekTo(39999);
		int n, total = 0;
		while ((n = decoder.decodeGetPCM(chunk)) > 0)
			total += n;
		assertEquals(-1, n);
		assertTrue(total > 0 && total < chunk.length * 10);
		decoder.decodeClose();
	}

	@Test
	public void handsOutA24BitFlacAs16BitAndRefusesWhatItCannotDecode() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		File flac = new File(dir, "tone.flac");
		Process sox = new ProcessBuilder("sox", "-n", "-r", "96000", "-c", "1", "-b", "24", flac.getPath(), "synth", "2", "sine", "440")
				.inheritIO().start();
		assertEquals(0, sox.waitFor());
		assertEquals(2000, decoder.decodeMedia(flac.getPath(), false));
		assertEquals(96000, decoder.getSimpleRate());
		assertEquals(1, decoder.getChannel());
		assertEquals(24, decoder.getBitPerSample());
		assertTrue(decoder.getForce16Bit());
		byte[] chunk = new byte[0x1800];
		int total = 0;
		for (int n; (n = decoder.decodeGetPCM(chunk)) > 0;)
			total += n;
		// 2 s × 96000 samples × 2 bytes = 384000, so the 24-bit source comes out as 16-bit PCM
		// even though getBitPerSample still reports 24.
		assertEquals(2 * 96000 * 2, total);
		decoder.decodeClose();

		File fake = new File(dir, "notes.m4a");
		Files.write(fake.toPath(), "not music at all".getBytes());
		// A file with an audio extension but no audio in it gives a negative result.
		assertTrue(decoder.decodeMedia(fake.getPath(), false) < 0);
	}

	@Test
	public void decodesAnAacM4aAsFfmpegDoes() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		File m4a = new File(dir, "tone.m4a");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=3",
				"-ac", "2", "-c:a", "aac", m4a.getPath()).inheritIO().start().waitFor());
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", m4a.getPath(), "-f", "s16le", "-").start();
		byte[] expected = ffmpeg.getInputStream().readAllBytes();
		assertEquals(0, ffmpeg.waitFor());

		// The duration may be up to 30 ms either side of 3000.
		assertEquals(3000, decoder.decodeMedia(m4a.getPath(), false), 30);
		assertEquals(44100, decoder.getSimpleRate());
		assertEquals(2, decoder.getChannel());
		assertEquals(16, decoder.getBitPerSample());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[0x1800];
		for (int n; (n = decoder.decodeGetPCM(chunk)) > 0;)
			out.write(chunk, 0, n);
		// The decoded bytes must match ffmpeg's s16le output exactly.
		assertArrayEquals(expected, out.toByteArray());
		decoder.decodeClose();
	}
}
