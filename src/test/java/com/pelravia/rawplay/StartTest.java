package com.pelravia.rawplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheConnectionScreenAndStartsTheStateMachine() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.pelravia.rawplay");
		ConnectionManagerActivity activity = Robolectric.buildActivity(ConnectionManagerActivity.class, launch).setup().get();
		assertNotNull(rawPlayApplication.getAppContext());
		assertNotNull((ListView) activity.findViewById(R.id.listView1));
		assertTrue(Monitor.getSMAlive());
	}
}
