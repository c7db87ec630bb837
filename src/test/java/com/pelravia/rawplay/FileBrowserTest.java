/*
 * Runs FileBrowserActivity on a temporary tree in both modes, reading the row names the list shows
 * and the result the activity sets.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	/**
	 * Builds a root with music/album holding a.flac, b.txt and list.m3u, plus radio.m3u and
	 * song.mp3 at the top level.
	 */
	private static File tree() throws Exception {
		File root = Files.createTempDirectory("browse").toFile();
		File album = new File(root, "music/album");
		album.mkdirs();
		for (String name : new String[] { "a.flac", "b.txt", "list.m3u" })
			Files.write(new File(album, name).toPath(), "x".getBytes());
		Files.write(new File(root, "radio.m3u").toPath(), "x".getBytes());
		Files.write(new File(root, "song.mp3").toPath(), "x".getBytes());
		return root;
	}

	/**
	 * Reads each row's text by asking the adapter for that row's view.
	 */
	private static String[] rows(ListView list) {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowTextView)).getText().toString();
		return names;
	}

	@Test
	public void theFolderActionBrowsesDownAndUpAndReturnsTheFolderShown() throws Exception {
		File root = tree();
		Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
				new Intent("com.pelravia.SELECT_DIR_SHOW_MEDIAFILE_ACTION").putExtra("com.pelravia.directoryPath", root.getPath()))
				.setup().get();
		ListView list = browser.findViewById(R.id.fileListView);
		// Folder mode lists the folder before the files and leaves out radio.m3u, which the media
		// check rejects.
		assertEquals("[music, song.mp3]", java.util.Arrays.toString(rows(list)));
		// The first tap opens music, whose only entry is album, so the second tap at row 0 opens
		// album.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(0);
		// Only the media file is listed; b.txt and list.m3u are left out.
		assertEquals("[a.flac]", java.util.Arrays.toString(rows(list)));
		// Up goes back from album to music.
		browser.findViewById(R.id.upDirectoryButton).performClick();
		assertEquals(new File(root, "music").getPath(), ((TextView) browser.findViewById(R.id.currentDirectoryTextView)).getText().toString());
		browser.findViewById(R.id.selectCurrentDirectoryButton).performClick();
		ShadowActivity shadow = shadowOf(browser);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(new File(root, "music").getPath(), shadow.getResultIntent().getStringExtra("com.pelravia.directoryPathRet"));
	}

	@Test
	public void theFileActionListsFoldersAndTheFilterAndReturnsTheFileTapped() throws Exception {
		File root = tree();
		Activity browser = Robolectric.buildActivity(FileBrowserActivity.class,
				new Intent("com.pelravia.SELECT_FILE_ACTION").putExtra("com.pelravia.directoryPath", root.getPath())
						.putExtra("com.pelravia.filterExtension", "m3u")).setup().get();
		ListView list = browser.findViewById(R.id.fileListView);
		// File mode with filter m3u shows the folder and radio.m3u but not song.mp3.
		assertEquals("[music, radio.m3u]", java.util.Arrays.toString(rows(list)));
		// Row 1 is radio.m3u, and tapping it finishes the activity with that file's path.
		shadowOf(list).performItemClick(1);
		assertEquals(new File(root, "radio.m3u").getPath(), shadowOf(browser).getResultIntent().getStringExtra("com.pelravia.filePathRet"));
	}
}
