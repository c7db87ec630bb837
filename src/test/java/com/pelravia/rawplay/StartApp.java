/*
 * Launches the app with a Device running, waits until the state machine scans, then prints the
 * screen's title and view tree, the items of its options menu and the state machine's state.
 * stop() in tearDown ends it all as the other tests do.
 */
package com.pelravia.rawplay;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app in its host: Robolectric launches the launcher activity that the manifest names,
 * with the device stand-in running, lets the state machine come up and prints the screen.
 * Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private static void print(View v, String indent) {
		// Views with no id set print an empty id.
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void start() throws Exception {
		Host.start();
		ConnectionManagerActivity screen = Host.launch();
		Host.waitForState(Monitor.SCANNING);
		System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
		print(screen.findViewById(android.R.id.content), "");
		// The activity's onCreateOptionsMenu fills a RoboMenu directly, so the menu can be read
		// without an action bar.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		System.out.println("state machine: " + (Monitor.getSMAlive() ? "running" : "stopped")
				+ ", state " + Monitor.stateMachine_getState());
	}
}
