/*
 * Lets the user walk the storage one folder at a time and hands a chosen path back through
 * setResult. The launching intent's action fixes the mode once in onCreate: file mode returns the
 * tapped file, and any other action returns the folder on screen. showDirectory rebuilds mEntries
 * and the list adapter together, and the click listeners read mDirectory and mEntries, so every
 * navigation must go through it.
 */
package com.pelravia.rawplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Browses the storage. SELECT_DIR_SHOW_MEDIAFILE_ACTION lists folders and media files and returns
 * the folder shown; SELECT_FILE_ACTION lists folders and the files with the given extension and
 * returns the file tapped.
 */
public class FileBrowserActivity extends Activity {
	public static final String SELECT_DIR_ACTION = "com.pelravia.SELECT_DIR_SHOW_MEDIAFILE_ACTION";
	public static final String SELECT_FILE_ACTION = "com.pelravia.SELECT_FILE_ACTION";
	public static final String EXTRA_DIRECTORY = "com.pelravia.directoryPath";
	public static final String EXTRA_FILTER = "com.pelravia.filterExtension";
	public static final String RETURN_DIRECTORY = "com.pelravia.directoryPathRet";
	public static final String RETURN_FILE = "com.pelravia.filePathRet";

	private File mDirectory;
	private String mFilter;
	private boolean mSelectFile;
	/**
	 * Holds the shown files in list order; a tapped row's position indexes it directly, so it must
	 * stay in step with the adapter.
	 */
	private final List<File> mEntries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser_layout);

		Intent intent = getIntent();
		// Any action other than SELECT_FILE_ACTION, including none, gives folder mode.
		mSelectFile = SELECT_FILE_ACTION.equals(intent.getAction());
		mFilter = intent.getStringExtra(EXTRA_FILTER);
		String start = intent.getStringExtra(EXTRA_DIRECTORY);
		// A missing start path, or one that is not a folder, falls back to the external storage
		// root.
		mDirectory = (start != null && new File(start).isDirectory()) ? new File(start)
				: Environment.getExternalStorageDirectory();

		((Button) findViewById(R.id.upDirectoryButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the filesystem root getParentFile() is null, so the tap does nothing.
				if (mDirectory.getParentFile() != null)
					showDirectory(mDirectory.getParentFile());
			}
		});
		Button select = (Button) findViewById(R.id.selectCurrentDirectoryButton);
		select.setVisibility(mSelectFile ? View.GONE : View.VISIBLE);
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWith(RETURN_DIRECTORY, mDirectory);
			}
		});
		((ListView) findViewById(R.id.fileListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = mEntries.get(position);
				// In folder mode a tapped file is ignored; only the select button returns a
				// result.
				if (f.isDirectory())
					showDirectory(f);
				else if (mSelectFile)
					finishWith(RETURN_FILE, f);
			}
		});
		showDirectory(mDirectory);
	}

	private boolean isShown(File f) {
		if (f.isDirectory())
			return !f.getName().startsWith(".");
		// Only folders are screened for a leading dot. The filter matches case-insensitively, and
		// a null filter lets every file through; with filter m3u, radio.M3U shows but list.m3u.bak
		// does not.
		if (mSelectFile)
			return mFilter == null || f.getName().toLowerCase().endsWith("." + mFilter.toLowerCase());
		return Monitor.isSupportMedia(f.getPath());
	}

	private void showDirectory(File dir) {
		mDirectory = dir;
		mEntries.clear();
		// listFiles() is null for an unreadable folder, which leaves the list empty.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting before the two passes puts folders first and files after, each group in path
			// order.
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory() && isShown(f))
					mEntries.add(f);
			for (File f : files)
				if (!f.isDirectory() && isShown(f))
					mEntries.add(f);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (File f : mEntries) {
			Map<String, Object> row = new HashMap<String, Object>();
			// The keys icon and name must match the from array of the SimpleAdapter below.
			row.put("icon", f.isDirectory() ? R.drawable.folder : R.drawable.file_icon);
			row.put("name", f.getName());
			rows.add(row);
		}
		((TextView) findViewById(R.id.currentDirectoryTextView)).setText(dir.getAbsolutePath());
		((ListView) findViewById(R.id.fileListView)).setAdapter(new SimpleAdapter(this, rows,
				R.layout.explorer_item, new String[] { "icon", "name" },
				new int[] { R.id.rowImageView, R.id.rowTextView }));
	}

	private void finishWith(String key, File f) {
		setResult(RESULT_OK, new Intent().putExtra(key, f.getAbsolutePath()));
		finish();
	}
}
