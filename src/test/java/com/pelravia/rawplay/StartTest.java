/*
 * Checks that launching the app from its launcher entry opens the connection screen with its list
 * and status views, sets the application context and brings the state machine up.
 */
package com.pelravia.rawplay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	@Test
	public void launcherOpensTheConnectionScreenAndStartsTheStateMachine() throws Exception {
		Host.start();
		ConnectionManagerActivity screen = Host.launch();
		assertNotNull(rawPlayApplication.getAppContext());
		assertNotNull(screen.findViewById(R.id.listView1));
		assertNotNull(screen.findViewById(R.id.status_msg));
		assertTrue(Monitor.getSMAlive());
	}
}
